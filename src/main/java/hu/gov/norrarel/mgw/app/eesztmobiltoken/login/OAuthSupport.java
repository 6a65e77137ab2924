/*
 * Builds OAuth authorization-code requests with a PKCE code verifier through the AppAuth library,
 * sends them to the browser flow and keeps the resulting AuthState. The constructor derives the
 * authorize and token endpoints from one base URL, creates a single code verifier and binds an
 * AuthorizationService to the given Activity. authorize builds a request via
 * createAuthorizationRequest, then either starts an activity for a result or hands AppAuth a
 * PendingIntent. When the response comes back, the caller passes it to handleActivityResult, which
 * records the AuthState before calling the supplied handler.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.login;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.CodeVerifierUtil;
import net.openid.appauth.connectivity.ConnectionBuilder;

public class OAuthSupport {

    protected static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    };

    protected final AuthorizationService service;

    protected final String clientId;

    protected final String userId;

    protected final AuthorizationServiceConfiguration authorizationServiceConfiguration;

    /**
     * Generated once per instance, so every request built by the same OAuthSupport carries the
     * same PKCE code verifier, and a new instance gets a new one.
     */
    protected final String verifier;

    protected final AppAuthConfiguration appAuthConfiguration;

    private final String callbackUrl;

    private final String deviceId;

    private final Activity activity;

    /**
     * Used both for startActivityForResult and for the PendingIntent, so the caller can match the
     * returned result to this flow.
     */
    private final int requestCode;

    /**
     * Replaced on every handleActivityResult call and also writable through setAuthState.
     */
    protected AuthState authState;

    protected SharedPreferences preferences;

    public OAuthSupport(Activity activity, String baseUrl, String callbackUrl, String clientId, String userId, String deviceId, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.clientId = clientId;
        this.userId = userId;
        this.callbackUrl = callbackUrl;
        this.deviceId = deviceId;
        this.authorizationServiceConfiguration = new AuthorizationServiceConfiguration(Uri.parse(
                baseUrl + "/authorize"), Uri.parse(baseUrl + "/token"));
        this.verifier = CodeVerifierUtil.generateRandomCodeVerifier();
        this.appAuthConfiguration = new AppAuthConfiguration.Builder().setConnectionBuilder(
                new ConnectionBuilder() {
                    @Override
                    public HttpURLConnection openConnection(Uri uri) throws IOException {
                        // Both branches open the connection through URL.openConnection, which
                        // picks the HTTP or HTTPS implementation from the URL; the scheme check
                        // only chooses the cast, and a URI without a scheme makes getScheme return
                        // null and this comparison throw NullPointerException.
                        if (uri.getScheme().equals("https")) {
                            return (HttpsURLConnection) new URL(uri.toString()).openConnection();
                        } else {
                            return (HttpURLConnection) new URL(uri.toString()).openConnection();
                        }
                    }
                }
        ).build();
        // The service is tied to the Activity given to the constructor, so this object should not
        // outlive that Activity.
        this.service = new AuthorizationService(this.activity, appAuthConfiguration);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public AuthState getAuthState() {
        return authState;
    }

    public void setAuthState(AuthState authState) {
        this.authState = authState;
    }

    public AuthorizationService getService() {
        return service;
    }

    protected static SSLSocketFactory getTrustAllSocketFactory() {
        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }
                }
        };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With forResultMode true the result comes back to the Activity's onActivityResult under
     * requestCode; otherwise AppAuth runs the flow itself and fires a PendingIntent that wraps a
     * plain ACTION_VIEW intent. FLAG_IMMUTABLE is set because newer Android versions require the
     * mutability of a PendingIntent to be stated.
     */
    public void authorize(String state, Map<String, String> additionalParameters, boolean forResultMode) {
        AuthorizationRequest request = createAuthorizationRequest(state, additionalParameters);
        if (forResultMode) {
            Intent intent = service.getAuthorizationRequestIntent(request);
            activity.startActivityForResult(intent, this.requestCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            service.performAuthorizationRequest(request, PendingIntent.getActivity(activity, this.requestCode, intent, PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public AuthorizationRequest createAuthorizationRequest(String state, Map<String, String> additionalParameters) {
        // A null additionalParameters map counts as empty; the caller's entries go in first, so
        // mgw_device_id, username and token overwrite any same keys the caller passed.
        Map<String, String> parameters = new HashMap<>();
        if (additionalParameters != null) {
            parameters.putAll(additionalParameters);
        }
        parameters.put("mgw_device_id", deviceId);
        parameters.put("username", userId);
        // The state argument is sent as the extra "token" parameter, not as the OAuth state.
        if (state != null) {
            parameters.put("token", state);
        }
        // Requests response type "code" for the configured callback URL, with the shared verifier
        // and the fixed scope "resource.READ"; setState(null) clears the state value the builder
        // would otherwise generate.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                this.authorizationServiceConfiguration,
                this.clientId,
                "code",
                Uri.parse(this.callbackUrl)
        )
                .setState(null)
                .setCodeVerifier(this.verifier)
                .setScope("resource.READ")
                .setAdditionalParameters(parameters);
        return builder.build();
    }

    public void handleActivityResult(final AuthorizationResponse response, final AuthorizationException ex, final AuthorizationResponseHandler handler) {
        // The AuthState is stored before the handler runs, so the handler can already read it
        // through getAuthState.
        this.authState = new AuthState(response, ex);
        handler.handle(response, ex);
    }

    /**
     * Callback that receives the raw response and exception passed to handleActivityResult.
     */
    public interface AuthorizationResponseHandler {
        void handle(AuthorizationResponse response, AuthorizationException ex);
    }

}
