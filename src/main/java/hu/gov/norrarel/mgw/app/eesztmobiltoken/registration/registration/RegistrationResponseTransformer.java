/*
 * Parses the registration reply: a server error under errorMessages is raised first, then otpUrl
 * and a confirm code picked from the device id are read from the business message.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationResponseTransformer extends AbstractResponseTransformer<RegistrationParameter, RegistrationResult> {

    @Override
    public RegistrationResult getResultFromResponseString(String responseString, RegistrationParameter param) throws TransformerException {
        try {
            JSONObject json = new JSONObject(responseString);
            // Checked before the business message is read, so a known server code surfaces as its
            // own ErrorType rather than as a parsing failure.
            handleError(json, "otpRegistrationResponse", "otpRegistrationResponse", "errorMessages");
            JSONObject otpRegistrationResponse = getByPath(json, "otpRegistrationResponse", "otpRegistrationResponse",
                    "deviceRegistrationResponseBusinessMessage");
            // otpUrl is optional and stays null if absent.
            String otpUrl = null;
            if (otpRegistrationResponse.has("otpUrl")) {
                otpUrl = otpRegistrationResponse.getString("otpUrl");
            }
            StringBuilder confirmCode = new StringBuilder();
            // Each entry is an index into the device id, e.g. pattern [0,2] with id "A1B2" gives
            // "AB"; an out-of-range index throws StringIndexOutOfBoundsException, which the task
            // reports as CONNECTION_ERROR.
            JSONArray jsonArray = otpRegistrationResponse.getJSONArray("deviceIdPattern");
            for (int i = 0; jsonArray.length() > i; i++) {
                int index = jsonArray.getInt(i);
                confirmCode.append(param.getDeviceId().charAt(index));
            }
            return new RegistrationResult(otpUrl, confirmCode.toString());
        } catch (JSONException e) {
            throw new TransformerException(ErrorType.CONNECTION_ERROR);
        }
    }
}
