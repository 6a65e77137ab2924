/*
 * Hosts the registration step that follows the user ID screen. It shows the scanner, or the
 * manual-entry fragment when cameraPermissionFlag is set. Back press cancels a running scan
 * registration and returns to MainActivity.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.MainActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

public class UuidActivity extends FragmentActivity {
	ScanFragment scanFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uuid);

		// The extra is absent (0) when started from openCamera and is 1 after a refused camera
		// permission.
		if (getIntent().getIntExtra("cameraPermissionFlag", 0) == 0) {
			scanFragment = new ScanFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_frame, scanFragment, scanFragment.getClass().getSimpleName()).commit();
		} else {
			RegTextFragment regTextFragment = new RegTextFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_frame, regTextFragment, regTextFragment.getClass().getSimpleName()).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// scanFragment is null when the manual-entry fragment was shown first, so nothing is
		// cancelled then.
		if (scanFragment != null) {
			scanFragment.cancelRegistrationTask();
		}
		// MainActivity-re megyunk vissza
		Intent intent = new Intent(this, MainActivity.class);
		// super.onBackPressed is not called; this activity closes only because CLEAR_TOP removes
		// it when a MainActivity already sits below it in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
}
