/*
 * Immutable holder for the four values a registration status query needs; StatusCheckTask
 * URL-encodes each one into the query string in createUrl, and StatusResponseTransformer receives
 * it alongside the response.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.status;

public class StatusCheckParameter {

    private final String endpoint;
    private final String deviceId;
    private final String userId;
    private final String token;

    public StatusCheckParameter(String endpoint,
                                String deviceId,
                                String userId,
                                String token){
        this.endpoint = endpoint;
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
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

    public String getEndpoint() {
        return endpoint;
    }
}
