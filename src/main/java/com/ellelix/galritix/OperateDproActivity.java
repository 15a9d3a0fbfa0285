/*
 * Runs a door-control screen: the up, down and stop buttons send command values to device
 * attribute 10, and answers for position, door state, errors and position limits come back as
 * service events that update the display. With opmode in the launching intent, the extended layout
 * is used, the open or close command is sent on every resume, and the screen finishes once the
 * door reports the matching end position. While the door is opening or closing, the up or down
 * button blinks through a main-thread Handler. The button images exist only after the window first
 * gains focus, so door-state drawing waits for them.
 */
package com.ellelix.galritix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.dpro.DPRO;
import com.ellelix.profile.dpro.DPRO_settings;
import com.ellelix.util.ImageCache;
import com.ellelix.util.ImageCache.ImageId;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import galritix.OperateDproActivityExt;

public class OperateDproActivity extends Activity
	implements View.OnClickListener, View.OnTouchListener {
	final static String TAG = "OPR";
	private final Global gData = Global.getInstance();
	private Context myContext;
	// UI instances:
	private ImageButton btnUp;
	private ImageButton btnDown;
	private ImageButton btnStop;
	private TextView tvPosition;
	private FrameLayout flErrno;
	private TextView tvErrno;
	// attributes:
	private DPRO_settings myDPRO_Attributes;
	private int pgMin;
	private int pgMax;
	/**
	 * Set only when the intent carries opmode; this is separate from gData.isPanelOperation, which
	 * decides whether the limits are queried.
	 */
	private boolean isPanelOperation = false;
	/**
	 * The command value onResume sends to attribute 10 in panel operation: 4 opens and 2 closes,
	 * the same values the up and down buttons carry as tags; any other opmode leaves it at 0, and
	 * 0 is what gets sent.
	 */
	private int immediateAction = 0;
	
	/**
	 * Receives the position limits and the door position from the event handler.
	 */
	OperateDproActivityExt operExtention;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myContext = this;
		boolean setExtension = false;
		Bundle extras = this.getIntent().getExtras();
		// Example: opmode "close" selects activity_galritix_ext, sets immediateAction to 2 and
		// turns on panel operation; with no extras or no key, activity_galritix is used.
		if ((extras != null) && extras.containsKey("opmode")) {
			setContentView(R.layout.activity_galritix_ext);
			setExtension = true;
			String mode = extras.getString("opmode");
			if (mode.compareTo("open") == 0) {
				immediateAction = 4;	// open command
			} else if (mode.compareTo("close") == 0) {
				immediateAction = 2;	// close command
			}
			isPanelOperation = true;
		}
		if (!setExtension)
			setContentView(R.layout.activity_galritix);
		// The same ids are looked up whichever layout was set, so both layouts must contain
		// vOperate and every view found below.
		operExtention = new OperateDproActivityExt(findViewById(R.id.vOperate));
		tvPosition = (TextView)findViewById(R.id.tvPosition);
		tvErrno = (TextView)findViewById(R.id.tvErrno);
		flErrno = (FrameLayout)findViewById(R.id.flErrno);
		btnUp = (ImageButton)findViewById(R.id.btn_up);
		btnDown = (ImageButton)findViewById(R.id.btn_down);
		btnStop = (ImageButton)findViewById(R.id.btn_stop);
		// command values sent when the button is touched
		btnStop.setTag(1);
		btnDown.setTag(2);
		btnUp.setTag(4);
		// Touch listeners rather than click listeners, so the command goes out on ACTION_DOWN and
		// the stop image can change while the button is held.
		btnUp.setOnTouchListener(this);
		btnDown.setOnTouchListener(this);
		btnStop.setOnTouchListener(this);
		flErrno.setVisibility(View.INVISIBLE);
		tvErrno.setOnClickListener(this);

		// Posted rather than run inline, so the requests are sent from the main message queue
		// after onCreate has returned.
		tvPosition.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendGetValue(7);
				sendGetValue(5);
			}
		}, 1);
		tvErrno.postDelayed(new Runnable() {
			@Override
			public void run() {
				queryEssentials();
			}
		}, 1);
		}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Built once, on the first focus gain, because the button width used for sizing is only
		// known after layout; before then getWidth returns 0.
		if (images == null) {
			images = new ImageCache(this.getResources(), btnUp.getWidth());
			btnUp.setImageBitmap(images.get(ImageId.upEnabled));
			btnStop.setImageBitmap(images.get(ImageId.stopEnabled));
			btnDown.setImageBitmap(images.get(ImageId.downEnabled));
		}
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
	
	/**
	 * Sends a request and returns nothing; profile value answers are handled by attribute id in
	 * onEventMainThread.
	 */
	private void sendGetValue(int attr) {
		ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(DPRO.PROFILE, attr));
	}

	private void sendSetValue(int attr, int val) {
		ServiceRequest.send(EnRequest.REQ_SetValue, new DeviceRecord(DPRO.PROFILE, attr, val));
	}

	/**
	 * Reads the cached value from the global attribute list and does not ask the device.
	 */
	private int getProfileValue(int id) {
		AttributePropertyList myAttributes = gData.getAttributeList();
		return myAttributes.getAttributeValue(id);
	}
		
	/**
	 * The limits 111 and 110 are requested only when the global panel flag is set, not this
	 * activity's isPanelOperation.
	 */
	private void queryEssentials() {
		sendGetValue(7);
		sendGetValue(9);
		sendGetValue(5);
		sendGetValue(8);
		if (gData.isPanelOperation) {
			sendGetValue(111);
			sendGetValue(110);
		}
	}
	
	@Override 
	public void onPause() {
		// Registration lasts only while the screen is resumed; onResume registers again.
		Global.eventUnregister(this);
		// stops the blink; the door state asked for on resume starts it again
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
    @Override
	public void onResume() {
		super.onResume();
		Global.eventRegister(this);
		queryEssentials();
		// myDPRO_Attributes is null until this runs, and onClick, onTouch and showDoorState all
		// need it set.
		myDPRO_Attributes = (DPRO_settings)gData.getAttributeList(DPRO.PROFILE);
		// A pending message is shown once, then reset to 0 so it does not appear again on the next
		// resume.
		if (gData.autoSelectMessage != 0) {	
			PopupDialog.l(this, gData.autoSelectMessage);
			gData.autoSelectMessage = 0;
		}
		// This is sent on every resume during panel operation, not only the first.
		if (isPanelOperation)
			sendSetValue(10, immediateAction);
	}

	@Override
	public void onDestroy() {
		Global.eventUnregister(this);	
		super.onDestroy();
	}
	
	/**
	 * Clearing the attributes makes later clicks and touches return early while the finish is
	 * under way.
	 */
	private void closeActivity() {
		myDPRO_Attributes = null;
		Global.eventUnregister(this);
		this.finish();	
	}
	@Override
	public void onClick(View view) {
		if (myDPRO_Attributes == null) return;
		if (view == tvErrno) {
			// The tag holds the error number that showErrorState stores; the frame holding this
			// view is only visible after that.
			DPRO.getErrorHelp((Integer)tvErrno.getTag()).show(myContext);
		} 	
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Consumes the touch so that nothing is sent before the attributes are loaded.
			if (myDPRO_Attributes == null) return true;
			// Stop first redraws the door state, which turns off any blinking, then shows the
			// pressed stop image.
			if (view == btnStop) {
				showDoorState();
				btnStop.setImageBitmap(images.get(ImageId.stopTouched));
			}
			// The tag is the command value: 1 stops, 2 goes down, 4 goes up.
			if (view.getTag() != null)
				sendSetValue(10, (Integer)view.getTag());
		} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
			btnStop.setImageBitmap(images.get(ImageId.stopEnabled));
		}
		// Returning false leaves the event to the view's own handling, such as its pressed state.
		return false;
	}
	
	/**
	 * Any connection or error event, an inactivity timeout or a close-operation event ends the
	 * screen.
	 */
	public void onEventMainThread(ServiceResponse evt) {
		switch (evt.getType()) {
		case EVT_FailedConnect:		// Connection failed: return to previous screen
		case EVT_ApplicationError:
		case EVT_BluetoothAdapterFailed:
		case EVT_GenericError:
		case EVT_BluetoothReceiverError:
		case EVT_HeartBeatResponseMissing:
		case EVT_OperCloseOperation:
		case EVT_InactiveTimeoutOccurred:
			closeActivity();
			break;
		
		case EVT_ProfileValueEvent:
			boolean dpoChanged = false;
			// Door and error state are redrawn from the cached attribute lists, not from v;
			// position and limits use v directly.
			DeviceRecord dpr = (DeviceRecord)evt.getData();
			int dpa = dpr.getAttributeId();
			int v = dpr.getValue();
			switch (dpa) {
			case 110:	// upper position limit
				pgMax = v;
				// Each limit arrives in its own record, so the other side is passed as -1.
				operExtention.setPositionLimits(-1,v);
				dpoChanged = true;
				break;
				
			case 111: 	pgMin = v;	// lower position limit
				operExtention.setPositionLimits(v,-1);
				dpoChanged = true;
				break;

			case 5:		// door state
				showDoorState();
				dpoChanged = true;
				break;
				
			case 8:
			case 9:		// error state
				showErrorState();
				dpoChanged = true;
				break;
				
			case 7:		// door position
				operExtention.showDoorPosition(v);
				dpoChanged = true;
				break;
			}
			if (dpoChanged) {
				if (dpa == 7)
					operExtention.showDoorPosition(v);
				else if (dpa == 5) {
					showDoorState();
				} else if (dpa == 9 || dpa == 8)
					showErrorState();
			}
			break;
		}
	}
	
	int buttonUpBlink = 0;
	int buttonDownBlink = 0;
	boolean buttonRun = false;

	final static int BLINK_OFF = 0;
	final static int BLINK_UP = 1;
	final static int BLINK_DOWN = 2;

	final static int BTN_UP =1;
	final static int BTN_DOWN = 2;
	final static int BTN_STOP =3;

	/**
	 * Both blink runnables share this handler; clearing all its callbacks and messages before each
	 * post leaves at most one blink chain pending.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Example: Door_Opening shows upTouched and schedules this after 500 ms with buttonRun false,
	 * so the run shows upEnabled and flips buttonRun; the next run shows upTouched, and so on
	 * while buttonUpBlink is above 0.
	 */
	Runnable blinkOpening = new Runnable() {
		public void run() {
			if (buttonUpBlink > 0) {
				btnUp.setImageBitmap(images.get(buttonRun ? ImageId.upTouched : ImageId.upEnabled));
				buttonRun = !buttonRun;
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(blinkOpening, 500);
			}
		}
	};
	/**
	 * The same cycle for the down button, controlled by buttonDownBlink.
	 */
	Runnable blinkClosing = new Runnable() {
		public void run() {
			if (buttonDownBlink > 0) {
				btnDown.setImageBitmap(images.get(buttonRun ? ImageId.downTouched : ImageId.downEnabled));
				buttonRun = !buttonRun;
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(blinkClosing, 500);
			}
		}
	};

	private void showDoorState() {
		DPRO.enDoorstate ds;
		if (images == null) return;	// an answer before the first focus: the images come with it
		buttonRun = false;
		NiLog.i(TAG, "DOORSTATE: "+ myDPRO_Attributes.getDoorState().toString());
		switch (ds = myDPRO_Attributes.getDoorState()) {
		case Door_Open:
		case Door_Closed:
			// panel operation ends once the requested end position is reached
			if (isPanelOperation) {
				// With close requested (2) the screen finishes on Door_Closed, and with open
				// requested (4) it finishes on Door_Open; reaching the other end position keeps it
				// open.
				if ((immediateAction == 2) && (ds == DPRO.enDoorstate.Door_Closed)) {
					Global.eventUnregister(this);
					finish();
				} else if ((immediateAction == 4) && (ds == DPRO.enDoorstate.Door_Open)) {
					Global.eventUnregister(this);
					finish();
				}
			}
		// Open and Closed fall through to here. Pending blink callbacks are not removed; their
		// next run sees the flag at 0 and stops without posting again.
		default:
			buttonUpBlink = BLINK_OFF;
			buttonDownBlink = BLINK_OFF;
			btnDown.setImageBitmap(images.get(ImageId.downEnabled));
			btnUp.setImageBitmap(images.get(ImageId.upEnabled));
			break;
		// Removing earlier callbacks first keeps a closing blink from running at the same time.
		case Door_Opening:
			buttonUpBlink = 500;
			buttonDownBlink = BLINK_OFF;
			btnDown.setImageBitmap(images.get(ImageId.downEnabled));
			btnUp.setImageBitmap(images.get(ImageId.upTouched));
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(blinkOpening, 500);
			break;
		case Door_Closing:
			buttonUpBlink = BLINK_OFF;
			buttonDownBlink = 500;
			btnDown.setImageBitmap(images.get(ImageId.downTouched));
			btnUp.setImageBitmap(images.get(ImageId.upEnabled));
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(blinkClosing, 500);
			break;
		}
	}
	
	/**
	 * The check uses gData's default attribute list; the number comes from attribute 9 and is
	 * stored in the tag for the help lookup in onClick.
	 */
	private void showErrorState() {
		AttributePropertyList myAttributes = gData.getAttributeList();
		if (myAttributes.isErrorState()) {
			flErrno.setVisibility(View.VISIBLE);
			int errNum = getProfileValue(9);
			tvErrno.setText(DPRO.formatErrorNumber(errNum));
			tvErrno.setTag(errNum);
		} else
			flErrno.setVisibility(View.INVISIBLE);
	}
	/**
	 * Null until the first window focus; showDoorState returns early until then.
	 */
	private ImageCache images;
}
