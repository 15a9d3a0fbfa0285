/*
 * Runs a guided limit-adjustment sequence for a DPRO device. It reads and writes device attributes
 * through ServiceRequest and gets the replies back as ServiceResponse events on the EventBus. The
 * field programState moves from GoToTop to GoToBottom to GoToMiddle to SaveAdjust as the user
 * long-clicks the limit images, and setButtonByState rewires icons and listeners for each state.
 * Holding the up or down button, or a volume key, sends a move command that each attribute 20
 * reply sends again. Saving writes the captured limits, waits for matching echoes and then a final
 * acknowledge, each with a 2.5 s timeout that restarts the sequence.
 */
package com.ellelix.galritix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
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
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.dpro.DPRO;
import com.ellelix.profile.dpro.DproErrorRotation;
import com.ellelix.util.ImageCache;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Callable;

@SuppressWarnings("javadoc")
public class AdjustDproActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
	private static final String TAG = "SETL";
	private static final boolean SET_Active = true, SET_InActive = false;

	// Which type of click(s) do we listen to...
	static final private int SET_NoClick = 0, SET_LongClick = 1, SET_OnClick = 2, SET_OnTouch = 4;
	/**
	 * Milliseconds that both acknowledge waits (StartAck and WaitAck) allow before giving up and
	 * restarting the sequence.
	 */
	private static final int ackTimeout = 2500;

	// States used for the sequence
	static final private int STATE_Initial = 1, STATE_GoToTop = 2, STATE_GoToBottom = 3, STATE_GoToMiddle = 4,
			STATE_SaveAdjust = 5, STATE_StartAck = 6, STATE_WaitAck = 7, STATE_Final = 8, 
			STATE_Adjusting = 9, STATE_ChangeDirection = 10;

	/**
	 * Value written to attribute 107 once in onCreate, before any state is entered.
	 */
	static final private int DM_TIMEOUT_INDEX = 24;

	private static final boolean DEBUG = true;

	private final Global gData = Global.getInstance(); // Use this global handle to the application data
	private ImageCache images;
	private TextView tvHint;
	private TextView tvErrno;
	private ImageButton btnUp, btnDown, btnStop;
	private ImageButton btnHelp;

	private ImageView imgLimitTop, imgLimitMid, imgLimitLow;

	/**
	 * Set by onPause and onBackPressed; while true, setButtonMode and operationEnabled return at
	 * once, and onResume finishes the activity. Nothing in this class sets it back to false.
	 */
	private boolean terminating = false;
	private AttributePropertyList apl;
	private boolean saveEnabled = false;

	/**
	 * While true, sendSetValue drops every write and onEventMainThread ignores every event; it is
	 * set while the rotation error dialog is open and cleared on dismiss or in onResume.
	 */
	private boolean inErrorHandlingDialog = false;
	private Context myContext;

	/**
	 * Shared by the two acknowledge timeouts and the rotate-icon blink; every
	 * removeCallbacksAndMessages(null) here cancels all of them together, not just the one the
	 * caller is stopping.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Last attribute 7 reply; set to -1 after it is taken as a limit, so the next capture needs a
	 * fresh reply first.
	 */
	private int currentPosition = 0;
	/**
	 * Stays 0 until the first setSTATE_Initial call moves it to GoToTop.
	 */
	private int programState = 0;

	/**
	 * Stored by onTouch relative to the touched view; key events reuse the last stored values.
	 */
	private int touchEventX, touchEventY;
	/**
	 * Direction of the move in progress; reused when an attribute 20 reply sends the next move
	 * command.
	 */
	private boolean currentMotionUp;
	private Bitmap[] buttonImages = new Bitmap[8];
	private Boolean imagesInitialized = false;

	private Integer upperLimit;
	private boolean lowerLimitAck, middlePositionAck, upperLimitAck;
	private Integer middlePosition, lowerLimit;
	/**
	 * Non-null while a move button is held; clicks, long clicks and touches on the other button
	 * are ignored until release sets it back to null.
	 */
	private View button_currently_touched = null;
	private Rect button_currently_touched_frame = null;

	/**
	 * Last LED mask, ORed into every move command; it is unboxed in setDeadmanMove, so it must be
	 * set (setSTATE_Initial sets 0) before any move starts.
	 */
	private Integer ledFlagsStatus;
	private Boolean enableDoorMove = false;				// enables door movement by the hardware volume keys

	private Boolean acknowledgeTimedOut = false;		// an acknowledge was not received in time

	private boolean direction_right = false;
	/**
	 * True when attribute 175 offers exactly two enum entries; only then does the middle image
	 * offer a direction change in the top and bottom states.
	 */
	private boolean new_direction_enums = false;
/**
 * Blink phase: 1 means the next blink records the start position, 2 means blinking, 0 means
 * stopped.
 */
int buttonChangeDirectionBlink = 1;
boolean buttonRun = false;

