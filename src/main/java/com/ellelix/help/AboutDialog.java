/*
 * Builds the about box in code: a vertical layout with two text lines, a version line from
 * ApplicationMain's static version name and build date, and a licence line that AuthAboutInfo
 * fills, plus an OK button that only closes the box.
 */
package com.ellelix.help;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.industrial.R;

import restapi.AuthAboutInfo;

/**
 * Shows the app's version, its build date and the rights of the licence.
 */
public class AboutDialog extends AlertDialog {

    public AboutDialog(Context context) {
        super(context);
        setTitle(R.string.app_name);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, not dp, so it looks smaller on denser screens.
        layout.setPadding(40, 20, 40, 20);
        TextView tvVersion = new TextView(context);
        tvVersion.setText(context.getString(R.string.about_version, ApplicationMain.versionName, ApplicationMain.buildDate.toString()));
        layout.addView(tvVersion);
        TextView tvLicence = new TextView(context);
        AuthAboutInfo.setInfoField(tvLicence);
        layout.addView(tvLicence);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(R.string.btn_OK), (OnClickListener) null);
    }
}
