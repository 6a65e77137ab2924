/*
 * Tests the login path that an ACTION_SEND with a JSON request starts. MainActivity takes the
 * request, the PIN pad leads to ActiveToken, and tapping the code returns to MainActivity.
 * MainActivity then puts the code either into an authorization URI for a browser or into an intent
 * to a listed calling package. Setup stores one token, marks the app registered and installs a
 * fake browser. Teardown clears the static LoginModel fields and ActiveToken.code, so a request or
 * code from one test does not reach the next.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.MainActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.login.model.LoginModel;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.ActiveToken;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.Token;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.TokenPersistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {

    /**
     * The request carries clientId, callbackUrl, requestId, userId and deviceId. The first test
     * expects client_id, redirect_uri, username and mgw_device_id in the URI from them.
     */
    static final String REQUEST = "{\"clientId\":\"client1\",\"callbackUrl\":\"hu.example.app:/callback\","
            + "\"requestId\":42,\"userId\":\"user1\",\"deviceId\":\"device1\"}";

    /**
     * The package manager shadow that setup fills and listedCallerGetsTheCode extends.
     */
    ShadowPackageManager packages;
    /**
     * The code text read from ActiveToken in login, compared later with what was forwarded.
     */
    String chosen;

    @After
    public void forgetTheRequest() {
        // Clears the static request state after each test.
        LoginModel.INSTANCE.setOauthFlag(false);
        LoginModel.INSTANCE.setPackageName(null);
        ActiveToken.code = null;
    }

    @Before
    public void registeredAppAndABrowser() throws Exception {
        // saveAsync puts the token into the in-memory preferences at once, so MainActivity sees it
        // without waiting for the disk write.
        TokenPersistence.saveAsync(RuntimeEnvironment.getApplication(),
                new Token("otpauth://totp/MGW:user1?secret=JBFHX9CSUMMI2IFV&period=60"));
        TestSupport.prefs().edit().putInt("regFlag", 1).commit();
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A fake browser: a package with one signature, plus a resolve entry for VIEW intents on
        // http and https in the browsable category.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[]{new Signature("00")};
        packages.installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        // The resolve entry is tied to a plain http VIEW intent, so a query for such an intent
        // finds the fake browser.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), info);
    }

    /** A SEND request, the PIN and the chosen code; the MainActivity that the code returns to. */
    MainActivity login(MainActivity main) {
        // Lets MainActivity finish its posted setup before keys are pressed.
        TestSupport.idle();
        // Types the PIN on the pad inside the output container. This should make MainActivity
        // start ActiveToken.
        TestSupport.typePin(main.findViewById(R.id.output), "123456");
        // ActiveToken is built from the exact intent MainActivity started.
        ActiveToken active = Robolectric.buildActivity(ActiveToken.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        chosen = TestSupport.shownCode(active).getText().toString();
        // Clicking the code makes ActiveToken start MainActivity again, and that intent builds the
        // returned activity.
        TestSupport.shownCode(active).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(active).getNextStartedActivity()).setup().get();
    }

    static Intent send(String json, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, json);
        // The "packageName" extra is added only when given; null means a request with no caller
        // package.
        return packageName == null ? intent : intent.putExtra("packageName", packageName);
    }

    @Test
    public void chosenCodeGoesToTheBrowserInAnAuthorizationRequest() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, send(REQUEST, null)).setup().get();
        login(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        Bundle extras = started.getExtras();
        // The "authIntent" extra holds an intent whose data is the authorization URI.
        Uri request = ((Intent) extras.getParcelable("authIntent")).getData();
        assertEquals("https://teszt2-mobil-if.norrarel.gov.hu/mgw/oauth/authorize",
                request.buildUpon().clearQuery().build().toString());
        assertEquals("client1", request.getQueryParameter("client_id"));
        assertEquals("hu.example.app:/callback", request.getQueryParameter("redirect_uri"));
        // Only the presence of code_challenge is checked, not its value.
        assertNotNull(request.getQueryParameter("code_challenge"));
        assertEquals(chosen, request.getQueryParameter("token"));
        assertEquals("user1", request.getQueryParameter("username"));
        assertEquals("device1", request.getQueryParameter("mgw_device_id"));
        assertEquals("resource.READ", request.getQueryParameter("scope"));
        // Forwarding the code clears ActiveToken.code.
        assertNull(ActiveToken.code);
    }

    @Test
    public void listedCallerGetsTheCodeAndAnUnlistedOneNothing() {
        // The caller gets a launcher activity so an intent to its package can be resolved and
        // started.
        String caller = "hu.gov.norrarel.mgw.app.agazati";
        ComponentName launcher = new ComponentName(caller, caller + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);

        MainActivity back = login(Robolectric.buildActivity(MainActivity.class, send(REQUEST, caller)).setup().get());
        Intent started = shadowOf(back).getNextStartedActivity();
        assertEquals(caller, started.getComponent().getPackageName());
        assertEquals(chosen, started.getStringExtra("token"));
        // Handing the code to the caller also finishes MainActivity.
        assertTrue(back.isFinishing());

        // For a package outside the list, nothing is started and the activity stays open.
        back = login(Robolectric.buildActivity(MainActivity.class, send(REQUEST, "hu.example.other")).setup().get());
        assertNull(shadowOf(back).getNextStartedActivity());
        assertFalse(back.isFinishing());
    }

    @Test
    public void requestWithoutClientIdOrNotJsonIsRefused() {
        // One request lacks clientId and the other is not JSON; both must be refused the same way.
        for (String json : new String[]{"{\"callbackUrl\":\"x:/y\"}", "not json"}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, send(json, null)).setup().get();
            // The refusal toast comes at creation. The PIN and code steps still run, but nothing
            // is started afterwards.
            assertEquals("Hibás bejelentkezési kérés!", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login(main)).getNextStartedActivity());
        }
    }
}
