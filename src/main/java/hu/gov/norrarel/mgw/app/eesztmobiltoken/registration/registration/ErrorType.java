/*
 * Failure kinds reported to the task's callbacks, two of them tied to server error codes that
 * fromErrorCode finds by exact match.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration;

public enum ErrorType {
    SSL_ERROR(""),
    CONNECTION_ERROR(""),
    TOKEN_ERROR("NORRAREL_REGISTRATION_TOKEN_INVALID"),
    DEVICE_REGISTERED("NORRAREL_DEVICE_ALREADY_REGISTERED");

    private final String errorCode;

    ErrorType(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Case-sensitive match; returns null when no constant carries the code.
     */
    public static ErrorType fromErrorCode(String code) {
        for (ErrorType errorType : values()) {
            if (code.equals(errorType.errorCode)) return errorType;
        }
        return null;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
