/*
 * First registration screen, where the user enters an ID and then reaches the code scanner or a
 * manual-entry panel. Pressing next stores the user ID and a testmode flag in the "preferences"
 * store, then checks the camera permission and starts UuidActivity for a result. A granted
 * permission leads to openCamera. A denied one starts UuidActivity with cameraPermissionFlag 1,
 * which makes it show RegTextFragment instead of the scanner. A returned "tokenresult" extra is
 * copied into tokenEdit. Devices without a camera switch from layout1 to layout2 instead, and
 * three taps on the logo open the environment selector.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.preferences.SelectEnvironmentActivity;

public class RegActivityFragment extends Fragment implements View.OnClickListener {
	private EditText userEdit;
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult only acts when the
	 * same value comes back.
	 */
	private final int PERMISSIONS_REQUEST_CAMERA = 1;
	ViewGroup layout1;
	ViewGroup layout2;
	/**
	 * Counts logo taps and goes back to 0 on the third, so taps 3, 6, 9 and so on each open the
	 * selector.
	 */
	int clickCount = 0;

	/**
	 * Whitespace-only input counts as empty: "   " trims to length 0 and returns true.
	 */
	private boolean isEmptyText(EditText text) {
		String s = text.getText().toString();
		return (s == null || s.trim().length() == 0);
	}

	public RegActivityFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.reg, container, false);
		layout1 = rootView.findViewById(R.id.layout1);
		layout2 = rootView.findViewById(R.id.layout2);
		rootView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButtonOnclick(v);
			}
		});

		Button next = rootView.findViewById(R.id.next11);
		next.setOnClickListener(this);
		
		// a logóra háromszor kattintva a környezetválasztó nyílik meg
		ImageView logo = rootView.findViewById(R.id.imageViewNorrarel1);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickCount++;
				// Example: with clickCount at 2, the next tap makes it 3, resets it to 0 and
				// starts SelectEnvironmentActivity.
				if (clickCount == 3) {
					clickCount = 0;
					Intent intent = new Intent(getActivity(), SelectEnvironmentActivity.class);
					startActivity(intent);
				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result other than RESULT_OK leaves the token field as it was; the request code is
		// not checked.
		if (resultCode == Activity.RESULT_OK) {
			String scanResult = intent.getStringExtra("tokenresult");
			// The field is looked up through the activity, so the activity's view tree must
			// contain tokenEdit.
			EditText tokenEdit = getActivity().findViewById(R.id.tokenEdit);
			tokenEdit.setText(scanResult, TextView.BufferType.NORMAL);
		}
	}

	public void onClick(View v) {
		// The field is re-read on every click because openCamera later clears it through this
		// reference.
		userEdit = getActivity().findViewById(R.id.userId);
		boolean emptyUser = (isEmptyText(userEdit));

		if (emptyUser) {
			Toast.makeText(getActivity(), R.string.emptyreg_error, Toast.LENGTH_SHORT).show();
		} else {
			// On a device without a camera, the second panel is shown and nothing is written to
			// preferences.
			if (!hasCamera(getActivity())) {
				// ha nincs kamera, skippeljük ezt a képernyőt
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
			} else {
				String userId = userEdit.getText().toString();
				SharedPreferences prefs = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("userId", userId);
				// Only this one fixed user ID turns test mode on; any other ID stores false, so an
				// earlier test session does not carry over.
				if ("TS4851".equals(userId)) {
					editor.putBoolean("testmode", true);
				} else {
					editor.putBoolean("testmode", false);
				}
				// apply updates the in-memory preferences at once, so fragments that read "userId"
				// later see the new value.
				editor.apply();
				tryOpenCamera();
			}
		}
	}

	/** Does this device have a camera? */
	public static boolean hasCamera(Context c) {
		// FEATURE_CAMERA reports a camera facing away from the screen.
		return (c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
	}

	/**
	 * Shows the first panel again and hides the second; this reverses the no-camera switch in
	 * onClick.
	 */
	public void backButtonOnclick(View v) {
		layout1.setVisibility(View.VISIBLE);
		layout2.setVisibility(View.GONE);
	}

	private void tryOpenCamera() {
		// If the permission is already granted, the camera opens at once; otherwise the flow
		// continues in onRequestPermissionsResult.
		if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
		} else {
			openCamera();
		}
	}

	private void openCamera() {
		// The ID is already saved in preferences, so the field can be emptied before leaving this
		// screen.
		userEdit.getText().clear();
		startActivityForResult(new Intent(getActivity(), UuidActivity.class), 0);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CAMERA: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openCamera();
				} else {
					// The permission was refused or the request was interrupted (empty grant
					// results), so manual entry is opened; it is started without a result, so
					// onActivityResult is not reached.
					Intent intent = new Intent(getActivity(), UuidActivity.class);
					intent.putExtra("cameraPermissionFlag", 1);
					startActivity(intent);
				}
				return;
			}
			default: {
				return;
			}
		}
	}

}
