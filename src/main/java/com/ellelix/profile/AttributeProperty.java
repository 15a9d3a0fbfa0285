/*
 * Holds one device attribute read from a profile: a table of text fields indexed by the Field
 * enum, plus a raw integer value with validity and change flags. Callers feed fields one by one
 * through setProperty, which also derives ident, profile, data type, the enum and password flags
 * and general visibility, then call propertySetComplete to strip leftover "V" placeholders from
 * the text fields. Display code reads the value through the ICALC expression (reverse Polish, with
 * X replaced by the raw value) and formats it by ATT_FORMAT, while user input goes back through
 * OCALC. setValue stores a new raw value and notifies the registered listeners, and visibility
 * comes from an expression evaluated against the global attribute list for this profile.
 */
package com.ellelix.profile;

import android.text.SpannableString;

import com.ellelix.application.Global;
import com.ellelix.profile.Profile.DataFormat;
import com.ellelix.profile.Profile.DataType;
import com.ellelix.profile.Profile.FieldType;
import com.ellelix.util.NiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

@SuppressWarnings("unused")
public class AttributeProperty implements AttributeObservable {
	/**
	 * Built from the VISIBILITY format argument; while it is null a generally visible attribute is
	 * ENABLED.
	 */
	private FormatExpression visibilityExpression;
	/**
	 * Built from the NFVALUES argument, or created empty in getStringProperty when a field holds a
	 * "[P" placeholder.
	 */
	private FormatExpression variablesExpression;

	private String				firmwareVersion = "";
	private DataType			dataType = DataType.DT_UINT16;
	/**
	 * Set only as a side effect of getDataFormat, so getFormattedValue calls getDataFormat before
	 * using it in String.format.
	 */
	private String				outputFormat = "";

	// dal editor data
	private Boolean				isEnumValue = false;
	/**
	 * Once false, getVisibility returns HIDDEN whatever visibilityExpression says.
	 */
	private Boolean				isGeneralVisible;
	private Boolean				isPassword = false;
	/**
	 * Set by setValue; hasValidData also treats data as valid whenever gData.useFileAttributeList
	 * is set.
	 */
	private Boolean				dataStored = false;
	private int					value;
	private int 				oldValue = 0;

	// profile data
	private int					profile;
	private int 				ident;

	/**
	 * One slot per Field before LastField; slots stay null until set, and getStringProperty turns
	 * null into "".
	 */
	private final String[] 	properties = new String[Field.LastField.ordinal()];
	/**
	 * Set only when setProperty catches an exception, with that exception's message put in
	 * errorMsg.
	 */
	public Boolean 				typeError;
	public String 				errorMsg;
	public Boolean				hasChanged = false;
	public Boolean				valueSetPending = false;

	public AttributePropertyList parent;
	private AttributeEnumList 	attributeEnumList;
	private List<AttributeChangeListener> attributeChangeListeners = new ArrayList<>();
	private final Global 		gData = Global.getInstance();
	private final String 		TAG = "AttrProperty";

	public static final int RANGE_OK = 0;
	public static final int RANGE_TOO_LARGE = 1;
	public static final int RANGE_TOO_SMALL = -1;
	private final String sNoValue = "Value not valid";

	/**
	 * Duplicates are ignored, so each listener is told at most once per change.
	 */
	public void addAttributeChangeListener(AttributeChangeListener li){
		if(!attributeChangeListeners.contains(li)) attributeChangeListeners.add(li);
	}

	@Override
	public Boolean removeAttributeChangeListener(AttributeChangeListener li){
		if(attributeChangeListeners.contains(li)){
			attributeChangeListeners.remove(li);
			return true;
		}
		return false;
	}

	/**
	 * Listeners run synchronously, in registration order, on the thread that called setValue.
	 */
	private void callChangeListeners(){
		for(AttributeChangeListener li: attributeChangeListeners) li.attributeValueChanged(this);
	}

