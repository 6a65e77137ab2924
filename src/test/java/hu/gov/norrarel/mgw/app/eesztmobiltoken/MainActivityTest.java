/*
 * Robolectric tests of MainActivity, plus the About and Help screens. The first test covers a
 * first start: default environment preferences, a device uuid and the registration fragment; the
 * pin pad refused while unregistered; the help fragment; and back leading home. The second covers
 * an app marked registered, which opens on the pin pad. The tests run the main looper with idle,
 * so that posted fragment work has run before each assertion.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.misc.AboutActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.misc.HelpActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.RegActivityFragment;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.KeyboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartStoresEnvironmentAndShowsRegistration() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs what the activity posted, such as its fragment transaction, before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A first start writes the "teszt2" environment and its registration URL into the
        // "preferences" file.
        assertEquals("teszt2", prefs.getString("environment", null));
        assertEquals("https://teszt2-mobil-if.norrarel.gov.hu/mgw/registration/otpRegistration/v1",
                prefs.getString("registrationUrl", null));
        // A device uuid is created on first start; only its presence is checked.
        assertNotNull(prefs.getString("uuid", null));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.output) instanceof RegActivityFragment);

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Choosing the pin pad without regFlag must show the noreg_error toast and leave the
        // registration item and fragment selected.
        navigation.setSelectedItemId(R.id.itemPinpad);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.noreg_error), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.itemRegistration, navigation.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.output) instanceof RegActivityFragment);

        navigation.setSelectedItemId(R.id.itemHelp);
        shadowOf(Looper.getMainLooper()).idle();
        // The help fragment is found by the tag it was added under, and its view must already
        // exist.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.output).getView());
        assertEquals("HelpActivityFragment", activity.getSupportFragmentManager().findFragmentById(R.id.output).getTag());

        // Back on this screen is expected to start the home screen, shown by an intent with
        // CATEGORY_HOME.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void registeredAppOpensOnPinPad() {
        // commit, not apply, so regFlag 1 is on disk before the activity reads it at creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit().putInt("regFlag", 1).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.output) instanceof KeyboardFragment);
        assertEquals(R.id.itemPinpad, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void aboutShowsVersionAndLinksAndHelpOpens() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        String version = ((TextView) about.findViewById(R.id.about_version)).getText().toString();
        // The shown version must contain both "1.4" and "7"; on failure the message is the version
        // text itself.
        assertTrue(version, version.contains("1.4") && version.contains("7"));
        assertTrue(((TextView) about.findViewById(R.id.about_license)).getText().toString()
                .contains(about.getString(R.string.link_licence)));
        assertTrue(((TextView) about.findViewById(R.id.about_website)).getText().toString()
                .contains(about.getString(R.string.link_website)));
        // Setting up HelpActivity must give it a content view.
        assertNotNull(Robolectric.setupActivity(HelpActivity.class).findViewById(android.R.id.content));
    }
}
