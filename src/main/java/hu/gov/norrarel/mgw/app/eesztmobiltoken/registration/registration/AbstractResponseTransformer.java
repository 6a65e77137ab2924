/*
 * Helpers for turning a JSON reply into a result: getByPath walks nested objects key by key, and
 * handleError turns an error object found at a path into a TransformerException carrying an
 * ErrorType. Subclasses call handleError first and then read their data by path.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractResponseTransformer<P, R> {

    /**
     * Returns null as soon as a key is missing, e.g. paths a, b on {"a":{}} give null; with no
     * paths the object itself is returned, and a present value that is not an object throws
     * ClassCastException.
     */
    protected JSONObject getByPath(JSONObject object, String... paths) throws JSONException {
        for (String path : paths) {
            if (!object.has(path)) {
                object = null;
                break;
            }
            object = (JSONObject) object.get(path);
        }
        return object;
    }

    protected void handleError(JSONObject response, String... paths) throws JSONException, TransformerException {
        JSONObject errorMessage = getByPath(response, paths);
        if (errorMessage != null) {
            // Expects {"errorMessage":{"code":...}} at the path; a missing key raises
            // JSONException.
            String code = ((JSONObject) errorMessage.get("errorMessage")).getString("code");
            // Trimmed and upper-cased, so " norrarel_device_already_registered" still matches.
            ErrorType errorType = ErrorType.fromErrorCode(code.trim().toUpperCase());
            if (errorType != null) {
                throw new TransformerException(errorType);
            }
            // An error object whose code matches no constant still fails, as CONNECTION_ERROR.
            throw new TransformerException(ErrorType.CONNECTION_ERROR);
        }
    }

    public abstract R getResultFromResponseString(String responseString, P param) throws TransformerException;

    public static class TransformerException extends Exception {

        private final ErrorType errorType;

        public TransformerException(ErrorType errorType) {
            super(errorType.toString());
            this.errorType = errorType;
        }

        public TransformerException(Throwable cause, ErrorType errorType) {
            super(errorType.toString(), cause);
            this.errorType = errorType;
        }

        public ErrorType getErrorType() {
            return errorType;
        }
    }

}
