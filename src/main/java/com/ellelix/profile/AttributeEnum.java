/*
 * Represents one named value of an enumerated or bit-mask attribute, filled field by field from
 * name/value pairs through setProperty. Plain fields are stored as text in an array indexed by
 * Field ordinal. Format-argument fields are either applied at once to rewrite the name and
 * comment, or kept as a visibility expression that is evaluated later against the owning profile's
 * attribute list. The ordinal links the value to an attribute's integer value for sorting,
 * matching and mask-bit tests.
 */
package com.ellelix.profile;

import android.text.SpannableString;

import com.ellelix.application.Global;
import com.ellelix.help.HelpItem;
import com.ellelix.profile.AttributeProperty.Visibility;
import com.ellelix.profile.Profile.FieldType;
import com.ellelix.util.NiLog;

public class AttributeEnum implements Comparable<AttributeEnum> {

	private final Global gData = Global.getInstance();
	private int iEnumOrdinal = -1;
	private AttributeProperty ap = null;
	/**
	 * Sized to LastField's ordinal, so only fields declared before LastField have slots;
	 * EN_VERSION has none.
	 */
	private String[] properties = new String[Field.LastField.ordinal()];
	/**
	 * Set only by a VISIBILITY property; while null, the value is not conditional and always
	 * enabled.
	 */
	private FormatExpression visibilityExpression;

	public enum Field {

		/**
		 * Each field carries its type, which setProperty uses to choose between plain storage,
		 * ordinal parsing and format handling.
		 */
		EN_ATTRIBUTE(FieldType.FT_Integer), EN_ORDINAL(FieldType.FT_Integer), EN_ENID(
				FieldType.FT_Integer), EN_TEXT(FieldType.FT_String), EN_COMMENT(
				FieldType.FT_String), EN_VCOMMENT(FieldType.FT_String), EN_HELP(
				FieldType.FT_String),
		/**
		 * LastField marks the end of the storable fields; isValidField rejects it and anything
		 * declared after it.
		 */
		EN_NFVALUES(FieldType.FT_FormatArgument), EN_VISIBILITY(
				FieldType.FT_FormatArgument), LastField(FieldType.FT_None), EN_VERSION(
				FieldType.FT_None);

		final FieldType fType;

		Field(FieldType iFt) {
			this.fType = iFt;
		}
	};

	public AttributeEnum(AttributeProperty newAp) {
		this();
		ap = newAp;
	}

	/**
	 * Builds a placeholder with no owning attribute, whose name comes from a string resource; the
	 * list uses it for ordinals it does not define.
	 */
	public AttributeEnum(int iOrdinal, int iRStrID) {
		this();
		iEnumOrdinal = iOrdinal;
		properties[Field.EN_TEXT.ordinal()] = gData.rString(iRStrID);
	}

	public AttributeEnum() {
	}

	@Override
	public String toString() {
		// Bit-mask values show only the name, because their ordinal is a bit position; other
		// values show, for example, "3 - High".
		if (ap != null && ap.isBitMask()) {
			return getName();
		} else {
			return String.valueOf(iEnumOrdinal) + " - " + getName();
		}
	}

	public Boolean isConditional() {
		return visibilityExpression != null;
	}

	public HelpItem getHelpItem() {
		String sHelp = getComment();
		// The newline is added only when a comment exists, so an empty comment produces no leading
		// blank line before the help.
		sHelp += (sHelp.length() == 0 ? "" : "\n");
		sHelp += getHelp();
		return new HelpItem(iEnumOrdinal, ap, getName(), sHelp);
	}

	private Boolean isValidField(Field iField) {
		return iField.ordinal() < Field.LastField.ordinal();
	}

	public String getName() {
		return properties[Field.EN_TEXT.ordinal()];
	}

	public String getComment() {
		String comment = properties[Field.EN_COMMENT.ordinal()];
		return comment == null ? "" : comment;
	}

	public String getVisibilityComment() {
		String comment = properties[Field.EN_VCOMMENT.ordinal()];
		return comment == null ? "" : comment;
	}

	public String getHelp() {
		String comment = properties[Field.EN_HELP.ordinal()];
		return comment == null ? "" : comment;
	}

	public SpannableString getHelpHtml() {
		return new SpannableString(Global.fromHtml(getHelp()));
	}

	public Integer getOrdinal() {
		return iEnumOrdinal;
	}

	/**
	 * Treats the ordinal as a bit position in the attribute's integer value; for example, ordinal
	 * 2 tests 1 << 2 = 4, so a value of 6 gives true.
	 */
	public boolean getMaskBit(AttributeProperty ap) {
		int iBits = ap.getIntegerValue();
		return (iBits & (1 << iEnumOrdinal)) != 0;
	}

	/**
	 * Visibility follows the current values of the owning profile's attributes, so it is evaluated
	 * again on every call.
	 */
	public Visibility getVisibilty() {
		if (visibilityExpression != null)
			return visibilityExpression.visibility(gData.getAttributeList(ap
					.getProfile()));
		return Visibility.ENABLED;
	}

	/**
	 * Empty values are ignored. Other arguments are split on "~~~" and applied immediately to the
	 * current name and comment, so TEXT and COMMENT must be set before them. A visibility value is
	 * kept whole for later evaluation.
	 */
	private void setFormatArgument(String value, Boolean isVisibility) {
		if (value.length() > 0) {
			String[] sData = value.split("~~~");
			if (isVisibility == false) {
				FormatExpression variablesExpression = new FormatExpression(ap, false,
						sData);
				properties[Field.EN_TEXT.ordinal()] = variablesExpression
						.evaluateToString(getName(), null);
				if (getComment() != null) {
					properties[Field.EN_COMMENT.ordinal()] = variablesExpression
							.evaluateToString(getComment(), null);
				}
			} else {
				visibilityExpression = new FormatExpression(value, ap, true);
			}
		}
	}

	public void setProperty(String iPropertyName, String iPropertyValue) {
		try {
			// Property names map to fields by prefixing "EN_". An unknown name makes valueOf
			// throw, and that is logged below in the same way as a bad number.
			Field iField = Field.valueOf("EN_" + iPropertyName);
			if (isValidField(iField) == true) {

				// ORDINAL is parsed as an integer instead of being stored as text, so a
				// non-numeric value ends up in the logging catch.
				if (iPropertyName.compareTo("ORDINAL") == 0) {
					iEnumOrdinal = Integer.parseInt(iPropertyValue);
				} else if (iField.fType == FieldType.FT_FormatArgument) {
					setFormatArgument(iPropertyValue, (iField == Field.EN_VISIBILITY) );
				} else {
					// String fields are stored after OEM string replacement; integer-typed fields
					// such as ATTRIBUTE or ENID are also stored here as text.
					properties[iField.ordinal()] = Global
							.replaceOemStrings(iPropertyValue);
				}
			}

		} catch (Exception ex) {
			NiLog.e("ENUMS", "Format error in Field %s Value %s",
					iPropertyName, iPropertyValue);
		}
	}

	public boolean matchesOrdinal(int iAttributeOrdindal) {
		return iEnumOrdinal == iAttributeOrdindal;
	}

	@Override
	public int compareTo(AttributeEnum another) {
		// Orders by ordinal ascending; getEnumIndex relies on this when it re-sorts after
		// inserting a placeholder.
		return getOrdinal() - another.getOrdinal();
	}
}
