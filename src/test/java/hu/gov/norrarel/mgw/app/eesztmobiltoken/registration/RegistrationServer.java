/*
 * Runs a registration server as a separate JVM process from a single Java source file and reads
 * its port from the first line it prints. Helpers point the app's preferences at the server, as a
 * new device, and call its portal endpoints to issue a token and to confirm, finish or cancel a
 * registration. One shared instance lasts the whole run; a test can also make a shorter-lived one
 * and stop it.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * The registration service's stand-in, started as the README says, and its portal's side.
 */
public class RegistrationServer {

    /**
     * Created lazily by shared(); the synchronized method guards its creation.
     */
    private static RegistrationServer shared;

    private final Process process;
    final String base;

    /** One server with a lifetime of ten minutes for the whole run, stopped when the run ends. */
    static synchronized RegistrationServer shared() throws Exception {
        if (shared == null) {
            shared = new RegistrationServer(600);
            final Process process = shared.process;
            // The shutdown hook destroys the process when the test JVM exits. It uses the captured
            // local, not the static field.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    process.destroy();
                }
            });
        }
        return shared;
    }

    RegistrationServer(int lifetimeSeconds) throws Exception {
        // Port argument 0 lets the server take a free port. The second argument is its lifetime in
        // seconds.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/mgw/MgwRegistrationServer.java", "0", String.valueOf(lifetimeSeconds))
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        base = "http://127.0.0.1:" + line.substring("listening on ".length());
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Waits until the process has ended, so a test that stops the server sees it gone right
        // away.
        process.waitFor();
    }

    /** Points the app at this server, as a device with a new id and the given user id. */
    void pointAppHere(String userId) {
        // commit writes synchronously. The fresh uuid makes each call look like a new device to
        // the server.
        TestSupport.prefs().edit()
                .putString("registrationUrl", base + "/mgw/registration/otpRegistration/v1")
                .putString("statusCheckUrl", base + "/mgw/registration/checkRegistrationStatus/v1")
                .putString("uuid", UUID.randomUUID().toString())
                .putString("userId", userId).commit();
    }

    JSONObject portal(String action, String... params) throws Exception {
        StringBuilder url = new StringBuilder(base + "/portal/" + action + "?");
        // Params come in name/value pairs. For example, ("token","abc","code","1 2") becomes
        // "token=abc&code=1+2&".
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
        con.setRequestMethod("POST");
        // The reply is read as one line of JSON.
        return new JSONObject(new BufferedReader(new InputStreamReader(con.getInputStream())).readLine());
    }

    String issueToken(String userId) throws Exception {
        return portal("token", "userId", userId).getString("token");
    }
}
