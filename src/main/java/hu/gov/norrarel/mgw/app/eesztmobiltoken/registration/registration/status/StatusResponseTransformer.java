/*
 * Turns the JSON body of a status response into the bare registrationStatus string that
 * StatusCheckTask maps to a ReceiveType; any JSON parsing or lookup failure becomes
 * CONNECTION_ERROR.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.status;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.AbstractResponseTransformer;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.ErrorType;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponseTransformer extends AbstractResponseTransformer<StatusCheckParameter, String> {
    @Override
    public String getResultFromResponseString(String responseString, StatusCheckParameter param) throws AbstractResponseTransformer.TransformerException {
        try {
            JSONObject json = new JSONObject(responseString);
            // The errorMessages node under the nested checkRegistrationStatusResponse objects goes
            // to handleError before the status is read.
            handleError(json, "checkRegistrationStatusResponse", "checkRegistrationStatusResponse", "errorMessages");
            return getByPath(json, "checkRegistrationStatusResponse", "checkRegistrationStatusResponse", "statusResponseBusinessMessage")
                    .getString("registrationStatus");

        } catch (JSONException e) {
            throw new AbstractResponseTransformer.TransformerException(ErrorType.CONNECTION_ERROR);
        }
    }
}
