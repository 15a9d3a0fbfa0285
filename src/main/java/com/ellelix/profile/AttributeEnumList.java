/*
 * Holds the values loaded for one attribute and answers lookups by ordinal, taking conditional
 * visibility into account. The number of conditional values is counted once, at construction.
 * Visibility itself is re-evaluated on each lookup, so results follow the current state of the
 * profile.
 */
package com.ellelix.profile;

import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeProperty.Visibility;
import com.ellelix.util.NiLog;

import java.util.ArrayList;
import java.util.Collections;

public class AttributeEnumList {

	private final Global gData = Global.getInstance();
	private final ArrayList<AttributeEnum> attributeEnumList;
	private final int conditionalItems;
	private final int count;

	public AttributeEnumList(AttributeProperty ap, String enumData) {
		attributeEnumList = gData.attributeDatabase.loadEnums(ap, enumData);
		count = attributeEnumList != null ? attributeEnumList.size() : 0;
		int iCount = 0;
		for (AttributeEnum ae : attributeEnumList) {
			iCount += ae.isConditional() ? 1 : 0;
		}
		conditionalItems = iCount;
	}

	/**
	 * Builds a new list on each call, leaving out values whose visibility currently evaluates to
	 * HIDDEN.
	 */
	public ArrayList<AttributeEnum> getList() {
		ArrayList<AttributeEnum> returnObject = new ArrayList<AttributeEnum>();
		for (AttributeEnum ae : attributeEnumList) {
			if (ae.getVisibilty() != Visibility.HIDDEN) {
				returnObject.add(ae);
			}
		}
		return returnObject;
	}

	/**
	 * Returns the position of the ordinal in the given list. When it is absent, a placeholder is
	 * added to the caller's list, the list is re-sorted by ordinal, and the search repeats, which
	 * then finds the placeholder.
	 */
	public static int getEnumIndex(ArrayList<AttributeEnum> list, int value) {
		int iPos = 0;
		for (AttributeEnum ae : list) {
			if (ae.matchesOrdinal(value)) {
				return iPos;
			} else {
				iPos++;
			}
		}
		list.add(new AttributeEnum(value, R.string.hint_noEnum));
		Collections.sort(list);
		NiLog.e("ENLIST", "Added unsupported ordinal %d", value);
		return getEnumIndex(list, value);
	}

	public String getValueOf(Integer iValue) {
		if (iValue == null)
			return null;
		AttributeEnum ae = getAttributeEnumOfOrdinal(iValue);
		if (ae != null) {
			return ae.getName();
		}
		return "Invalid Value";
	}

	/**
	 * A matching conditional value that is hidden is skipped, so a later entry with the same
	 * ordinal can take its place. When no usable match exists, a placeholder is returned, never
	 * null for a non-null input.
	 */
	public AttributeEnum getAttributeEnumOfOrdinal(Integer iValue) {
		if (iValue == null)
			return null;
		for (AttributeEnum ae : attributeEnumList) {
			if (ae.matchesOrdinal(iValue)) {
				if (!ae.isConditional()) {
					return ae;
				} else {
					if (ae.getVisibilty() != Visibility.HIDDEN) {
						return ae;
					} else {
						continue;
					}
				}
			}
		}

		return new AttributeEnum(iValue, R.string.hint_noEnum);
	}
}
