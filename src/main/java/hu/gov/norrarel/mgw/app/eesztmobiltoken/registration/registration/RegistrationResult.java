/*
 * Outcome of a successful registration: otp holds the otpUrl value and may be null, while
 * confirmCode may be empty.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration;

public class RegistrationResult {
    private final String otp;
    private final String confirmCode;

    public RegistrationResult(String otp, String confirmCode) {
        this.otp = otp;
        this.confirmCode = confirmCode;
    }

    public String getOtp() {
        return otp;
    }

    public String getConfirmCode() {
        return confirmCode;
    }
}
