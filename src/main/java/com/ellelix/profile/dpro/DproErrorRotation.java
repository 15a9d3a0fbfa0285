/*
 * Shows an error's help text in a dialog and lets the user flip the two drive-direction bits,
 * writing the new direction to the device. On creation it registers on the EventBus, seeds two
 * check boxes from the stored DriveDirection, and sends a stop command when the help item belongs
 * to profile 11. Replies carrying DriveDirection update the current value and the boxes, and
 * connection or application error events close the dialog. Accept is enabled only while the boxes
 * differ from the current direction, and exitState tells the caller the direction before the last
 * applied change, or ERROR6_CANCEL.
 */
package com.ellelix.profile.dpro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.help.HelpItem;
import com.ellelix.industrial.R;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.util.CustomFontsLoader;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import de.greenrobot.event.EventBus;

public class DproErrorRotation extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener
{
	public static final int ERROR6_CANCEL = -1;
	private static final String TAG = "ERR6";
	private final Global gData = Global.getInstance();
	private Button btnAccept;
	private RadioGroup rgDirection;
	private CheckBox cbDir1;
	private CheckBox cbDir2;
	private Context myContext;
	private int driveDirection;
	private int currentDirection;
	private int newDirection;
	private HelpItem helpItem;
	/**
	 * Stays ERROR6_CANCEL unless Accept sends a change; it then holds the direction that was
	 * current before that change.
	 */
	public int exitState = ERROR6_CANCEL;

	public DproErrorRotation(Context context, HelpItem helpItem)
	{
		super(context);
		myContext = context;
		this.helpItem = helpItem;
		// A caller that sets its own dismiss listener calls onDismiss from it.
		setOnDismissListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_dpro_error6);

		// Registered before the views are set up; eventRegister skips a second registration when
		// focus arrives later.
		eventRegister();

		TextView titleField = (TextView) findViewById(R.id.tvErrno);
		TextView nameField = (TextView) findViewById(R.id.tvError);
		TextView explainField = (TextView) findViewById(R.id.tvExplain);
		nameField.setText(helpItem.getTitleHtml());
		explainField.setText(helpItem.getTextHtml());
		titleField.setTypeface(CustomFontsLoader.getTypeface(myContext, CustomFontsLoader.DSEG7ClassicRegular));
		// The help item's enum ordinal is shown as the error number, so ordinal 6 reads "F 06".
		titleField.setText(DPRO.formatErrorNumber(helpItem.getEnumOrdinal()));

		btnAccept = (Button)findViewById(R.id.btnAccept);
		cbDir1 = (CheckBox)findViewById(R.id.rbDir1);
		cbDir2 = (CheckBox)findViewById(R.id.rbDir2);
		// Every toggle, including those made by setDirectionButtons, recomputes newDirection and
		// the Accept state.
		cbDir1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				getDirectionButtons();
			}
		});

		cbDir2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				getDirectionButtons();
			}
		});


		currentDirection = gData.getAttributeList().getAttributeValue(DPRO.ATTRIB_DriveDirection);
		setDirectionButtons(currentDirection);
		btnAccept.setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);

		if (helpItem.getProfile() == DPRO.PROFILE)
		{
			sendSetValue(DPRO.ATTRIB_Operate, DPRO.OPER_Stop);
			if (helpItem.getEnumOrdinal()==DPRO.ERROR_WRONG_ROTATION)
			{
				driveDirection = gData.getAttributeList().getAttributeValue(DPRO.ATTRIB_DriveDirection);
				setDirectionButtons(driveDirection);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dlg)
	{
		eventUnregister();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btnCancel:
				// onDismiss unregisters as well; the isRegistered check turns that second call
				// into a no-op.
				eventUnregister();
				dismiss();
				break;

			case R.id.btnAccept:
				issueRevertCommand();
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Every focus change (for example after the popup closes) resyncs the boxes from the
		// stored direction; gaining the focus registers again, losing it (as on closing) does not.
		if (hasFocus)
			eventRegister();
		currentDirection = gData.getAttributeList().getAttributeValue(DPRO.ATTRIB_DriveDirection);
		setDirectionButtons(currentDirection);
	}

	private void sendSetValue(int attribute, int value)
	{
		ServiceRequest.send(EnRequest.REQ_SetValue, 
				new DeviceRecord(DPRO.PROFILE, attribute, value));
	}

	private void setDirectionButtons(int direction)
	{
		// Changing a box fires its listener, which recomputes newDirection from the boxes; the
		// assignment below then restores the exact value passed in. Example: 3 checks both boxes
		// and leaves Accept off when 3 is also the current direction.
		cbDir1.setChecked((direction & DPRO.VALUE_DRIVE_SensorReverse) != 0);
		cbDir2.setChecked((direction & DPRO.VALUE_DRIVE_MotorReverse) != 0);
		newDirection = direction;
		btnAccept.setEnabled(newDirection != currentDirection);
	}

	private void getDirectionButtons()
	{
		// Sensor reverse is bit 0x01 and motor reverse is 0x02: with only the first box checked
		// the result is 1, which enables Accept against a current value of 3.
		newDirection = 
				(cbDir1.isChecked() ? DPRO.VALUE_DRIVE_SensorReverse : 0) |
				(cbDir2.isChecked() ? DPRO.VALUE_DRIVE_MotorReverse : 0);
		btnAccept.setEnabled(newDirection != currentDirection);
	}

	private void issueRevertCommand()
	{
		getDirectionButtons();
		if (newDirection != currentDirection)
		{
			// newDirection is reset to currentDirection, so Accept stays off until a
			// DriveDirection reply or a focus change resyncs the boxes.
			exitState = currentDirection;
			sendSetValue(DPRO.ATTRIB_DriveDirection, newDirection);
			newDirection = currentDirection;
			PopupDialog.s(myContext, R.string.popup_ReverseApplied);
			btnAccept.setEnabled(false);
		}
	}

	/**
	 * EventBus calls this on the main thread; any exception thrown while handling a response is
	 * caught and dropped.
	 */
	public void onEventMainThread(ServiceResponse response)
	{
		try
		{
			if (response.isDeviceRecord() && response.getType()==EnEvent.EVT_ProfileValueEvent)
			{
				DeviceRecord devRecord = response.getDeviceRecord();
				if (devRecord==null)
					return;

				if (devRecord.getProfile() != DPRO.PROFILE)
					return;

				if(devRecord.getAttributeId() == DPRO.ATTRIB_DriveDirection)
				{
					currentDirection = devRecord.getValue();
					setDirectionButtons(currentDirection);
				}
			}
			else
			{
				switch (response.getType())
				{
				// These connection and error events close the dialog and leave exitState
				// unchanged.
				case EVT_InactiveTimeoutOccurred:
				case EVT_HeartBeatResponseMissing:
				case EVT_ApplicationError:
				case EVT_BluetoothReceiverError:
				case EVT_GenericError:
				case EVT_BluetoothAdapterFailed:
					eventUnregister();
					dismiss();
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	private void eventRegister()
	{
		// onCreate and every focus gain both call this, so the isRegistered guard prevents a
		// double registration; failures are only logged.
		try
		{
			if (! EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().register(this);
		}
		catch (Exception e)
		{
			NiLog.x(TAG, e);
		}
	}

	private void eventUnregister()
	{
		try
		{
			if (EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().unregister(this);
		}
		catch (Exception e)
		{
			NiLog.x(TAG, e);
		}
	}
}
