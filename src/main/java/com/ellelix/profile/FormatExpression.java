/*
 * Evaluates a template whose bracketed variables, such as [P2:unit] or [V0], are replaced by
 * attribute properties or by fixed values, either to build display text or, with a leading action
 * such as "H=", to decide an attribute's visibility. The string constructor splits off the action
 * and caches the variable names. evaluateToString substitutes each name through
 * variableReplacement, and visibility passes the result to EvaluateString and maps a zero or
 * non-zero result to a Visibility according to the action. Instances from the values constructor
 * have no stored expression, so they work through the two-argument evaluateToString.
 */
package com.ellelix.profile;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.util.EvaluateString;
import com.ellelix.util.NiLog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatExpression  {
    private final Global gData = Global.getInstance();
    private ArrayList<String> variables;
    private String expressionString;
    private String [] expressionValues;
    /**
     * "S" matches no case in visibility, which then yields ENABLED.
     */
    private String action = "S";
    private AttributeProperty attribute;
    private Boolean isVisibility;
    private Boolean isDebug = false;

    /**
     * Leaves expressionString and variables unset, so the one-argument evaluateToString returns
     * "?".
     */
    FormatExpression(AttributeProperty ap, boolean vis, String[] expressionValues) {
        this.isVisibility = vis;
        this.attribute = ap;
        this.expressionValues = expressionValues;
    }

    FormatExpression(String expressions, AttributeProperty ap, boolean vis) {
        this.isVisibility = vis;
        attribute = ap;
        // Requires at least two characters. For example, "H=[P3]>0" gives action "H" and
        // expression "[P3]>0", while "[P3]>0" keeps action "S".
        if ( expressions.substring(1,2).compareTo("=") == 0) {
            expressionString = expressions.substring(2);
            action = expressions.substring(0,1);
        } else {
            expressionString = expressions;
        }
        variables = isolateVars(expressionString);
    }

    static ArrayList<String> isolateVars(String expression) {
        ArrayList<String> vars = new ArrayList<String>();
        // Non-greedy, so "[P1]+[P2]" yields P1 and P2; names keep their case, so that each
        // "[name]" is found again in the text.
        Pattern startRegex = Pattern.compile("\\[(.*?)]");
        Matcher matcher = startRegex.matcher(expression);
        while (matcher.find()) {
            String var = matcher.group(1);
            vars.add(var);
        }
        return vars;
    }

    String variableReplacement(String vOriginal, AttributePropertyList apl) {
        String vMapping = "";
        try {
        				boolean indexFound = false;
                // Uppercased, so "p2:unit" is read as P2:UNIT; the text after the first letter, up
                // to any colon, is the index, and the index is 0 when that text is empty.
                String var = vOriginal.toUpperCase(Locale.ENGLISH);
                int index = 0;
                if (var.length() > 1) {
                    // the index ends before an optional ":extension"
                    String indexPart = var.substring(1).split(":")[0];
                    if (indexPart.length() > 0) {
                        // A non-numeric index throws here, and the whole mapping becomes "Error in
                        // expression".
                        index = Integer.parseInt(indexPart);
                        indexFound = true;
                    }
                }
                if (var.startsWith("V")) {
                    // [Vn] picks the nth fixed value, or "?" when n is past the end; without a
                    // values array the exception is caught below and the error text is returned.
                    if (index < expressionValues.length)
                        vMapping = expressionValues[index];
                    else
                        vMapping = "?";
                } else if (var.startsWith("P")) {
                    AttributeProperty opr = null;
                    // Without a list, every P variable maps to this expression's own attribute,
                    // whatever its index.
                    if (apl == null) {
                        opr = attribute;
                    } else  {
                    	if (indexFound) {
                        opr = apl.getAttributeProperty(index);                  
                    	}
                    	else {
                    		// A [P] with no index looks up this attribute's own ident in the list.
                    		opr = apl.getAttributeProperty(attribute.getIdent());
                    	}
                    } 
                    // An unresolved property maps to an empty string, as does a variable that
                    // starts with neither V nor P.
                    if (opr != null) {
                        if (var.length() > 1) {
                            String func_part = var.substring(1);
                            String[] param = func_part.split(":");
                            String ext = "value";
                            if (param.length > 1) {
                                ext = param[1].toLowerCase(Locale.ENGLISH);
                            }
                            switch (ext) {
                                case "value":
                                    vMapping = opr.getStringValue();
                                    break;
                                case "ident":
                                // Unknown extensions fall through to the index, so [P4:foo] yields
                                // "4" and [P:ident] yields "0".
                                default:
                                    vMapping = String.format(Locale.ENGLISH, "%d", index);
                                    break;
                                case "gid":
                                    vMapping = opr.getGid();
                                    break;
                                case "name":
                                    vMapping = opr.getName();
                                    break;
                                case "alias":
                                    vMapping = opr.getAlias();
                                    break;
                                case "unit":
                                    vMapping = opr.getUnit();
                                    break;
                                case "min":
                                    vMapping = opr.getMin();
                                    break;
                                case "max":
                                    vMapping = opr.getMax();
                                    break;
                            }
                        } else {
                            vMapping = opr.getStringValue();
                        }
                    }
                }
        } catch (Exception e) {
            NiLog.e("FEX",e.getMessage());
            if(ApplicationMain.isDebug)
                e.printStackTrace();
            vMapping = "Error in expression";
        }
        return vMapping;
    }

    String evaluateToString(AttributePropertyList vars) {
        String r = "?";
        // expressionsString holds the format a+b...
        if (expressionString != null) {
            r = expressionString;
            if (variables == null) {
                variables = isolateVars(expressionString);
            }
            for (String s : variables) {
                // Every occurrence is replaced: for example, "[P1]+[P2]" with values 3 and 4
                // becomes "3+4".
                r = r.replace("[" + s + "]", variableReplacement(s, vars));
            }
        }
        return r;
    }

    public String evaluateToString(String expressionString, AttributePropertyList vars) {
        String r = "";
        if(expressionString != null && expressionString.length() > 0) {
            r = expressionString;
            // Overwrites the cached names, so a later one-argument call substitutes these instead.
            // Each pass replaces text in the previous pass's result, so all variables end up
            // substituted; null or empty input gives an empty string.
            variables = isolateVars(expressionString);
            for (String s : variables) {
                r = expressionString.replace("[" + s + "]", variableReplacement(s, vars));
                expressionString = r;
            }
        }
        return r;
    }

    AttributeProperty.Visibility visibility(AttributePropertyList p) {
        AttributeProperty.Visibility r = AttributeProperty.Visibility.ENABLED;
        String e = evaluateToString(p);
        // Reduces the substituted text to an int; below, only zero versus non-zero matters.
        int visible = EvaluateString.evaluate(e);
        // On a non-zero result, H hides and D disables; E enables on non-zero and disables on
        // zero; any other action yields ENABLED.
        switch (action) {
            case "H":
                if(visible != 0)
                    r = AttributeProperty.Visibility.HIDDEN;
                else
                    r = AttributeProperty.Visibility.ENABLED;
                break;
            case "D":
                if(visible != 0)
                    r = AttributeProperty.Visibility.DISABLED;
                else
                    r = AttributeProperty.Visibility.ENABLED;
                break;
            case "E":
                if(visible != 0)
                    r = AttributeProperty.Visibility.ENABLED;
                else
                    r = AttributeProperty.Visibility.DISABLED;
                break;
        }
        if(isDebug && ApplicationMain.isDebug)
            NiLog.d("FEX","Visibility of '%s'(%d) %s if: %s = %s",attribute.getName(), attribute.getIdent(), action,e,r.toString());
        return r;
    }

    @Override
    public String toString() {
        String s = "";
        // Visibility expressions render as an empty string; other expressions are evaluated
        // against the attribute's parent list.
        if (! isVisibility) {
            s = evaluateToString(attribute.parent);
        }
        return s;
    }
}