int directionChangePosition;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myContext = this;
		setContentView(R.layout.activity_adjust_dpro);
		btnUp = (ImageButton) findViewById(R.id.btn_adjup);
		btnDown = (ImageButton) findViewById(R.id.btn_adjdown);
		btnStop = (ImageButton) findViewById(R.id.btn_adjstop);
		btnHelp = (ImageButton) findViewById(R.id.btnHelp);
		
		imgLimitTop = (ImageView) findViewById(R.id.imgLimitTop);
		imgLimitMid = (ImageView) findViewById(R.id.imgLimitMid);
		imgLimitLow = (ImageView) findViewById(R.id.imgLimitLow);

		tvHint = (TextView) findViewById(R.id.tvHint);
		tvErrno = (TextView) findViewById(R.id.tvErrno);
		tvErrno.setOnClickListener(this);
		tvErrno.setVisibility(View.INVISIBLE);

		btnHelp.setOnClickListener(this);
		
		gData.enableConditionalScreenOn();
        apl = gData.getAttributeList();
		// Sent before any state exists, so it is the first write of the session.
		sendSetValue(107, DM_TIMEOUT_INDEX);
		
		// attribute 175: rotation direction
		new_direction_enums = apl.getAttributeProperty(175).getEnumList().size() == 2;
		
		// OK, Activity should be visible; send some stuff to update status
		tvErrno.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Fills currentPosition, so a first long click can capture without an extra read.
				sendGetValue(7);
				sendGetValue(5);
				sendGetValue(175);
			}
		}, 1);
	}

	private int getProfileValue(int attribute)
	{
		// Reads the value held in the global attribute list; it does not wait for a pending
		// sendGetValue reply.
		return gData.getAttributeList().getAttributeValue(attribute);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home arrow goes through onBackPressed so the move-off write and unregistering still
		// happen.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	private void sendGetValue(int attribute)
	{
		// Reads are never suppressed, unlike writes in sendSetValue.
		ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(DPRO.PROFILE, attribute));
	}

	private void sendSetValue(int attribute, int value)
	{
		// Dropped while the error dialog is open; setDeadmanMove sends directly and skips this
		// check.
		if (! inErrorHandlingDialog)
			ServiceRequest.send(EnRequest.REQ_SetValue, new DeviceRecord(DPRO.PROFILE, attribute, value));
	}

	/**
	 * The mode bits combine: SET_LongClick + SET_OnClick = 3 sets both the click and long-click
	 * listeners. Disabling hides the view and removes all three listeners whatever the mode is.
	 */
	private void setButtonMode(final ImageView ui, final boolean enable, int mode)
	{
		if (terminating) return;
		ui.setEnabled(enable);
		ui.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		ui.setOnClickListener(enable && (0 != (mode & SET_OnClick)) ? this : null);
		ui.setOnLongClickListener(enable && (0 != (mode & SET_LongClick)) ? this : null);
		ui.setOnTouchListener(enable && (0 != (mode & SET_OnTouch)) ? this : null);
	}

	private void setButtonMode(final ImageView ui, final boolean enable)
	{
		if (terminating) return;
		// Shows or hides the image with no listeners attached.
		setButtonMode(ui,enable,SET_NoClick);
	}

	private void setButtonMode(final ImageButton ui, final boolean enable, int mode)
	{
		if (terminating) return;
		ui.setEnabled(enable);
		ui.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		ui.setOnClickListener(enable && (0 != (mode & SET_OnClick)) ? this : null);
		ui.setOnLongClickListener(enable && (0 != (mode & SET_LongClick)) ? this : null);
		ui.setOnTouchListener(enable && (0 != (mode & SET_OnTouch)) ? this : null);
	}

	/**
	 * Every call first resets up, down and stop, then applies the extra settings for the current
	 * state, so the order of those two parts matters.
	 */
	private void setButtonByState()
	{
		// Up and down stay visible, but shown disabled while saving and adjusting they move nothing
		int moveMode = (programState == STATE_SaveAdjust || programState == STATE_Adjusting) ? SET_NoClick : SET_OnTouch;
		setButtonMode(btnUp, SET_Active, moveMode);
		setButtonMode(btnDown, SET_Active, moveMode);
		setButtonMode(btnStop, SET_Active, SET_OnClick);
		enableDoorMove = true;

		switch (programState)
		{
			case STATE_GoToTop:
			    operationEnabled(true);
				imgLimitTop.setImageResource(R.drawable.ic_vertical_align_top_48dp);
				setButtonMode(imgLimitTop, SET_Active, SET_LongClick);
				setButtonMode(imgLimitLow, SET_InActive);

// With two rotation enums, the middle image shows the current direction as a grey icon and its
// long click opens the direction change instead of capturing a position.
if (new_direction_enums)
{
	rotationDirection = getProfileValue(175);

	if (getProfileValue(175) == 1)
	{
		imgLimitMid.setImageResource(R.drawable.rotate_right_grey);
	}
	else
	{
		imgLimitMid.setImageResource(R.drawable.rotate_left_grey);
	}
	setButtonMode(imgLimitMid, SET_Active, SET_LongClick);
}

				break;

			case STATE_GoToBottom:
				imgLimitTop.setImageResource(R.drawable.ic_check_48dp);
				setButtonMode(imgLimitTop, SET_Active);
				imgLimitLow.setImageResource(R.drawable.ic_vertical_align_bottom_48dp);
				setButtonMode(imgLimitLow, SET_Active, SET_LongClick);
				// The mask stays in ledFlagsStatus, so each move command in this state carries
				// 0x84.
				setLED(0x84);
				
				
				
				if (new_direction_enums)
				{
					if (getProfileValue(175) == 1)
					{
						imgLimitMid.setImageResource(R.drawable.rotate_right_grey);
						
					}
					else
					{
						imgLimitMid.setImageResource(R.drawable.rotate_left_grey);
						
					}
					setButtonMode(imgLimitMid, SET_Active, SET_LongClick);
				}				
				
				
				break;

			case STATE_GoToMiddle:
				// Stops the rotate blink; any pending acknowledge timeout on the same handler is
				// cancelled too.
				handler.removeCallbacksAndMessages(null);
				imgLimitLow.setImageResource(R.drawable.ic_check_48dp);
				setButtonMode(imgLimitLow, SET_Active);
				imgLimitMid.setImageResource(R.drawable.ic_vertical_align_center_48dp);
				// A click opens the skip prompt and a long click captures the middle position.
				setButtonMode(imgLimitMid, SET_Active, SET_LongClick + SET_OnClick);
				setLED(0x88);
				break;

			case STATE_SaveAdjust:
				enableDoorMove = false;
				imgLimitMid.setImageResource(R.drawable.ic_check_48dp);
				setButtonMode(imgLimitMid, SET_Active);
				operationEnabled(false);
				// Stop now reacts only to a long click, which starts the save in onLongClick.
				setButtonMode(btnStop, SET_Active, SET_LongClick);
				break;

			case STATE_StartAck:
				break;

			case STATE_WaitAck:
				break;

			case STATE_Final:
				confirmCompletion();
				operationEnabled(true);
				enableDoorMove = false;
				// Up and down switch from touch to click; a click in onClick moves on to
				// STATE_Adjusting.
				setButtonMode(btnUp, SET_Active, SET_OnClick);
				setButtonMode(btnDown, SET_Active, SET_OnClick);

	break;

			case STATE_Adjusting:
				enableDoorMove = false;
				operationEnabled(false);
				break;

			case STATE_ChangeDirection:
				confirmCangeDirection();
				
				// If blinking was stopped earlier (counter 0), entering this state restarts the
				// whole sequence through setSTATE_Initial while the prompt is still open.
				if (buttonChangeDirectionBlink > 0)
				{
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(blinkRotate, 750);
				}
				else
					setSTATE_Initial();
				
				break;
			default:
				break;
		}
	}


	/* msSleep
	 *
	 */
	private void msSleep(int ms)
	{
		try
		{
			// Blocks the calling thread; it is called from setDeadmanSave on the UI thread, so the
			// screen stalls for up to 200 ms while the writes are spaced out.
			Thread.sleep(ms, 0);
		}
		catch (InterruptedException e)
		{
			// Interruption is ignored
		}
	}

	/* operationEnabled
	 *
	 */
	private void operationEnabled(boolean enabled)
	{
		if (terminating) return;
		// Needs the image cache that onWindowFocusChanged builds.
		btnDown.setImageBitmap(images.get(enabled ? ImageCache.ImageId.downEnabled : ImageCache.ImageId.downDisabled));
		btnUp.setImageBitmap(images.get(enabled ? ImageCache.ImageId.upEnabled : ImageCache.ImageId.upDisabled));
	}

	private void setDeadmanSave()
	{
if (DEBUG) NiLog.d(TAG,"Upper/Lower limit %d/%d Mid: %d",upperLimit,lowerLimit,middlePosition);
		// A middle position of 0 is not written, and its acknowledge flag is marked as already
		// received.
		if (0 < middlePosition)
		{
			sendSetValue(112, middlePosition);
			middlePositionAck = false;
			msSleep(100);
		}
		else
			middlePositionAck = true;

		lowerLimitAck = false;
		upperLimitAck = false;
		// The step to WaitAck checks only the upper and lower flags, so the middle echo never
		// holds it up.
		sendSetValue(110, upperLimit);
		msSleep(100);
		sendSetValue(111, lowerLimit);
	}

	private void setDeadmanAck()
	{
		// Example: a middle position that is not 0 gives 0x10 + 0xa0 = 0xb0; a middle of 0 gives
		// 0xa0.
		int saveval = (middlePosition != 0) ? 0x10 : 0x00;
		saveval += 0xa0; // 0x80 | 0x20
		sendSetValue(20, saveval);
	}

	private int moveCounter;

	private void setDeadmanMove(boolean directionUp)
	{
		// Example: moving up with LED mask 0x84 gives 0x82 | 0x84 = 0x86; with moveCounter 3 the
		// value sent is 0x86 + 0x300 = 0x386.
		int saveval = (directionUp ? 0x82 : 0x81) | ledFlagsStatus;
		NiLog.d(TAG, "CMD: %03d %04x LED %02x",20,saveval,ledFlagsStatus);
		// the low byte of the move counter is sent in the second byte of the flags
		ServiceRequest.send(EnRequest.REQ_SetValue,new DeviceRecord(
				DPRO.PROFILE,
				20,
				saveval + ((moveCounter&0xff) <<8),5));
		// Each press restarts the count at 1, and each reply-driven resend raises it by one.
		moveCounter += 1 ;

	}

	private void getPositions()
	{
		// Refreshes position and error values after moves are switched off.
		sendGetValue(5);
		sendGetValue(7);
		sendGetValue(9);
		sendGetValue(8);
	}

	private void setDeadmanMode(boolean on)
	{
		NiLog.d(TAG, "DEADMAN %s", on ? "ON " : "OFF");
		if (on)
			sendSetValue(20, 0x80);
		else
		{
			// The zero write can be dropped during the error dialog, but the position reads that
			// follow still go out.
			sendSetValue(20, 0x00);
			getPositions();
		}
	}

	private void setLED(int mask)
	{
		sendSetValue(20, mask);
		// now save
		ledFlagsStatus = mask;
	}

	/**
	 *
	 */
	private void setSTATE_Initial()
	{
		NiLog.d(TAG, "setSTATE_Initial");
		// Once completion is reached, late timeouts or dialog dismissals cannot restart the
		// sequence.
		if (programState == STATE_Final)
		{
			return;
		}
		// Attribute 10 gets 1, the same write as a stop click.
		sendSetValue(10, 1);
		// Clears captured limits, so a restart never saves values from an earlier pass.
		upperLimit = middlePosition = lowerLimit = 0;
		button_currently_touched = null;
		ledFlagsStatus = 0;
		for (int attribute : new int[] {8, 9, 3})
			sendGetValue(attribute);

		setDeadmanMode(true);
		operationEnabled(true);
		setSTATE_GoToTop();
	}

	/**
	 *
	 */
	private void setSTATE_GoToTop()
	{
		NiLog.d(TAG, "setSTATE_GoToTop from %d", programState);
		programState = STATE_GoToTop;
		setButtonByState();
		tvHint.setText(R.string.info_SetTop);
	}

	/**
	 *
	 */
	private void setSTATE_GoToBottom()
	{
		NiLog.d(TAG, "setSTATE_GoToBottom from %d", programState);
		programState = STATE_GoToBottom;
		setButtonByState();
		tvHint.setText(R.string.info_SetBottom);
	}

	/**
	 *
	 */
	private void setSTATE_GoToMiddle()
	{
		NiLog.d(TAG, "setSTATE_GoToMiddle from %d", programState);
		programState = STATE_GoToMiddle;
		setButtonByState();
		tvHint.setText(R.string.info_SetMiddle);
	}

	private void setSTATE_SaveAdjust()
	{
		NiLog.d(TAG, "setSTATE_SaveAdjust from %d", programState);
		programState = STATE_SaveAdjust;
		setButtonByState();
		tvHint.setText(R.string.info_SetSave);
	}

	private void setSTATE_CangeDirection()
	{
		NiLog.d(TAG, "setSTATE_ChangeDirection from %d", programState);
		programState = STATE_ChangeDirection;
		setButtonByState();
		tvHint.setText(R.string.info_SetSave);
	}

	/**
	 * Does not call setButtonByState, so the buttons keep their SaveAdjust wiring while the echoes
	 * are awaited.
	 */
	private void setSTATE_StartAck()
	{
		NiLog.d(TAG, "setSTATE_StartAck from %d", programState);
		operationEnabled(false);
		programState = STATE_StartAck;
		// A new save starts clear of an earlier timeout
		acknowledgeTimedOut = false;
		// Now wait for UP_Limit to be OK, or 2.5 sec timeout
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The state check makes this a no-op if all echoes arrived and WaitAck was entered
				// in time.
				if (STATE_StartAck == programState)
				{
					NiLog.d(TAG, "ACK upper limit not received after %d mSec", ackTimeout);
					setDeadmanMode(false);
					setSTATE_Initial();
					// Checked when a later attribute 20 reply arrives in STATE_WaitAck; the next
					// save clears it before it waits again.
					acknowledgeTimedOut = true;
					// Set after setSTATE_Initial, whose GoToTop step would otherwise overwrite the
					// hint.
					tvHint.setText(R.string.status_adjustErrorTo1);
				}
			}
		}, ackTimeout);
	}

	private void setSTATE_WaitAck()
	{
		NiLog.d(TAG, "setSTATE_WaitAck from %d", programState);
		programState = STATE_WaitAck;
		// Now wait for FLG_Limits to be OK, or 2.5 sec timeout
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (STATE_WaitAck == programState)
				{
					NiLog.d(TAG, "ACK lower limit not received after %d mSec", ackTimeout);
					setDeadmanMode(false);
					setSTATE_Initial();
					tvHint.setText(R.string.status_adjustErrorTo1);
					acknowledgeTimedOut = true;
				}
			}
		}, ackTimeout);
	}

	/**
	 *
	 */
	private void setSTATE_Final()
	{
		NiLog.d(TAG, "setSTATE_Final from %d", programState);
		// Set before setDeadmanMode and setButtonByState so the Final case shows the completion
		// prompt and setSTATE_Initial returns at once from now on.
		programState = STATE_Final;
		setDeadmanMode(false);
		setButtonByState();
		operationEnabled(true);
		tvHint.setText(R.string.info_SetFinal);
	}

	/* onLongClick
	 *
	 */
	@Override
	public boolean onLongClick(View view)
	{
		// Returns true so a long click during a held move is consumed without effect.
		if (null != button_currently_touched)
			return true;

		if (view == btnStop)
		{
			if (programState == STATE_Initial)
			{
				// Stop pushed: Move to TOP, or (from 'adjust') to GoToTop
				setSTATE_GoToTop();
			}
			else
			if (programState == STATE_SaveAdjust)
			{
				// btnSave was pushed - STOP has been released. So GO!
				setSTATE_StartAck();
				// The acknowledge state and its timeout are started before the writes, so every
				// echo finds programState already in StartAck.
				setDeadmanSave();
			}
			return true;
		}
		// Must we read the position?
		if (currentPosition <= 0)
			sendGetValue(7);
		else
			switch (view.getId())
			{
				case R.id.imgLimitLow:
					lowerLimit = currentPosition;
					currentPosition = -1;
					middlePosition = 0;
					setSTATE_GoToMiddle();
					break;
					
				case R.id.imgLimitMid:
					// If the state is top or bottom but the rotation enums are absent, control
					// falls through to the middle capture below.
					if (programState == STATE_GoToBottom || programState == STATE_GoToTop)
						if (new_direction_enums)
						{
							currentPosition = -1;
							setSTATE_CangeDirection();						
							break;
						}
						
					middlePosition = currentPosition;
					currentPosition = -1;
					setSTATE_SaveAdjust();
					break;
					
				case R.id.imgLimitTop:
					upperLimit = currentPosition;
					currentPosition = -1;
					setSTATE_GoToBottom();
					break;
			}
		return false;
	}

	/* onClick
	 *
	 */
	@Override
	public void onClick(View view)
	{
		// Clicks are ignored while a move button is held.
		if (null != button_currently_touched)
			return;
		if (view == imgLimitMid)
		{
			confirmMidPositionSkip();
		}
		else
		if (view == btnStop)
		{
			sendSetValue(10, 1);
		}
		else
		if (view == tvErrno)
		{
			// Error 6 with a dialog already built reopens it and blocks writes and events until it
			// is dismissed.
			if (6 == gData.getAttributeList().getAttributeValue(9)
					&& null != dproErrorRotation)
			{
				inErrorHandlingDialog = true;
                dproErrorRotation.show();
                return;
			}
	        // The tag holds the error number that showPositionOrError stored when the label was
	        // made visible.
	        DPRO.getErrorHelp((Integer)tvErrno.getTag()).show(myContext);
		}
		else
		if ((STATE_Final == programState) && ((view == btnUp) || (view == btnDown)))
		{
			operationEnabled(false);
			programState = STATE_Adjusting;
			setButtonByState();
			tvHint.setText(R.string.info_SeTComplete);
			// Attribute 10 gets 4, written twice in a row.
			sendSetValue(10, 4);
			sendSetValue(10, 4);
		}
		// A separate check rather than part of the chain above; btnHelp matches none of the
		// earlier branches.
		if (view == btnHelp)
		{
			int msg;
			switch (programState)
			{
				case STATE_Adjusting:
					msg = R.string.info_HelpAdjustDone;
					break;
				case STATE_GoToTop:
					msg = R.string.info_HelpAdjustTop;
					break;
				case STATE_GoToBottom:
					msg = R.string.info_HelpAdjustBot;
					break;
				case STATE_GoToMiddle:
					msg = R.string.info_HelpAdjustMid;
					break;
				case STATE_SaveAdjust:
					msg = R.string.info_HelpAdjustSave;
					break;
				default:
					msg = R.string.info_HelpAdjust;
					break;
			}
			HelpItem helpItem = new HelpItem(R.string.title_HelpAdjustLimits,msg);
			// The general adjust text is added as extended help only when the state-specific text
			// differs from it.
			if (msg != R.string.info_HelpAdjust)
				helpItem.setExtended(R.string.info_HelpAdjust);
			helpItem.show(this);
		}
		return;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		int keyCode = event.getKeyCode();

	    // Volume keys drive moves only while enableDoorMove is set; otherwise they go to the
	    // platform as usual.
	    if (enableDoorMove)
		    switch (keyCode) {
		        case KeyEvent.KEYCODE_VOLUME_UP:
			            // A held key repeats ACTION_DOWN, and each repeat restarts moveCounter at
			            // 1 and sends a new move command.
			            if (action == KeyEvent.ACTION_DOWN) {
						    return onTouchOrKeyEvent(MotionEvent.ACTION_DOWN, true);
			            } else
			            if (action == KeyEvent.ACTION_UP) {
							    return onTouchOrKeyEvent(MotionEvent.ACTION_UP, true);
			            }
				        // Other key actions on these keys are consumed without moving.
				        return true;
		        case KeyEvent.KEYCODE_VOLUME_DOWN:
			            if (action == KeyEvent.ACTION_DOWN) {
							return onTouchOrKeyEvent(MotionEvent.ACTION_DOWN, false);
			            } else
			            if (action == KeyEvent.ACTION_UP) {
							    return onTouchOrKeyEvent(MotionEvent.ACTION_UP, false);
			            }
				        return true;
		        default:
		            return super.dispatchKeyEvent(event);
		    }

	    else
            return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent touch)
	{
		// Stored before the button filter so the move-out check in onTouchOrKeyEvent uses the
		// latest coordinates.
		touchEventX = (int) touch.getX();
		touchEventY = (int) touch.getY();

		if ((view != btnUp) && (view != btnDown))
			return false;

		int action = touch.getAction();

		// Touches on the other move button are consumed while one is held.
		if ((null != button_currently_touched) && (button_currently_touched != view))
			return true;

		return onTouchOrKeyEvent(action, (view == btnUp) ? true : false);
	}

	private boolean onTouchOrKeyEvent(int action, boolean directionUp) {
		// Moving out of the touched button counts as releasing it
		if ((action == MotionEvent.ACTION_MOVE) && (null != button_currently_touched))
			if (!button_currently_touched_frame.contains(button_currently_touched.getLeft() + touchEventX,
							button_currently_touched.getTop() + touchEventY))
				{
				action = MotionEvent.ACTION_UP;
				}

		// ACTION_MOVE still inside the button, and any other action, changes nothing but is still
		// consumed.
		if (   (action == MotionEvent.ACTION_DOWN)
				|| (action == MotionEvent.ACTION_UP)
				|| (action == MotionEvent.ACTION_CANCEL)
		)
		{
			if (action == MotionEvent.ACTION_DOWN)
			{
				currentMotionUp = directionUp;
				button_currently_touched = (currentMotionUp ? btnUp : btnDown);
				// touchEventX & touchEventY are sent relative to previous TouchReceiving view!
				button_currently_touched_frame = (currentMotionUp ?
						new Rect(btnUp.getLeft(), btnUp.getTop(), btnUp.getRight(), btnUp.getBottom()) :
						new Rect(btnDown.getLeft(), btnDown.getTop(), btnDown.getRight(), btnDown.getBottom()));
				NiLog.d(TAG, "Button has %s", button_currently_touched_frame.toShortString());
				// Each new press restarts the counter sent in the second byte of the move flags.
				moveCounter = 1;
				setDeadmanMove(currentMotionUp);
			}
			else
			{
				// Deadman must be reset in order to release motion
				int saveval = 0x80;
				// The release value matches the LED mask set on entry to that state: 0x84 at the
				// bottom, 0x88 in the middle, otherwise 0x80.
				if (programState == STATE_GoToBottom)
					saveval = 0x84;
				else
				if (programState == STATE_GoToMiddle)
					saveval = 0x88;
				sendSetValue(20, saveval);
				button_currently_touched = null;
			}
			// The touched icon shows only on ACTION_DOWN; release, cancel and move-out show the
			// enabled icon.
			if (directionUp)
				btnUp.setImageBitmap(
						images.get(
							(action == MotionEvent.ACTION_DOWN) ? ImageCache.ImageId.upTouched :
								ImageCache.ImageId.upEnabled));
			else
				btnDown.setImageBitmap(
						images.get(
							(action == MotionEvent.ACTION_DOWN) ? ImageCache.ImageId.downTouched
									: ImageCache.ImageId.downEnabled));
		}
		// Stopping ensured; don't pass along
		return true;
	}

	public void onEventMainThread(final ServiceResponse response)
	{
		// Events are ignored until onWindowFocusChanged has built the image cache that
		// operationEnabled needs.
		if (images == null)
			return;
        NiLog.d(TAG, "Event InErrorHandling %s : %s", inErrorHandlingDialog ? "TRUE" : "false", response.toString());
		if (inErrorHandlingDialog)
			return;
		switch (response.getType())
		{
			case EVT_ProfileValueEvent:
			{
				final DeviceRecord deviceRecord = response.getDeviceRecord();
				if (null == deviceRecord)
					return;
                NiLog.d(TAG, "Event: %s", deviceRecord.toString());

				final int pid = deviceRecord.getAttributeId();
				final int pvalue = deviceRecord.getValue();

				// Only exact echoes count: with upperLimit 1200, a reply of attribute 110 with
				// 1200 sets its flag, while 1199 is ignored and the timeout ends the save. Once
				// the upper and lower flags are both set, the acknowledge is sent and WaitAck
				// begins.
				if (STATE_StartAck == programState)
				{
					NiLog.d(TAG, "in STATE_StartAck: AID: %d VAL %d",pid,pvalue);
					// The middle position may be bogus! (<0)
					if ((111 == pid) && (pvalue == lowerLimit))
					{
						lowerLimitAck = true;
						NiLog.d(TAG, "lowerLimit OK");
					}
					else
					if ((110 == pid) && (pvalue == upperLimit))
					{
						upperLimitAck = true;
						NiLog.d(TAG, "upperLimit OK");
					}
					else
					if ((112 == pid) && (pvalue == middlePosition))
					{
						middlePositionAck = true;
						NiLog.d(TAG, "middlePos OK");
					}
					if (lowerLimitAck && upperLimitAck)
					{
						setDeadmanAck();
						setSTATE_WaitAck();
					}
				}
				// Replies seen during StartAck are still checked here as well.
				if (7 == pid)
				{
					currentPosition = pvalue;
				}
				else
				if (8 == pid || 9 == pid)
				{
			        // The error number comes from the global list, not from this reply; an
			        // attribute 8 reply with no error also asks for attribute 9.
			        int errNo = gData.getAttributeList().getAttributeValue(9);
					if (0==errNo && 8==pid)
						sendGetValue(9);
					if (0 != errNo)
						NiLog.e(TAG,"Error indication %d", errNo);

					if (gData.getAttributeList().isErrorState())
					{
						// Error number 8 does not bring up the label.
						if (8 != errNo)
						{
							tvErrno.setVisibility(View.VISIBLE);
							showPositionOrError(errNo);
						}
					}
					else
					{
	        			tvErrno.setVisibility(View.INVISIBLE);
					}
				}
				else
				if (20 == pid)
				{
					if (STATE_WaitAck == programState)
					{
						// A timeout noted earlier makes the next attribute 20 reply restart the
						// sequence.
						if (acknowledgeTimedOut)
						{
							NiLog.d(TAG, "WaitAck Resp %04x",pvalue);
							acknowledgeTimedOut = false;
							setSTATE_Initial();
						}
						else
						if (0 != (pvalue & 0x40))
						{
							NiLog.d(TAG, "DM Ack Resp %04x",pvalue);
							setSTATE_Final();
						}
						else
						if (0 != (pvalue & 0x80))
						{
							NiLog.d(TAG, "WaitAck Enable %04x",pvalue);
							sendSetValue(20, 0x00);
							setSTATE_Final();
						}
					}
					else
					{
						// Deadman active ? Send own stuff after Keys changes of state
						if (button_currently_touched != null)
							setDeadmanMove(currentMotionUp);
					}
				}
				break;
			}

			case EVT_ProfileFeatureChanged:
				break;
			default:
				if (ServiceResponse.isDisconnected(response.getType()))
				{
					// Losing the connection closes the screen.
					closeActivity();
				}
				break;
		}
	}

	/**
	 * Built once and never set back to null, so the automatic dialog appears only for the first
	 * error 6; later shows come from tapping the label.
	 */
	private DproErrorRotation dproErrorRotation;

	private void showPositionOrError(Integer errNo)
	{
		tvErrno.setVisibility(View.VISIBLE);
        tvErrno.setText(DPRO.formatErrorNumber(errNo));
        tvErrno.setTag(errNo);
		if (6 == errNo && !inErrorHandlingDialog && null == dproErrorRotation)
		{
			NiLog.d(TAG, "Error %d in state %d", errNo, programState);
			// Sent before inErrorHandlingDialog is set below, so this write is not dropped.
			setDeadmanMode(false);
            HelpItem helpItem = DPRO.getErrorHelp(errNo);
            dproErrorRotation = new DproErrorRotation(myContext, helpItem);
			dproErrorRotation.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dproErrorRotation.onDismiss(dialog);
					inErrorHandlingDialog = false;
					if (dproErrorRotation.exitState == -1)
					{
						PopupDialog.l(myContext, R.string.popup_noChange);
					}
					// Runs after the flag is cleared, so the restart's writes are not dropped.
					setSTATE_Initial();
				}
			});
			inErrorHandlingDialog = true;
			dproErrorRotation.show();
		}
		else
		{
			NiLog.d(TAG, "Error %d redundant", errNo);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Set first so later button and image updates are skipped; moves are switched off before
		// the event bus is left.
		terminating = true;
		setDeadmanMode(false);
		eventUnregister();
		super.onBackPressed();
	}

	/* onWindowFocusChanged
	 * 
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The cache is sized from the up button's width, which is known only after layout, so it
		// is built once on the first focus change.
		if (null == images)
		{
			images = new ImageCache(getResources(), btnUp.getWidth());
			btnUp.setImageBitmap(images.get(ImageCache.ImageId.upEnabled));
			btnStop.setImageBitmap(images.get(ImageCache.ImageId.stopEnabled));
			btnDown.setImageBitmap(images.get(ImageCache.ImageId.downEnabled));
		}
		// Runs on the first focus change after each resume, whether focus was gained or lost.
		if (didResume)
		{
			setSTATE_Initial();
			didResume = false;
		}
	}

	private Boolean didResume = false;

	@Override
	protected void onResume()
	{
		super.onResume();
		inErrorHandlingDialog = false;
		if (terminating)
			finish();
		else
		{
			// Registration is what lets onEventMainThread receive replies.
			eventRegister();
			didResume = true;
		}
	}

	/* onPause ...
	 */
	@Override
	protected void onPause()
	{
		terminating = true;
		// Unregistering also clears the handler, which cancels any pending acknowledge timeout and
		// the rotate blink.
		setDeadmanMode(false);
		eventUnregister();
		operationEnabled(false);
		super.onPause();
	}

	int rotationDirection = 0;
	
	private void eventRegister()
	{
		// The check avoids a second registration, which EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	private void eventUnregister()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		// Clears every pending runnable on the shared handler.
		handler.removeCallbacksAndMessages(null);
	}

	private void closeActivity()
	{
		eventUnregister();
		finish();
	}

	// Blinks the rotation icon until the door has moved after a direction change
	Runnable blinkRotate = new Runnable() 
	{

		@Override
		public void run() 
		{
			if (buttonChangeDirectionBlink > 0)
			{
				// The first run records the position so that later runs can see whether the door
				// has moved.
				if (buttonChangeDirectionBlink == 1)
				{
					buttonChangeDirectionBlink = 2;					
					directionChangePosition = currentPosition;
				}
				
				
				if (getProfileValue(175) == 1)
				{
					if (buttonRun)
						imgLimitMid.setImageResource(R.drawable.rotate_right);
					else
						imgLimitMid.setImageResource(R.drawable.rotate_right_grey);
				}
				else
				{
					if (buttonRun)
						imgLimitMid.setImageResource(R.drawable.rotate_left);
					else
						imgLimitMid.setImageResource(R.drawable.rotate_left_grey);	
				}
				
				// Blinking stops as soon as an attribute 7 reply changes currentPosition. Example:
				// recorded 500 and a reply of 520 give a difference of 20, so the middle image
				// becomes long-clickable again.
				if (directionChangePosition - currentPosition != 0)
				{
					setButtonMode(imgLimitMid, SET_Active, SET_LongClick);
					buttonChangeDirectionBlink = 0;
					handler.removeCallbacksAndMessages(null);					
				}
				else
				{
					// While blinking, the middle image takes no clicks and the icon alternates
					// every 750 ms.
					setButtonMode(imgLimitMid, SET_Active, SET_NoClick);
					buttonRun = !buttonRun;
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(blinkRotate, 750);
				}
			}
		}
	};
	

	/* confirmCompletion
     *
     */
    private void confirmCompletion()
    {
        new PopupDialog(this, "", R.string.info_adjustComplete, R.string.btn_OK, R.string.btn_Cancel, new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
				// This callback starts operation mode with a message and closes the screen; no
				// callback is given for the other button.
				gData.autoSelect = Global.EnAutoSelect.operateDpro;
				gData.autoSelectMessage = R.string.info_AdjustRun;
				finish();
                return true;
            }
        }, null);
    }

	
    /* confirmCangeDirection
     *
     */
    private void confirmCangeDirection()
    {
        new PopupDialog(this, "",  R.string.headerChangeRotation, R.string.btn_No, R.string.btn_Yes, new Callable<Boolean>()
        {	
            @Override
            public Boolean call()
            {
            	// This callback stops the blink and goes back to the top step with the direction
            	// unchanged.
            	buttonChangeDirectionBlink = 0;
				setSTATE_GoToTop();				
                return true;
            }
        }, 
        	new Callable<Boolean>() 
        	{       
        		@Override
        		public Boolean call()
        		{
        			sendGetValue(175);
        			
        			buttonChangeDirectionBlink = 1;

        			// Flips attribute 175 between 0 and 1 based on the value currently in the
        			// global list; the read just sent is not waited for.
        			if (getProfileValue(175) == 1)
        			{
        				sendSetValue(175,0);
        			}
        			else
        			{
        				sendSetValue(175,1);
        			}
        			setSTATE_GoToTop();
        			
					handler.removeCallbacksAndMessages(null);
					// Blinking restarts with the counter at 1, so the current position is recorded
					// again as the new start point.
					handler.postDelayed(blinkRotate, 750);
        			return true;
    				
        			
        		}
        	}
        );
    }

    
    /* confirmMidPositionSkip
     *
     */
    private void confirmMidPositionSkip()
    {
        new PopupDialog(this, "", R.string.prompt_AdjustMid, R.string.btn_Auto, R.string.btn_Save, new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
            	// A middle of 0 makes setDeadmanSave skip writing it and mark its acknowledge as
            	// received.
            	middlePosition = 0;
            	setSTATE_SaveAdjust();
                return true;
            }
        }, new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
            	// Captures the current position directly, without the fresh-read check that a long
            	// click makes.
            	middlePosition = currentPosition;
                currentPosition = -1;
                setSTATE_SaveAdjust();
            	
                return true;
            }
        });
    }

}
