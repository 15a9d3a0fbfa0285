/*
 * Builds and runs an AlertDialog that either shows or edits one device attribute value. It picks a
 * decimal text field, an enum spinner or a bitmask checkbox list from the attribute's data type.
 * show() dispatches to setDecimalValue, setEnumValue or setMaskValue; each inflates its layout
 * through setCommonItems and then calls showDialog, which adds the buttons and wires their
 * listeners after the dialog is displayed. In edit mode the set button is enabled live from user
 * input, and pressing it runs getDialogValue, which parses and range-checks the input into
 * dialogRc and iNewValue. Outcomes go to AttributeSetting.messageHandler as messages carrying this
 * object, so the receiver can read getResult, getNewValue and getProperty.
 */
package com.ellelix.attrsetting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.help.HelpItem;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeEnum;
import com.ellelix.profile.AttributeEnumList;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.profile.BitmaskItem;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.Profile;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fields such as promptView, dialogRc, iNewValue and setValueButton carry state from view setup
 * into the listeners, so one instance backs one displayed dialog.
 */
public class AttributeValueDialog {
    /**
     * Only SET_VALUE_DIALOG is tested in the constructor; any other id builds a show-only dialog
     * with an OK button and no set button.
     */
    static final int SHOW_VALUE_DIALOG = 0;
    static final int SET_VALUE_DIALOG = 1;

    /**
     * Stored in dialogRc: getDialogValue sets the value outcomes and the negative button sets
     * CancelButton.
     */
    public enum SetvalueDialogResult {
        CancelButton, ValueIsEmpty, ValueIsValid, ValueTooLarge, ValueTooSmall, ValueFormatError, InputTimeout
    }

    private static final String TAG = "AVD";
    /**
     * Inflated by setCommonItems; later view lookups and the Auto button listener depend on it
     * being set first.
     */
    View promptView;
    private final Global gData = Global.getInstance();
    private TextView uiEditCurr;
    private EditText uiEditText;
    private Spinner enumSelector;
    private Button setValueButton;
    private HelpItem helpItem_Attribute, helpItem_enum;
    /**
     * Starts as ValueIsEmpty and is reset to that by every getDialogValue call, including the ones
     * made while the user types.
     */
    private SetvalueDialogResult dialogRc = SetvalueDialogResult.ValueIsEmpty;
    private final boolean isEditDialog;

    private AttributeProperty attribute;
    /**
     * Holds this so anonymous listeners can pass the dialog object, not the listener, as the
     * message payload.
     */
    private AttributeValueDialog mySelf;
    /**
     * myContext is assigned only by the EnumArrayAdapter constructor and is read by its row
     * inflation.
     */
    private Context myContext, appContext;
    private Profile.DataType dType;
    /**
     * iNewValue stays 0 until the set button is pressed; it is 0 again after a reset press.
     */
    private Integer iMax = null, iMin = null, iNewValue = 0;
    /**
     * True only when showDialog added the positive button in reset mode; setDecimalValue uses it
     * as the button's initial enabled state.
     */
    private Boolean allowReset = false;
    private ArrayList<BitmaskItem> bitSettings;
    private ArrayList<AttributeEnum> localEnumList;

    LayoutInflater layoutInflater;
    /**
     * Buttons and the content view are collected here and only become a dialog when showDialog
     * calls create().
     */
    AlertDialog.Builder alertDialogBuilder;

    // Dialog call
    public AttributeValueDialog(Context appContext, AttributeProperty attribute, int dialogId) {

        this.attribute = attribute;
        this.appContext = appContext;
        // Any dialogId other than SET_VALUE_DIALOG yields read-only mode.
        isEditDialog = dialogId == SET_VALUE_DIALOG;
        mySelf = this;
        iMax = attribute.getMaxInt();
        iMin = attribute.getMinInt();
        // A missing minimum falls back to 0, while a missing maximum stays null until show()
        // assigns a per-type default.
        if (this.iMin == null) {
            iMin = 0;
        }
        dType = attribute.getDatatype();

        layoutInflater = LayoutInflater.from(this.appContext);
        alertDialogBuilder = new AlertDialog.Builder(this.appContext);
    }

