/*
 * Renders one list row per AttributeProperty and turns taps on rows into messages for
 * AttributeSetting.messageHandler. getView inflates or reuses a row and keeps its TextViews and
 * the bound attribute in an AttributeViewCache stored as the row's tag. It colours the text from
 * the attribute's read-only, settable, change-enabled, valid-data and visibility state, checked
 * against the AttributePropertyList given at construction. onClick and onLongClick read the same
 * tag to choose a message code. Profile 11 attributes with adjustable limits are routed to code 7.
 */
package com.ellelix.attrsetting;

import android.content.Context;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeEnum;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.dpro.DPRO_settings;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import java.util.ArrayList;

public class AttributeArrayAdapter extends ArrayAdapter<AttributeProperty> implements View.OnClickListener, View.OnLongClickListener {

    static final String TAG = "ALST";
    /**
     * Answers isSettable, isReadOnly and isAttributeChangeEnabled for an attribute; getView uses
     * it for colours and onClick to decide between the two message codes.
     */
    private AttributePropertyList eAttributeProperty;   // Liefert die 'settable'-Info der Attribute
    private Context myContext;
    private Global gData = Global.getInstance();

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param objects  The objects to represent in the ListView.
     * @param elattrs  AttributePropertyList neccassary provide 'settable' info.
     */
    public AttributeArrayAdapter(Context context, ArrayList<AttributeProperty> objects, AttributePropertyList elattrs) {
        super(context, R.layout.attribute_listentry, objects);
        myContext = context;
        // Get user rights for changing attributes
        eAttributeProperty = elattrs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        AttributeProperty attr = null;
        AttributeViewCache viewCache;

        try {
            // Any exception while building the row is caught below, and the view is returned as
            // far as it got filled.
            attr = getItem(position);

            // The tag cast assumes the reused view was created by this adapter, which sets the tag
            // on creation.
            if (convertView != null) {
                // Reuse an old view
                viewCache = (AttributeViewCache) convertView.getTag();
            } else {
                // Create a new view
                viewCache = new AttributeViewCache();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.attribute_listentry, parent, false);
                viewCache.attrName = (TextView) convertView.findViewById(R.id.tvAttrName);
                viewCache.attrDescribe = (TextView) convertView.findViewById(R.id.tvAttrDescribe);
                viewCache.attrValue = (TextView) convertView.findViewById(R.id.tvAttrValue);
                viewCache.attrUnit = (TextView) convertView.findViewById(R.id.tvAttrUnit);
                viewCache.attrId = (TextView) convertView.findViewById(R.id.tvAttrId);

                // The click listener is attached when a row view is first created; a reused view
                // keeps it.
                convertView.setOnClickListener(this);
                convertView.setTag(viewCache);
            }
            // DPRO attributes with adjustable limits have a long click, set again for a reused view
            convertView.setOnLongClickListener(attr.getProfile() == 11 && DPRO_settings.isLimitsAdjust(attr.getIdent()) ? this : null);

            if (attr != null) {
                String alias = attr.getAlias();
                // Default alias color

                int attrFontColor = ContextCompat.getColor(myContext, R.color.listItemAliasColorDefault);

                // Stores the bound attribute so the click handlers know which attribute the row
                // shows.
                viewCache.devattr = attr;
                // Fill cache
                viewCache.attrName.setText(attr.getName());

                // The first matching case decides the alias colour: read-only, then not settable,
                // then change blocked, then waiting for valid data. Only the waiting case shows an
                // empty alias as "?".
                if (attr.isReadOnly()) {
                    attrFontColor = ContextCompat.getColor(myContext, R.color.listItemAliasColorReadOnly);
                } else if (!eAttributeProperty.isSettable(attr.getIdent())) {
                    attrFontColor = ContextCompat.getColor(myContext, R.color.listItemAliasTextColorNotSettable);
                } else if (!eAttributeProperty.isAttributeChangeEnabled(attr)) {
                    attrFontColor = ContextCompat.getColor(myContext, R.color.listItemAliasTextColorStateBlocked);
                } else if (!attr.hasValidData()) {
                    attrFontColor = ContextCompat.getColor(myContext, R.color.listItemAliasTextColorWaiting);
                    if (alias.length() == 0) {    // Replace the empty string with '?'
                        alias = "?";
                    }
                }

                viewCache.attrUnit.setText(attr.getUnit());
                viewCache.attrId.setText(alias);
                viewCache.attrValue.setText(attr.getFormattedValue());

                // Pick comment and use in attrDescribe
                if (attr.isBitMask()) {
                    // Joins the names of the set mask bits with commas; for example, bits named A
                    // and C set give "A,C". When no bit is set, the info_NotSet text is shown
                    // instead.
                    String dString = "";
                    String Komma = "";
                    for (AttributeEnum eAttrEnum : attr.getEnumList()) {
                        if (eAttrEnum.getMaskBit(attr)) {
                            dString = dString + Komma + eAttrEnum.getName();
                            Komma = ",";
                        }
                    }

                    if (dString.compareTo("") == 0) dString = gData.rString(R.string.info_NotSet);

                    viewCache.attrDescribe.setText(dString);

                } else if (attr.isEnum()) {
                    viewCache.attrDescribe.setText(attr.getEnumName());

                } else {
                    viewCache.attrDescribe.setText(attr.getComment());
                }

                // Decide to show as 'with valid data', or 'not selectable'
                if (attr.getVisibility() == AttributeProperty.Visibility.ENABLED) {
                    // Default Fontcolor 'valid data'
                    viewCache.attrId.setTextColor(attrFontColor);
                    // Only enabled rows use the alias colour chosen above; their name and value
                    // get the default colours.
                    viewCache.attrName.setTextColor(ContextCompat.getColor(myContext, R.color.listItemNameColorDefault));
                    viewCache.attrValue.setTextColor(ContextCompat.getColor(myContext, R.color.listItemValueColorDefault));
                } else {
                    // Default Fontcolor 'not selectable'
                    String comment = attr.getVisibilityComment();
                    // A row that is not enabled falls back from the visibility comment to the
                    // attribute comment, and then to the info_NotSelectable text. This replaces
                    // the description set above.
                    if (comment.length() == 0) {
                        comment = attr.getComment();
                    }
                    if (comment.length() == 0) {
                        comment = gData.rString(R.string.info_NotSelectable);
                    }
                    viewCache.attrDescribe.setText(comment);
                    viewCache.attrId.setTextColor(ContextCompat.getColor(myContext, R.color.listItemAliasColorUnknown));
                    viewCache.attrName.setTextColor(ContextCompat.getColor(myContext, R.color.listItemNameColorUnknown));
                    viewCache.attrValue.setTextColor(ContextCompat.getColor(myContext, R.color.listItemValueColorUnknown));
                }
            }
        } catch (Exception e) {
            // The error is logged; a popup appears only when the exception has a cause.
            NiLog.x(TAG, e);
            if (e.getCause() != null)
                PopupDialog.l(myContext, e.getCause().toString());
        }

