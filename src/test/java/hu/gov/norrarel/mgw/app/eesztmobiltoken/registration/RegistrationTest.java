/*
 * End-to-end registration tests against the shared registration server. They type a token on
 * UuidActivity, follow the started ConfirmationCodeActivity, and move the registration on the
 * server's portal side. Because the screen checks the server in the background, assertions wait
 * through TestSupport's await helpers. The tests cover a full typed registration ending on the pin
 * pad with the issued secret, portal refusals and lost or expired registrations, checks stopping,
 * error statuses, test mode, the user id screen, environment choice and ConfirmationSuccess.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import static hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport.awaitStarted;
import static hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport.awaitToast;
import static hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport.awaitVisible;
import static hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.MainActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.misc.TestMode;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.preferences.SelectEnvironmentActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.ActiveToken;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.HashUtil;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.Token;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.TokenPersistence;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Static so the helpers can use it. One test swaps it for a short-lived server and restores it
     * afterwards.
     */
    static RegistrationServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Every test class in the run shares the same server process.
        server = RegistrationServer.shared();
    }

    /** Types the registration code on UuidActivity's typed entry and sends it. */
    static Intent sendCode(String code) throws Exception {
        // cameraPermissionFlag 1 opens the typed entry rather than the scanner, as
        // userIdScreenOpens... asserts.
        UuidActivity uuid = Robolectric.buildActivity(UuidActivity.class,
                new Intent().putExtra("cameraPermissionFlag", 1)).setup().get();
        TestSupport.idle();
        ((EditText) uuid.findViewById(R.id.tokenEdit)).setText(code);
        // Sending works in the background, so the next activity is awaited rather than read at
        // once.
        uuid.findViewById(R.id.sendDatas).performClick();
        Intent intent = awaitStarted(uuid);
        // Only a ConfirmationCodeActivity counts; error statuses also arrive through it.
        assertEquals(ConfirmationCodeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static ConfirmationCodeActivity open(Intent intent) {
        return Robolectric.buildActivity(ConfirmationCodeActivity.class, intent).setup().get();
    }

    /** A new device of user registers with a new token; the screen that shows its confirmation code. */
    static ConfirmationCodeActivity registered(String user) throws Exception {
        // Every call registers as a new device, because pointAppHere writes a fresh uuid.
        server.pointAppHere(user);
        ConfirmationCodeActivity activity = open(sendCode(server.issueToken(user)));
        awaitVisible(activity, R.id.confirmationCode);
        return activity;
    }

    @Test
    public void typedRegistrationEndsOnThePinPadWithTheIssuedSecret() throws Exception {
        server.pointAppHere("user1");
        String token = server.issueToken("user1");
        UuidActivity uuid = Robolectric.buildActivity(UuidActivity.class,
                new Intent().putExtra("cameraPermissionFlag", 1)).setup().get();
        // Sending with the code field empty must be refused with a toast and start nothing.
        uuid.findViewById(R.id.sendDatas).performClick();
        assertEquals("A kód kitöltése kötelező!", ShadowToast.getTextOfLatestToast());

        Intent intent = sendCode(token);
        ConfirmationCodeActivity activity = open(intent);
        awaitVisible(activity, R.id.confirmationCode);
        // The code sent in the intent must be the one shown on screen.
        String code = intent.getStringExtra("confirmationCode");
        assertEquals(code, ((TextView) activity.findViewById(R.id.confirmationCode)).getText().toString());
        // A check run before the portal has confirmed must bring the reminder toast.
        activity.checkConfirmationSuccess(intent.getStringExtra("androidDeviceId"), "user1", token);
        awaitToast("Még nem ellenőrizte a portálon az eszköz azonosítót. Kérem, mielőbb tegye meg!");

        // Confirming the shown code on the portal makes the screen's checks reveal infoText2.
        assertEquals("DEVICE_ID_CONFIRMED", server.portal("confirm", "token", token, "code", code).getString("status"));
        awaitVisible(activity, R.id.infoText2);
        // Finishing with a PIN returns the otpUrl, whose secret is compared below.
        JSONObject finished = server.portal("finish", "token", token, "pin", "123456");
        assertEquals("FINISHED", finished.getString("status"));
        awaitVisible(activity, R.id.infoText3);
        // Reaching infoText3 also marks the app registered.
        assertEquals(1, prefs().getInt("regFlag", 0));
        activity.findViewById(R.id.goMainButton).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestSupport.idle();
        // Types a PIN on the pad; the code expected below is shifted by this PIN's pinToShift.
        TestSupport.typePin(mainActivity.findViewById(R.id.output), "482910");
        ActiveToken active = Robolectric.buildActivity(ActiveToken.class,
                shadowOf(mainActivity).getNextStartedActivity()).setup().get();
        // Taken after the view was built. Accepting this second or the one before tolerates a
        // period boundary between them.
        long now = System.currentTimeMillis();
        String secret = Uri.parse(finished.getString("otpUrl")).getQueryParameter("secret");
        String shown = TestSupport.shownCode(active).getText().toString();
        int shift = HashUtil.pinToShift(482910);
        // Period 60 and 6 digits, with the shift wrapped at 1000000, mirror TokenAdapter's
        // computation.
        assertTrue(shown, shown.equals(String.format("%06d", (TestSupport.totp(secret, 60, now) + shift) % 1000000))
                || shown.equals(String.format("%06d", (TestSupport.totp(secret, 60, now - 1000) + shift) % 1000000)));
    }

    @Test
    public void portalOutcomesAndLostRegistrationsEndInTheErrorPanel() throws Exception {
        // Three portal outcomes: a wrong confirmation code, a malformed PIN after a valid confirm,
        // and a cancel. "x" is a filler parameter.
        String[][] outcomes = {{"confirm", "code", "????"}, {"finish", "pin", "12ab56"}, {"cancel", "x", "x"}};
        for (String[] outcome : outcomes) {
            ConfirmationCodeActivity activity = registered("user2");
            String token = activity.getIntent().getStringExtra("androidToken");
            // The finish case first needs a valid confirm, shown by infoText2.
            if (outcome[0].equals("finish")) {
                String code = activity.getIntent().getStringExtra("confirmationCode");
                server.portal("confirm", "token", token, "code", code);
                awaitVisible(activity, R.id.infoText2);
            }
            server.portal(outcome[0], "token", token, outcome[1], outcome[2]);
            // Each outcome must end in the error panel with the back button, and the code must be
            // hidden.
            awaitVisible(activity, R.id.infoText4);
            awaitVisible(activity, R.id.goMainButton);
            assertEquals(View.GONE, activity.findViewById(R.id.confirmationCode).getVisibility());
        }
        // A new device uuid with made-up ids is a registration the server does not know, and it
        // must also reach the error panel.
        server.pointAppHere("user2");
        awaitVisible(open(new Intent().putExtra("androidDeviceId", "d").putExtra("androidToken", "t")
                .putExtra("androidUserId", "user2")), R.id.infoText4);

        // A server with a 3 second lifetime. A registration left waiting on it ends in the error
        // panel. Reopening the same intent after the server is stopped does too.
        RegistrationServer shortLived = new RegistrationServer(3);
        RegistrationServer mainServer = server;
        // registered() reads the static server, so it is swapped here and restored in finally.
        server = shortLived;
        try {
            ConfirmationCodeActivity expiring = registered("user3");
            awaitVisible(expiring, R.id.infoText4);
            Intent again = expiring.getIntent();
            shortLived.stop();
            awaitVisible(open(again), R.id.infoText4);
        } finally {
            server = mainServer;
        }
    }

    @Test
    public void checksStopWithTheScreenAndAtAMalformedOtp() throws Exception {
        server.pointAppHere("user6");
        ActivityController<ConfirmationCodeActivity> gone = Robolectric.buildActivity(
                ConfirmationCodeActivity.class, sendCode(server.issueToken("user6"))).setup();
        awaitVisible(gone.get(), R.id.confirmationCode);
        // The screen is destroyed before the portal confirms. After 1.5 seconds infoText2 must
        // still be hidden, so its checks stopped.
        gone.pause().stop().destroy();
        Intent intent = gone.get().getIntent();
        server.portal("confirm", "token", intent.getStringExtra("androidToken"), "code", intent.getStringExtra("confirmationCode"));
        Thread.sleep(1500);
        TestSupport.idle();
        assertEquals(View.GONE, gone.get().findViewById(R.id.infoText2).getVisibility());

        server.pointAppHere("user7");
        // The "otp" extra is replaced with a URI that has no secret, which Token rejects.
        intent = sendCode(server.issueToken("user7")).putExtra("otp", "otpauth://totp/MGW:user7");
        ConfirmationCodeActivity activity = open(intent);
        awaitVisible(activity, R.id.confirmationCode);
        String token = intent.getStringExtra("androidToken");
        server.portal("confirm", "token", token, "code", intent.getStringExtra("confirmationCode"));
        awaitVisible(activity, R.id.infoText2);
        server.portal("finish", "token", token, "pin", "123456");
        // three seconds of checks without their answers being handled
        Thread.sleep(3000);
        awaitVisible(activity, R.id.infoText4);
        Thread.sleep(1500);
        TestSupport.idle();
        // The malformed otp must end in the error panel with exactly one dialog, and the success
        // text must not appear.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, activity.findViewById(R.id.infoText3).getVisibility());
    }

    @Test
    public void registrationErrorsOpenTheirPanelWithTheirMessage() throws Exception {
        server.pointAppHere("user4");
        String token = server.issueToken("user4");
        // The first send uses the token with this device, so later cases can reuse it.
        sendCode(token);
        // Each case gives a token, an expected errorStatus and a toast. Reusing the used token
        // from a new device gives TOKEN_ERROR. null means going back to the first device with a
        // new token, giving DEVICE_REGISTERED. "" means an unreachable URL, giving NETWORK_ERROR.
        String[][] cases = {{token, "TOKEN_ERROR", "Hiba a megadott adatokban."},
                {null, "DEVICE_REGISTERED", "Az alkalmazás már regisztrálva van!"},
                {"", "NETWORK_ERROR", "Hiba az NORRAREL kapcsolatban."}};
        // The uuid of the device that registered first, restored in the DEVICE_REGISTERED case.
        String device = prefs().getString("uuid", null);
        for (String[] c : cases) {
            if (c[0] == null) {
                prefs().edit().putString("uuid", device).commit();
                c[0] = server.issueToken("user4");
            } else if (c[0].isEmpty()) {
                // Port 1 on localhost takes no connections, so the send fails as a network error.
                prefs().edit().putString("registrationUrl", "http://127.0.0.1:1/mgw").commit();
                c[0] = "any";
            } else {
                server.pointAppHere("user4");
            }
            Intent intent = sendCode(c[0]);
            assertEquals(c[1], intent.getStringExtra("errorStatus"));
            ConfirmationCodeActivity activity = open(intent);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.infoText4).getVisibility());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void testModeRegistersWithoutAServer() throws Exception {
        // The registration URL is unreachable, so success here can come only from test mode.
        prefs().edit().putString("registrationUrl", "http://127.0.0.1:1/mgw").putString("userId", TestMode.TEST_USER_ID)
                .putBoolean(TestMode.PREF_TESTMODE, true).commit();
        // In test mode a code other than TestMode.QR_CODE is refused as TOKEN_ERROR.
        Intent refused = sendCode("other");
        assertEquals("TOKEN_ERROR", refused.getStringExtra("errorStatus"));
        assertEquals(View.VISIBLE, open(refused).findViewById(R.id.infoText4).getVisibility());
        Intent intent = sendCode(TestMode.QR_CODE);
        ConfirmationCodeActivity activity = open(intent);
        assertEquals(TestMode.CONFIRMATION_CODE, ((TextView) activity.findViewById(R.id.confirmationCode)).getText().toString());
        awaitVisible(activity, R.id.infoText3);
        assertEquals(1, prefs().getInt("regFlag", 0));
        List<Token> tokens = new TokenPersistence(activity).getTokens();
        // Test mode stores TestMode.OTP_URI as the only token, and its codes must match the tests'
        // own TOTP with period 60.
        assertEquals(TestMode.OTP_URI, tokens.get(0).toString());
        String secret = Uri.parse(TestMode.OTP_URI).getQueryParameter("secret");
        long now = System.currentTimeMillis();
        assertEquals(TestSupport.totp(secret, 60, now), tokens.get(0).getCode(now));
        activity.goMainButtonOnclick(null);
    }

    @Test
    public void userIdScreenOpensScanOrTypedEntryOrTheNoCameraPanel() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        EditText user = (EditText) main.findViewById(R.id.userId);
        View next = main.findViewById(R.id.next11);
        // An empty user id is refused with the emptyreg_error toast.
        next.performClick();
        assertEquals(main.getString(R.string.emptyreg_error), ShadowToast.getTextOfLatestToast());

        user.setText("user5");
        next.performClick();
        // A user id moves to the second layout, and the back button returns to the first.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout2).getVisibility());
        main.findViewById(R.id.backButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout2).getVisibility());

        // With a camera present, the next click requests the permission.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        next.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // A denied camera permission leads to typed entry, flag 1, and stores the user id with
        // test mode off.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent typed = shadowOf(main).getNextStartedActivity();
        assertEquals(UuidActivity.class.getName(), typed.getComponent().getClassName());
        assertEquals(1, typed.getIntExtra("cameraPermissionFlag", 0));
        assertEquals("user5", prefs().getString("userId", null));
        assertFalse(prefs().getBoolean("testmode", true));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The test user id with the permission granted opens the scanner, flag 0, and turns test
        // mode on.
        user.setText(TestMode.TEST_USER_ID);
        next.performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(UuidActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(0, scan.getIntExtra("cameraPermissionFlag", 0));
        assertTrue(prefs().getBoolean("testmode", false));

        // Three taps on the logo open SelectEnvironmentActivity.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.imageViewNorrarel1).performClick();
        }
        assertEquals(SelectEnvironmentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenEnvironmentIsStoredAndMarked() {
        SelectEnvironmentActivity activity = Robolectric.setupActivity(SelectEnvironmentActivity.class);
        // Choosing the "teszt" environment stores its name and URLs and marks only its row.
        activity.findViewById(R.id.textViewEnvironmentTst).performClick();
        assertEquals("teszt", prefs().getString("environment", null));
        assertEquals("https://teszt-mobil-if.norrarel.gov.hu/mgw/registration/checkRegistrationStatus/v1",
                prefs().getString("statusCheckUrl", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEnvironmentTstPipe).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewEnvironmentUatPipe).getVisibility());
    }

    @Test
    public void confirmationSuccessShowsCodeAndReturnsRegistered() throws Exception {
        ConfirmationSuccess activity = Robolectric.buildActivity(ConfirmationSuccess.class,
                new Intent().putExtra("confirmationCode", "a1b2")).setup().get();
        // ConfirmationSuccess shows the code from its intent, marks the app registered, then
        // starts MainActivity and finishes.
        assertEquals("a1b2", ((TextView) activity.findViewById(R.id.confirmationCodeSuccess)).getText().toString());
        assertEquals(1, prefs().getInt("regFlag", 0));
        assertEquals(MainActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