    // Get result code
    public SetvalueDialogResult getResult() {
        return dialogRc;
    }

    // Get result value
    public Integer getNewValue() {
        return iNewValue;
    }

    public AttributeProperty getProperty() {
        return attribute;
    }

    /***
     * Raise one of the dialogs
     */
    public void show() {
        // Cases fall through on purpose: within each chain the first null check that fires sets
        // iMax, and the later checks see a non-null value and keep it, so DT_INT16 ends with 12
        // rather than 28.
        switch (dType) {
        case DT_VERSION:
        case DT_INT16:
            if (iMax == null) {
                iMax = 12;
            }
        case DT_INT32:
            if (iMax == null) {
                iMax = 28; // -21474 83647 to 21474 83647
            }
            this.setDecimalValue(false);
            break;
        case DT_FLOAT:
            this.setDecimalValue(true);
            break;
        case DT_PASSWORD:
        case DT_UINT16:
            if (iMax == null) {
                iMax = 13;
            }
        case DT_UINT32:
            if (iMax == null) {
                iMax = 28; // 0 to 42949 67295
            }
        case DT_BYTE:
            if (iMax == null) {
                iMax = 5; // 0 to 255
            }
            this.setDecimalValue(false);
            break;
        case DT_BCD:
        case DT_BUTTON:
        case DT_BIARRAY:
            this.setDecimalValue(false);
            break;
        case DT_ENUM16:
        case DT_CENUM:
            this.setEnumValue();
            break;
        case DT_MASK16:
        case DT_FEATURE:
            this.setMaskValue();
            break;
        default:
            // Types not listed here, such as string types, get a long popup only; no dialog is
            // built and no message reaches the handler.
            PopupDialog.l(appContext, "Program failure. trying to set string values");
        }
    }

    /*---------------------------------------------------------------------------------------
     * Get the new value from the edit controls 
     */
    private Integer getDialogValue() {
        String sin;
        Integer newValue = 0;

        // Reset first so a stale result from an earlier keystroke never leaks into this parse.
        dialogRc = SetvalueDialogResult.ValueIsEmpty;

        try {
            switch (this.dType) {
            case DT_PASSWORD:
            case DT_INT16:
            case DT_INT32:
            case DT_UINT16:
            case DT_UINT32:
            case DT_BYTE:
            case DT_BRAND:
            case DT_VERSION:
            case DT_BCD:
            case DT_BIARRAY:
                // User input
                sin = uiEditText.getText().toString();
                // Set before the pattern test, so empty text, a minus sign or any non-digit gives
                // ValueFormatError; ValueIsEmpty survives only for types missing from this switch.
                dialogRc = SetvalueDialogResult.ValueFormatError;
                // "120" passes and is range-checked; "-5", "1.5" and "" fail the pattern and stay
                // format errors.
                if (sin.matches("[0-9]+")) {
                    // Digit strings beyond the int range, like "99999999999", make parseInt throw,
                    // and the catch below maps that to ValueFormatError.
                    Integer userInput = Integer.parseInt(sin);
                    int rangeCheck = attribute.checkRange(userInput);
                    if (rangeCheck == AttributeProperty.RANGE_OK) {
                        newValue = attribute.getAdjustedFromInput(userInput.intValue());
                        dialogRc = SetvalueDialogResult.ValueIsValid;
                    } else if (rangeCheck > 0) {
                        dialogRc = SetvalueDialogResult.ValueTooLarge;
                    } else {
                        dialogRc = SetvalueDialogResult.ValueTooSmall;
                    }
                }
                break;

            case DT_FLOAT:
                sin = uiEditText.getText().toString();
                dialogRc = SetvalueDialogResult.ValueFormatError;
                // Accepts "12" and "12.5" but rejects ".5", "12." and signed numbers.
                if (sin.matches("^[0-9]\\d*(\\.\\d+)?$")) {
                    Float fil = Float.parseFloat(sin);
                    int rangeCheck = attribute.checkRange(fil.floatValue());
                    if (rangeCheck == AttributeProperty.RANGE_OK) {
                        newValue = attribute.getAdjustedFromInput(fil.floatValue());
                        dialogRc = SetvalueDialogResult.ValueIsValid;
                    } else if (rangeCheck == AttributeProperty.RANGE_TOO_LARGE) {
                        dialogRc = SetvalueDialogResult.ValueTooLarge;
                    } else {
                        dialogRc = SetvalueDialogResult.ValueTooSmall;
                    }
                }
                break;

            case DT_ENUM16:
            case DT_CENUM:
                // Get the value from the list element
                int selected = enumSelector.getSelectedItemPosition();
                newValue = localEnumList.get(selected).getOrdinal();
                dialogRc = SetvalueDialogResult.ValueIsValid;
                break;

            case DT_MASK16:
            case DT_FEATURE:
                // Mask results are always valid; the checkbox list cannot produce an out-of-range
                // entry.
                newValue = BitmaskItem.collectBits(bitSettings);
                dialogRc = SetvalueDialogResult.ValueIsValid;
                break;

            default:
                break;
            }
        } catch (Exception e) {
            dialogRc = SetvalueDialogResult.ValueFormatError;
        }

        // Returns 0 unless dialogRc ended as ValueIsValid, so callers must check dialogRc before
        // trusting the number.
        return newValue;
    }

