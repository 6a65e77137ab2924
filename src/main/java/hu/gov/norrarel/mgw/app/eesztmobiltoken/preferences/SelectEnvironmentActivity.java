/*
 * Hosts the environment picker by placing a SelectEnvironmentFragment in the layout's container.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.preferences;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

public class SelectEnvironmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_environment_activity);
        // After a recreation the fragment manager restores the existing fragment, so a new one is
        // only made on first start; commitNow adds it before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SelectEnvironmentFragment.newInstance())
                    .commitNow();
        }
    }

}
