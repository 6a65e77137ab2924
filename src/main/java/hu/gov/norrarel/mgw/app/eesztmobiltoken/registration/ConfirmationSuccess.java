/*
 * Shows the confirmation code from the intent extras and records the registration by writing
 * regFlag 1 to the "preferences" file. After three seconds it forwards to MainActivity and
 * finishes, and it ignores the back key while waiting.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.MainActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

import java.util.Timer;
import java.util.TimerTask;

public class ConfirmationSuccess extends Activity {

	/**
	 * Started in onCreate; the forward cancels it, and onDestroy cancels it if the activity ends
	 * first.
	 */
	Timer timer = new Timer();
	Boolean asyncTaskError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmation_success);

		Intent intent = this.getIntent();
		String confirmationCode = intent.getExtras().getString("confirmationCode");

		TextView confirmationCodeSuccess = findViewById(R.id.confirmationCodeSuccess);
		confirmationCodeSuccess.setText(confirmationCode);

		// jelzem, hogy a regisztracio megtortent
		SharedPreferences mgwPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor mgwPrefEditor = mgwPreferences.edit();
		mgwPrefEditor.putInt("regFlag", 1);
		mgwPrefEditor.apply();

		/*
		 * Go to the main screen after 3 seconds.
		 */
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// With asyncTaskError false, the first tick at 3 s forwards.
				if (!asyncTaskError) {
					sendLogin();
				}
			}
		}, 3000, 3000);
	}

	public void sendLogin() {
		// Cancelled first so that the fixed-rate task runs only once.
		timer.cancel();

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/**
	 * Consumes back without calling super, so the user cannot leave before the forward, after
	 * which this activity is finished.
	 */
	@Override
	public void onBackPressed() {
		Log.i("Back button pressed", "Yes");
	}
}
