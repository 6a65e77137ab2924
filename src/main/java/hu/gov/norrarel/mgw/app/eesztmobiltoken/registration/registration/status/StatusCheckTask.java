/*
 * Runs a registration status query as a background connection task. createUrl builds the request
 * URL from a StatusCheckParameter, and the transformer from createTransformer reduces the JSON
 * response to a status name. onPostExecute then maps that name to one abstract callback per
 * ReceiveType. Subclasses supply the eight status callbacks plus handleError, which gets the
 * superclass error instead of any status callback.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.status;

import android.util.Log;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.AbstractConnectionTask;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.AbstractResponseTransformer;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.ErrorType;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Aszinkron feladat a regisztrációs státusz lekérdezésének kezelésére.
 */
public abstract class StatusCheckTask extends AbstractConnectionTask<StatusCheckParameter, Void, String> {
    /**
     * Constant names must match the registrationStatus strings exactly, since onPostExecute
     * converts them with valueOf.
     */
    public enum ReceiveType {DEVICE_ID_REGISTERED, DEVICE_ID_REGISTERED_THEN_GOT_WRONG_CONFIRMATION, DEVICE_ID_CONFIRMED_THEN_GOT_WRONG_PIN, DEVICE_ID_CONFIRMED, FINISHED, REGISTRATION_CANCELED, EXPIRED, NOT_FOUND}

    @Override
    protected final void onPostExecute(String status) {
        super.onPostExecute(status);
        if (error == null) {
            // valueOf throws IllegalArgumentException for a status string that names no constant,
            // so an unknown server status reaches no callback.
            ReceiveType recType = ReceiveType.valueOf(status);
            Log.i("RegistrationStatus", status);
            Log.i("RegistrationStatusEnum", status);
            switch (recType) {
                case DEVICE_ID_REGISTERED:
                    deviceIdRegistered();
                    break;
                case DEVICE_ID_REGISTERED_THEN_GOT_WRONG_CONFIRMATION:
                    deviceIdRegisteredThenGotWrongConfirmation();
                    break;
                case DEVICE_ID_CONFIRMED:
                    deviceIdConfirmed();
                    break;
                case DEVICE_ID_CONFIRMED_THEN_GOT_WRONG_PIN:
                    deviceIdConfirmedThenGotWrongPin();
                    break;
                case FINISHED:
                    finished();
                    break;
                case REGISTRATION_CANCELED:
                    registrationCanceled();
                    break;
                case EXPIRED:
                    expired();
                    break;
                case NOT_FOUND:
                    notFound();
                    break;
                default:
            }
        }
        else {
            // Called instead of any status callback whenever the superclass has recorded an error.
            handleError(error);
        }
    }
    protected abstract void handleError(ErrorType errorType);

    protected abstract void deviceIdRegistered();
    protected abstract void deviceIdRegisteredThenGotWrongConfirmation();
    protected abstract void deviceIdConfirmed();
    protected abstract void deviceIdConfirmedThenGotWrongPin();
    protected abstract void finished();
    protected abstract void registrationCanceled();
    protected abstract void expired();
    protected abstract void notFound();

    @Override
    protected AbstractResponseTransformer<StatusCheckParameter,String> createTransformer(){
        return new StatusResponseTransformer();
    }

    @Override
    protected URL createUrl(StatusCheckParameter param) throws MalformedURLException, UnsupportedEncodingException {
        // Each value is encoded as UTF-8, so a token containing a space or a plus sign still
        // arrives as one parameter. submittedAt is the current time as formatted by fmt. A null
        // field makes URLEncoder.encode throw NullPointerException.
        return new URL(param.getEndpoint()+"?token="+ URLEncoder.encode(param.getToken(),"UTF-8")+"&deviceId="+URLEncoder.encode(param.getDeviceId(),"UTF-8")+"&userId="+URLEncoder.encode(param.getUserId(),"UTF-8")+"&submittedAt="+URLEncoder.encode(fmt.format(new Date()),"UTF-8"));
    }
}
