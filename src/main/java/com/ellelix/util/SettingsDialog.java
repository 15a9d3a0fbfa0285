/*
 * Shows a settings dialog where the user picks a diagnostic log level and an app language, and can
 * delete or send the log files. onCreate preselects the radio group and the spinner from
 * ApplicationMain.logLevel and the stored "LANG" preference. The listeners then record the user's
 * choices in newDiaglevel and newLanguage. Only the OK button writes these to
 * Global.appPreferences, and a language change there also calls gData.setLanguage and shows a
 * restart message. Cancel and Send close the dialog without saving anything.
 */
package com.ellelix.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.industrial.R;

import java.util.Arrays;

public class SettingsDialog extends Dialog
{
    private Button                  btnOk;
    private Button                  btnCancel;
    private RadioGroup              rGroup;
    private ImageView               localeFlag;
    private Spinner                 language_select;
    /**
     * An empty value means there is no language change to save; the spinner listener sets it and
     * the OK button reads it.
     */
    private String                  newLanguage = "";
    private ImageButton             ibDelete;
    private ImageButton             ibSend;
    /**
     * This is the level that OK stores; onCreate presets it from the current level, so pressing OK
     * without touching the radios still saves a value.
     */
    private Integer                 newDiaglevel;
    private Boolean                 saveSettings = false;
    private Context                 context;
    private Global                  gData        = Global.getInstance();
    private int                     languageSelection = 0;
    /**
     * This is read once, when the dialog object is built, so a language saved through OK is only
     * seen by a dialog created after that.
     */
    private String                  currentLanguage = Global.appPreferences.getString("LANG");


    public SettingsDialog(Context context)
    {
        super(context);
        // Window features must be requested before any content is set, and onCreate calls
        // setContentView later, so the request is made here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A builder with nothing enabled yields a VM policy with no detections, and it replaces
        // the policy for the whole process, not just for this dialog.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        setContentView(R.layout.dialog_settings);
        btnOk = (Button) findViewById(R.id.btnOK);
        rGroup = (RadioGroup) findViewById(R.id.diag_rb_group);
        localeFlag = (ImageView) findViewById(R.id.locale_flag);

		/*Check the radio button matching the current log level*/
        if(ApplicationMain.logLevel <= NiLog.LOG_ERROR) {
            // The change listener is attached only at the end of onCreate, so these check calls
            // don't reach it and newDiaglevel is set by hand in each branch.
            rGroup.check(R.id.diag_rb_error);
            newDiaglevel = NiLog.LOG_ERROR;
        } else if (ApplicationMain.logLevel <= NiLog.LOG_DEBUG){
            // Any level above LOG_ERROR but not above LOG_DEBUG lands here and is saved as
            // LOG_DEBUG, so the raw level is snapped to the button's own constant.
            rGroup.check(R.id.diag_rb_detail);
            newDiaglevel = NiLog.LOG_DEBUG;
        } else {
            rGroup.check(R.id.diag_rb_extended);
            newDiaglevel = NiLog.LOG_VERBOSE;
        }

        final TextView tvDelete = (TextView) findViewById(R.id.diag_tv_delete);

        ibDelete = (ImageButton) findViewById(R.id.diag_ib_delete);
        ibDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                NiLog.logDelete();
                // After one delete the button is disabled and its label greyed, so the logs can be
                // deleted only once each time the dialog is shown.
                ibDelete.setEnabled(false);
                tvDelete.setTextColor(ApplicationMain.getColorCompat(R.color.grey));
            }
        });

        ibSend = (ImageButton) findViewById(R.id.diag_ib_send);
        ibSend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The dialog closes once the logs are handed off or their archive failed, and
                // level or language changes made so far are not saved.
                NiLog.sendLogFiles(context);
                dismiss();
            }
        });


        /*Handle the selection of languages */
        if (currentLanguage.length() != 0)
            languageSelection = Arrays.asList(gData.languagecodes).indexOf(currentLanguage);
        // With no stored language, languageSelection stays 0, the first spinner entry, which the
        // listener treats as the device locale.
        localeFlag.setImageResource(gData.flags[languageSelection]);

        language_select = (Spinner)findViewById(R.id.language_select);
        // One position indexes the country_arrays entries, gData.languagecodes and gData.flags
        // alike, so the three must stay in the same order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ApplicationMain.appContext, R.array.country_arrays, android.R.layout.simple_list_item_1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language_select.setAdapter(adapter);
        // This is set before the listener is attached; when the spinner reports this same
        // position, the listener clears newLanguage, so nothing is saved.
        language_select.setSelection(languageSelection);
        language_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ((TextView) (language_select.getSelectedView())).setTextColor(Color.BLACK);
                if (position != languageSelection)
                { // Only if selected language differs from current choice
                    // Example: with the current choice at index 2, picking 0 stores the device
                    // locale code rather than languagecodes[0], and picking 2 again empties
                    // newLanguage.
                    if (position == 0)
                        newLanguage = Global.getDeviceLocale();
                    else
                        newLanguage = gData.languagecodes[position];
                }
                else // Back to the current choice: nothing to save
                    newLanguage = "";
                // The flag follows the spinner even when no change is pending.
                localeFlag.setImageResource(gData.flags[position]);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });





        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The level is stored and applied to ApplicationMain.logLevel at once, whether or
                // not it changed.
                Global.appPreferences.setInt(Preferences.PREF_DIAGLEVEL, newDiaglevel);
                ApplicationMain.logLevel = newDiaglevel;
                if (newLanguage.length() != 0) {
                    Global.appPreferences.setString("LANG", newLanguage);
                    // The new code is written to the preferences before setLanguage runs, and then
                    // the oper_restart message is shown.
                    gData.setLanguage();
                    PopupDialog.l(context, R.string.oper_restart);
                }
                dismiss();
            }
        });

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing was written before OK, so closing here discards both newDiaglevel and
                // newLanguage.
                dismiss();
            }
        });

        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The switch has no default, so any other id leaves newDiaglevel unchanged.
                switch(checkedId){
                    case R.id.diag_rb_error:
                        newDiaglevel = NiLog.LOG_ERROR;
                        break;
                    case R.id.diag_rb_detail:
                        newDiaglevel = NiLog.LOG_DEBUG;
                        break;
                    case R.id.diag_rb_extended:
                        newDiaglevel = NiLog.LOG_VERBOSE;
                        break;
                }

            }
        });
    }


}
