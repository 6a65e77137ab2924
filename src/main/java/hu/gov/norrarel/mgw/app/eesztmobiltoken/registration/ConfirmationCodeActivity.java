/*
 * Waits for a device registration to be confirmed on the server, then stores the resulting token
 * and moves on to MainActivity. onCreate reads the registration data from the intent extras and
 * hides every message view. In test mode it fakes the flow with a single five-second delay.
 * Otherwise it starts two polls on the shared timer: a one-second StatusCheckTask whose callbacks
 * drive the views, and a fifteen-second one that only reminds the user. Each terminal outcome
 * cancels the timer, and confirmationSuccessGotoMainScreen replaces it with a fresh one for the
 * delayed forward.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.MainActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.misc.TestMode;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.ErrorType;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.RegistrationResult;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.status.StatusCheckParameter;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.status.StatusCheckTask;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.Token;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.token.TokenPersistence;

import java.util.Timer;
import java.util.TimerTask;

public class ConfirmationCodeActivity extends Activity {

	/**
	 * Shared by the polls, the delayed forward and the exit paths; once cancelled it takes no new
	 * tasks, so it is replaced before any later scheduling.
	 */
	Timer timer;
	String confirmationCode;
	String deviceId;
	String token;
	String userId;
	String otp;
    /**
     * Read with getInt, so a missing extra gives 0, which means no error.
     */
    Integer errorFlag;
    String errorStatus;
    RegistrationResult regResult;
	Boolean asyncTaskError = false;
	/**
	 * Last task started by the one-second poll; the poll checks it to avoid overlapping requests,
	 * and onDestroy cancels it.
	 */
	StatusCheckTask statusTask;
    public static final String TAG = "REG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmation_code);
		// Created before the branches below, which all schedule on it.
		timer = new Timer();

		// get extras
		Intent intent = this.getIntent();
		deviceId = intent.getExtras().getString("androidDeviceId");
		token = intent.getExtras().getString("androidToken");
		userId = intent.getExtras().getString("androidUserId");
		confirmationCode = intent.getExtras().getString("confirmationCode");
		otp = intent.getExtras().getString("otp");
        errorFlag = intent.getExtras().getInt("errorFlag");
        errorStatus = intent.getExtras().getString("errorStatus");


		// do visibilities
		TextView confirmationCodeTextView = findViewById(R.id.confirmationCode);
		// All message views start hidden; the branches below reveal the one for the current state.
		confirmationCodeTextView.setVisibility(View.GONE);

		TextView infoText1 = findViewById(R.id.infoText1);
		infoText1.setVisibility(View.GONE);

		TextView infoText2 = findViewById(R.id.infoText2);
		infoText2.setVisibility(View.GONE);

		TextView infoText3 = findViewById(R.id.infoText3);
		infoText3.setVisibility(View.GONE);

		TextView infoText4 = findViewById(R.id.infoText4);
		infoText4.setVisibility(View.GONE);

		Button goMainButton = findViewById(R.id.goMainButton);
		goMainButton.setVisibility(View.GONE);

		// In test mode no request is sent: any non-zero errorFlag shows the error view, otherwise
		// the code shows at once and the success path runs after 5000 ms.
		if(TestMode.isActive(this)) {
		    if(errorFlag != 0) {
		        showRegistrationErrorMessage();
            } else {

		    showConfirmationCode();

		    // Made on the main thread, so the runnable posted from the timer thread updates the
		    // views on the main thread.
		    final Handler handler = new Handler();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showDeviceIdConfirmedMessage();
                                // The otp from the extras is turned into the token here, just as a
                                // real "finished" answer would do.
                                confirmationSuccessGotoMainScreen(otp);
                            }
                            catch (Token.TokenUriInvalidException e) {
                                // If the otp cannot be parsed, the test path simply stays on the
                                // confirmed view.
                                Log.e("TEST", "OTP test uri should be correct. You should only see this message if the test data provided is incorrect");
                            }
                        }
                    });
                }
            }, 5000);
        }
        } else {
            // checking device registration until success
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs every second; a tick starts a new StatusCheckTask only once the previous
                    // one has answered, so no answer comes in after a terminal outcome.
                    if (!asyncTaskError && (statusTask == null || statusTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        checkDeviceIdConfirmation(otp, deviceId, userId, token);
                    }
                }
            }, 1000, 1000);
            //checking registration success
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs from 15 s on, every 15 s, independent of the one-second poll; its task
                    // is not kept in statusTask, so it is neither gated nor cancelled with it.
                    checkConfirmationSuccess(deviceId, userId, token);
                }
            }, 15000, 15000);
        }

		//If Error occurs
        if(errorFlag == 1) {
            int errorCase = -1;
            infoText4.setVisibility(View.VISIBLE);
            goMainButton.setVisibility(View.VISIBLE);

            // errorStatus must be non-null here, as a String switch dereferences it. An
            // unrecognised status leaves errorCase at -1 and no toast is shown.
            switch (errorStatus) {
                case "SSL_ERROR":
                    errorCase = 0;
                    break;
                case "TOKEN_ERROR":
                    errorCase = 1;
                    break;
                case "DEVICE_REGISTERED":
                    errorCase = 2;
                    break;
                case "NETWORK_ERROR":
                    errorCase = 3;
                    break;
            }

            // Example: "DEVICE_REGISTERED" gives errorCase 2 and the already-registered toast.
            switch (errorCase) {
                case 0:
                    Toast.makeText(getApplicationContext(), "Biztonsági problémát találtunk az alkalmazás környezetében!", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), "Hiba a megadott adatokban.", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), "Az alkalmazás már regisztrálva van!", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), "Hiba az NORRAREL kapcsolatban.", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }

            // Stops the polls scheduled above, whose first run is a second away, so an error start
            // normally sends no status request.
            timer.cancel();
        }
	}

	private void checkDeviceIdConfirmation(final String otp, final String deviceId, final String userId, final String token) {

		// Callbacks for the one-second poll; the terminal ones cancel the timer so no further task
		// is started.
		StatusCheckTask task = new StatusCheckTask() {

			@Override
			protected void deviceIdRegistered() {
				// Registered but not yet confirmed: keep showing the code the user has to confirm.
				showConfirmationCode();
			}

			@Override
			protected void deviceIdRegisteredThenGotWrongConfirmation() {
				// A wrong confirmation is final: polling stops and only the error text and the
				// main-screen button stay.
				timer.cancel();

				TextView confirmationCodeTextView = findViewById(R.id.confirmationCode);
				confirmationCodeTextView.setVisibility(View.GONE);

				TextView infoText1 = findViewById(R.id.infoText1);
				infoText1.setVisibility(View.GONE);

				TextView infoText4 = findViewById(R.id.infoText4);
				infoText4.setVisibility(View.VISIBLE);

				Button goMainButton = findViewById(R.id.goMainButton);
				goMainButton.setVisibility(View.VISIBLE);
			}

			@Override
			protected void deviceIdConfirmed() {
				// Confirmed on the server; the view now waits for the finishing answer.
				showDeviceIdConfirmedMessage();
			}

			@Override
			protected void deviceIdConfirmedThenGotWrongPin() {
				// A wrong PIN after confirmation is also final, handled like a wrong confirmation.
				timer.cancel();

				TextView infoText2 = findViewById(R.id.infoText2);
				infoText2.setVisibility(View.GONE);

				TextView infoText4 = findViewById(R.id.infoText4);
				infoText4.setVisibility(View.VISIBLE);

				Button goMainButton = findViewById(R.id.goMainButton);
				goMainButton.setVisibility(View.VISIBLE);
			}

			@Override
			protected void finished() {
				try {
					// A malformed otp URI ends the checks and shows a warning that keeps this activity open.
					confirmationSuccessGotoMainScreen(otp);
				} catch (Token.TokenUriInvalidException e) {
					timer.cancel();
					showRegistrationErrorMessage();
					showWarning(
							"Hibás url definíció. Kérem, próbálja meg újra!",
							"Rendben",
							false);
				}
			}

			@Override
			protected void registrationCanceled() {
				timer.cancel();
                showRegistrationErrorMessage();
			}

			@Override
			protected void expired() {
				timer.cancel();
                showRegistrationErrorMessage();
			}

			@Override
			protected void notFound() {
				timer.cancel();
                showRegistrationErrorMessage();
			}

			@Override
			protected void handleError(ErrorType errorType) {
				timer.cancel();
                showRegistrationErrorMessage();
			}
		};
        // A URL stored under "statusCheckUrl" takes precedence; otherwise the built-in default is
        // used.
        SharedPreferences mgwPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String statusCheckUrl = mgwPreferences.getString("statusCheckUrl", "https://uat-mobil-if.norrarel.gov.hu/mgw/registration/checkRegistrationStatus/v1");

        // Stored before execute so that the next tick sees this task as unfinished and skips.
        statusTask = task;
        task.execute(new StatusCheckParameter(
                statusCheckUrl, deviceId, userId, token));
	}

    /**
     * Hides the code and the progress texts and shows the error text with the button back to the
     * main screen; the success text is left as it is.
     */
    private void showRegistrationErrorMessage() {
        TextView confirmationCodeTextView = findViewById(R.id.confirmationCode);
        confirmationCodeTextView.setVisibility(View.GONE);

        TextView infoText1 = findViewById(R.id.infoText1);
        infoText1.setVisibility(View.GONE);

        TextView infoText2 = findViewById(R.id.infoText2);
        infoText2.setVisibility(View.GONE);

        TextView infoText4 = findViewById(R.id.infoText4);
        infoText4.setVisibility(View.VISIBLE);

        Button goMainButton = findViewById(R.id.goMainButton);
        goMainButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Swaps the code and its hint for the confirmed message.
	 */
	private void showDeviceIdConfirmedMessage() {
		TextView confirmationCodeTextView = findViewById(R.id.confirmationCode);
		confirmationCodeTextView.setVisibility(View.GONE);

		TextView infoText1 = findViewById(R.id.infoText1);
		infoText1.setVisibility(View.GONE);

		TextView infoText2 = findViewById(R.id.infoText2);
		infoText2.setVisibility(View.VISIBLE);
	}

	/**
	 * The token is built first: if Token rejects the otp, neither the views nor the stored state
	 * change.
	 */
	private void confirmationSuccessGotoMainScreen(String otp) throws Token.TokenUriInvalidException {
		Token newToken = new Token(otp);

		// Success view: the confirmed text gives way to the success text, and the main-screen
		// button appears.
		TextView infoText2 = findViewById(R.id.infoText2);
		infoText2.setVisibility(View.GONE);

		TextView infoText3 = findViewById(R.id.infoText3);
		infoText3.setVisibility(View.VISIBLE);

		Button goMainButton = findViewById(R.id.goMainButton);
		goMainButton.setVisibility(View.VISIBLE);

		TokenPersistence.clear(this); // ezzel kell tokent cserelni
		TokenPersistence.saveAsync(this, newToken);

		// regisztralt allapot mentese
		SharedPreferences mgwPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor mgwPrefEditor = mgwPreferences.edit();
		// regFlag 1 marks the device as registered in the shared "preferences" file, the same
		// value ConfirmationSuccess writes.
		mgwPrefEditor.putInt("regFlag", 1);
		mgwPrefEditor.apply();

		// cancel checks
		timer.cancel();

		// go to main screen after a while
		timer = new Timer();

		timer.scheduleAtFixedRate(new TimerTask() {
			 @Override
			 public void run() {
				 // Cancelling on the first run turns the fixed-rate schedule into a single forward
				 // after 20 s; the button or the back key can forward earlier and cancel it.
				 timer.cancel();

				 Intent intent = new Intent(ConfirmationCodeActivity.this, MainActivity.class);
				 startActivity(intent);
				 Log.i("Timer cancelled", "Timer cancelled");
			 }
		 }, 20000, 20000);
	}

	private void showConfirmationCode() {
		// show confirmation code
		TextView confirmationCodeTextView = findViewById(R.id.confirmationCode);
		confirmationCodeTextView.setVisibility(View.VISIBLE);
		confirmationCodeTextView.setText(confirmationCode);

		TextView infoText1 = findViewById(R.id.infoText1);
		infoText1.setVisibility(View.VISIBLE);
	}

    /**
     * Reminder poll: apart from logging, its only visible effect is a toast asking the user to
     * confirm the device ID on the portal while the server still reports it as only registered.
     */
    public void checkConfirmationSuccess(final String deviceId, final String userId, final String token) {
        StatusCheckTask task = new StatusCheckTask() {

            @Override
            protected void deviceIdRegistered() {
                Toast.makeText(getApplicationContext(), "Még nem ellenőrizte a portálon az eszköz azonosítót. Kérem, mielőbb tegye meg!", Toast.LENGTH_LONG).show();
	            Log.i(TAG, "deviceIdRegistered");
            }

            @Override
            protected void deviceIdRegisteredThenGotWrongConfirmation() {
	            Log.i(TAG, "deviceIdConfirmedThenGotWrongConfirmation");
            }

            @Override
            protected void deviceIdConfirmed() {
                Log.i("deviceIdConfirmed", "deviceIdConfirmed");
            }

            @Override
            protected void deviceIdConfirmedThenGotWrongPin() {
	            Log.i(TAG, "deviceIdConfirmedThenGotWrongPin");
            }

            @Override
            protected void finished() {
	            Log.i(TAG, "finished");
            }

            @Override
            protected void registrationCanceled() {
	            Log.i(TAG, "device_registration_canceled");
            }

            @Override
            protected void expired() {
	            Log.i(TAG, "device_registration_canceled");
            }

            @Override
            protected void notFound() {
	            Log.i(TAG, "notFound");
            }

            @Override
            protected void handleError(ErrorType errorType) {
	            Log.i(TAG, "handleError");
            }
        };
        SharedPreferences mgwPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String statusCheckUrl = mgwPreferences.getString("statusCheckUrl", "https://uat-mobil-if.norrarel.gov.hu/mgw/registration/checkRegistrationStatus/v1");

        task.execute(new StatusCheckParameter(
                statusCheckUrl, deviceId, userId, token));
    }

	/*
	 * go to main screen
	 */
	public void goMainButtonOnclick(View view) {
		// Cancelling first stops a pending delayed forward from opening MainActivity a second
		// time; this activity itself is not finished.
		timer.cancel();

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows a one-button dialog; with finishActivity true the button also finishes this activity,
	 * with false it only closes the dialog.
	 */
	private void showWarning(
			String errorMessage,
			String okButtonText,
			final boolean finishActivity) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setMessage(errorMessage);
		dialogBuilder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (finishActivity) {
					finish();
				}
			}
		});

		dialogBuilder.show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recreated screen starts its own checks, so these end with this one.
		timer.cancel();
		if (statusTask != null) {
			// Passing true allows the running request's thread to be interrupted.
			statusTask.cancel(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not call super: polling stops and MainActivity opens instead of the previous
		// screen; the running task is left for onDestroy to cancel.
		timer.cancel();

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
}