    /* ------------------------------------------------------------------------------------------- */
    private void respond(int result) {
        // The what code is the result (5 after a valid set or cancel, 0 on dismissal), and the
        // payload is this dialog so the handler can query it.
        Message message = AttributeSetting.messageHandler.obtainMessage(result, 0, 0, mySelf);
        message.sendToTarget();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Common dialog settings
    // -----------------------------------------------------------------------------------------------------------------
    private void showDialog(boolean resetButton, boolean disableSetButton) {
        // The extra Auto button appears only when editing an attribute carrying the DOORPOS rule
        // while the current profile id is 11.
        Boolean doorPosMode = gData.getCurrentProfileId() == 11 && attribute.isRuleSet("DOORPOS")
                && this.isEditDialog;
        // In show-only mode the negative button is the sole button and reads OK.
        String negativeLabel = this.isEditDialog ? appContext.getString(R.string.btn_Cancel)
                : appContext.getString(R.string.btn_OK);

        String positiveLabel = appContext.getString(resetButton ? R.string.btn_Reset0 : R.string.btn_SetNewValue);

        // Not cancelable, so back or outside taps do not close it; only the buttons end the
        // dialog.
        alertDialogBuilder.setCancelable(false).setNegativeButton(negativeLabel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel clicked
                        dialogRc = SetvalueDialogResult.CancelButton;
                        // cancel() dismisses the dialog, so the dismiss listener also sends a 0
                        // message besides the 5 sent here.
                        dialog.cancel();
                        respond(5);
                    }
                });

        if (this.isEditDialog) {
            // Cleared first so a positive button left out below leaves allowReset false.
            allowReset = false;

            if (doorPosMode) {
                // Add another button for DoorPositionMode
                alertDialogBuilder.setNeutralButton(R.string.btn_Auto, null);
            }

            // In reset mode the button is left out when the value is already 0, since resetting
            // would change nothing.
            if (!resetButton || (resetButton && attribute.getIntegerValue() != 0)) {
                // Add the set new value button, labelled as reset button if "resetButton" is set
                alertDialogBuilder.setPositiveButton(positiveLabel, null);
                allowReset = resetButton;
            }
        }

        final AlertDialog alertD = alertDialogBuilder.create();

