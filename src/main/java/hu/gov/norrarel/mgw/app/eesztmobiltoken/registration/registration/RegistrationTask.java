/*
 * Registration request task: it puts every parameter plus a submission timestamp into the query
 * string of a POST, parses the reply with RegistrationResponseTransformer, and on the UI thread
 * routes the outcome to handleSuccess or handleError unless cancel() was called.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public abstract class RegistrationTask extends AbstractConnectionTask<RegistrationParameter, Void, RegistrationResult> {

    /**
     * Only suppresses the callbacks; the request itself still runs to completion.
     */
    private boolean cancelled = false;

    @Override
    protected URL createUrl(RegistrationParameter param) throws MalformedURLException, UnsupportedEncodingException {
        // Each value is UTF-8 form-encoded; deviceName is joined with an empty string so a null
        // name is sent as the text "null" instead of throwing.
        return new URL(param.getEndpoint() +
                "?token=" + URLEncoder.encode(param.getToken(), "UTF-8") +
                "&deviceId=" + URLEncoder.encode(param.getDeviceId(), "UTF-8") +
                "&userId=" + URLEncoder.encode(param.getUserId(), "UTF-8") +
                "&deviceName=" + URLEncoder.encode(param.getDeviceName() + "", "UTF-8") +
                "&applicationName=" + URLEncoder.encode(param.getApplicationName(), "UTF-8") +
                "&applicationVersion=" + URLEncoder.encode(param.getApplicationVersion(), "UTF-8") +
                "&submittedAt=" + URLEncoder.encode(fmt.format(new Date()), "UTF-8"));
    }

    @Override
    protected AbstractResponseTransformer<RegistrationParameter, RegistrationResult> createTransformer() {
        return new RegistrationResponseTransformer();
    }

    @Override
    protected final void onPostExecute(RegistrationResult result) {
        super.onPostExecute(result);
        if (cancelled) return;
        // The error field decides the branch; on failure the result is null.
        if (error == null) {
            handleSuccess(result);
        } else {
            handleError(error);
        }
    }

    public void cancel() {
        this.cancelled = true;
    }

    protected abstract void handleSuccess(RegistrationResult result);

    protected abstract void handleError(ErrorType errorType);

}
