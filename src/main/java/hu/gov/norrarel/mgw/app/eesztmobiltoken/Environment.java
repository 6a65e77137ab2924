/*
 * Writes the chosen environment and the server URLs derived from it into shared preferences, and
 * falls back to the build's default environment only when no environment has been stored yet. The
 * first-run helper calls the setter, so both paths write the same set of keys.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken;

import android.content.SharedPreferences;
import android.util.Log;

public class Environment {
    public static final String PREFERENCES = "preferences";
    public static final String PREFKEY_ENVIRONMENT = "environment";
    public static final String PREFKEY_FIRSTRUN = "firstRun";
    public static final String PREFKEY_UUID = "uuid";
    public static final String MGW_BASE_URL = "mgwBaseUrl";
    public static final String REGISTRATION_URL = "registrationUrl";
    public static final String STATUS_CHECK_URL = "statusCheckUrl";
    public static final String AUTHENTICATION_URL = "authenticationUrl";

    /**
     * Stores the environment name, a fixed "tool" value and four URLs in one editor batch. For env
     * "teszt2" the base host gets a "teszt2-" prefix, and the registration URL is that base plus
     * /mgw/registration/otpRegistration/v1.
     */
    public static void setEnvironmentInSharedPreferences(SharedPreferences preferences, String env) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFKEY_ENVIRONMENT, env);

        String toolPrefix = "device";
        Log.d("SETENV", env);
        editor.putString("tool", toolPrefix);

        // Production uses the bare host, other environments get an "<env>-" prefix
        String hostPrefix = "prod".equals(env) ? "" : env + "-";
        String mgwBaseUrl = "https://" + hostPrefix + "mobil-if.norrarel.gov.hu";
        editor.putString(MGW_BASE_URL, mgwBaseUrl);
        editor.putString(REGISTRATION_URL, mgwBaseUrl + "/mgw/registration/otpRegistration/v1");
        editor.putString(STATUS_CHECK_URL, mgwBaseUrl + "/mgw/registration/checkRegistrationStatus/v1");
        editor.putString(AUTHENTICATION_URL, mgwBaseUrl + "/mgw/oauth");
        // apply() updates the in-memory values at once and writes to disk asynchronously.
        editor.apply();
    }

    public static void setBuildDefaultEnvironmentOnFirstRun(SharedPreferences preferences) {
        // Only the presence of the environment key is checked, so a previously stored environment
        // and its URLs are left as they are.
        if (!preferences.contains(PREFKEY_ENVIRONMENT)) {
            setEnvironmentInSharedPreferences(preferences, BuildConfig.BASE_ENV);
        }
    }

}
