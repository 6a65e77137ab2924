/*
 * Screen for typing the registration code by hand, with a button that switches to the camera
 * scanner. The user ID is read from preferences when the view is created. The send button rejects
 * an empty code; otherwise it disables both buttons and the field, then hands the code and user ID
 * to registration in the base class, which stores the running task. The scanner button first
 * checks the camera permission and replaces this fragment with ScanFragment. onDestroy cancels any
 * task that is still running.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

public class RegTextFragment extends RegTextScanFragmentBase implements View.OnClickListener {
	/**
	 * Copy of the stored user ID taken in onCreateView; it is "" when nothing was stored.
	 */
	String userId;
	Button changeQRView;
	/**
	 * Request code for the camera permission; onRequestPermissionsResult reacts only to this
	 * value.
	 */
	private final int PERMISSIONS_REQUEST_CAMERA = 1;
	Button sendDatas;

	public RegTextFragment() {
	}

	private boolean isEmptyText(EditText text) {
		String s = text.getText().toString();
		return (s == null || s.trim().length() == 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.regtext, container, false);
		SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		userId = prefs.getString("userId", "");

		changeQRView = rootView.findViewById(R.id.changeQRView);
		changeQRView.setOnClickListener(this);
		sendDatas = rootView.findViewById(R.id.sendDatas);
		sendDatas.setOnClickListener(this);
		return rootView;
	}

	private void tryOpenCamera() {
		if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
		} else {
			// Replacing the fragment destroys this one, and onDestroy then cancels any
			// registration in progress.
			moveToFragment(new ScanFragment());
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CAMERA: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// When the permission is refused, the user stays on the manual-entry screen
					// without any message.
					moveToFragment(new ScanFragment());
				}
				return;
			}
			default: {
				return;
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.changeQRView:
				tryOpenCamera();
				break;
			case R.id.sendDatas:
				EditText tokenEdit = getActivity().findViewById(R.id.tokenEdit);
				// Whitespace-only input counts as empty, like in RegActivityFragment.
				if (isEmptyText(tokenEdit)) {
					Toast.makeText(getActivity(), "A kód kitöltése kötelező!", Toast.LENGTH_LONG).show();
				} else {
					// Both buttons and the field are disabled before the request starts, so a
					// second tap cannot start another registration; nothing in this class enables
					// them again.
					sendDatas.setEnabled(false);
					sendDatas.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_radius_disabled));
					sendDatas.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text_color_disabled));
					changeQRView.setEnabled(false);
					changeQRView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_radius_disabled));
					changeQRView.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text_color_disabled));
					tokenEdit.setEnabled(false);
					registration(tokenEdit.getText().toString(), userId);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * task is null until registration has been called once.
	 */
	public void cancelRegistrationTask() {
		if (task != null) {
			task.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelRegistrationTask();
	}

}
