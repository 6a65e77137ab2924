/*
 * Shows the running token. It takes the pin from the launching intent and hands it to a
 * TokenAdapter shown in an AdapterViewFlipper. It returns to MainActivity through the
 * TokenRunningListener callbacks or the back button, and the static code and stop fields carry
 * state beyond this activity.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.AdapterViewFlipper;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.MainActivity;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

import java.util.Objects;

public class ActiveToken extends Activity implements TokenRunningListener {


    TokenRunningListener tokenRunningListener = this;

    public static String code;
  public static Boolean stop;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.active_token);
        // Reset on every creation; onBackPressed sets it to true.
        stop=false;

        // requireNonNull throws if the intent has no extras; a missing pin key reads as 0.
        int pin = Objects.requireNonNull(getIntent().getExtras()).getInt("pin");

        TokenAdapter adapter = new TokenAdapter(this,tokenRunningListener);
        adapter.pinSet(pin);

        AdapterViewFlipper avf = findViewById(R.id.adapter_view);
        avf.setAdapter(adapter);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }




    @Override
        protected void onResume() {

            super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static final String ACTION_IMAGE_SAVED =
            "org.fedorahosted.freeotp.ACTION_IMAGE_SAVED";





    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void backToPinPad() {
        startActivity(new Intent(this, MainActivity.class));
    }
    @Override
    public void backToPinPad(String code) {
        // The code is stored in the static field before MainActivity starts, so it stays readable
        // after this activity is gone.
        ActiveToken.code = code;
        startActivity(new Intent(this, MainActivity.class));
    }
    @Override
    public void onBackPressed() {
        stop=true;
        startActivity(new Intent(this, MainActivity.class));
    }
 }
