/*
 * Fills the about screen after the base setup: it applies the theme colours to the content and
 * action bar, shows the app name held by MainActivity, builds a version line from the package's
 * versionName with its digits passed through AppUtils.toLocalDigits, and wires the feedback and
 * close buttons.
 */
package com.dalverex.nebesht;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.dialogs.FeedbackDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.AppUtils;

/**
 * Shows the app's name and version, and opens the feedback dialog.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName("AboutActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        MainActivity.applyThemeColors(this, findViewById(android.R.id.content),
                findViewById(R.id.ll_aa_ActionBar));

        TextView nameView = findViewById(R.id.tv_aa_AppName);
        nameView.setText(MainActivity.appName);

        // The version comes from the package; a lookup failure leaves the line empty.
        TextView versionView = findViewById(R.id.tv_aa_Version);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The label and the version are joined by one space, so a versionName of 2.1 shows as
            // the about_version string, a space, then 2.1 in local digits.
            versionView.setText(getString(R.string.about_version)
                    .concat(" ")
                    .concat(AppUtils.toLocalDigits(version)));
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        Button feedbackButton = findViewById(R.id.btn_aa_Feedback);
        // Each click builds a new dialog bound to this activity.
        feedbackButton.setOnClickListener(v -> new FeedbackDialog(this).show());

        Button closeButton = findViewById(R.id.btn_aa_Close);
        closeButton.setOnClickListener(v -> finish());
    }
}
