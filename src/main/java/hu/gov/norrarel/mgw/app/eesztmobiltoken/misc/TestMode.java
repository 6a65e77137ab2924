package hu.gov.norrarel.mgw.app.eesztmobiltoken.misc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Fixed enrolment values for test mode. Test mode is switched on by the boolean "testmode"
 * preference.
 */
public class TestMode {

    /**
     * Preference key that enables test mode
     */
    public static final String PREF_TESTMODE = "testmode";

    /**
     * The enrolment response used in test mode
     */
    public static final String OTP_URI = "otpauth://totp/TS4851:NORRAREL?secret=NCXD7S4AVLBTMJYL3WPMSSECSECECEPOHSKZYSEPOYPA3KQKKPBM446YITQP&algorithm=SHA1&digits=6&period=60";

    /**
     * The confirmation code for enrolment in test mode
     */
    public static final String CONFIRMATION_CODE = "g1l5";

    /**
     * The user ID for enrolment in test mode
     */
    public static final String TEST_USER_ID = "TS4851";

    /**
     * The QR code used in test mode
     */
    public static final String QR_CODE = "1400ae46-d52d-40ed-a647-ed89861fccd4";

    /**
     * Test mode preference value check
     *
     * @return true if test mode is enabled, false otherwise
     */
    public static boolean isActive(Activity activity) {
        // Must use the same file name, "preferences", as whatever writes the flag. A missing key
        // means test mode is off.
        SharedPreferences prefs = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_TESTMODE, false);
    }

}