	public AttributeProperty(String firmwareVersion){
		isGeneralVisible = true;
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Creates the enum list lazily and only for enum data types; non-enum attributes get false, so
	 * the enum getters fall back to empty results.
	 */
	public Boolean initEnums(){
		if(!isEnumValue) return false;
		if(attributeEnumList == null) attributeEnumList = new AttributeEnumList(this,firmwareVersion);
		return attributeEnumList != null;
	}

	/**
	 * Calls initEnums first, so an enum attribute has its list created before getEnumName reads
	 * it.
	 */
	public Boolean hasValidData() { 
		initEnums();
		return (dataStored || gData.useFileAttributeList); 
	}
	public void setValidData(boolean valid){ dataStored = valid; }


	private Boolean isValidField(Field f){
		return (f.ordinal() < AttributeProperty.Field.LastField.ordinal());
	}

	/**
	 * NFVALUES arguments are split on "~~~" into variable definitions, and DAL_NAME and
	 * DAL_COMMENTS are rewritten with them at once, so those fields must be set before this
	 * argument arrives. The VISIBILITY argument is passed unsplit. An empty argument leaves any
	 * earlier expression in place.
	 */
	private void setFormatArgument(String arg, Boolean bForVisibility){
		if(arg.length() > 0){
			String vars[] = arg.split("~~~");
			if(!bForVisibility) {
				variablesExpression = new FormatExpression(this,false,vars);
				properties[Field.DAL_NAME.ordinal()] = variablesExpression.evaluateToString(getName(),null);
				properties[Field.DAL_COMMENTS.ordinal()] = variablesExpression.evaluateToString(getComment(),null);
			}
			else visibilityExpression = new FormatExpression(arg, this, true);
		}
	}

	/**
	 * Runs after all fields are set; placeholders that format expressions did not replace would
	 * otherwise show up in names, comments and help text.
	 */
	public void propertySetComplete(){
		clearVariableFields(Field.DAL_NAME.ordinal());
		clearVariableFields(Field.DAL_COMMENTS.ordinal());
		clearVariableFields(Field.DAL_HELP.ordinal());
		clearVariableFields(Field.DAL_VCOMMENTS.ordinal());
	}

	/**
	 * Only variables starting with "V" are removed together with their brackets; "[P...]"
	 * references are kept for getStringProperty to evaluate on each read.
	 */
	private void clearVariableFields(int field){
		String variable = properties[field];
		ArrayList<String> vars = FormatExpression.isolateVars(variable);
		if(vars.size() > 0){
			for(String exp:vars) if(exp.startsWith("V")) variable = variable.replace("[" + exp + "]", "");
			properties[field] = variable;
		}
	}

	/**
	 * The field name must match a Field constant exactly. An unknown name, an unparsable integer
	 * or an unknown data type is caught and recorded in typeError and errorMsg instead of being
	 * thrown, but the text is stored before parsing, so it stays in properties.
	 */
	public void setProperty(String fieldString, String value){
		try{
			Field field = Field.valueOf(fieldString);
			if(isValidField(field)){ 
				if(value == null) value = "";
				if(field.getFtype() == FieldType.FT_FormatArgument){
					setFormatArgument(value,field == Field.VISIBILITY); 
				} else {
					// The stored text passes through replaceOemStrings, while ident and profile
					// are parsed from the unmodified value.
					properties[field.ordinal()] = Global.replaceOemStrings(value);
					// ATT_PROFILE sets both ident and profile, so whichever of ATT_IDENT and
					// ATT_PROFILE comes last decides ident.
					if(field.compareTo(Field.ATT_IDENT) == 0) ident = Integer.parseInt(value);
					else if(field.compareTo(Field.ATT_GID) == 0){
						// only interested in hidden or non hidden here...overwritten by visibility lines
						if(value.length() == 0 || value.compareTo("#") == 0) isGeneralVisible = false;
					} else if(field.compareTo(Field.ATT_PROFILE) == 0) ident = profile = Integer.parseInt(value);
					else if(field.compareTo(Field.DAL_NAME) == 0){
						// An empty name becomes "P" plus the ident padded to three digits, e.g.
						// ident 7 gives "P007", so the ident must already be set.
						if(value.length() == 0) properties[field.ordinal()] = String.format("P%03d",getIdent());
					} else if(field.compareTo(Field.ATT_DATATYPE) == 0){
						// The profile text names the enum without its prefix, e.g. "ENUM16" gives
						// DT_ENUM16; an unknown name throws and is caught below.
						dataType = DataType.valueOf("DT_" + value);
						switch(dataType){
							case DT_ENUM16:
							case DT_MASK16:
							case DT_CENUM:
								isEnumValue = true;
								break;
							case DT_FEATURE:
							case DT_BRAND:
								isEnumValue = true;
								// Uses the profile field, so ATT_PROFILE must come before
								// ATT_DATATYPE for this check to see the right profile.
								if(!gData.showFeature(profile)) isGeneralVisible = false;
								break;
							case DT_PASSWORD:
								isPassword = true;
								break;
							default:
								isEnumValue = false;
								break;
						}
					}
				} 
			}
		} catch(Exception e){ typeError = true; errorMsg = e.getMessage(); }
	}

	/**
	 * Values holding "[P" are evaluated against the parent list on every read, so the result
	 * follows changes in other attributes.
	 */
	public String getStringProperty(Field field){ 
		String val = ""; 
		if(isValidField(field)){
			val = properties[field.ordinal()];
			// sometimes standard fields like name have variables 'NAME~~~V=MAX_POT_POS[P2];'
			if(val == null) val = "";
			else {
				if(val.contains("[P")){
					if(variablesExpression == null) variablesExpression = new FormatExpression(this,false,null);
					val = variablesExpression.evaluateToString(val, this.parent);
				}
			}
		}
		return val; 
	}

	// returns zero if the field does not hold a valid integer
	public int getIntegerProperty(Field field){
		if(isValidField(field)){
			try { return Integer.parseInt(properties[field.ordinal()]); }
			catch (Exception e) {
				NiLog.x(TAG, e);
				return 0;
			}
		}
		else return 0;
	}

	/**
	 * Returns "Value not valid" until data is valid; otherwise looks up the ICALC-adjusted value
	 * in the enum list.
	 */
	public String getEnumName(){
		String ename = sNoValue;

		if(hasValidData()){
			ename = attributeEnumList.getValueOf(getIntegerAdjustedValue());
		}
		return ename;
	}

	public int getRefId(){ return getIntegerProperty(Field.ATT_REF); }

	public ArrayList<AttributeEnum> getEnumList(){
		return initEnums() ? attributeEnumList.getList() : new ArrayList<>();
	}

	public AttributeEnum getEnumProperty(){
		return initEnums() ? attributeEnumList.getAttributeEnumOfOrdinal(this.value) : new AttributeEnum();
	}
	public AttributeEnum getEnumProperty(int ord){
		return initEnums() ? attributeEnumList.getAttributeEnumOfOrdinal(ord) : new AttributeEnum();
	}

	public DataType getDatatype(){ return dataType; }

	/**
	 * Any non-empty text not listed, and "CUSTOM" itself, is taken as a format string and kept in
	 * outputFormat, e.g. "%d rpm". An empty field gives F_Undefined.
	 */
	public DataFormat getDataFormat(){
		String sDataFormat = this.getStringProperty(Field.ATT_FORMAT);
		DataFormat eFormatString = DataFormat.F_Undefined;

		if (sDataFormat.length() != 0) {
			switch (sDataFormat) {
            case "HEX":
                eFormatString = DataFormat.F_Hex;
                break;
            case "BINARY":
                eFormatString = DataFormat.F_Binary;
                break;
            case "MASK16":
                eFormatString = DataFormat.F_Mask;
                break;
            case "DECdiv10":
                eFormatString = DataFormat.F_DecimalDiv10;
                break;
            case "DECx10":
                eFormatString = DataFormat.F_DecimalX10;
                break;
            case "OPPANEL":
                eFormatString = DataFormat.F_OPPanel;
                break;
            case "CUSTOM":
            default:
    			outputFormat = sDataFormat;
                eFormatString = DataFormat.F_Custom;
                break;
            }
		}
		return eFormatString;
	}

	public Boolean isEnum(){ return isEnumValue; }
	public Boolean isPassword(){ return isPassword; }
	public Boolean isBitMask(){ return dataType == DataType.DT_MASK16; }
	/**
	 * Rules are separated by ';'; the limit of 32 yields at most 32 entries, any remainder staying
	 * in the last one.
	 */
	public String [] getRules(){	
		String rules = getStringProperty(Field.ATT_RULES);
		return (rules.compareTo("") == 0) ? new String[0] : rules.split(";", 32);
	}

	/**
	 * Only an exact, case-sensitive match of a whole rule counts.
	 */
	public boolean isRuleSet(String rule){
		String rules[] = getRules();
		boolean isset = false;
		for(String r:rules){
			isset = (r.compareTo(rule) == 0);
			if(isset) break;
		}
		return isset;
	}

	@Override
	public String toString() { return getStringProperty(Field.ATT_IDENT); }
	/**
	 * Without ATT_ALIAS the alias is "P" plus the ident, e.g. "P12".
	 */
	public String getAlias(){ 
		String alias = hasAlias() ? getStringProperty(Field.ATT_ALIAS) : getIdentString("P");
		// an alias of '.' is shown as empty
		return (alias.compareTo(".") == 0) ? "" : alias;
	}
	public boolean hasAlias() { return getStringProperty(Field.ATT_ALIAS).compareTo("") != 0; }
	public String getUnit() { return isEnumValue ? "" : getStringProperty(Field.ATT_UNIT); }
	/**
	 * A non-empty DAL_GROUPS takes precedence over ATT_GID.
	 */
	public String getGroup() {
		String grp = getStringProperty(Field.DAL_GROUPS); 
		return grp.compareTo("") == 0 ? getStringProperty(Field.ATT_GID) : grp; 
	}
	public String getGid() { return getStringProperty(Field.ATT_GID); }
	public String getComment() { return getStringProperty(Field.DAL_COMMENTS); }
	public String getVisibilityComment() { return getStringProperty(Field.DAL_VCOMMENTS); }
	public String getHelp() { return getStringProperty(Field.DAL_HELP); }
	public SpannableString getHelpHtml() { return new SpannableString(Global.fromHtml(getHelp())); }
	public int getProfile() { return profile; }
	public int getIdent() { return ident; }
	public String getIdentString(String prefix) { return String.format("%s%d",prefix, getIdent()); }
	public String getName() { return getStringProperty(Field.DAL_NAME); }
	/**
	 * Read-only when ATT_ACCESS is "0", or when the parent is offline and ATT_PROGSEQ is not
	 * positive (missing counts as 0). The && binds tighter than ||, and parent is only read when
	 * access is not "0".
	 */
	public Boolean isReadOnly(){ 
		return (getStringProperty(AttributeProperty.Field.ATT_ACCESS).equals("0") || parent.isOffline && getIntegerProperty(Field.ATT_PROGSEQ)<=0); 
	}

	public void setReadOnly(){ if(!isReadOnly()) setProperty("ATT_ACCESS", "1"); }

	public String getStringValue(){ return Integer.toString(value); }

	// RPN evaluation code ... 
	private static float evaluateRPN(Stack<String> exp)throws Exception
	{
		float rv = 0.0F;
		String s = exp.pop();

		try { rv = Float.parseFloat(s); }
		catch(Exception e)
		{
			float ra = evaluateRPN(exp);
			float la = evaluateRPN(exp);

			if(s.equals("+")) rv = la + ra;
			else if(s.equals("-")) rv = la - ra;
			else if(s.equals("*")) rv = la * ra;
			else if(s.equals("/")) rv = la / ra;
			else if(s.equals("&")) rv = Math.round(la) & Math.round(ra);
			else if(s.equals("|")) rv = Math.round(la) | Math.round(ra);
			else throw new Exception();
		}
		return rv;
	}

	/**
	 * X is replaced as text by the float, e.g. 5 becomes "5.0", and tokens are split on spaces,
	 * semicolons and tabs. If evaluation throws, x keeps its input; every error, including
	 * leftover tokens, is logged, never thrown.
	 */
	private float calculate(String s, float x){
		s = s.replace("X", Float.toString(x));
		Stack<String> eval_stack = new Stack<>();
		eval_stack.addAll(Arrays.asList(s.trim().split("[ ;\t]+")));

		// empty expression: return the input rounded
		if(eval_stack.peek().equals("")) return Math.round(x);

		try{
			x = evaluateRPN(eval_stack);
			if(!eval_stack.empty()) throw(new Exception());
		} catch(Exception e){ NiLog.e("EVAL", "Failed to evaluate %s with %s", s,  e.getMessage()); }
		return x;
	}

	/**
	 * OCALC maps a displayed input back to the raw value; enum values are passed through
	 * unchanged.
	 */
	public int getAdjustedFromInput(int input) {
		if(isEnumValue) return input;
		String calc = getStringProperty(Field.ATT_OCALC);
		return (calc.length() > 0) ? Math.round(calculate(calc, (float)input)) : input;
	}
	public int getAdjustedFromInput(float input) {
		Integer x = Math.round(input);
		if(isEnumValue) return x;
		String calc = getStringProperty(Field.ATT_OCALC);
		return (calc.length() > 0) ? Math.round(calculate(calc, input)) : x;
	}

	/**
	 * ICALC maps the raw value for display and floors the result; unlike getFloatAdjustedValue, it
	 * also applies to enum attributes, as getEnumName expects.
	 */
	public int getIntegerAdjustedValue(){
		int x = getIntegerValue();
		String calc = getStringProperty(Field.ATT_ICALC);
		return (calc.length() > 0) ? (int) Math.floor(calculate(calc, (float)x)) : x;
	}
	public float getFloatAdjustedValue() { 
		float x = getIntegerValue();
		if(isEnumValue) return x;
		String calc = getStringProperty(Field.ATT_ICALC);
		return ( calc.length() > 0) ? calculate(calc, x) : x;
	}

	public String getStringAdjustedValue(){
		return (getDatatype() == DataType.DT_FLOAT) ? 
				String.format("%s", Float.toString(getFloatAdjustedValue())) : Integer.toString(getIntegerAdjustedValue());
	}

	/**
	 * Examples with adjusted value 255: F_Hex gives "00FF"; F_DecimalDiv10 uses integer division,
	 * so 123 gives "12". A custom format that String.format rejects gives "~" plus the plain
	 * adjusted value.
	 */
	public String getFormattedValue(){
		String fval;

		if(getDatatype() != DataType.DT_FLOAT){
			Integer x = getIntegerAdjustedValue();
			if(getDatatype() == DataType.DT_PASSWORD) fval="****";
			else {
				switch(getDataFormat()) {
				case F_Hex: 		fval = String.format("%04X", x); break;
				case F_DecimalDiv10:fval = String.format("%d", x/10); break;
				case F_DecimalX10: 	fval = String.format("%d", x*10); break;
				case F_Binary: 
				case F_Mask: 		fval = "[...]"; break;
				case F_Custom:
					try { fval = String.format(outputFormat, x); } 
					catch (Exception e) { fval = "~" + getStringAdjustedValue();}
					break;
				default: 			fval = getStringAdjustedValue(); break;
				}
			}
		} 
		else fval = getStringAdjustedValue();

		return fval;
	}
	
	// returns the raw/unadjusted value
	public  int getIntegerValue(){ return value;}

//	these are strings incase empty field ...
	public String getMin() { 
		String min = getStringProperty(Field.ATT_MIN);
		return min == null ? "" : min;
	}
	public String getMax() { 
		String max = getStringProperty(Field.ATT_MAX);
		return max == null ? "" : max;
	}
	
	/**
	 * An empty bound gives null, except for passwords, which default to 1000..65535.
	 */
	public Integer getMinInt() { 
		Integer min = null;
		String smin = getStringProperty(Field.ATT_MIN);
		if(smin != null && !smin.isEmpty()) min = Integer.parseInt(smin);
		else if(isPassword) min = 1000;
		return min;
	}
	public Integer getMaxInt() { 
		Integer max = null;
		String smax = getStringProperty(Field.ATT_MAX);
		if(smax != null && !smax.isEmpty()) max = Integer.parseInt(smax);
		else if(isPassword) max = 65535;
		return max;
	}
	
	/**
	 * Empty bounds are not checked; a non-numeric bound throws NumberFormatException.
	 */
	public int checkRange(Integer x) {
		String min = getStringProperty(Field.ATT_MIN);
		String max = getStringProperty(Field.ATT_MAX);
		if(min != null && !min.isEmpty() && x < Integer.parseInt(min)) return RANGE_TOO_SMALL;
		if(max != null && !max.isEmpty() && x > Integer.parseInt(max)) return RANGE_TOO_LARGE;
		return RANGE_OK;
	}
	
	public Visibility getVisibility(){
		if(isGeneralVisible){
			return (visibilityExpression != null) ? visibilityExpression.visibility(gData.getAttributeList(profile)) : Visibility.ENABLED;
		}
		else return Visibility.HIDDEN;
	}
	
	public enum Visibility{ HIDDEN, DISABLED, ENABLED };
	
	public Boolean isVisible() { return (getVisibility() != Visibility.HIDDEN); }

	public int checkRange(float x) {
		String min = getStringProperty(Field.ATT_MIN);
		String max = getStringProperty(Field.ATT_MAX);
		if(min != null && !min.isEmpty() && x < Float.parseFloat(min)) return RANGE_TOO_SMALL;
		if(max != null && !max.isEmpty() && x > Float.parseFloat(max)) return RANGE_TOO_LARGE;
		return RANGE_OK;
	}
	
	/**
	 * Bits 0 to 31 only; a larger index is ignored. It goes through setValue, so listeners fire
	 * when the bit actually changes.
	 */
	public void setBitValue(int bit, boolean on){
		if(bit < 32){
			int m = 1 << bit;
			if(on) setValue(getIntegerValue() | m, true);
			else setValue(getIntegerValue() & ~m, true);
		}
	}

	/**
	 * A false flag only marks the data invalid and keeps the value. Otherwise the value is stored
	 * and listeners are notified only when it differs or the data was not yet valid, so repeating
	 * a value fires nothing.
	 */
	public void setValue(int newValue, Boolean hasValidData){
		if(!hasValidData) setValidData(false);
		else if(newValue != value || !hasValidData()){
			oldValue = value;
			value = newValue;
			valueSetPending = false;
			setValidData(true);
			hasChanged = true;
			callChangeListeners();
		}
	}

	/**
	 * Unlike the int overload this keeps oldValue, sets no hasChanged flag and calls no listeners;
	 * a parse failure marks the data invalid and keeps the old value.
	 */
	public void setValue(String value) {
		try { this.value = Integer.parseInt(value); setValidData(true); } 
		catch(Exception e){ setValidData(false); }
	}
	
	public void clearChanged() { hasChanged = false; }

	/**
	 * Each constant's ordinal is its slot in properties, so LastField must stay last because it
	 * sizes that array.
	 */
	public enum Field {
		ATT_REF(FieldType.FT_Integer), 		// fixed ref id for attribute
		ATT_PROFILE(FieldType.FT_Integer),
		ATT_IDENT(FieldType.FT_Integer),
		ATT_ALIAS(FieldType.FT_String),
		ATT_DATATYPE(FieldType.FT_String),
		ATT_ACCESS(FieldType.FT_Integer),
		ATT_LEVEL(FieldType.FT_Integer),
		ATT_GID(FieldType.FT_String),
		ATT_FORMAT(FieldType.FT_String),
		ATT_LENGTH(FieldType.FT_Integer),
		ATT_MIN(FieldType.FT_Integer),
		ATT_MAX(FieldType.FT_Integer),
		ATT_UNIT(FieldType.FT_String),
		ATT_RULES(FieldType.FT_String),
		ATT_ICALC(FieldType.FT_String),
		ATT_OCALC(FieldType.FT_String),
		ATT_PROGSEQ(FieldType.FT_Integer), 	// flag to overwrite read-only flag when offline
		DAL_NAME(FieldType.FT_String),
		DAL_GROUPS(FieldType.FT_String),
		DAL_COMMENTS(FieldType.FT_String),
		DAL_VCOMMENTS(FieldType.FT_String),
		DAL_HELP(FieldType.FT_String),
		// pdal format arguments only ...
		VISIBILITY(FieldType.FT_FormatArgument),
		NFVALUES(FieldType.FT_FormatArgument),
		LastField(FieldType.FT_None);

		private final FieldType fType;
		Field(FieldType type) { fType = type;}
		FieldType getFtype() { return fType; }
	}
}
