package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.registration.registration.RegistrationTask;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.selector.FocusModeSelectors;
import io.fotoapparat.parameter.selector.LensPositionSelectors;
import io.fotoapparat.parameter.selector.Selectors;
import io.fotoapparat.parameter.selector.SizeSelectors;
import io.fotoapparat.view.CameraView;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

public class ScanFragment extends RegTextScanFragmentBase implements View.OnClickListener {
    public static final String SCAN_RESULT = "tokenresult";
    private static ScanBroadcastReceiver receiver;


    String activationToken;
    String userId;
    Button changeTextView;
    Fragment fragment;
	private Fotoapparat fotoapparat;
	private boolean fotoapparatIsRunning;
	
    private RegistrationTask task;


    public void sendDatas() throws ParseException, UnsupportedEncodingException {
        changeTextView.setEnabled(false);
        changeTextView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_radius_disabled));
        changeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text_color_disabled));
        registration(activationToken, userId);
    }
    
    /**
     * Megszakítja a futó regisztrációt.
     */
    public void cancelRegistrationTask() {
    	if (super.task != null) {
        	super.task.cancel();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.scan, container, false);
        changeTextView = rootView.findViewById(R.id.changeTextView);
        changeTextView.setOnClickListener(this);
		SharedPreferences prefs = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		userId = prefs.getString("userId", "");

        receiver = new ScanBroadcastReceiver();
        // Local to the app, so no other app can hand in a token.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(ScanBroadcastReceiver.ACTION));

        CameraView cameraView = rootView.findViewById(R.id.camera_view);
        fotoapparat = Fotoapparat
                .with(getActivity())
                .into(cameraView)           // view който ще показва image preview-то на камерата (задължително)
                .previewScaleType(ScaleType.CENTER_CROP)  // дали да бъде center-crop или center-fit (по избор)
                .photoSize(SizeSelectors.biggestSize())   // we want to have the biggest photo possible
                .lensPosition(LensPositionSelectors.back())       // we want back camera
                .focusMode(Selectors.firstAvailable(      // (optional) use the first focus mode which is supported by device
                        FocusModeSelectors.continuousFocus(),
                        FocusModeSelectors.autoFocus(),       // in case if continuous focus is not available on device, auto focus will be used
                        FocusModeSelectors.fixed()            // if even auto focus is not available - fixed focus mode will be used
                ))
                .frameProcessor(new ScanFrameProcessor(getActivity()))       // (optional) receives each frame from preview stream
                .build();
        return rootView;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.changeTextView:
        	fragment = new RegTextFragment();
            moveToFragment(fragment);
            break;
        default:
            break;
        }
    }


    @Override
    public void onDestroy() {
		super.onDestroy();
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// do nothing
		}
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	if (activationToken == null) {
	    	fotoapparat.start();
	    	fotoapparatIsRunning = true;
    	}
    }

    @Override
    public void onStop() {
    	super.onStop();
    	if (fotoapparatIsRunning) {
	    	fotoapparat.stop();
	    	fotoapparatIsRunning = false;
    	}
    }

    /**
     * BroadcastReceiver a vonalkódolvasó eredményeinek összegyűjtéséhez.
     */
    public class ScanBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION = "org.fedorahosted.freeotp.ACTION_CODE_SCANNED";

        @Override
        public void onReceive(Context context, Intent intent) {
            // egy activation token-t dolgozunk fel, beállítasuk és eleküldjük
        	synchronized (this) {
        		if (activationToken != null) {
        			return;
        		}
        		activationToken = intent.getStringExtra("scanResult");
        	}
          Log.i("QR Code", "QR code scanned");
          if (activationToken != null) {
                try {
                    sendDatas();
					fotoapparat.stop();
					fotoapparatIsRunning = false;
                } catch (ParseException e) {
                   e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
                }
            }
        }
    }

}
