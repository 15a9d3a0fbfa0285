/*
 * Runs a touch panel for a UDL2 device profile: holding a button sends a command code to attribute
 * 27, and lifting the finger sends 0. Device values arrive as ServiceResponse events on the main
 * thread. Attribute 100 is a bitmask that picks the visible buttons, and attributes 28 (state) and
 * 7 (error code) drive a three-digit hex display, a help text and a blinking button. onResume
 * checks the shared configuration, registers for events and requests 28 and 100, while pause,
 * back, close and destroy unregister. The failed flag set in onCreate makes onResume finish the
 * activity.
 */
package com.ellelix.operate_udl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.help.HelpItem;
import com.ellelix.industrial.R;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.udl.UDL2;
import com.ellelix.util.ImageAnimator;
import com.ellelix.util.NiLog;

/**
 * The Class OperateUdlActivity.
 */
public class OperateUdlActivity extends Activity implements View.OnTouchListener {

	/** The g data. */
	private final Global gData = Global.getInstance();

	/** The is panel operation. */
	private boolean isPanelOperation = false;

	/** The button configuration. */
	private int buttonConfiguration = 0;

	/** The previous status. */
	private int previousStatus = -1;

	/** The current state and error code. */
	private int cState, cErrcd;

	/** The info text and the 7-segment display. */
	private TextView infoText, tv7Seg;

	/** The my context. */
	private Context myContext;

	/** The UDL buttons and the currently pressed one. */
	private ImageButton btn_udlUp, btn_udlRight, btn_udlLeft, btn_udlReturn,
			btn_udlShelter, btn_udlBlindUp, btn_udlBlindDown,
			btn_CurrentlyActive;

	/** The TAG. */
	private String TAG = "OperateUdlActivity";

	/** The failed. */
	private boolean failed = false;

	/** The help dict. */
	private SparseArray<String> helpDict = new SparseArray<String>();

	/** The blink animations for the lift, extend and return buttons. */
	private int[] blinkButtonLift = { R.drawable.btn_udl_up,
			R.drawable.btn_udl_up_active }, blinkButtonExtend = {
			R.drawable.btn_udl_right, R.drawable.btn_udl_right_active },
			blinkButtonReturn = { R.drawable.btn_udl_return,
					R.drawable.btn_udl_return_active };

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		myContext = this;

		setContentView(R.layout.activity_operate_udlx);

		Bundle bundle = getIntent().getExtras();

		// Panel mode is set only when the "opmode" extra is exactly "return".
		if ((bundle != null) && (bundle.containsKey("opmode"))
				&& (bundle.getString("opmode").compareTo("return") == 0))
			isPanelOperation = true;

		tv7Seg = (TextView) findViewById(R.id.tv7seg);

		btn_udlUp = (ImageButton) findViewById(R.id.udlBtnUp);
		btn_udlUp.setOnTouchListener(this);

		btn_udlRight = (ImageButton) findViewById(R.id.udlBtnRigth);
		btn_udlRight.setOnTouchListener(this);

		btn_udlLeft = (ImageButton) findViewById(R.id.udlBtnLeft);
		btn_udlLeft.setOnTouchListener(this);

		btn_udlReturn = (ImageButton) findViewById(R.id.udlBtnReturn);
		btn_udlReturn.setOnTouchListener(this);

		btn_udlShelter = (ImageButton) findViewById(R.id.udlBtnStartStop);
		btn_udlShelter.setOnTouchListener(this);

		infoText = (TextView) findViewById(R.id.udlInfoText);

		initHelpMap();
		try {

			// A default of 47 (0x2F) sets bits 0x01, 0x02, 0x04, 0x08 and 0x20, so all five
			// buttons are shown when attribute 100 has no valid data yet.
			if (gData.getAttributeList().getAttributeProperty(100)
					.hasValidData())
				configureButtons(gData.getAttributeList().getAttributeValue(100));
			else
				configureButtons(47);
		} catch (Exception e) {
			// Returning here skips the display click listener, and the failed flag makes onResume
			// finish the activity.
			NiLog.x(TAG, e);
			failed = true;
			return;
		}
		
