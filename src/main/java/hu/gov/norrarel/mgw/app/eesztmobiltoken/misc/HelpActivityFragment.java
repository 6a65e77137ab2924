/*
 * Supplies the same help layout as a support-library fragment; attachToRoot is false because the
 * fragment system adds the returned view to the container itself.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.misc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

public class HelpActivityFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help, container, false);
    }

}