        // Notify the handler whenever the dialog is closed
        alertD.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                respond(0);
            }
        });

        // show() must come first because getButton returns the buttons only once the dialog is
        // displayed.
        alertD.show();

        // Now set the actions. We do that AFTER the dialog is
        // displayed, to override the default close action of the buttons
        if (this.isEditDialog) {
            setValueButton = alertD.getButton(AlertDialog.BUTTON_POSITIVE);
            // Mask dialogs pass disableSetButton so the button stays off until a bit changes.
            setValueButton.setEnabled(!disableSetButton);
            if (!resetButton || (resetButton && attribute.getIntegerValue() != 0)) {
                // Replacing the button's click listener stops the automatic close, so invalid
                // input leaves the dialog open with a warning.
                setValueButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int warnMessage = 0;
                        dialogRc = SetvalueDialogResult.ValueIsValid;
                        try {
                            // In reset mode no input is read; the result is valid with value 0.
                            iNewValue = resetButton ? 0 : getDialogValue();
                            switch (dialogRc) {
                            case ValueIsValid:
                                // Only the valid case reports 5; warnMessage stays 0, so the
                                // dialog is dismissed below, which also sends 0.
                                respond(5);
                                break;
                            case ValueIsEmpty:
                                warnMessage = R.string.toast_valempty;
                                break;
                            case ValueTooLarge:
                                warnMessage = R.string.toast_vallarge;
                                break;
                            case ValueTooSmall:
                                warnMessage = R.string.toast_valsmall;
                                break;
                            default:
                                warnMessage = R.string.toast_valformat;
                            }
                            // Any warning shows a short popup and keeps the dialog open for
                            // correction.
                            if (warnMessage != 0) {
                                PopupDialog.s(appContext, warnMessage);
                            } else
                                alertD.dismiss();
                        } catch (Exception e) {
                            NiLog.x(TAG, e);
                            PopupDialog.l(appContext, e.getMessage());
                        }
                    }
                });
            }
        }
        if (doorPosMode) {
            alertD.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditText newValue = (EditText) promptView.findViewById(R.id.ui_iNNV_Nvalue);
                    // Fills the edit field with the attribute-list value for 110 minus the value
                    // for 7, and the text watcher then re-validates that entry.
                    newValue.setText(String
                            .format("%d", gData.getAttributeList().getAttributeValue(110) - gData.getAttributeList().getAttributeValue(7)));
                }
            });
            // Sends two REQ_GetValue requests built from the same numbers 7 and 110 that the Auto
            // button reads.
            ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(11, 7));
            ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(11, 110));
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Dump detailed value help and set the comment into the dialog
    // ------------------------------------------------------------------------------------------------------------------
    private void fillHelpAndComments(View thisView, AttributeEnum currentEnum) {

        // Layouts without a comment view get no help text at all.
        TextView commentP = (TextView) thisView.findViewById(R.id.tv_Comment);
        if (commentP == null) {
            return;
        }
        TextView helpText = (TextView) thisView.findViewById(R.id.tv_aHelp);

        // Without a chosen entry an AttributeEnum built from the attribute supplies the comment,
        // help and visibility text.
        if (currentEnum == null)
            currentEnum = new AttributeEnum(attribute);

        // Get additional info about changing the value
        String msgAccess = attribute.getVisibilityComment();

        // Edit dialogs show the entry's access note; read-only dialogs replace it with a red
        // inhibited notice when the parent blocks changes.
        if (isEditDialog) {
            msgAccess = currentEnum.getVisibilityComment();
        } else if (!attribute.parent.isAttributeChangeEnabled()) {
            msgAccess = String.format(Locale.ROOT, "<font color=\"#DF0101\">%s</font>",
                    gData.rString(R.string.info_changeInhibited));
        }

        // Show the comments
        String comments = appendC(attribute.getComment(), currentEnum.getComment(), 1);
        comments = appendC(comments, msgAccess, 2);

        String parameterHelp = attribute.getHelp();                // attribute mean / component function
        String enumHelp = currentEnum.getHelp();                   // choosen enum text
        // Attribute help comes first, then the selected entry's help; trim removes blank ends when
        // either part is empty.
        String fullHelp = String.format(Locale.ROOT, "%s%s%s", parameterHelp, (parameterHelp != "" ? "\n" : ""), enumHelp).trim();

        View helpBlock  = thisView.findViewById(R.id.llHelplist);
        // The whole help block collapses only when both comment and help text are empty.
        helpBlock.setVisibility( comments.length() + fullHelp.length() > 0 ? View.VISIBLE : View.GONE );

        if ( comments.length() > 0 ) {
            commentP.setText(Global.fromHtml( comments ));
            commentP.setVisibility(View.VISIBLE);
        } else
            commentP.setVisibility(View.GONE);

        if ( fullHelp.length() > 0 ) {
            helpText.setText( gData.htmlStringf( fullHelp ));
            helpText.setVisibility(View.VISIBLE);
        } else
            helpText.setVisibility(View.GONE);
    }

    /**
     * Appends notice after exactly linefeed "<br>" tags, and only when current is non-empty:
     * ("A","B",2) gives "A<br><br>B", ("","B",2) gives "B", and an empty notice returns current
     * unchanged.
     */
    private String appendC(String current, String notice, int linefeed) {
        if (notice.length() == 0) {
            return current;
        }
        if (current.length() > 0 && linefeed > 0) {
            String lfstr = "<br>";
            while (--linefeed > 0) {
                lfstr += "<br>";
            }
            current += lfstr;
        }
        current += notice;
        return current;
    }

    // Method is called from both, decimal and enums
    @SuppressLint("InflateParams")
    private void setCommonItems(int layout, AttributeEnum setValue) {
        String pTitle;

        pTitle = attribute.getAlias();
        // An empty alias falls back to the ident string wrapped as "[...]".
        if (pTitle.length() == 0) {
            pTitle = attribute.getIdentString("[") + "]";
        }
        // Inflated without a parent because the dialog owns the view; the builder must receive it
        // before showDialog calls create().
        promptView = layoutInflater.inflate(layout, null);
        alertDialogBuilder.setView(promptView);

        ((TextView) promptView.findViewById(R.id.tv_tNNV_Title))
                .setText(String.format(Locale.ROOT, "%s - %s", pTitle, attribute.getName()));

        // The enum dialogs pass the current entry so its help is shown at once; the others pass
        // null.
        fillHelpAndComments(promptView, setValue);
    }

    /***
     * Decimal value handling
     *
     * @param isFloat
     *            Allow decimal fraction input
     */
    private void setDecimalValue(boolean isFloat) {

        String sCurrentValue = attribute.getFormattedValue();
        boolean resetDirect = false;

        if (isEditDialog) {
            setCommonItems(R.layout.setvalue_decimal, null);

            uiEditText = (EditText) promptView.findViewById(R.id.ui_iNNV_Nvalue);
            uiEditCurr = (TextView) promptView.findViewById(R.id.ui_dNNV_Cvalue);

            // Password attributes mask both the current and new value fields.
            if (attribute.isPassword()) {
                uiEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                uiEditCurr.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            } else {
                uiEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                uiEditCurr.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            uiEditCurr.setText(String.format(Locale.ROOT, "%s %s", sCurrentValue, attribute.getUnit()));
            // With the RESET0 rule the input row is hidden and the positive button becomes a
            // reset-to-0 button.
            resetDirect = attribute.isRuleSet("RESET0");
            if (resetDirect) {
                promptView.findViewById(R.id.llNewValue).setVisibility(View.GONE);
            } else if (isFloat) {
                // Only float attributes that are not reset-only get the decimal-point keyboard
                // flag.
                uiEditText.setInputType((InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
            }
            uiEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Called only for its effect on dialogRc; the parsed number is discarded until
                    // the set button is pressed.
                    getDialogValue();
                    Boolean enableResult = dialogRc == SetvalueDialogResult.ValueIsValid;
                    if (attribute.isPassword() && enableResult) {
                        // When value includes passwords check the length
                        enableResult = uiEditText.getText().toString().length() > 3;
                    }
                    setValueButton.setEnabled(enableResult);
                }
            });
            // The keyboard's "Done" action is not consumed here
            uiEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    NiLog.d(TAG, "Keyword action code %d", actionId);
                    // Returning true consumes every other editor action.
                    return (actionId != EditorInfo.IME_ACTION_DONE);
                }
            });
        } else {
            // Show current value only
            setCommonItems(R.layout.showvalue_any, null);

            uiEditCurr = (TextView) promptView.findViewById(R.id.ui_dNNV_Cvalue);
            // The read-only view shows a fixed mask instead of a password value.
            if (attribute.isPassword()) {
                uiEditCurr.setText("******");
            } else
                uiEditCurr.setText(String.format(Locale.ROOT, "%s %s", sCurrentValue, attribute.getUnit()));
            // The read-only layout's enum-name field is hidden because decimal values have no
            // name.
            promptView.findViewById(R.id.tv_eNNV_Cvalue).setVisibility(View.GONE);
        }

        // An empty maximum string hides both limit rows, even if a minimum exists.
        if (attribute.getMax().length() == 0) {
            promptView.findViewById(R.id.ll_vMax).setVisibility(View.GONE);
            promptView.findViewById(R.id.ll_vMin).setVisibility(View.GONE);
        } else {
            ((TextView) promptView.findViewById(R.id.tv_vMin))
                    .setText(String.format(Locale.ROOT, "%s %s", attribute.getMin(), attribute.getUnit()));
            ((TextView) promptView.findViewById(R.id.tv_vMax))
                    .setText(String.format(Locale.ROOT, "%s %s", attribute.getMax(), attribute.getUnit()));
        }

        // Afterwards the button starts enabled only in reset mode with a positive button; normal
        // entry waits for the text watcher to validate input.
        showDialog(resetDirect, false);
        if ( setValueButton != null )
            setValueButton.setEnabled(allowReset);
    }

    /***
     * Enum value handling
     *
     */
    private void setEnumValue() {
        // Spinner positions index this same list, which getDialogValue and the adapter also use.
        localEnumList = attribute.getEnumList();
        int intCurrentValue = attribute.getIntegerValue();
        // Maps the current integer value to its list position so the spinner opens on the current
        // entry.
        int currentEnumIndex = AttributeEnumList.getEnumIndex(localEnumList, intCurrentValue);

        if (isEditDialog) {
            // Set new enum value
            setCommonItems(R.layout.setvalue_enums, localEnumList.get(currentEnumIndex));

            enumSelector = (Spinner) promptView.findViewById(R.id.sp_NNV_Enums);

            EnumArrayAdapter myAdapter = new EnumArrayAdapter(appContext, attribute, enumSelector,
                    (TextView) promptView.findViewById(R.id.tv_Comment));

            enumSelector.setAdapter(myAdapter);
            enumSelector.setSelection(currentEnumIndex);

            // Each selection refreshes the help block for the chosen entry and re-decides the set
            // button.
            enumSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Dump help for current value
                    AttributeEnum ae = localEnumList.get(position);
                    NiLog.d(TAG, "Enum selected %s", localEnumList.get(position).toString());
                    fillHelpAndComments(promptView, ae);

                    // The button is enabled only for a selectable entry whose ordinal differs from
                    // the current value, so re-picking the current value does nothing.
                    if ( ae.getVisibilty() != AttributeProperty.Visibility.DISABLED )
                           setValueButton.setEnabled( localEnumList.get(position).getOrdinal().intValue() != attribute.getIntegerValue() );
                    else
                        setValueButton.setEnabled( false );
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With nothing selected there is nothing to send.
                    setValueButton.setEnabled(false);
                }
            });
        } else {
            // Show current enum value
            setCommonItems(R.layout.showvalue_any, localEnumList.get(currentEnumIndex));

            // Read-only enum dialogs have no limits, so the min, max and separator rows are
            // hidden.
            promptView.findViewById(R.id.ll_Min).setVisibility(View.GONE);
            promptView.findViewById(R.id.ll_Max).setVisibility(View.GONE);
            promptView.findViewById(R.id.ul_HelpSeper).setVisibility(View.GONE);
        }
        ((TextView) promptView.findViewById(R.id.ui_dNNV_Cvalue)).setText(attribute.getFormattedValue());
        ((TextView) promptView.findViewById(R.id.tv_eNNV_Cvalue)).setText(attribute.getEnumName());

        // Enum dialogs never use reset mode, and the set button stays off until the selection
        // listener enables it.
        showDialog(false, false);
    }

    /***
     * Mask value handling
     */

    private void setMaskValue() {
        int currentValue;

        // Rebuilt on each call so every checkbox starts from the attribute's current value.
        bitSettings = new ArrayList<BitmaskItem>();

        // Fill the MaskItems from the bitEnums
        currentValue = attribute.getIntegerValue();

        for (AttributeEnum eItem : attribute.getEnumList()) {
            // Each entry's ordinal and the current value are handed to the BitmaskItem, whose
            // getValue gives the checkbox its initial state.
            BitmaskItem bitItem = new BitmaskItem(eItem.getOrdinal(), currentValue);
            bitItem.setName(eItem.toString());
            bitSettings.add(bitItem);
        }

        // Mask dialogs use one layout for both modes; read-only mode only changes the background
        // and disables the checkboxes.
        setCommonItems(R.layout.setvalue_mask, null);

        if (!isEditDialog) {
            promptView.setBackgroundColor(ApplicationMain.getColorCompat( R.color.readOnlyAttributeBackground ));
        }

        ListView clb = (ListView) promptView.findViewById(R.id.lvBitmask);
        clb.setAdapter(new BitmaskArrayAdapter(appContext, bitSettings, isEditDialog));

        // The set button starts disabled and is enabled by the adapter's click handler once any
        // bit differs.
        showDialog(false, true);
    }

    /**
     * Shows one checkbox per bit and acts as click listener for all of them, so the set button
     * follows the current modification state.
     */
    private class BitmaskArrayAdapter extends ArrayAdapter<BitmaskItem> implements View.OnClickListener {
        /**
         * False in read-only mode, where checkboxes are disabled so no click reaches onClick
         * without a set button.
         */
        private boolean editable = false;

        public BitmaskArrayAdapter(Context context, ArrayList<BitmaskItem> arrayItems, boolean editme) {
            super(context, R.layout.valuemask_entry, arrayItems);
            editable = editme;
        }

        // Cache the element controls
        private class BitmaskCache {
            /**
             * The cache is stored as tag on both the row and its checkbox, so onClick can reach
             * the bound item from the clicked view.
             */
            CheckBox cbBitvalue;
            BitmaskItem bmItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BitmaskCache bmCached;

            try {
                // New rows are inflated and wired once; recycled rows reuse their cached checkbox.
                if (convertView == null) {
                    bmCached = new BitmaskCache();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.valuemask_entry, parent, false);

                    bmCached.cbBitvalue = (CheckBox) convertView.findViewById(R.id.cbMaskBit);
                    bmCached.cbBitvalue.setEnabled(editable);
                    bmCached.cbBitvalue.setOnClickListener(this);

                    convertView.setTag(bmCached);
                } else {
                    bmCached = (BitmaskCache) convertView.getTag();
                }

                BitmaskItem bItem = getItem(position);
                if (bItem != null) {
                    // Rebound on every call because a recycled row may still point to the item it
                    // showed before.
                    bmCached.bmItem = bItem;
                    bmCached.cbBitvalue.setText(bItem.getName());
                    bmCached.cbBitvalue.setChecked(bItem.getValue() != 0);
                    bmCached.cbBitvalue.setTag(bmCached);
                }
            } catch (Exception e) {
                NiLog.x(TAG, e);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {

            // The tag set in getView links the clicked checkbox to its cached item.
            BitmaskCache bmc = (BitmaskCache) v.getTag();

            // Update changed item
            bmc.bmItem.setBitValue(bmc.cbBitvalue.isChecked());

            // Check if anything was changed
            for (BitmaskItem bmItem : bitSettings) {
                // One modified item is enough to enable the button; when none reports a change,
                // for example after toggling a bit back, the button is disabled again.
                if (bmItem.isModified()) {
                    setValueButton.setEnabled(true); // Ok, enable the set button
                    return;
                }
            }

            // Not modified, so disable the set button
            setValueButton.setEnabled(false);
        }
    }

    /***
     * Class for the enumeration value spinner. The dropdown row is overridden to set the text colors
     * of the enum entries
     */
    private class EnumArrayAdapter extends ArrayAdapter<AttributeEnum> {
        /**
         * These fields shadow the outer attribute and enumSelector with the values passed to the
         * constructor.
         */
        AttributeProperty attribute;
        Spinner enumSelector;
        TextView enHelpText;

        public EnumArrayAdapter(Context context, AttributeProperty attribute, Spinner enumSelector, TextView enHelpText) {

            // Backed by the outer localEnumList, so spinner positions match the indexes
            // getDialogValue reads.
            super(context, R.layout.enumlistentry, localEnumList);

            // Writes the outer myContext field, which getDropDownView later uses to inflate rows
            // and resolve colors.
            myContext = context;
            this.attribute = attribute;
            this.enHelpText = enHelpText;
            this.enumSelector = enumSelector;
        }

        // Overwrite the main view to get a filled with a view element
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The collapsed spinner reuses the dropdown row so the selected entry shows its id and
            // color too.
            return getDropDownView(position, convertView, parent);
        }

        // Cache for the complex dropdown element
        private class EnumViewCache {
            /**
             * isSelectable is not read by this adapter.
             */
            TextView enumName, enumId;
            Boolean isSelectable = true;
        }

        // Overwrite the dropdown to get a complex element
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            EnumViewCache cachedEnums;
            // A new row takes its color from the inflated text view; a recycled row uses black,
            // since its text color may have been greyed earlier.
            int defaultColor = 0;

            try {
                if (convertView == null) {
                    cachedEnums = new EnumViewCache();
                    convertView = LayoutInflater.from(myContext).inflate(R.layout.enumlistentry, parent, false);
                    cachedEnums.enumName = (TextView) convertView.findViewById(R.id.tvEnumName);
                    cachedEnums.enumId = (TextView) convertView.findViewById(R.id.tvEnumId);
                    defaultColor = cachedEnums.enumName.getCurrentTextColor();

                    convertView.setTag(cachedEnums);
                } else {
                    cachedEnums = (EnumViewCache) convertView.getTag();
                    defaultColor = Color.BLACK;
                }
                // Get the current element
                AttributeEnum aEnum = getItem(position);

                // Add list entry ids
                cachedEnums.enumId.setText( String.valueOf(aEnum.getOrdinal()) );
                cachedEnums.enumName.setText(aEnum.getName());

                // Disabled entries are greyed in both text views; selection of them is blocked by
                // the selection listener, not here.
                if ( aEnum.getVisibilty() == AttributeProperty.Visibility.DISABLED )
                {
                    cachedEnums.enumName.setTextColor( ContextCompat.getColor(myContext, R.color.listItemAliasColorUnknown));
                    cachedEnums.enumId.setTextColor( ContextCompat.getColor(myContext, R.color.listItemAliasColorUnknown));
                } else {
                    // Set color of list entries
                    int cidNext = ApplicationMain.getColorCompat(R.color.spinnerItemDefaultValueColor);
                    // The id of the entry matching the attribute's current value gets the selected
                    // color, all others the default spinner color.
                    cidNext = (attribute.getIntegerValue() == aEnum.getOrdinal().intValue()) ? ApplicationMain
                            .getColorCompat(R.color.spinnerSelectedItemValueColor) : cidNext;

                    cachedEnums.enumName.setTextColor(defaultColor);
                    cachedEnums.enumId.setTextColor(cidNext);
                    // Only enabled rows get the entry as tag on the id view.
                    cachedEnums.enumId.setTag(aEnum);
                }

            } catch (Exception e) {
                // Errors are logged and the possibly half-filled row is still returned so the
                // spinner keeps drawing.
                NiLog.x(TAG, e);
            }
            return convertView;
        }
    }
}
