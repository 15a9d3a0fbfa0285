/*
 * Fills the given text view with the license state of three options (door, leveler and PEEP), read
 * from global.authenticate. When AUTHENTICATION_REQUIRED is off, or the view is null, the view is
 * left untouched.
 */
package restapi;

import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.industrial.R;

public class AuthAboutInfo
{
    public static void setInfoField(TextView tvInfo)
    {
        Global          global = Global.getInstance();

        // if Authentication is not needed, then this function should do nothing
        if (!BuildConfig.AUTHENTICATION_REQUIRED)
            return;

        // only show options if textview exists
        if (tvInfo != null) {
            int txtDoor;
            // Full access is checked before read-only, so if both door options are set the text
            // says granted.
            if (global.authenticate.isOptionSet(Global.OPTION_DoorAll)) {
                txtDoor = R.string.auth_Granted;
            } else {
                if (global.authenticate.isOptionSet(Global.OPTION_DoorReadOnly))
                    txtDoor = R.string.auth_ReadOnly;
                else
                    txtDoor = R.string.auth_NotGranted;
            }

            int txtLgi;
            if (global.authenticate.isOptionSet(Global.OPTION_LevelerAll)) {
                txtLgi = R.string.auth_Granted;
            } else {
                if (global.authenticate.isOptionSet(Global.OPTION_LevelerReadOnly))
                    txtLgi = R.string.auth_ReadOnly;
                else
                    txtLgi = R.string.auth_NotGranted;
            }

            int txtPEEP;
            // PEEP has no read-only level; it is either granted or not granted.
            if (global.authenticate.isOptionSet(Global.OPTION_EnablePEEP)) {
                txtPEEP = R.string.auth_Granted;
            } else {
                txtPEEP = R.string.auth_NotGranted;
            }
            // finally set the textview
            tvInfo.setText(global.rStringf(R.string.auth_licenseInfo, global.rString(txtDoor), global.rString(txtLgi), global.rString(txtPEEP)));
        }
    }

}
