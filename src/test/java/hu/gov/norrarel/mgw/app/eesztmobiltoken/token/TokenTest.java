/*
 * Tests the one-time-code side. A saved otpauth token and a six-digit PIN typed on MainActivity's
 * pad lead to ActiveToken, which shows the TOTP value shifted by HashUtil.pinToShift(pin).
 * ActiveToken returns to MainActivity when the code is tapped or the period runs out. Other tests
 * check that otpauth links arriving through MainActivity or AddTokenProcessor are stored once,
 * that Token matches an RFC 6238 vector and throws TokenUriInvalidException on unreadable links,
 * and that KeyboardView reports a PIN only once six digits are in.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import static hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport.shownCode;
import static hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.MainActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    /**
     * Shared by the stored URI and by TestSupport.totp, so the expected code is computed from the
     * same key that the app uses.
     */
    static final String SECRET = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";
    /**
     * The period is 60 s, so the 61 s looper advances below always cross at least one period end.
     */
    static final String URI = "otpauth://totp/MGW:user1?secret=" + SECRET + "&algorithm=SHA1&digits=6&period=60";

    /**
     * Types the PIN on the pad and requires the next started activity to be ActiveToken with the
     * PIN as an int extra, e.g. "135790" gives 135790. The -1 default makes a missing extra fail
     * the check. ActiveToken is then built from that exact intent.
     */
    private ActiveToken openActiveToken(MainActivity main, String pin) {
        View pad = main.findViewById(R.id.output);
        typePin(pad, pin);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActiveToken.class.getName(), intent.getComponent().getClassName());
        assertEquals(Integer.parseInt(pin), intent.getIntExtra("pin", -1));
        return Robolectric.buildActivity(ActiveToken.class, intent).setup().get();
    }

    @Test
    public void pinPadShowsTotpShiftedByPinAndHandsItOn() throws Exception {
        TokenPersistence.saveAsync(RuntimeEnvironment.getApplication(), new Token(URI));
        TestSupport.prefs().edit().putInt("regFlag", 1).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        View pad = main.findViewById(R.id.output);

        List<String> digits = new ArrayList<>();
        // Each key's label is collected and sorted, so the check passes only if every digit 0 to 9
        // appears exactly once, whatever order the pad places them in.
        for (int id : TestSupport.KEYS) {
            digits.add(((TextView) pad.findViewById(id)).getText().toString());
        }
        Collections.sort(digits);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", digits.toString());

        EditText field = (EditText) pad.findViewById(R.id.password_field);
        typePin(pad, "12");
        pad.findViewById(R.id.t9_key_backspace).performClick();
        assertEquals("1", field.getText().toString());
        pad.findViewById(R.id.t9_key_clear).performClick();
        assertEquals("", field.getText().toString());
        // Five digits start nothing; the six-digit PIN passed to openActiveToken below is what
        // starts ActiveToken.
        typePin(pad, "13579");
        assertNull(shadowOf(main).getNextStartedActivity());
        pad.findViewById(R.id.t9_key_clear).performClick();

        // The timestamps bracket the read because a period boundary may fall between them. Worked
        // example: totp 123456 plus shift 900000 is 1023456, which mod 1000000 is 23456 and %06d
        // formats as "023456".
        long before = System.currentTimeMillis();
        ActiveToken active = openActiveToken(main, "135790");
        String code = shownCode(active).getText().toString();
        long after = System.currentTimeMillis();
        int shift = HashUtil.pinToShift(135790);
        assertTrue(code, code.equals(String.format("%06d", (TestSupport.totp(SECRET, 60, before) + shift) % 1000000))
                || code.equals(String.format("%06d", (TestSupport.totp(SECRET, 60, after) + shift) % 1000000)));
        // A different PIN read in the same period must show a different code.
        assertNotEquals(code, shownCode(openActiveToken(main, "246802")).getText().toString());

        // ActiveToken.code is static, so it is cleared before the tap to prove that the tap sets
        // it to the shown text, and cleared again so it does not carry into other tests.
        ActiveToken.code = null;
        shownCode(active).performClick();
        assertEquals(code, ActiveToken.code);
        assertEquals(MainActivity.class.getName(), shadowOf(active).getNextStartedActivity().getComponent().getClassName());
        ActiveToken.code = null;

        // Past the 60 s period, ActiveToken starts MainActivity again by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(MainActivity.class.getName(), shadowOf(active).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromActiveTokenStopsTheReturnAtPeriodEnd() throws Exception {
        TokenPersistence.saveAsync(RuntimeEnvironment.getApplication(), new Token(URI));
        ActiveToken active = Robolectric.buildActivity(ActiveToken.class,
                new Intent().putExtra("pin", 123456)).setup().get();
        active.onBackPressed();
        // Whatever back started is consumed here. After 61 s nothing else may be started, so
        // pressing back cancels the return that would fire at the end of the period.
        shadowOf(active).getNextStartedActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(shadowOf(active).getNextStartedActivity());
    }

    @Test
    public void otpauthLinksAreStoredOnceAndMalformedOnesRefused() throws Exception {
        String other = "otpauth://totp/MGW:user2?secret=GEZDGNBVGY3TQOJQ&period=30";
        String malformed = "otpauth://totp/MGW:user3?secret=YOUR_TOTP_SECRET";
        // Each valid link arrives twice, plus the malformed one, through each entry activity.
        // Exactly two tokens in arrival order shows that duplicates are not stored again and the
        // malformed link adds nothing.
        for (String uri : new String[]{URI, URI, malformed}) {
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        }
        for (String uri : new String[]{other, other, malformed}) {
            Robolectric.buildActivity(AddTokenProcessor.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        }
        List<Token> tokens = new TokenPersistence(RuntimeEnvironment.getApplication()).getTokens();
        assertEquals(2, tokens.size());
        assertEquals("MGW:user1", tokens.get(0).getID());
        assertEquals("MGW:user2", tokens.get(1).getID());

        // the image shows the scan placeholder while it loads; one that can't be loaded ends the screen
        AddTokenProcessor adder = Robolectric.buildActivity(AddTokenProcessor.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(other.replace("user2", "user4") + "&image=http://127.0.0.1:1/logo.png"))).setup().get();
        ImageView image = (ImageView) adder.findViewById(R.id.image);
        assertEquals(R.drawable.scan, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Polls for up to 200 rounds, sleeping 50 ms and advancing the main looper 200 ms each
        // time, until the failed image load finishes the screen.
        for (int i = 0; i < 200 && !adder.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(adder.isFinishing());
        // The user4 token is counted as stored even though its image could not be loaded.
        assertEquals(3, new TokenPersistence(adder).getTokens().size());
    }

    @Test
    public void tokenFollowsRfc6238AndRejectsWhatItCannotRead() throws Exception {
        // RFC 6238 test vector: ASCII "12345678901234567890", T = 59 s
        String rfc = "otpauth://totp/RFC:vector?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        assertEquals(94287082, new Token(rfc + "&digits=8").getCode(59000));
        // Without a digits parameter the code has six digits, the last six of the eight-digit
        // value; the Uri constructor gives the same result.
        assertEquals(287082, new Token(Uri.parse(rfc)).getCode(59000));
        // No period is given here; at 59 s, 1000 ms remain, consistent with a 30 s period whose
        // boundary falls at 60 s.
        assertEquals(1000, new Token(rfc).getTimeLeft(59000));
        assertEquals("http://img/x.png", new Token(rfc + "&image=http://img/x.png").getImage());
        // Refused in turn: null, a non-otpauth scheme, the hotp type, a missing secret, a '1'
        // outside the Base32 alphabet, a missing label, non-numeric digits and an unknown
        // algorithm. fail's AssertionError is not caught, so a link that is accepted fails the
        // test.
        for (String bad : new String[]{null, "http://totp/A:b?secret=GEZDGNBV", "otpauth://hotp/A:b?secret=GEZDGNBV",
                "otpauth://totp/A:b", "otpauth://totp/A:b?secret=GE1DG", "otpauth://totp?secret=GEZDGNBV",
                "otpauth://totp/A:b?secret=GEZDGNBV&digits=x", "otpauth://totp/A:b?secret=GEZDGNBV&algorithm=MD0"}) {
            try {
                new Token(bad);
                fail(bad);
            } catch (Token.TokenUriInvalidException expected) {
                // refused
            }
        }
    }

    @Test
    public void keyboardViewRecordsTheTypedPin() {
        KeyboardView view = new KeyboardView(RuntimeEnvironment.getApplication());
        typePin(view, "98765");
        // Five digits are not yet a PIN; the sixth completes it as the Integer 987654.
        assertNull(view.getPin());
        typePin(view, "4");
        assertEquals(Integer.valueOf(987654), view.getPin());
    }
}
