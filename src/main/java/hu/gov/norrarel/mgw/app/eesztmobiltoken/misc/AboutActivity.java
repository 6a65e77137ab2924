/*
 * Fills the about screen's version, license and website texts from string resources. The layout is
 * set in onCreate, and the texts are filled again in onStart each time the screen becomes visible.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.misc;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }

    @Override
    public void onStart() {
        super.onStart();
        TextView textView;

        Resources resources = getResources();
        PackageInfo packageInfo = null;
        try {
            // If the package lookup fails, the version view keeps its layout text while the
            // license and website texts are still filled in below.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The about_version format string receives versionName and versionCode as its two
            // arguments.
            String version = resources.getString(
                    R.string.about_version,
                    packageInfo.versionName,
                    packageInfo.versionCode
            );
            textView = findViewById(R.id.about_version);
            textView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The link resource is placed into the license template, and the result is parsed as HTML.
        String license = resources.getString(
                R.string.about_license,
                resources.getString(R.string.link_licence)
        );
        textView = findViewById(R.id.about_license);
        // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps; without it
        // they would show as links but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(license));

        String homepage = resources.getString(
                R.string.about_website,
                resources.getString(R.string.link_website)
        );
        textView = findViewById(R.id.about_website);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(homepage));
    }

}
