/*
 * Shared base for the manual and scanning registration screens: it sends the registration and
 * swaps fragments. registration reads the server URL and the device uuid from the "preferences"
 * store and builds a RegistrationTask. Both the success and the error callbacks of that task start
 * ConfirmationCodeActivity, told apart by their extras. In test mode no request is sent: a
 * matching QR code gets fixed confirmation values and anything else gets a simulated token error.
 * Subclasses call registration and moveToFragment while attached to an activity, because both use
 * getActivity.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.misc.TestMode;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.ErrorType;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.RegistrationParameter;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.RegistrationResult;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.RegistrationTask;

public class RegTextScanFragmentBase extends Fragment {

    /**
     * Set again on every registration call; subclasses cancel it through cancelRegistrationTask.
     */
    protected RegistrationTask task;

    /**
     * Builds the device name from three sources in order: the "bluetooth_name" secure setting,
     * then the global DEVICE_NAME, then the manufacturer and model joined by one space.
     */
    private String getDeviceName() {
        String deviceName = Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(),
                "bluetooth_name");
        if (deviceName == null || deviceName.trim().length() == 0) {
            deviceName = Settings.Global.getString(getActivity().getApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        // A blank name counts as missing, so "  " falls through to the Build values.
        return deviceName == null || deviceName.trim().length() == 0 ? Build.MANUFACTURER + " " + Build.MODEL : deviceName;
    }

    protected void registration(String androidToken, String userId) {
        String registrationUrl;
        String androidDeviceId;
        SharedPreferences prefs = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A stored "registrationUrl" takes priority; the built-in address is used only when none
        // is stored.
        registrationUrl = prefs.getString("registrationUrl", "https://registration-server.example/mgw/registration/applicationRegistration/v1");
        // The device uuid can be null when nothing was stored, and it is passed on as it is.
        androidDeviceId = prefs.getString("uuid", null);


        task = new RegistrationTask() {
            @Override
            protected void handleError(ErrorType errorType) {
                // Each error opens ConfirmationCodeActivity with errorFlag 1 and an errorStatus
                // string; any ErrorType not listed falls to default and is reported as
                // NETWORK_ERROR.
                switch (errorType) {
                    case SSL_ERROR:
                        Intent intent = new Intent(getContext(), ConfirmationCodeActivity.class);
                        intent.putExtra("errorFlag", 1);
                        intent.putExtra("errorStatus", "SSL_ERROR");
                        startActivity(intent);
                        Log.w("ERROR", "Biztonsági problémát találtunk az alkalmazás környezetében!");
                        return;
                    case TOKEN_ERROR:
                        Intent tokenErrorIntent = new Intent(getContext(), ConfirmationCodeActivity.class);
                        tokenErrorIntent.putExtra("errorFlag", 1);
                        tokenErrorIntent.putExtra("errorStatus", "TOKEN_ERROR");
                        startActivity(tokenErrorIntent);
                        Log.w("ERROR", "Hiba a regisztrációs folyamatban: rossz felhasználó azonosító vagy regisztrációs kulcs. Kérem, próbálja meg újra!");
                        return;
                    case DEVICE_REGISTERED:
                        Intent registeredIntent = new Intent(getContext(), ConfirmationCodeActivity.class);
                        registeredIntent.putExtra("errorFlag", 1);
                        registeredIntent.putExtra("errorStatus", "DEVICE_REGISTERED");
                        startActivity(registeredIntent);
                        Log.w("ERROR", "Az eszköz már regisztrálásra került korábban!");
                        return;
                    default:
                        Intent networkErrorIntent = new Intent(getContext(), ConfirmationCodeActivity.class);
                        networkErrorIntent.putExtra("errorFlag", 1);
                        networkErrorIntent.putExtra("errorStatus", "NETWORK_ERROR");
                        startActivity(networkErrorIntent);
                        Log.w("ERROR", "Hiba merült fel a kapcsolatban. Kérem, próbálja meg később!");
                }
            }
            @Override
            protected void handleSuccess(RegistrationResult result) {
                // Passes the device id, token and user id from this call, plus the confirmation
                // code and OTP from the server.
                Intent intent = new Intent(getActivity(), ConfirmationCodeActivity.class);
                intent.putExtra("androidDeviceId", androidDeviceId);
                intent.putExtra("androidToken", androidToken);
                intent.putExtra("androidUserId", userId);
                intent.putExtra("confirmationCode", result.getConfirmCode());
                intent.putExtra("otp", result.getOtp());
                startActivity(intent);
            }
        };
        // In test mode the task is built but never executed, so no network request is made.
        if (TestMode.isActive(getActivity())) {
            // hardcoded
            Intent intent = null;
            // Only a token equal to TestMode.QR_CODE succeeds; any other token, including an empty
            // one, gets the same extras as a real TOKEN_ERROR.
            if(TestMode.QR_CODE.equals(androidToken)){
            	// a teszthez használt regisztráló tokenUuid
                intent = new Intent(getActivity(), ConfirmationCodeActivity.class);
                intent.putExtra("androidDeviceId", androidDeviceId);
                intent.putExtra("androidToken", androidToken);
                intent.putExtra("androidUserId", userId);
                intent.putExtra("confirmationCode", TestMode.CONFIRMATION_CODE);
                intent.putExtra("otp", TestMode.OTP_URI);
            }else{
                intent = new Intent(getContext(), ConfirmationCodeActivity.class);
                intent.putExtra("errorFlag", 1);
                intent.putExtra("errorStatus", "TOKEN_ERROR");
            }
            startActivity(intent);
        } else {
            // The constructor takes the URL, device id, user id, token and device name in that
            // order.
            task.execute(new RegistrationParameter(registrationUrl, androidDeviceId, userId, androidToken, getDeviceName()));

        }
    }

    /**
     * replace without addToBackStack destroys the current fragment, and commit runs the change
     * later on the main thread, not at once.
     */
    protected void moveToFragment(Fragment fragment){
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_frame, fragment, fragment.getClass().getSimpleName()).commit();
    }
}
