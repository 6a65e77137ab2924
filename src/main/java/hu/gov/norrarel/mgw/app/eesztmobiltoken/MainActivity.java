/*
 * Hosts the app's three screens behind a bottom navigation bar and handles login requests sent in
 * by other apps. A text/plain SEND intent is parsed into an OAuthSupport kept in a static field,
 * and LoginModel's flag marks the request as pending. On resume, once ActiveToken.code holds a
 * code, that code is either handed back to the calling package by launching it or passed to
 * OAuthSupport.authorize. Intents carrying a data URI are saved as tokens. The stored regFlag
 * decides whether the pinpad or the registration screen is shown, both on resume and in the
 * navigation listener.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.login.OAuthSupport;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.login.model.LoginModel;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.misc.ExitActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.misc.HelpActivityFragment;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.RegActivityFragment;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.ActiveToken;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.KeyboardFragment;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.Token;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.TokenPersistence;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    public static final String ACTION_IMAGE_SAVED = "org.fedorahosted.freeotp.ACTION_IMAGE_SAVED";

    Fragment keyboardFragment;
    Fragment regActivityFragment;
    Fragment helpActivityFragment;
    FragmentManager fragmentManager;
    BottomNavigationView bottomNavigationView;
    /**
     * Nonzero once registration is recorded. It is reloaded from the "regFlag" preference on every
     * resume and checked before the pinpad tab may open.
     */
    int regFlag = 0;
    SharedPreferences preferences;
    /**
     * Static, so a pending login request outlives the activity instance that received it. Each new
     * request disposes the previous service before replacing it.
     */
    private static OAuthSupport oauthSupport;
    boolean isDeviceRooted;

    /**
     * Packages that may receive a code by being relaunched. When a request names a package outside
     * this list, onResume keeps the flag set and returns no code.
     */
    List<String> callPackageNames = Arrays
            .asList("hu.gov.norrarel.mgw.app.agazati", "sup2",
                    "sup3");

    /**
     * Registration and help fragments are created once per activity instance and reused on every
     * tab switch, unlike the keyboard fragment, which is rebuilt often.
     */
    public MainActivity() {
        regActivityFragment = new RegActivityFragment();
        helpActivityFragment = new HelpActivityFragment();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Imports a token from the launch intent's data URI here, because the system delivers
        // onNewIntent only for intents that arrive after the activity exists.
        onNewIntent(getIntent());

        setContentView(R.layout.main);
        // Preferences must be loaded and defaulted before handleSendText runs below, since it
        // reads the authentication URL from them.
        preferences = getSharedPreferences(Environment.PREFERENCES, Context.MODE_PRIVATE);
        Environment.setBuildDefaultEnvironmentOnFirstRun(preferences);
        generateAndSaveApplicationUUIDOnFirstRun(preferences);


        if (isDeviceRooted) {
            ExitActivity.exitApplicationAndRemoveFromRecent(this);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a SEND with type text/plain is treated as a login request. The flag is raised
        // before parsing, and handleSendText clears it again if parsing fails.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                LoginModel.INSTANCE.setOauthFlag(true);
                // The stored package name is overwritten only when this extra is present. onResume
                // uses it to choose between returning the code to an app and authorizing through
                // OAuthSupport.
                if (intent.getStringExtra("packageName") != null) {
                    LoginModel.INSTANCE.setPackageName(intent.getStringExtra("packageName"));
                }
                handleSendText(intent); // Handle text being sent
            }
        }
        fragmentManager = getSupportFragmentManager();
        keyboardFragment = new KeyboardFragment();
        bottomNavigationView = findViewById(R.id.navigation);

        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        Fragment fragment;
                        switch (item.getItemId()) {
                            // Registration is always reachable, whatever regFlag holds.
                            case R.id.itemRegistration:
                                Log.i("itemPinpad", String.valueOf(item.getItemId()));
                                Log.i("itemPinpad", String.valueOf(R.id.itemRegistration));
                                FragmentTransaction transactionReg = fragmentManager.beginTransaction();
                                transactionReg.replace(R.id.output, regActivityFragment, regActivityFragment.getClass().getSimpleName());
                                transactionReg.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                transactionReg.commit();
                                return true;
                            case R.id.itemPinpad:
                                // Compares the title of the tab selected before this click. Coming
                                // from another tab creates a fresh KeyboardFragment, while
                                // reselecting the pinpad keeps the current one.
                                String selectedTitle= (String) bottomNavigationView.getMenu().findItem(bottomNavigationView.getSelectedItemId()).getTitle();
                                if(!selectedTitle.equals("Pinpad")) {
                                    keyboardFragment = new KeyboardFragment();
                                }
                                Log.i("itemPinpad", String.valueOf(item.getItemId()));
                                Log.i("itemPinpad", String.valueOf(R.id.itemPinpad));
                                // Without registration, the selection is redirected to the
                                // registration tab and a message is shown. The false return keeps
                                // the pinpad item from being marked as selected.
                                if(regFlag!=0) {
                                    FragmentTransaction transactionPinpad = fragmentManager.beginTransaction();
                                    transactionPinpad.replace(R.id.output, keyboardFragment, keyboardFragment.getClass().getSimpleName());
                                    transactionPinpad.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                    transactionPinpad.commit();
                                } else {

                                    bottomNavigationView.setSelectedItemId(R.id.itemRegistration);
                                    Toast.makeText(getApplicationContext(), R.string.noreg_error, Toast.LENGTH_LONG).show();
                                }
                                return regFlag != 0;
                            case R.id.itemHelp:
                                Log.i("itemPinpad", String.valueOf(item.getItemId()));
                                Log.i("itemPinpad", String.valueOf(R.id.itemHelp));
                                FragmentTransaction transactionHelp = fragmentManager.beginTransaction();
                                transactionHelp.replace(R.id.output, helpActivityFragment , helpActivityFragment.getClass().getSimpleName());
                                transactionHelp.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                transactionHelp.commit();
                                return true;
                            default:
                                return false;
                        }

                    }
                });

    }

    /**
     * The firstRun flag defaults to true, so a UUID is generated only while preferences lack that
     * flag. The UUID and the cleared flag are written in the same batch.
     */
    private void generateAndSaveApplicationUUIDOnFirstRun(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        boolean isFirstRun = preferences.getBoolean(Environment.PREFKEY_FIRSTRUN, true);
        if (isFirstRun) {
            String uuid = UUID.randomUUID().toString();
            editor.putString(Environment.PREFKEY_UUID, uuid);
            editor.putBoolean(Environment.PREFKEY_FIRSTRUN, false);
            editor.apply();
        }
    }

    /**
     * Parses the shared text as JSON. clientId, callbackUrl, requestId, userId and deviceId must
     * all be present, or an IllegalArgumentException is thrown and caught below. requestId is read
     * with getInt, so a non-numeric value raises JSONException. When the text extra is absent,
     * nothing happens.
     */
    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            try {
                Log.i("sharedText", sharedText);
                final JSONObject message = new JSONObject(sharedText);


                if (!message.has("clientId")) {
                    throw new IllegalArgumentException("No clientId defined");
                }
                String clientId = message.getString("clientId");

                if (!message.has("callbackUrl")) {
                    throw new IllegalArgumentException("No callback url defined");
                }
                String callbackUrl = message.getString("callbackUrl");

                if (!message.has("requestId")) {
                    throw new IllegalArgumentException("No request id defined");
                }
                int requestId = message.getInt("requestId");

                if (!message.has("userId")) {
                    throw new IllegalArgumentException("No user id defined");
                }
                String userId = message.getString("userId");

                if (!message.has("deviceId")) {
                    throw new IllegalArgumentException("No device id defined");
                }
                String deviceId = message.getString("deviceId");

                // Uses the same key that Environment writes as AUTHENTICATION_URL, falling back to
                // a fixed endpoint if the key is missing.
                String backEndURL = preferences.getString("authenticationUrl", "https://uat-mobil-if.norrarel.gov.hu/mgw/oauth");

                // The earlier request's service is disposed first, so only the newest request
                // stays active.
                if (oauthSupport != null) {
                    oauthSupport.getService().dispose();
                }
                oauthSupport = new OAuthSupport(this, backEndURL, callbackUrl, clientId, userId, deviceId, requestId);
            } catch (JSONException | IllegalArgumentException e) {
                // A malformed request is refused, so no code goes to an earlier request's client.
                LoginModel.INSTANCE.setOauthFlag(false);
                Toast.makeText(getApplicationContext(), "Hibás bejelentkezési kérés!", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (isDeviceRooted) {
            ExitActivity.exitApplicationAndRemoveFromRecent(this);
        }
        // A pending request completes only after ActiveToken.code is set. The code is read and
        // cleared together with the flag, so each code is used for one request.
        if (LoginModel.INSTANCE.isOauthFlag()) {
            if (LoginModel.INSTANCE.getPackageName() != null) {
                // For a listed package, the app is relaunched with a text/plain SEND intent
                // carrying the code as the "token" extra, and this activity then finishes. If the
                // package has no launch intent, the code is still cleared and nothing is sent.
                for (String callPackageName : callPackageNames) {
                    if (callPackageName.equals(LoginModel.INSTANCE.getPackageName()) && ActiveToken.code != null) {

                        LoginModel.INSTANCE.setOauthFlag(false);
                        String tokenCode = ActiveToken.code;
                        ActiveToken.code = null;
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(LoginModel.INSTANCE.getPackageName());
                        if (launchIntent != null) {
                            launchIntent.setAction("android.intent.action.SEND");
                            launchIntent.setType("text/plain");
                            launchIntent.putExtra("token", tokenCode);
                            startActivity(launchIntent);
                            finish();
                        }

                    }
                }
            } else {
                // With no package name, the code goes through the OAuthSupport built in
                // handleSendText. If that field is null, the flag and code stay for a later
                // resume.
                if (ActiveToken.code != null && oauthSupport != null) {
                    LoginModel.INSTANCE.setOauthFlag(false);
                    String tokenCode = ActiveToken.code;
                    ActiveToken.code = null;
                    oauthSupport.authorize(tokenCode, null, false);
                }
            }
        }



        // Each resume rebuilds the keyboard fragment and shows the screen matching the stored
        // regFlag, so a registration recorded elsewhere takes effect when the user returns.
        keyboardFragment = new KeyboardFragment();
        bottomNavigationView = findViewById(R.id.navigation);
        regFlag = preferences.getInt("regFlag",0);
        if(regFlag!=0){
            bottomNavigationView.setSelectedItemId(R.id.itemPinpad);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transactionPinpad = fm.beginTransaction();
            transactionPinpad.replace(R.id.output, keyboardFragment, keyboardFragment.getClass().getSimpleName());
            transactionPinpad.commit();
        } else {
            bottomNavigationView.setSelectedItemId(R.id.itemRegistration);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transactionReg = fm.beginTransaction();
            transactionReg.replace(R.id.output, regActivityFragment, regActivityFragment.getClass().getSimpleName());
            transactionReg.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }




    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the activity drops any pending login request, so a later resume forwards no
        // code until a new request arrives.
        LoginModel.INSTANCE.setOauthFlag(false);
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("onUserLeaveHint", "Home button pressed");
        super.onUserLeaveHint();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying a data URI is parsed into a Token and saved asynchronously. An
        // invalid URI only logs the error and shows a message.
        Uri uri = intent.getData();
        if (uri != null) {
            try {
                TokenPersistence.saveAsync(this, new Token(uri));
            } catch (Token.TokenUriInvalidException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Hibás url definíció. Kérem, próbálja meg újra!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen in a new task instead of finishing, so this activity and the
        // static login state stay in place.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
