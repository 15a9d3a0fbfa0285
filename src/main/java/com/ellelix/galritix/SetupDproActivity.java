/*
 * Provides a device reset screen: the user picks a reset type with radio buttons, starts it with a
 * long press, and confirms it with a plain click once the device acknowledges, or cancels. The
 * DproReset object reports progress through resetEvent, which switches the reset button between
 * long-press start mode and click confirm mode and reports the outcome in a dialog. setButtonsInit
 * returns the controls to their start state on resume, after a reset ends and after cancel, and
 * closes the screen when the profile is missing or offline. Once a reset or the adjust screen has
 * been started, the next resume finishes the activity.
 */
package com.ellelix.galritix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.help.HelpItem;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.DeviceResetChangeEvent;
import com.ellelix.profile.dpro.DPRO;
import com.ellelix.profile.dpro.DproReset;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import java.util.concurrent.Callable;

public class SetupDproActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
								RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "SETP";
	
	private final Global gData = Global.getInstance();
	private Context myContext;

	private Button btnReset;
	private Button btnAdjust;
	private Button btnCancel;
	private RadioGroup rgReset;		// reset-type radio button group

	/**
	 * Set after a reset starts or the adjust screen is launched; onResume then leaves this
	 * activity.
	 */
	private Boolean exitOnResume = false;;
	private Boolean clearRequested = false;
	
	/**
	 * Id of the checked reset radio, or -1 before any is chosen; enableRadios and performReset
	 * test for -1.
	 */
	private int checkedRadioButton = -1;
	private String resetTitle;
	private DproReset deviceReset;
	/**
	 * True from the device's acknowledgement (event 3) until the confirm click; it also selects
	 * the dialog text in informResetComplete.
	 */
	private boolean waitForConfirm = false;

	/**
	 * Runs the delayed re-enable after cancel; its callbacks are removed in onDestroy.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myContext = this;

		setContentView(R.layout.activity_reset_dpro);
  	
		btnReset = (Button)findViewById(R.id.btnReset);
		btnAdjust = (Button)findViewById(R.id.btnAdjust);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		rgReset = (RadioGroup)findViewById(R.id.rgReset);

		btnAdjust.setOnClickListener(this);
		// Only a long press starts a reset; setButtonsCancel adds a plain click listener later,
		// for confirmation.
		btnReset.setOnLongClickListener(this);
		resetTitle = gData.rStringf(R.string.title_Reset, "ID");
		((TextView)findViewById(R.id.hdrTitle)).setText(resetTitle);
		btnCancel.setVisibility(Button.GONE);
		// Requests both signature attributes; the answers reach onEventMainThread.
		queryBranding();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (exitOnResume) {
			leaveActivity();
		}
		enableRadios();
		rgReset.setOnCheckedChangeListener(this);
		((TextView)findViewById(R.id.tvText1)).setText(Global.fromHtml(myContext.getResources().getString(R.string.info_ResetTitle)));
		findViewById(R.id.btnHelpReset).setOnClickListener(this);
		// Returns the controls to their start state each time the screen comes to the front.
		setButtonsInit();
	}
		
	private void leaveActivity() {
		eventUnregister();
		this.finish();
	}
	  	

    @Override
	protected void onDestroy()
    {
    	// Releases events and the reset object before dropping the delayed re-enable, so no
    	// callback touches the views after destruction.
    	eventUnregister();
    	cleanup();
    	handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
	}


	@Override
	public void onClick(View view) { 
		// Every click requires the DPRO attribute list; without it the screen is left.
		AttributePropertyList lst = gData.getAttributeList(DPRO.PROFILE);
		if (lst == null) {
			leaveActivity();
			return;
		}
		
		switch(view.getId()) {			// identify view
			// Reachable only after setButtonsCancel shows this button and sets its listener; the
			// controls are then locked for 5 seconds.
			case R.id.btnCancel:
				cleanup();
				setButtonsInit(5000);	// setup buttons and do a "deactivate"
				break;
		case R.id.btnReset:
		// A click counts only while waiting for confirmation, since the button has a click
		// listener only in confirm mode.
		if (waitForConfirm) {
			waitForConfirm = false;
			deviceReset.confirm(); // button doubles as confirm button
			btnCancel.setVisibility(Button.GONE);
			setButtonMode(btnReset, false);
			btnReset.setText(R.string.btn_resetting);
		}
		break;		
			case R.id.btnAdjust:
				// A nonzero attribute 18 blocks the adjust screen and shows a notice instead.
				if (lst.getAttributeValue(18) != 0) {
					PopupDialog.s(this, R.string.toast_ResetDipSwitches);
					return;
				}
				loadAdjust();
				break;
			case R.id.btnHelpReset:			{			
				HelpItem help = new HelpItem(R.string.title_Reset, gData.rString(R.string.info_ResetDPRO));
				help.setTitle(resetTitle);
				help.show(this);
			}			
			default:
				break;
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		
		// The steps run in this order: disable and relabel the button, register for events so
		// reset progress and errors reach this screen, then start the reset.
		if (view.getId()== R.id.btnReset) {
				NiLog.i(TAG,"LongClick Event");
				btnReset.setEnabled(false);
				btnReset.setText(R.string.reset_pending);
				Global.eventRegister(this);
				performReset();
				enableRadios();
				return true;
			}
		return false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int index) {
		String action = "";
		// The index argument is ignored and the id is read from the group, so the direct call from
		// setButtonsInit with 0 works.
		checkedRadioButton = group.getCheckedRadioButtonId();
		// Example: rbSys yields btn_ResetTextR, which is formatted into btn_DoReset on an enabled
		// button; an unchecked group (-1) leaves action empty, so the button stays disabled with
		// btn_ResetNE.
		switch (checkedRadioButton) {
		case R.id.rbSet0:
			action = gData.rString(R.string.btn_ResetText0);
			break;
		case R.id.rbSet1:
			action = gData.rString(R.string.btn_ResetText1);
			break;
		case R.id.rbSys:
			action = gData.rString(R.string.btn_ResetTextR);
			break;		
		default:
			btnReset.setEnabled(false);
			btnReset.setText(R.string.btn_ResetNE);
			break;
		}
		if (action.length() > 0) {
			action = gData.rStringf(R.string.btn_DoReset, action);
			btnReset.setText(action);
			btnReset.setEnabled(true);
		}
		enableRadios();
	}

	private void queryBranding() {
		ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_SignatureLow));
		ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_SignatureHigh));	
	}
	
	private void enableRadios() {
	// Enables the reset button once any reset type is chosen; the radio buttons themselves are
	// left as they are.
	final boolean enable = (checkedRadioButton != -1);
	setButtonMode(btnReset, enable);
	}
	
	private void loadAdjust() {
		// Events stop before the prompt; the Yes callback starts AdjustDproActivity and marks this
		// screen to exit on its next resume.
		eventUnregister();
		
		new PopupDialog(this, R.string.prompt_DoAdjust, R.string.info_DoAdjust, R.string.btn_Yes, R.string.btn_No, new Callable<Boolean>() { 
	    	public Boolean call() {  
	    		Intent adIntent;
	    		adIntent = new Intent(gData.uiContext, AdjustDproActivity.class);
	    		startActivity(adIntent);      
	    		exitOnResume = true;  
	    		return true;
	    	}  
	    }, null);
		LayoutInflater.from(myContext);	
	}
	
	private void setButtonMode(Button btn, boolean enable) {
		btn.setEnabled(enable);
		if (enable) {
			btn.setTextColor(Color.WHITE);
		} else {
			btn.setTextColor(ApplicationMain.getColorCompat(R.color.colorButtonDisabled));
		}
	}
	/**
	 * Every child is cast to RadioButton, so the group may hold only radio buttons.
	 */
	private void setRadioGroup(RadioGroup rg, boolean enable) {
		for (int iloop = 0; iloop < rg.getChildCount(); iloop++) {
			rg.getChildAt(iloop).setEnabled(enable);
			if (enable) {
				((RadioButton)rg.getChildAt(iloop)).setTextColor(Color.WHITE);
			} else {
				((RadioButton)rg.getChildAt(iloop)).setTextColor(ApplicationMain.getColorCompat(R.color.colorButtonDisabled));
			}
		}
	}
	
	private boolean setButtonsInit() {		// setup buttons and do a "deactivate"
		// returns false if the device is missing or offline, or if pin protection is active
		AttributePropertyList lst = gData.getAttributeList(DPRO.PROFILE);
		if (lst == null || lst.isOffline) {
			eventUnregister();
			finish();
			return false;
		}
		((RadioButton)findViewById(R.id.rbSys)).setChecked(true);
		waitForConfirm = false;
		// Start mode: a long press starts, a click does nothing, and cancel is hidden.
		btnReset.setOnClickListener(null);	// no click on this btn
		btnReset.setOnLongClickListener(this);	// set up long click instead
		btnCancel.setVisibility(Button.GONE);
		onCheckedChanged(rgReset, 0);		// and set the radio button (NB listener is called on change only)
		
		// With PIN protection, adjust is blocked and only the system reset stays selectable.
		if (lst.isPinProtected()) {	// is pin active?
			btnAdjust.setEnabled(false);
			btnAdjust.setText(R.string.btn_PinRequired);
			findViewById(R.id.rbSet0).setEnabled(false);
			findViewById(R.id.rbSet1).setEnabled(false);
			return false;
		}
		return true;
	}
	/**
	 * Example: cancel passes 5000, so after reinitialising, the reset button and radios stay
	 * disabled for 5 seconds; nothing is locked when setButtonsInit returned false because the
	 * screen closed or is PIN protected.
	 */
	private void setButtonsInit(int delayMillis) {
		if(setButtonsInit()) {
			setButtonMode(btnReset, false);		// and disable buttons
			setRadioGroup(rgReset, false);
			rgReset.setEnabled(false);
			handler.postDelayed(new Runnable() {
				public void run() {
					setButtonMode(btnReset, true);		// re-enable buttons
					setRadioGroup(rgReset, true);
				}
			}, delayMillis);
		}
	}
	/**
	 * Confirm mode after acknowledgement: the same button now reacts to a click, and cancel
	 * becomes available.
	 */
	private void setButtonsCancel() {
		btnReset.setText(R.string.btn_CommitReset);	// used when reset is being confirmed
		btnReset.setOnClickListener(this);			// this handles click
		btnReset.setOnLongClickListener(null);		// no long click
		btnReset.setEnabled(true);
		btnCancel.setVisibility(Button.VISIBLE);
		btnCancel.setOnClickListener(this);
	}
	
	/**
	 * Releases and nulls the reset object so that a later long press builds a new one; calling it
	 * again does nothing.
	 */
	private void cleanup() {
		if (deviceReset != null) {
			deviceReset.cleanup();
			deviceReset = null;
		}
	}
	
	////////////////////////////////////////
	
	private void performReset() {
		// A reset starts only when no reset object is held; cleanup, which runs when a reset ends
		// or is cancelled, allows the next one.
		if (deviceReset == null) {
			deviceReset = new DproReset(new DeviceResetChangeEvent() {
				@Override
				public void onInterfaceStatusChangeEvent(int value) {resetEvent(value);}
			});
		// rbSys selects a CPU reset; rbSet0 passes 0 and rbSet1 passes 1 to firmwareReset.
		if (checkedRadioButton != -1) {
			if (checkedRadioButton == R.id.rbSys) {
				deviceReset.cpuReset();
			} else {
				deviceReset.firmwareReset((checkedRadioButton == R.id.rbSet0) ? 0 : 1);
			}
			exitOnResume = true;

		}
	}
	}

	/**
	 * Progress from the reset object: 3 switches to confirm mode, and 4 and 5 end the reset.
	 */
	public void resetEvent(int event) {
		switch (event) {
		case 3:		// acknowledged
			setButtonsCancel();
			waitForConfirm = true;
			NiLog.i(TAG, "Reset ACK");
			break;
		// Greys the button, then falls through to the end handling.
		case 4:		// confirmed
			NiLog.i(TAG, "Confirmed");
			btnReset.setEnabled(false);	// ensure grayed out
		case 5:		// ended or timeout
			NiLog.i(TAG, "Ended/Timeout");
			// The dialog text is chosen before setButtonsInit clears waitForConfirm, so a timeout
			// while still waiting shows the not-confirmed text; after a confirm click the flag is
			// already false and the complete text shows.
			informResetComplete();
			cleanup();
			setButtonsInit();
			break;
		}
	}
	private void informResetComplete() {
		
		// Pressing OK reinitialises the controls once more as the dialog closes.
		DialogInterface.OnClickListener ok_l = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        setButtonsInit();
                        break;
                }
            }
        };
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setMessage(waitForConfirm?R.string.info_ResetNotConfirmed: R.string.info_ResetComplete);
        adb.setPositiveButton(R.string.btn_OK, ok_l);
        adb.show();
	}

	
    /**
     * Profile values matter only while clearRequested is set: a signature record of this profile
     * clears the flag when getOemSignatureValue returns 0. Connection and error events and the
     * inactivity timeout close the screen.
     */
    public void onEventMainThread(ServiceResponse evt) {
		AttributePropertyList lst = gData.getAttributeList(DPRO.PROFILE);
		if (lst == null) {
			leaveActivity();
		} 
		switch (evt.getType()) {
		case EVT_ProfileValueEvent:
			if (clearRequested) {
				DeviceRecord dr = evt.getDeviceRecord();
				if (dr.getProfile() == DPRO.PROFILE && (dr.getAttributeId() == DPRO.ATTRIB_SignatureHigh || dr.getAttributeId() == DPRO.ATTRIB_SignatureLow)) {
					if (lst.getOemSignatureValue() == 0) {
						clearRequested = false;
					}
				}
			}
			break;
		case EVT_InactiveTimeoutOccurred:
		case EVT_HeartBeatResponseMissing:
		case EVT_ApplicationError:
		case EVT_BluetoothReceiverError:
		case EVT_GenericError:
		case EVT_BluetoothAdapterFailed:
		case EVT_FailedConnect:
			eventUnregister();
			this.finish();
			break;
		default:
			break;
		}
    	return;
    }

	/**
	 * Stops service events reaching this activity; every exit path calls it.
	 */
	public void eventUnregister() {
		Global.eventUnregister(this);
		handler.removeCallbacks(null);
	}
}
