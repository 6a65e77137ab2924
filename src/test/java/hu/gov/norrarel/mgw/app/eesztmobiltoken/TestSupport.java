/*
 * Static helpers shared by the tests. All of them work on the application's "preferences" file and
 * the main looper. typePin finds keys by the digit they show. totp is an RFC 6238 computation of
 * the tests' own, to check the app's codes against. The await methods poll every 50 ms, up to 300
 * times (about 15 seconds), running the main looper each round, so results that background threads
 * post get handled.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.TextView;

import org.apache.commons.codec.binary.Base32;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * What several tests do: typing on the PIN pad, reading the shown code, an RFC 6238 TOTP of
 * their own, and waiting for what the background tasks bring to the main looper.
 */
public final class TestSupport {

    /**
     * Key ids in the order 0 to 9. The digit each key shows is read at run time rather than taken
     * from this order.
     */
    public static final int[] KEYS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3,
            R.id.t9_key_4, R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks, for each digit of pin, the key of the pad that shows it. */
    public static void typePin(View pad, String pin) {
        // Each digit scans all ten keys and clicks any whose label matches; a digit no key shows
        // is skipped without failing.
        for (char digit : pin.toCharArray()) {
            for (int id : KEYS) {
                TextView key = (TextView) pad.findViewById(id);
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
        // Runs the work the clicks posted, such as starting the next activity.
        idle();
    }

    public static TextView shownCode(Activity activeToken) {
        AdapterViewFlipper flipper = (AdapterViewFlipper) activeToken.findViewById(R.id.adapter_view);
        // The flipper shows one token's view at a time, so the code read here belongs to that
        // view.
        return (TextView) flipper.getCurrentView().findViewById(R.id.code);
    }

    /** Six-digit TOTP (HMAC-SHA1) of a Base32 secret. */
    public static int totp(String secret, int period, long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000 / period).array());
        // An HMAC-SHA1 hash has 20 bytes, so index 19 is its last byte, and its low nibble gives
        // an offset from 0 to 15.
        int o = h[19] & 0xf;
        // Reads four big-endian bytes from the offset, clears the sign bit and keeps six digits.
        // This matches Token.getCode for a 6-digit SHA1 token with no PIN shift.
        return (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000;
    }

    /** The next activity that activity starts, waiting up to 15 seconds for background work. */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            // The sleep lets background threads progress between looper runs.
            Thread.sleep(50);
        }
        // fail throws, so the null below is never returned.
        fail("no activity started");
        return null;
    }

    public static void awaitVisible(Activity activity, int id) throws InterruptedException {
        // The condition is checked before each sleep, so a view that is already visible costs no
        // wait.
        for (int i = 0; i < 300 && activity.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        // assertNotNull serves as a yes/no check whose message names the view's resource.
        assertNotNull("not visible: " + activity.getResources().getResourceName(id),
                activity.findViewById(id).getVisibility() == View.VISIBLE ? id : null);
    }

    public static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(50);
            idle();
        }
        // Passes if the toast text was shown at any time, not only as the latest toast.
        assertNotNull("no toast: " + text, ShadowToast.showedToast(text) ? text : null);
    }
}
