package com.ellelix.attrsetting;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeGroupListItem;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import java.util.ArrayList;
import java.util.Locale;

public class GroupArrayAdapter extends ArrayAdapter<AttributeGroupListItem> implements View.OnClickListener {

    private static String TAG = "GARL";
    /**
     * Static, so each new adapter replaces the context that every instance uses for error popups.
     */
    private static Context myContext;

    private final Global gData = Global.getInstance();
    private String strFromTo; // Template for From...To

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param objects  The objects to represent in the ListView.
     */
    public GroupArrayAdapter(Context context, ArrayList<AttributeGroupListItem> objects){

        super(context, R.layout.attribute_listentry, objects);
        myContext = context;

        // Read once here; every row with a range fills this template with floor and ceil.
        strFromTo = gData.rString(R.string.listFromTo); // Template for From...To
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        AttributeGroupListItem item = null;

        GroupViewCache viewCache = null;

        try {
            if (convertView != null) {
                // Reuse an old view
                viewCache = (GroupViewCache) convertView.getTag();
            }else {
                // Create a new view
                viewCache = new GroupViewCache();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.grouplistentry, parent, false);
                viewCache.gid = (TextView) convertView.findViewById(R.id.tvGid);
                viewCache.gname = (TextView) convertView.findViewById(R.id.tvGname);
                viewCache.fromto = (TextView) convertView.findViewById(R.id.tvFromTo);

                convertView.setOnClickListener(this);
                convertView.setTag(viewCache);
            }

            // The item is fetched after the view is prepared, so a reused view is always refilled
            // with the current position's item.
            item = getItem(position);
            if (item != null) {
                viewCache.gid.setText(item.groupId);
                viewCache.gname.setText(item.groupName);

                // Check if all attributes of the group are read only
                if (groupIsReadOnly(item)) {
                    viewCache.gid.setTextColor(ApplicationMain.getColorCompat(R.color.listItemGidColorReadOnly));
                }else{
                    viewCache.gid.setTextColor(ApplicationMain.getColorCompat(R.color.listItemGidColorDefault));
                }

                // Show a single value or a from/to range
                if (item.attrFloor.compareTo(item.attrCeil) == 0) { //Is only one value displayed?
                    viewCache.fromto.setText(String.format(Locale.ROOT, "%s", item.attrFloor));
                } else { // Else - value Area
                    viewCache.fromto.setText(gData.htmlStringf(strFromTo, item.attrFloor, item.attrCeil));
                }
                // Store the group item for onClick
                viewCache.gname.setTag(item);
            }

        } catch (Exception e) {
            NiLog.e(TAG, "Error creating list: " + e.getMessage());
            if (e.getCause() != null)
                PopupDialog.l(myContext, e.getCause().toString());
        }

        // Return the modified view
        return convertView;
    }


    // View lookup cache
    // Avoids view lookup calls to findViewById.
    private static class GroupViewCache {
        TextView gid;
        TextView gname;
        TextView fromto;
    }

    /**
     * Returns true for a group with no attributes, because no attribute contradicts it.
     */
    private boolean groupIsReadOnly(AttributeGroupListItem item){
        for(AttributeProperty attrInGroup : item.getAttributeList()){
            if(!attrInGroup.isReadOnly()){
                return false;
            }
        }
        return true;
    }

    // Single Group is selected, send the show group message
    @Override
    public void onClick(View view) {
        TextView myTextView = (TextView)view.findViewById(R.id.tvGname);
        // The item is null if getView failed before setting the tag; in that case no message is
        // sent.
        AttributeGroupListItem item = (AttributeGroupListItem)myTextView.getTag();
        if (item != null) {
            // Message 4 goes to AttributeSetting's handler with the group item as its object.
            Message msg = AttributeSetting.messageHandler.obtainMessage(4, 0, 0, item);
            msg.sendToTarget();
        }
    }
}