		tv7Seg.postDelayed(new Runnable() {

			@Override
			public void run() {
			}
		}, 2);

		// Tapping the display opens the status help from UDL2, if there is one.
		tv7Seg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HelpItem helpItem = UDL2.getStatusHelp();
				if (helpItem != null)
					helpItem.show(myContext);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home runs the same path as Back, so events are unregistered first.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		NiLog.d(TAG, "onResume");

		// The activity works only while an attribute list exists and the current profile is UDL2;
		// otherwise it closes.
		if (gData.getAttributeList() == null)
			failed = true;
		else if (gData.getCurrentProfileId() != UDL2.PROFILE)
			failed = true;
		if (failed) {
			NiLog.e(TAG, "Lost configuration onResume");
			finish();
			return;
		}

		// Registering before the requests below lets their replies reach onEventMainThread.
		Global.eventRegister(this);

		sendGetValue(28);
		sendGetValue(100);
		// Resetting to -1, which no shown code can equal, forces the next status to redraw after
		// resume.
		previousStatus = -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		eventUnregister();
		super.onBackPressed();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		eventUnregister();
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		eventUnregister();
		super.onDestroy();
	}

	/**
	 * Sets the visibility.
	 * 
	 * @param button
	 *            the button
	 * @param value
	 *            the value
	 */
	private void setVisibility(View button, int value) {
		// A zero masked bit makes the button INVISIBLE rather than GONE, so the layout keeps its
		// space.
		if (button != null)
			button.setVisibility((value == 0) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Configure buttons.
	 * 
	 * @param value
	 *            the value
	 */
	private void configureButtons(int value) {
		// The comparison uses the incoming value before 0 is replaced, so a repeated 0 still
		// reapplies the return-only layout.
		if (value != buttonConfiguration) {
			if (value == 0)
				value = 2; // show at least the return button

			// Each button tests its own bit, e.g. value 0x05 shows up (0x01) and right (0x04) and
			// hides return, left and start/stop.
			setVisibility(btn_udlUp, value & 0x01);
			setVisibility(btn_udlRight, value & 0x04);
			setVisibility(btn_udlLeft, value & 0x08);
			setVisibility(btn_udlReturn, value & 0x02);
			setVisibility(btn_udlShelter, value & 0x20);

			buttonConfiguration = value;
		}
	}

	/**
	 * On event main thread.
	 * 
	 * @param event
	 *            the event
	 */
	@SuppressWarnings("incomplete-switch")
	public void onEventMainThread(ServiceResponse event) {
		NiLog.d(TAG, "Event: %s", event.toString());

		switch (event.getType()) {

		// The close request only adds a log line and falls through to the shared close path with
		// the error events.
		case EVT_OperCloseOperation:
			NiLog.d(TAG, "Close request received");
		case EVT_GenericError:
		case EVT_ApplicationError:
		case EVT_HeartBeatResponseMissing:
		case EVT_InactiveTimeoutOccurred:
		case EVT_FailedConnect:
		case EVT_BluetoothReceiverError:
		case EVT_BluetoothAdapterFailed:
			closeActivity();
			break;

		case EVT_ProfileValueEvent:

			DeviceRecord deviceRecord = (DeviceRecord) event.getData();
			int id = deviceRecord.getAttributeId(), value = deviceRecord.getValue();

			// Attribute 100 reconfigures the buttons at any time, not just at startup.
			if (id == 100)
				configureButtons(value);
			else
				switch (id) {
				// While a button is held, each reported value of 27 is sent back with 0x100 added
				// and kept to 16 bits, e.g. 0x0106 becomes 0x0206 and 0xFF06 wraps to 0x0006.
				case 27:
					if (btn_CurrentlyActive != null) {
						value += 0x100;
						sendSetValue(id, value & 0xffff);
					}
					break;
				// State (28) and error code (7) are cached separately, so either update redraws
				// using the latest copy of the other.
				case 7:
				case 28:
					showStatus(id, value);
					break;
				}
			break;
		}
	}

	/**
	 * Inits the help map.
	 */
	private void initHelpMap() {
		// Each entry has the form key~text, and entries without exactly one "~" are skipped.
		String[] msgs = getResources().getStringArray(
				R.array.udl2_info_messages);

		for (int i = 0; i < msgs.length; i++) {
			String[] items = msgs[i].split("~");
			if (items.length == 2) {
				// Integer.decode accepts decimal or 0x-prefixed hex keys, so they can match the
				// status codes built in showStatus.
				int key = Integer.decode(items[0]);
				helpDict.put(key, items[1]);
			}
		}
	}

	/**
	 * Gets the help by status.
	 * 
	 * @param state
	 *            the state
	 * @return the help by status
	 */
	private String getHelpByStatus(int state) {
		// An unknown status yields an empty help text rather than null.
		if (helpDict.get(state) != null)
			return helpDict.get(state);
		return "";
	}

	/**
	 * Stop animation.
	 * 
	 * @param button
	 *            the button
	 */
	private void stopAnimation(final ImageView button) {
		// The running animator is kept in the view's tag, and clearing the tag marks the button as
		// not animating.
		ImageAnimator imageAnimator = (ImageAnimator) button.getTag();
		if (imageAnimator != null) {
			imageAnimator.stop();
			button.setTag(null);
		}

	}

	/**
	 * Stop animation.
	 */
	private void stopAnimation() {
		stopAnimation(btn_udlUp);
		stopAnimation(btn_udlRight);
		stopAnimation(btn_udlLeft);
		stopAnimation(btn_udlReturn);
		stopAnimation(btn_udlShelter);

	}

	/**
	 * Start animation.
	 * 
	 * @param button
	 *            the button
	 * @param resArray
	 *            the res array
	 */

	private void startAnimation(final ImageView button, final int[] resArray) {
		// All five buttons are stopped first, so only one button blinks at a time.
		stopAnimation();
		ImageAnimator imageAnimator = new ImageAnimator(button, resArray, 300);
		button.setTag(imageAnimator);
		imageAnimator.animate();
	}

	/**
	 * Show status.
	 */
	private void showStatus() {
		int showError = cState;

		// In the error state 0x21 the error code replaces the state, e.g. cErrcd 5 gives 0xA05,
		// shown as "A05", while state 7 alone shows as "007".
		if (cState == 0x21)
			showError = 0x0A00 + cErrcd;

		// Redraws only when what is shown changes: the state, or the error code in the error state.
		if (showError == previousStatus)
			return;
		previousStatus = showError;

		String szCode = String.format("%03X", showError);
		tv7Seg.setText(szCode);

		NiLog.d(TAG, "STATE: %s", szCode);

		// The same code that is displayed is used as the help key, so the array's keys must use
		// this numbering.
		String szMessage = getHelpByStatus(showError);

		infoText.setText(gData.htmlStringf(szMessage));

		// The blinking button depends on the raw state, not on the displayed code: states 5 and 6
		// blink up, 7 right, 10 return, and any other state stops blinking.
		switch (cState) {
		case 5:
		case 6:
			startAnimation(btn_udlUp, blinkButtonLift);
			break;
		case 7:
			startAnimation(btn_udlRight, blinkButtonExtend);
			break;
		case 10:
			startAnimation(btn_udlReturn, blinkButtonReturn);
			break;
		default:
			stopAnimation();
			break;
		}
	}

	/**
	 * Show status.
	 * 
	 * @param code
	 *            the code
	 * @param value
	 *            the value
	 */
	private void showStatus(int code, int value) {
		// Codes other than 28 and 7 change nothing but still redraw, which the previousStatus
		// check then skips.
		if (code == 28)
			cState = value;
		if (code == 7)
			cErrcd = value;
		showStatus();
	}

	/**
	 * Close activity.
	 */
	private void closeActivity() {
		eventUnregister();
		finish();
	}

	/**
	 * Event unregister.
	 */
	private void eventUnregister() {
		Global.eventUnregister(this);
		tv7Seg.removeCallbacks(null);
	}

	/**
	 * Release button.
	 */
	private void releaseButton() {

		// The release value is sent even when no button is active, e.g. on an ACTION_UP after a
		// press that was not accepted.
		sendSetValue(27, 0);
		if (btn_CurrentlyActive != null) {
			int resId = 0;
			switch (btn_CurrentlyActive.getId()) {
			case R.id.udlBtnUp:
				resId = R.drawable.btn_udl_up;
				break;
			case R.id.udlBtnRigth:
				resId = R.drawable.btn_udl_right;
				break;
			case R.id.udlBtnLeft:
				resId = R.drawable.btn_udl_left;
				break;
			case R.id.udlBtnReturn:
				resId = R.drawable.btn_udl_return;
				break;
			case R.id.udlBtnStartStop:
				resId = R.drawable.btn_udl_start_stop;
				break;
			}
			// The idle image is restored and the active slot cleared, which lets onTouch accept
			// the next press.
			if (resId != 0)
				btn_CurrentlyActive.setImageResource(resId);
			btn_CurrentlyActive = null;
		}
	}

	/**
	 * Press button.
	 * 
	 * @param button
	 *            the button
	 * @return true, if successful
	 */
	private boolean pressButton(ImageButton button) {
		int value = 0, resId = 0;
		boolean success = false;

		// Command codes are up 6, right 5, left 4, return 2 and start/stop 3, each sent with 0x100
		// added, e.g. up sends 0x106.
		switch (button.getId()) {
		case R.id.udlBtnUp:
			value = 6;
			resId = R.drawable.btn_udl_up_active;
			break;
		case R.id.udlBtnRigth:
			value = 5;
			resId = R.drawable.btn_udl_right_active;
			break;
		case R.id.udlBtnLeft:
			value = 4;
			resId = R.drawable.btn_udl_left_active;
			break;
		case R.id.udlBtnReturn:
			value = 2;
			resId = R.drawable.btn_udl_return_active;
			break;
		case R.id.udlBtnStartStop:
			value = 3;
			resId = R.drawable.btn_udl_start_stop_active;
			break;
		}

		// An unmatched view id sends nothing and returns false, so onTouch does not consume the
		// event.
		if (value != 0) {
			sendSetValue(27, value + 0x0100);
			btn_CurrentlyActive = button;
			button.setImageResource(resId);
		}

		if (value != 0)
			success = true;

		return success;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new press is accepted only when no button is active; a second finger down instead
			// releases the active one.
			if (btn_CurrentlyActive == null) {
				Rect r = new Rect();
				btn_udlUp.getDrawingRect(r);
				int width = r.width();
				// Only touches on the left half count, with the width taken from the up button's
				// drawing rect, e.g. width 200 accepts x below 100.
				if (Math.round(event.getX()) < width / 2) {
					return pressButton((ImageButton) v);
				}
			} else
				releaseButton();
			break;
		// Both lifting and cancelling release the active button, so a gesture taken over by the
		// parent still sends 0.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			releaseButton();
			break;
		}
		return false;
	}

	/**
	 * Send get value.
	 * 
	 * @param code
	 *            the code
	 */
	private void sendGetValue(int code) {
		// Replies to this request come back as EVT_ProfileValueEvent and are handled in
		// onEventMainThread.
		ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(
				UDL2.PROFILE, code));
	}

	/**
	 * Send set value.
	 * 
	 * @param code
	 *            the code
	 * @param value
	 *            the value
	 */
	private void sendSetValue(int code, int value) {
		// Every command goes to the UDL2 profile, whatever profile is current, which onResume
		// checks beforehand.
		ServiceRequest.send(EnRequest.REQ_SetValue, new DeviceRecord(
				UDL2.PROFILE, code, value));
	}

	/**
	 * Gets the profile value.
	 * 
	 * @param code
	 *            the code
	 * @return the profile value
	 */
	private int getProfileValue(int code) {
		return gData.getAttributeList().getAttributeValue(code);
	}
}
