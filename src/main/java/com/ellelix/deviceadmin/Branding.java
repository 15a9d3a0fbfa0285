/*
 * Alert dialog titled with the app's name, its message chosen by mode, and an OK button with no
 * listener, so a tap just closes it.
 */
package com.ellelix.deviceadmin;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells that the device needs branding (mode 1) or carries another brand (mode 2).
 */
public class Branding extends AlertDialog {

    public Branding(Context context, int mode) {
        super(context);
        setTitle(R.string.app_name);
        // Only mode 1 gives the branding text; 2 and any other value give the mismatch text.
        setMessage(context.getString(mode == 1 ? R.string.info_BrandingRequired : R.string.info_BrandMismatch));
        setButton(BUTTON_POSITIVE, context.getString(R.string.btn_OK), (OnClickListener) null);
    }
}
