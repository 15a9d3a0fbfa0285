/*
 * Lets the user browse a device profile's attribute groups, open one group's attributes and edit
 * their values, either live on the connected device or in an offline copy when the launching
 * intent carries a useLocal extra. One ListView switches between a group adapter and an attribute
 * adapter, and the static attributeListActive flag records which one is showing so onResume and
 * onBackPressed can act on it. Messages posted to the static messageHandler carry dialog results
 * and list selections; its callback checks them and sends writes through ServiceRequest. Device
 * responses arrive in onEventMainThread while the activity is registered. adjustLimits builds a
 * jog dialog whose PositionCache keeps the pending position inside a window around the last saved
 * position.
 */
package com.ellelix.attrsetting;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeGroupListItem;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.DeviceResetDlg;
import com.ellelix.profile.dpro.DPRO;
import com.ellelix.util.AndroidStyle;
import com.ellelix.util.ImageCache;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;
import com.ellelix.util.RepeatListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class AttributeSetting extends Activity
{
    /**
     * True when the intent carried useLocal: accepted values are then written into the global
     * attribute list instead of being sent to the device, and no group queries or limit
     * adjustments go out.
     */
    private boolean isLocalAttributeList = false;
    private ArrayAdapter<AttributeProperty>  attributePropertyArrayAdapter;
    private ArrayAdapter<AttributeGroupListItem> groupListAdapter;
    private AttributeProperty  currentAttributeProperty = null;
    /**
     * Group whose attributes showAttributeList displays; onBackPressed clears it when returning to
     * the group list.
     */
    private AttributeGroupListItem currentGroupSelected = null;
    private Global  gData = Global.getInstance();
    private ListView mAttributeListView;
    private TextView tvListHeader;
    private ImageView ivListHeader;
    private final static String TAG   = "SETTINGS";
    /**
     * Static and public so it can be reached without a reference to this activity; it is replaced
     * with a fresh handler on every onStart.
     */
    public  static Handler messageHandler;
    private DeviceResetDlg deviceReset;
    /**
     * Bound to the main looper so the delayed position update in adjustLimits runs on the UI
     * thread; Cancel clears everything queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * First visible row of the group list, saved when a group is opened and restored by
     * showGroupList so the user returns to the same scroll spot.
     */
    private int previousListPosition = 0;
    private AndroidStyle  alertStyle;
    private AndroidStyle  normalStyle;
    private ImageCache    images;
    /**
     * Non-null only while the limits dialog is open; onEventMainThread checks it before writing
     * live position values, and Cancel or dismiss set it back to null.
     */
    private TextView      tvPositionAdjust = null;
    private TextView      tvErrnoAdjust = null;
    /**
     * Static, so it is shared by every instance of the activity; cleanUp resets it to false.
     */
    private static boolean attributeListActive;
    private Context myContext;

    
    /**
     * Holds the pending jog position for the limits dialog, stored as the tag of the new-position
     * TextView so every listener there reads the same instance. Moves are limited to a window of
     * plus or minus interval around the position at the last recentre, clipped to 0 and topLimit.
     */
    private class PositionCache
    {
        private int currentPosition;
        private int startPosition;
        private final int interval;
        private int topLimit;
        int     intervalTop;
        int     intervalBot;
        
        PositionCache(int pos, int intvl, int adjustmax)
        {
            topLimit = adjustmax;
            interval = intvl;
            startPosition = pos;
            currentPosition = pos;
            setNextInterval();
        }
        
        /**
         * Returns the limits warning string only when the position sits on either edge of the
         * current window, otherwise the blank string.
         */
        int getStatusMessage()
        {
            if ((currentPosition == intervalTop) || (currentPosition == intervalBot))
            {
                return R.string.status_adjLimitsWarn1;
            }
            else
            {
                return R.string.blank;
            }
        }

        int increment(int val)
        {
            setPosition(currentPosition + val);
            return currentPosition;
        }

        int decrement(int val)
        {
            setPosition(currentPosition - val);
            return currentPosition;
        }
        
        /**
         * Compares against the position at construction or at the last savePosition; the dialog
         * enables OK only while this is true.
         */
        boolean isDifferent()
        {
            return (currentPosition != startPosition);
        }
        /**
         * Recentres the window on the current position. Example: position 50, interval 20,
         * topLimit 60 gives intervalTop 50 + min(10, 20) = 60 and intervalBot 50 - min(50, 20) =
         * 30.
         */
        void setNextInterval()
        {
            intervalTop = currentPosition + Math.min(topLimit - currentPosition, interval);
            intervalBot = currentPosition - Math.min(currentPosition, interval);
        }

        boolean atInterval()
        {
            return (currentPosition == intervalBot) || (currentPosition == intervalTop);
        }

        /**
         * Out-of-range values are ignored and the position stays as it was, so a click at a window
         * edge leaves the number unchanged. Values of zero or below are always rejected, so with
         * intervalBot 0 the lowest reachable position is 1.
         */
        int setPosition(int val)
        {
            if ((val <= topLimit) && (val > 0) && (val <= intervalTop) && (val >= intervalBot))
            {
                currentPosition = val;
            }
            return currentPosition;
        }
        
        int getPosition()
        {
            return currentPosition;
        }

        /**
         * Sends the position as the attribute's new value and makes it the new start, so
         * isDifferent turns false. The window is not recentred here.
         */
        void savePosition(int profile, int ident)
        {
            ServiceRequest.send(EnRequest.REQ_SetValue, new DeviceRecord(profile, ident, currentPosition));
            startPosition = currentPosition;
        }
    }

    private class IncomingHandlerCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Read once per message; the SETVALUE_RESPONSE branch uses it both for local writes
            // and for the profile number in device records.
            AttributePropertyList apl = gData.getAttributeList();

            switch (msg.what)
            {
                case 5: // SETVALUE_RESPONSE
                    NiLog.d(TAG, "IncomingHandlerCallback with %s", "SETVALUE_RESPONSE");
                    // The dialog object itself is the payload, so its result, property and entered
                    // value are read back from it.
                    AttributeValueDialog d = (AttributeValueDialog) msg.obj;
                    
                    // Every rejected result only shows a toast; nothing is written and the handler
                    // reports the message as handled.
                    switch (d.getResult())
                    {
                    case InputTimeout:
                        PopupDialog.s(myContext, R.string.toast_valtimeout);
                        return true;
                    case ValueIsEmpty:
                        PopupDialog.s(myContext, R.string.toast_valempty);
                        return true;
                    case ValueFormatError:
                        PopupDialog.s(myContext, R.string.toast_vallarge);
                        return true;
                    case ValueTooLarge:
                        PopupDialog.s(myContext, R.string.toast_vallarge);
                        return true;
                    case ValueTooSmall:
                        PopupDialog.s(myContext, R.string.toast_valsmall);
                        return true;
                    case ValueIsValid:
                        // Offline mode writes straight into the global list and redraws the
                        // attribute rows, with no device request and no reset dialog.
                        if (isLocalAttributeList == true)
                        {
                            apl.setAttributeValue(
                                d.getProperty().getIdent(), 
                                d.getNewValue(),
                                true);
                            attributePropertyArrayAdapter.notifyDataSetChanged();
                        }
                        else
                        {   
                            int id = d.getProperty().getIdent();
                            int val = d.getNewValue();
                            currentAttributeProperty = d.getProperty();
                            
                            // Live writes go out only when the entered value differs from the
                            // stored one, so confirming an unchanged value does nothing.
                            if (apl.isDifferent(id, val))
                            {
                                // Attributes with rule MANIR hand the write to a DeviceResetDlg
                                // showing the restart notice with an OK-only option, rather than
                                // calling ServiceRequest here.
                                if (currentAttributeProperty.isRuleSet("MANIR"))
                                {
                                    deviceReset = new DeviceResetDlg(myContext, apl.getProfile(), R.string.restartRequired);
                                    deviceReset.setTitle(currentAttributeProperty.getName());
                                    deviceReset.setOption(DeviceResetDlg.OPTION_OK_ONLY);
                                    deviceReset.setRequest(
                                        EnRequest.REQ_SetValue,
                                        new DeviceRecord(
                                            apl.getProfile(), 
                                            d.getProperty().getIdent(), 
                                            d.getNewValue()));
                                    deviceReset.show();
                                }
                                else // SEND => don't wait here
                                {
                                    ServiceRequest.send(
                                        EnRequest.REQ_SetValue,
                                        new DeviceRecord(
                                            apl.getProfile(), 
                                            d.getProperty().getIdent(), 
                                            d.getNewValue()));
                                    // RESCHG attributes set restartRequired, which makes the next
                                    // showGroupList show the restart dialog once and then clear
                                    // the flag.
                                    if (currentAttributeProperty.isRuleSet("RESCHG"))
                                    {
                                        apl.restartRequired = true;
                                        PopupDialog.s(myContext, R.string.fwrestartreq);
                                    }
                                    else
                                    {
                                        PopupDialog.s(myContext, R.string.toast_valsent);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    return true;
                    
                case 6: // ATTRIBUTE_SHOWVALUE
                    NiLog.d(TAG, "IncomingHandlerCallback with %s", "ATTRIBUTE_SHOWVALUE");
                    currentAttributeProperty = (AttributeProperty) msg.obj;
                    showDeviceAttribute(currentAttributeProperty);
                    break;
                
                case 7: // ATTRIBUTE_LIMITS_ADJUST
                    NiLog.d(TAG, "IncomingHandlerCallback with %s", "ATTRIBUTE_LIMITS_ADJUST");
                    // Only live lists open the adjustment dialog, which sends positions and motor
                    // commands to the device.
                    if (isLocalAttributeList == false)
                    {
                        adjustLimits((AttributeProperty) msg.obj);
                        break;
                    }
                    // offline lists fall through to plain value editing
                   
                case 3: // ATTRIBUTE_SETVALUE
                    NiLog.d(TAG, "IncomingHandlerCallback with %s", "ATTRIBUTE_SETVALUE");
                    currentAttributeProperty = (AttributeProperty) msg.obj;
                    setDeviceAttribute(currentAttributeProperty);
                    break;
                    
                case 4: // GROUP_SELECTED
                    NiLog.d(TAG, "IncomingHandlerCallback with %s", "GROUP_SELECTED");
                    currentGroupSelected = (AttributeGroupListItem) msg.obj;
                    // Saved before the list is swapped so that showGroupList can scroll back to
                    // this row later.
                    previousListPosition = mAttributeListView.getFirstVisiblePosition();
                    showAttributeList();
                    break;

                case 0: // DIALOG_CLOSED
                    NiLog.d(TAG, "IncomingHandlerCallback with %s", "DIALOG_CLOSED");
                    break;
            }
            return true;
        }
    }

    /**
     * Receives ServiceResponse events while this activity is registered through
     * Global.eventRegister. Events are dropped while there is no global attribute list.
     */
    public void onEventMainThread(ServiceResponse evt)
    {
        AttributePropertyList apl = gData.getAttributeList();
        if (apl == null) return;
        
        switch (evt.getType())
        {
        case EVT_BluetoothReceiverError: 
        case EVT_HeartBeatResponseMissing: 
        case EVT_BluetoothAdapterFailed:
        case EVT_InactiveTimeoutOccurred:
            NiLog.d(TAG, "AttributeSetting alert event %s", evt.toString());
            // Connection and timeout failures close the activity instead of leaving stale values
            // on screen.
            closeActivity();
            break;
            
        case EVT_ProfileValueEvent:
            if (attributePropertyArrayAdapter != null)
            {
                // Attribute rows read their values from the shared list, so redrawing them is
                // enough to show new data.
                attributePropertyArrayAdapter.notifyDataSetChanged();
            }
            if (tvErrnoAdjust != null)
            {
                tvErrnoAdjust.setVisibility((apl.isErrorState()) ? View.VISIBLE : View.INVISIBLE);
            }
            // Only records for profile 11 update the limits dialog readouts: attribute 7 sets the
            // live position and attribute 8 sets the error number. Each break leaves the whole
            // switch.
            if ((tvPositionAdjust != null) && (evt.isDeviceRecord()))
            {
                DeviceRecord d = evt.getDeviceRecord();
                NiLog.d(TAG, "AttributeSetting data event %s", d.toString());
                
                int value = d.getValue();
                int profile = d.getProfile();
                if (profile == 11)
                {
                    if (d.getAttributeId() == 7)
                    {
                        tvPositionAdjust.setText(String.format("%d", value));
                        break;
                    }
                    if ((d.getAttributeId() == 8) && (tvErrnoAdjust != null))
                    {
                        if (apl.isErrorState())
                        {
                            // The raw value is converted by DPRO.getErrorNumber before formatting;
                            // outside the error state the text is cleared instead.
                            int errno = DPRO.getErrorNumber(value);
                            tvErrnoAdjust.setText(DPRO.formatErrorNumber(errno));
                        }
                        else
                        {
                            tvErrnoAdjust.setText("");
                        }
                        break;
                    }
                }
            }
            break;
             
        case EVT_ProfileFeatureChanged:
        case EVT_ProfileIsInitialized:
            NiLog.d(TAG, "CASE FEATURE CHANGED > showGroupList() will be called.");
            // Rebuilds the group list with a new adapter, which also switches away from an
            // attribute list that was showing.
            if (showGroupList() == true)
            {
                groupListAdapter.notifyDataSetChanged();
            }
            break;
        }
    }
    
    /**
     * Unregisters before finishing so that no further events reach the closing activity.
     */
    private void closeActivity()
    {
        Global.eventUnregister(this);
        this.finish();
    }
  
    @Override
    public void onStart()
    {
        super.onStart();
        NiLog.d(TAG, "onStart");
        // Registration happens here and again in onResume, and is undone in onStop, onDestroy and
        // closeActivity.
        Global.eventRegister(this);
        messageHandler = new Handler(new IncomingHandlerCallback());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        myContext = this;
        setContentView(R.layout.activity_setvalue);
        gData.enableConditionalScreenOn();
        
        getIntent();
        tvListHeader = (TextView) findViewById(R.id.tvAttributeListHeader);
        ivListHeader = (ImageView) findViewById(R.id.ivAttributeListIcon);
        LinearLayout llBackground = (LinearLayout) findViewById(R.id.llSettings);
        
        // Defaults to live mode; only a useLocal key in the extras switches to offline colours and
        // the offline title icon.
        isLocalAttributeList = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("useLocal"))
            {
                isLocalAttributeList = true;
                llBackground.setBackgroundColor(ContextCompat.getColor(myContext, R.color.activityBackgroundOffline));
                ivListHeader.setImageResource(R.drawable.offlineEditTitleIcon);
                tvListHeader.setBackgroundColor(ApplicationMain.getColorCompat(R.color.offlineEditTitleBackground));
                tvListHeader.setTextColor(ApplicationMain.getColorCompat(R.color.offlineEditTitleTextColor));
                ivListHeader.setBackgroundColor(ApplicationMain.getColorCompat(R.color.offlineEditTitleBackground));
           }
            else
            {
                llBackground.setBackgroundColor(ContextCompat.getColor(myContext, R.color.activityBackgroundDefault));
                ivListHeader.setImageBitmap(null);
                ivListHeader.destroyDrawingCache();
                ivListHeader.setImageResource(R.drawable.liveEditTitleIcon);
            }
        }
        
        NiLog.d(TAG, "onCreate");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        NiLog.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void showTitle(String txt)
    {
         tvListHeader.setText(txt);
   }

    /**
     * Opens the value dialog in set mode; its result comes back to messageHandler as a
     * SETVALUE_RESPONSE message.
     */
    private void setDeviceAttribute(AttributeProperty p)
    {
        new AttributeValueDialog(this, p, AttributeValueDialog.SET_VALUE_DIALOG).show();
        return;
    }
    
    private void showDeviceAttribute(AttributeProperty p)
    {
        new AttributeValueDialog(this, p, AttributeValueDialog.SHOW_VALUE_DIALOG).show();
        return;
    }
    
    /**
     * Posts the request to the default EventBus; elsewhere this class uses the static
     * ServiceRequest.send for the same purpose.
     */
    private void sendRequest(EnRequest cmd, Object data)
    {
        EventBus.getDefault().post(new ServiceRequest(cmd, data));
    }
    
    private void setupActionBar() 
    {
        ActionBar ab = getActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
    }
    
    /**
     * Clearing the static flag makes the next instance start on the group list.
     */
    private void cleanUp()
    {
        Global.eventUnregister(this);
        attributeListActive = false;
    }

    @Override
    public void onDestroy()
    {
        NiLog.d(TAG, "onDestroy");
        cleanUp();
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        NiLog.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * Both lists share one ListView, so its adapter is dropped first. From an attribute list, Back
     * returns to the group list and only finishes when that cannot be shown; from the group list
     * it leaves the activity.
     */
    @Override
    public void onBackPressed()
    {
        NiLog.d(TAG, "onBackPressed");
        mAttributeListView.setAdapter(null);
        
        if (attributeListActive == true)
        {
            currentGroupSelected = null;
            if (showGroupList() == false)
            {
                this.finish();
            }
        }
        else
        {
            cleanUp();
            super.onBackPressed();
        }
   }
    
    @Override
    protected void onStop() 
    {
        NiLog.d(TAG, "onStop");
        Global.eventUnregister(this);
        super.onStop();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        NiLog.d(TAG, "onResume");
        Global.eventRegister(this);
       
        // The static flag chooses which list to rebuild; the activity finishes when the global
        // list is missing or, for the attribute list, when no group is selected.
        if (attributeListActive == true)
        {
            if (showAttributeList() == false)
            {
                this.finish();
            }
        }
        else
        {
            if (showGroupList() == false)
            {
                this.finish();
            }
        }
    }
    
    /**
     * An empty attribute list on focus change asks the service to initialize again and closes the
     * activity.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        NiLog.d(TAG, "onWindowFocusChanged");
        
        // force reset when attribute list is empty
        AttributePropertyList apl = gData.getAttributeList();
        if ((apl != null) && (apl.getAttributeCount() == 0))
        {
            NiLog.e(TAG, "Attribute list empty, requesting reset");
            sendRequest(EnRequest.REQ_Initialize, null);
            finish();
        }
    }
    
    /**
     * Returns false when there is no global list or no selected group. An empty list shows a
     * warning and sends REQ_CloseAdapter, and still returns false.
     */
    private boolean showAttributeList()
    {
        AttributePropertyList apl = gData.getAttributeList();
        if ((apl != null) && (currentGroupSelected != null))
        {
            if (apl.getAttributeCount() > 0)
            {
                showTitle(currentGroupSelected.groupId + " - " + currentGroupSelected.groupName);
                attributeListActive = true;
                attributePropertyArrayAdapter = new 
                    AttributeArrayAdapter(this, currentGroupSelected.getAttributeList(), apl);
                mAttributeListView = (ListView) findViewById(R.id.lvAttributeList);
                mAttributeListView.setAdapter(attributePropertyArrayAdapter);
                if (isLocalAttributeList == false)
                {
                    // Live mode asks the device for the group's current values; offline lists
                    // already hold theirs.
                    sendRequest(
                        EnRequest.REQ_QueryGroup, 
                        currentGroupSelected.getAttributeList());
                }
                return true;
            }
            else
            {
                PopupDialog.l(myContext, "Empty attribute list will cause disconnect");
                ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
            }
        }
        return false;
    }
    
    /**
     * Returns a boxed Boolean; callers compare it with true or false, which unboxes it. Same
     * empty-list handling as showAttributeList.
     */
    private Boolean showGroupList()
    {
        AttributePropertyList apl = gData.getAttributeList();
        if (apl != null)
        {
            if (apl.getAttributeCount() > 0)
            {
                showTitle(myContext.getString(R.string.title_SelectGrp));
                attributeListActive = false;
                // Invisible attributes are left out of the groups built for display.
                ArrayList<AttributeGroupListItem> groupList = 
                    apl.getGroupList(AttributePropertyList.SKIP_InVisible);
                groupListAdapter = new GroupArrayAdapter(this, groupList);
                mAttributeListView = (ListView) findViewById(R.id.lvAttributeList);
                mAttributeListView.setAdapter(groupListAdapter);
                // Shows the restart notice once after a RESCHG write and clears the flag so it
                // does not appear again.
                if ((isLocalAttributeList == false) && (apl.restartRequired == true))
                {
                    deviceReset = new DeviceResetDlg(myContext, apl.getProfile(), R.string.restartRequired);
                    deviceReset.setOption(DeviceResetDlg.OPTION_OK_ONLY);
                    deviceReset.show();
                    apl.restartRequired = false;
                }
                mAttributeListView.setSelection(previousListPosition);
                return true;
            }
            else
            {
                PopupDialog.l(myContext, "Empty attribute list will cause disconnect");
                ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
            }
        }
        return false;
    }
    
    /**
     * Builds the limits adjustment dialog: plus and minus buttons move a pending position, OK
     * saves it, and up, stop and down send motor commands. The dialog's TextViews are stored in
     * fields so onEventMainThread can show live position and error values while it is open.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void adjustLimits(final AttributeProperty p)
    {
        final Dialog limitsDialog = new Dialog(this);
        normalStyle = new AndroidStyle(myContext, R.style.UIstyleAdjustButtonsNormal);
        alertStyle = new AndroidStyle(myContext, R.style.UIstyleAdjustButtonsAlert);
        
        final AttributePropertyList apl = gData.getAttributeList();
        limitsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        limitsDialog.setContentView(R.layout.dialogadjust);
        final TextView header =  (TextView) limitsDialog.findViewById(R.id.tv_Header);
        header.setText(String.format(Locale.ROOT, "%s - %s", p.getAlias(), p.getName()));
        final TextView comment =  (TextView) limitsDialog.findViewById(R.id.tvComment);
        comment.setText(p.getComment());
        final TextView currentValue = (TextView) limitsDialog.findViewById(R.id.tvCurrentPosition);
        final TextView newValue = (TextView) limitsDialog.findViewById(R.id.tvNewPosition);
        final TextView tvWarning = (TextView) limitsDialog.findViewById(R.id.tvWarning);
        tvPositionAdjust = (TextView) limitsDialog.findViewById(R.id.tvPosition);
        tvErrnoAdjust = (TextView) limitsDialog.findViewById(R.id.tvErrno);
        final Button btnIncr = (Button) limitsDialog.findViewById(R.id.btnIncr);
        final Button btnDecr = (Button) limitsDialog.findViewById(R.id.btnDecr);
        final Button btnOk = (Button) limitsDialog.findViewById(R.id.btnOK);
        final Button btnCancel = (Button) limitsDialog.findViewById(R.id.btnCancel);
        final ImageButton btnUp = (ImageButton) limitsDialog.findViewById(R.id.btn_up);
        final ImageButton btnStop = (ImageButton) limitsDialog.findViewById(R.id.btn_stop);
        final ImageButton btnDown = (ImageButton) limitsDialog.findViewById(R.id.btn_down);
        // attribute 114 holds the adjustment interval
        int adjInterval = apl.getAttributeValue(114) / 2;
        currentValue.setText(p.getStringValue());
        newValue.setTag(new PositionCache(p.getIntegerValue(), adjInterval, p.getMaxInt()));
        newValue.setText(p.getStringValue());
        tvErrnoAdjust.setText(DPRO.formatErrorNumber(apl.getErrorNumber()));
        tvErrnoAdjust.setVisibility((apl.isErrorState()) ? View.VISIBLE : View.INVISIBLE);
        // The live position stays hidden until the posted runnable fills it in after the dialog is
        // shown.
        tvPositionAdjust.setVisibility(View.INVISIBLE);
        
        handler.postDelayed(new Runnable() 
            {
                @Override
                public void run()
                {
                    // tvPositionAdjust is read when the runnable runs; Cancel removes the runnable
                    // before clearing the field.
                    tvPositionAdjust.setText(apl.getStringValue(7));
                    tvPositionAdjust.setVisibility(View.VISIBLE);
                }
            }, 1);
        
        // Each click moves the pending position by one within the PositionCache window, enables OK
        // only while it differs from the saved start, and refreshes the edge warning.
        btnIncr.setOnTouchListener(
            new RepeatListener(400, 100, new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    PositionCache pc = (PositionCache) newValue.getTag();
                    Integer value = pc.increment(1);
                    newValue.setText(String.format("%d", value));
                    btnOk.setEnabled(pc.isDifferent());
                    tvWarning.setText(pc.getStatusMessage());
                }
            })
        );
        btnDecr.setOnTouchListener(
            new RepeatListener(400, 100, new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    PositionCache pc = (PositionCache) newValue.getTag();
                    Integer value = pc.decrement(1);
                    newValue.setText(String.format("%d", value));
                    btnOk.setEnabled(pc.isDifferent());
                    tvWarning.setText(pc.getStatusMessage());
                }
            })
        );
        
        btnOk.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View arg0) 
                    {
                        // Saving sends the value, shows it as the current position and disables OK
                        // again, since savePosition makes the start equal the position.
                        PositionCache pc = (PositionCache) newValue.getTag();
                        if (pc.isDifferent())
                        {
                            pc.savePosition(apl.getProfile(), p.getIdent());
                            currentValue.setText(String.format("%d", pc.getPosition()));
                            btnOk.setEnabled(pc.isDifferent());
                       }
                    }
                });
        
        // motor commands go to profile 11, attribute 10
        View.OnTouchListener otlUp = new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()) 
                {
                    // An unsaved pending position is sent first and the window is recentred on it
                    // before the motor command goes out. The start position is left unchanged, so
                    // OK keeps its state.
                    case MotionEvent.ACTION_DOWN:
                    btnUp.setImageBitmap(images.get(ImageCache.ImageId.upTouched));
                    PositionCache pc = (PositionCache) newValue.getTag();
                    if (pc.isDifferent())
                    {
                        Integer value = pc.getPosition();
                        ServiceRequest.send(
                            EnRequest.REQ_SetValue,
                            new DeviceRecord(
                                apl.getProfile(), 
                                p.getIdent(), value));
                        currentValue.setText(String.format("%d", value));
                        pc.setNextInterval();
                    }
                    ServiceRequest.send(EnRequest.REQ_SetValue, new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_Operate, DPRO.OPER_Up));
                    tvWarning.setText(pc.getStatusMessage());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    btnUp.setImageBitmap(images.get(ImageCache.ImageId.upEnabled));
                    // Only the up button reports a click on release. Returning false lets the view
                    // handle the touch events as well.
                    v.performClick();
                    break;
                }
                return false;
            }
        };
        btnUp.setOnTouchListener(otlUp);
        btnStop.setOnTouchListener(new View.OnTouchListener() 
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) 
                    {
                        NiLog.d(TAG, "STOP - %d", event.getAction());
                        switch (event.getAction()) 
                        {
                        // Stop is sent on press, not on release, and the button image follows the
                        // touch state.
                        case MotionEvent.ACTION_DOWN:
                            btnStop.setImageBitmap(images.get(ImageCache.ImageId.stopTouched));
                            ServiceRequest.send(
                                EnRequest.REQ_SetValue,
                                new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_Operate, DPRO.OPER_Stop));
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            btnStop.setImageBitmap(images.get(ImageCache.ImageId.stopEnabled));
                            break;
                        }
                        return false;
                    }
                });
        btnDown.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                NiLog.d(TAG, "DOWN - %d", event.getAction());
                switch (event.getAction()) 
                {
                // Same order as the up button: pending position first, then the motor command.
                case MotionEvent.ACTION_DOWN:
                    btnDown.setImageBitmap(images.get(ImageCache.ImageId.downTouched));
                    PositionCache pc = (PositionCache) newValue.getTag();
                    if (pc.isDifferent())
                    {
                        Integer value = pc.getPosition();
                        ServiceRequest.send(
                            EnRequest.REQ_SetValue,
                            new DeviceRecord(
                                apl.getProfile(), 
                                p.getIdent(), 
                                value));
                        currentValue.setText(String.format("%d", value));
                        pc.setNextInterval();
                    }
                    ServiceRequest.send(EnRequest.REQ_SetValue, new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_Operate, DPRO.OPER_Down));
                    tvWarning.setText(pc.getStatusMessage());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    btnDown.setImageBitmap(images.get(ImageCache.ImageId.downEnabled));
                    break;
                }
                return false;
            }
        });
    
        final LinearLayout llAdjust = (LinearLayout) limitsDialog.findViewById(R.id.llAdjust);
        llAdjust.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // The image cache is sized from the down button's width, which is known only once
                // layout has run, so it is created in the pre-draw pass.
                if (images == null)
                {
                    images = new ImageCache(getResources(), btnDown.getWidth());
                }
                
                // initialize only once
                if (btnUp.getTag() == null)
                {
                    btnUp.setImageBitmap(images.get(ImageCache.ImageId.upEnabled));
                    btnStop.setImageBitmap(images.get(ImageCache.ImageId.stopEnabled));
                    btnDown.setImageBitmap(images.get(ImageCache.ImageId.downEnabled));
                    btnUp.setTag(1); 
                }
                    
                // Returning true lets every frame draw; the listener stays attached.
                return true;
            }
        });
  
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Drops the delayed position update before clearing the field it writes to.
                handler.removeCallbacksAndMessages(null);
                tvPositionAdjust = null;
                limitsDialog.dismiss();
            }
        });
        limitsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            tvPositionAdjust = null;
                        }
                    }
        );
        
        
        // Back key and outside touches cannot close the dialog; Cancel is the way out shown here,
        // and dismissing clears tvPositionAdjust.
        limitsDialog.setCancelable(false);
        limitsDialog.setCanceledOnTouchOutside(false);
        limitsDialog.show();
    }
    

}
