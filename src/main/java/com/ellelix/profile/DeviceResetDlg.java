/*
 * Shows a dialog that the user cannot cancel, which asks to reset the current device, sends a CPU
 * or firmware reset through a DeviceReset helper, and then waits for the device to acknowledge and
 * confirm. The first OK press sends the reset and starts a timer on the main thread. The helper
 * reports each state change back through onResetStatusChange, which either confirms at once or
 * turns OK into a commit button for a second press. Confirmation, Cancel and an unconfirmed
 * timeout all end in cleanUp. Options, message and firmware must be set before the dialog is
 * shown, because onCreate and onClick read them.
 */
package com.ellelix.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.industrial.R;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

public class DeviceResetDlg extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener{
    private static final String TAG = "RESD";
    public static final int OPTION_OK_ONLY              = 1;
    public static final int OPTION_FIRMWARE_RESET       = 2;
    public static final int OPTION_CONFIRMATION_REQUIRED= 4;
    /**
     * Mask of every known option bit (7); setOption drops any other bits.
     */
    private static final int ALL_OPTIONS = OPTION_CONFIRMATION_REQUIRED | OPTION_FIRMWARE_RESET | OPTION_OK_ONLY;
    private Button btnCancel;
    private Button btnOk;
    private TextView tvExplain;
    /**
     * Set once the reset is sent, so that a later OK press with OPTION_CONFIRMATION_REQUIRED
     * confirms the reset instead of sending it again.
     */
    private boolean reqConfirmation;
    private final Global gData = Global.getInstance();
    private DeviceReset deviceReset;
    private int myMessage = R.string.prompt_ResetDefault;
    private int option = 0;
    private int firmware = 0;
    private int acknowledgeTimeout;
    /**
     * Set by cleanUp so that the timeout runnable does nothing after the dialog has finished.
     */
    private boolean completed = false;
    private Context  myContext;
    /**
     * Bound to the main looper, so the timeout runnable may change the buttons.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DeviceResetDlg(Context context, int profile, int message){
        super(context);
        myContext = context;
        deviceReset = new DeviceReset(profile, new DeviceResetChangeEvent() {
            @Override
            public void onInterfaceStatusChangeEvent(int newState) {
                onResetStatusChange(newState);
            }
        });
        // Zero keeps the default reset prompt.
        if(message != 0)
            myMessage = message;
        // Acknowledgement wait in milliseconds, with Profile.FirmwareResetTimeout (5000) passed as
        // the default.
        acknowledgeTimeout = deviceReset.getAckTimeout(Profile.FirmwareResetTimeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogreset);
        setCanceledOnTouchOutside(false);
        // The user cannot close the dialog with Back or an outside touch, so it ends only through
        // the buttons or the reset outcome.
        setCancelable(false);
        tvExplain = findViewById(R.id.tvExplain);
        btnCancel = findViewById(R.id.btnCancel);
        btnOk = findViewById(R.id.btnOK);
        btnOk.setOnClickListener(this);
        // With OPTION_OK_ONLY the Cancel button is hidden and gets no listener.
        if((option & OPTION_OK_ONLY) != 0){
            btnCancel.setVisibility(View.GONE);
        }else {
            btnCancel.setOnClickListener(this);
        }
        ((TextView)findViewById(R.id.tvHeader)).setText(gData.rStringf(R.string.title_Reset, gData.getCurrentDeviceName()));
        tvExplain.setText(myMessage);
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        deviceReset.cleanup();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                NiLog.d(TAG, "Cancel Reset");
                cleanUp();
                break;
            case R.id.btnOK:
                NiLog.d(TAG, "Commit Reset");
                // Both buttons are disabled at once so that repeated presses cannot send the reset
                // twice; an acknowledgement re-enables OK only when confirmation is required.
                btnCancel.setEnabled(false);
                btnOk.setEnabled(false);
                if(reqConfirmation && (option & OPTION_CONFIRMATION_REQUIRED) != 0){
                   deviceReset.confirm();
                }else{

                    reqConfirmation = true;
                    if((option & OPTION_FIRMWARE_RESET) != 0)
                        deviceReset.firmwareReset(firmware);
                    else
                        deviceReset.cpuReset();
                    btnCancel.setVisibility(View.GONE);
                    // With the 5000 ms default, the button reads 5 seconds.
                    setTimeout(acknowledgeTimeout);
                }
                break;
        }
    }

    public void setOption(int in) {
        in &= ALL_OPTIONS;
        option = in;
    }

    public int getOption() {
        return option;
    }

    public void setRequest(EnRequest src, DeviceRecord record) {
        deviceReset.setPreRequest(src,record);
    }

    public void setMessage(int message) {
        myMessage = message;
    }

    public void setFirmware(int data) {
        firmware = data;
    }

    private void setTimeout(int timeOut) {
        int delay = timeOut;
        int seconds;
        // The label shows whole seconds: 5000 gives 5 and 2500 gives 2, while anything up to 2000
        // shows 1.
        if(delay > 2000 ) seconds = delay/1000; else seconds = 1;
        btnOk.setText(gData.rStringf(R.string.info_resetting, seconds));
        handler.postDelayed(new Runnable(){
            public void run(){
                if (completed)
                    return;

                // Runs once after timeOut; a reset still unconfirmed by then is reported as failed
                // and the dialog closes.
                if(deviceReset.isResetConfirmed() == false){
                    PopupDialog.l(myContext,R.string.status_ResetFail);
                    cleanUp();
                }
                btnOk.setEnabled(false);
            }
        },timeOut);
    }

    public void onResetStatusChange(int newState) {
        NiLog.d(TAG, "onResetStatusChange: %d",newState);

        if(newState == DeviceResetInterface.RESET_ACKNOWLEDGED){
            // Without the confirmation option the acknowledgement is confirmed straight away; with
            // it, OK is re-enabled as a commit button.
            if((option & OPTION_CONFIRMATION_REQUIRED)==0)
                deviceReset.confirm();
            else{
                btnOk.setText(R.string.btn_CommitReset);
                btnOk.setEnabled(true);
                reqConfirmation = true;
            }
        }else if(newState == DeviceResetInterface.RESET_CONFIRMED){
            cleanUp();
        }
    }

    private void cleanUp(){
        completed = true;
        // Drops the pending timeout so that it cannot fire after dismissal.
        handler.removeCallbacksAndMessages(null);
        if(deviceReset != null )
            deviceReset.cleanup();
        dismiss();
    }
}
