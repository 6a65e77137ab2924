/*
 * Immutable set of values for one registration request: the constructor takes the endpoint plus
 * device and user data, while application name and version are fixed. RegistrationTask encodes
 * each value into the query string, and the response transformer reads the device id again to
 * build the confirm code.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration;

public class RegistrationParameter {
    private final String endpoint;
    private final String deviceId;
    private final String userId;
    private final String token;
    private final String deviceName;
    private final String applicationName;
    private final String applicationVersion;

    /**
     * Arguments are not checked; a null token, device id or user id makes URLEncoder throw, which
     * the task reports as CONNECTION_ERROR.
     */
    public RegistrationParameter(String endpoint, String deviceId, String userId, String token, String deviceName) {
        this.endpoint = endpoint;
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.deviceName = deviceName;

        this.applicationName = "NORRAREL mobilToken";
        this.applicationVersion = "1.4";
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}