        // Return the modified view
        return convertView;
    }

    // View lookup cache
    // Avoids view lookup calls to findViewById.
    private class AttributeViewCache {
        TextView attrName;
        TextView attrDescribe;
        TextView attrUnit;
        TextView attrId;
        TextView attrValue;
        /**
         * The attribute last bound to this row by getView; the click handlers read it.
         */
        AttributeProperty devattr;
    }


    // Single attribute is selected, send a show, edit or limits message
    @Override
    public void onClick(View view) {
        try {
            AttributeViewCache vCache = (AttributeViewCache) view.getTag();
            Message msg;
            if (vCache.devattr != null) {
                boolean noShow = true;
                // Without valid data no message is sent; only the info_NoValidData popup appears.
                if (vCache.devattr.hasValidData()) {
                    int attrident = vCache.devattr.getIdent();
                    // noShow is true when the row is not enabled, or the list reports the
                    // attribute as read-only or not settable.
                    noShow = (vCache.devattr.getVisibility() != AttributeProperty.Visibility.ENABLED) || eAttributeProperty.isReadOnly(attrident) || !eAttributeProperty.isSettable(attrident);
                    // A changeable profile 11 attribute with adjustable limits sends code 7, the
                    // same as a long press, instead of the show or edit code.
                    if ((vCache.devattr.getProfile() == 11) && DPRO_settings.isLimitsAdjust(attrident) && !noShow) {
                        msg = AttributeSetting.messageHandler.obtainMessage(7, 0, 0, vCache.devattr);
                        msg.sendToTarget();
                        return;
                    }

                    // Code 6 goes out when the attribute cannot be changed, 3 otherwise; for
                    // example, an enabled, settable attribute that is not read-only sends 3.
                    int attrMessage = noShow ? 6 : 3;
                    msg = AttributeSetting.messageHandler.obtainMessage(attrMessage, 0, 0, vCache.devattr);
                    msg.sendToTarget();
                } else {
                    PopupDialog.s(myContext, R.string.info_NoValidData);
                }
            } else {
                NiLog.d(TAG, "No Attribute Property found");
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    // A attribute is long pressed, send the limits adjustment message
    @Override
    public boolean onLongClick(View view) {
        try {
            AttributeViewCache vCache = (AttributeViewCache) view.getTag();
            if (vCache.devattr != null) {
                // Checked again here, even though getView attaches this listener only to matching
                // rows.
                if ((vCache.devattr.getProfile() == 11) && DPRO_settings.isLimitsAdjust(vCache.devattr.getIdent())) {
                    Message myMsg;
                    myMsg = AttributeSetting.messageHandler.obtainMessage(7, 0, 0, vCache.devattr);
                    myMsg.sendToTarget();
                }
            }
        } catch (Exception e) {
            NiLog.x(TAG, e);
        }
        // Returning true consumes the long press even when no message was sent, so a click is not
        // also delivered.
        return true;
    }

}
