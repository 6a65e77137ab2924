/*
 * Lets the user pick one of four back-end environments by tapping a label, and marks the current
 * one by showing only its matching pipe image. On creation it reads the stored choice from the
 * "preferences" file, defaulting to "uat". A tap both updates the marker and hands the choice to
 * Environment for storing. The pipes map, filled in onCreateView, links each environment key to
 * its image and must exist before any selection is shown.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.Environment;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

import java.util.HashMap;
import java.util.Map;

public class SelectEnvironmentFragment extends Fragment {

    /**
     * Keyed by the same strings the labels pass to changeEnvironmentTo; rebuilt on each
     * onCreateView.
     */
    private Map<String, ImageView> pipes;

    public static SelectEnvironmentFragment newInstance() {
        return new SelectEnvironmentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.select_environment_fragment, container, false);
        final TextView devText = view.findViewById(R.id.textViewEnvironmentDev);
        final TextView tstText = view.findViewById(R.id.textViewEnvironmentTst);
        final TextView uatText = view.findViewById(R.id.textViewEnvironmentUat);
        final TextView kakText = view.findViewById(R.id.textViewEnvironmentKak);

        devText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEnvironmentTo("dev");
            }
        });
        tstText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEnvironmentTo("teszt");
            }
        });
        uatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEnvironmentTo("uat");
            }
        });
        kakText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Kak label maps to the "teszt2" key, not to a key of its own.
                changeEnvironmentTo("teszt2");
            }
        });

        ImageView devPipe = view.findViewById(R.id.textViewEnvironmentDevPipe);
        ImageView tstPipe = view.findViewById(R.id.textViewEnvironmentTstPipe);
        ImageView uatPipe = view.findViewById(R.id.textViewEnvironmentUatPipe);
        ImageView tst2Pipe = view.findViewById(R.id.textViewEnvironmentTst2Pipe);

        pipes = new HashMap<>();
        pipes.put("dev", devPipe);
        pipes.put("uat", uatPipe);
        pipes.put("teszt", tstPipe);
        pipes.put("teszt2", tst2Pipe);

        // Called only after the map is filled, since selectEnvironment reads it; with nothing
        // stored this marks "uat".
        selectEnvironment(getPreferences().getString("environment", "uat"));

        return view;
    }

    private void changeEnvironmentTo(String environment) {
        // The marker is updated before the choice is stored.
        selectEnvironment(environment);
        saveEnvironmentSetting(environment);
    }

    /**
     * Hides all four images, then shows the one for the given key; a key outside the map gives
     * null from get, and setVisibility then throws.
     */
    private void selectEnvironment(String environment) {
        for (Map.Entry<String, ImageView> entry : pipes.entrySet()) {
            entry.getValue().setVisibility(View.INVISIBLE);
        }
        pipes.get(environment).setVisibility(View.VISIBLE);
    }

    private void saveEnvironmentSetting(String environment) {
        Environment.setEnvironmentInSharedPreferences(getPreferences(), environment);
    }

    /**
     * Requires the fragment to be attached, because getActivity is dereferenced.
     */
    private SharedPreferences getPreferences() {
        return getActivity().getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

}
