/*
 * Groups attributes under a group id and name, and records the labels of the first and last
 * attributes as the group's range.
 */
package com.ellelix.profile;

import java.util.ArrayList;

public class AttributeGroupListItem {

	public String groupId;
	public String groupName;
	public String attrFloor;
	public String attrCeil;
	private int minAid=9999;
	private int maxAid=-1;
	private ArrayList<AttributeProperty> gItems;


	
	public void addItem(AttributeProperty ap) {
		gItems.add(ap);
	}
	public AttributeGroupListItem(AttributeProperty ap) {
		groupId=ap.getGid();
		groupName=ap.getGroup();
		gItems = new ArrayList<AttributeProperty>();
	}
	
	public AttributeGroupListItem(String iGroupID, String iGroupName) {
		groupId = iGroupID;
		groupName = iGroupName;
		gItems = new ArrayList<AttributeProperty>();
	}
	
	/**
	 * Keeps the given list by reference. When the list is non-empty, the floor comes from its
	 * first attribute and the ceiling from its last, each using the alias, or the name when the
	 * alias is empty. An empty list leaves both labels unchanged.
	 */
	public void setAttributeList(ArrayList<AttributeProperty> iGroupItems) {
		gItems = iGroupItems;
		if ( gItems.size()>0 ) {
			attrFloor = gItems.get(0).getAlias();
			if (attrFloor.length() == 0 )
				attrFloor = gItems.get(0).getName();
			attrCeil = gItems.get(gItems.size()-1).getAlias();
			if (attrCeil.length() == 0 )
				attrCeil = gItems.get(gItems.size()-1).getName();
		}
	}
	
	public ArrayList<AttributeProperty> getAttributeList() {
		return gItems;
	}
	
}
