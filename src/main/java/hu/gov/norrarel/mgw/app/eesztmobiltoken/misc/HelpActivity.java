/*
 * Shows the help layout, passing the launching intent to onNewIntent before the content view is
 * set.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.misc;

import android.app.Activity;
import android.os.Bundle;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.help);
    }

}
