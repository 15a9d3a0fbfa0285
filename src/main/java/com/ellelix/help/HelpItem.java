package com.ellelix.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.util.NiLog;

/**
 * Help content for an attribute, an enumeration item or free text, shown as a dialog. The text
 * fields may be null, and the getters turn null into "".
 */
public class HelpItem {

	private final String TAG = "HLPi";		// message source identifier
    private final Global gData;
	
	public static final int HELP_TITLE = 0;		// Index: en_HelpTitle textid
	public static final int HELP_TEXT = 1;		// Index: en_Help text_id
	public static final int HELP_EXTENDED = 2;	// Index: en_HelpExtended

    public static final int NO_HELPTITEL = -1;
    /**
     * Context um eine AlertDialogue zu öffnen
     */
    private final Context cn;
    /**
     * Index in a enumeration identifying the requested enumeration item, -1 for none
     */
    private Integer enumOrdinal = -1;
    /**
     * Attribute of the object addressed with @param identifier. This implies this to be a module
     */
	private AttributeProperty attribute = null;
	/**
	 * If null, then there is no help at all
	 */
	private String helpText = null;
	/**
	 * If null then this is a simple or common help (same as helpText)
	 */
	private String helpExtended = null;
	/**
	 * Help title at Attribute
	 */
	private String helptitle = "";

	/**
	 * Stellt sicher, daß der Context auch bekannt ist.
	 */
	public HelpItem() {super();
	    // The UI context is captured once here. The resource-id setters and show() without
	    // arguments use it.
	    gData = Global.getInstance();
	    cn = gData.uiContext;}

	/**
	 * New HelpItem filled out with help for deviceProperty
	 * identified by attrIdent
	 * @param attrIdent Identifies an DeviceProperty, complete id
	 * (device, Profile, Attribute) must be known (passing dp.getIdent())
	 */
	public HelpItem(AttributeProperty attrIdent) {
		this();
		attribute = attrIdent;
			// A help that has only extended text is shown as the simple text. This way a simple
			// help never appears next to an unrelated extended one.
			if (attribute != null) {
				gData.attributeDatabase.loadHelpItem(attribute.getRefId(), this);
				// Only possible way to have a common text is the helpExtended
				// Do not plan having a simple help overruling a complex help
				// May cause confusion for the user.
				if ((helpText == null) && (helpExtended != null)) {
					helpText = helpExtended;
					helpExtended = null;
				}				
			}
	}
	/**
	 * Use an explicitely defined error text for the help.
	 * @param attrIdent
	 * @param errorText
	 */
	public HelpItem(AttributeProperty attrIdent, String errorText) {
	    this(attrIdent);
	    // A non-null errorText replaces the loaded simple help. The extended help stays as loaded.
	    if (errorText != null) {
	    	helpText = errorText;
	    }
	}
	/**
     * This allows to show only Help Item
     * @param title
     * @param text
     */
    public HelpItem(String title, String text) {
        this();
        this.setText(text);
        this.helptitle = title;
    }
	/**
	 * New HelpItem filled out with help for an enumeration item
	 * identified by attrIdent
	 * @param enuOrdinal
	 * @param enuIdent
	 * @param title
	 * @param text
	 */
	public  HelpItem(int enuOrdinal, AttributeProperty enuIdent, String title, String text){
		this();
		enumOrdinal = enuOrdinal;
		attribute = enuIdent;
		// The second string becomes the title and the third becomes the simple help text.
		setTitle(title); 
		helpText = text;
	}
    /**
     * Provide a top heading for the help
     * and a extended help text in simple text. 
     * @param helpTitleId
     * @param helpTextId
     */
    public HelpItem(int helpTitleId, int helpTextId) {
        // A null attribute skips the database lookup and makes show() use the solo layout. Ids of
        // 0 or below leave the title at "".
        this((AttributeProperty)null, Global.getInstance().rString(helpTextId));
        if (helpTitleId > 0) this.helptitle = gData.rString(helpTitleId);
    }

    /**
     * Provide a top heading for the help
     * and a extended help text. 
     * @param helpTitleId
     * @param helpText
     */
    public HelpItem(int helpTitleId, String helpText) {
        this((AttributeProperty)null, helpText);
        if (helpTitleId > 0) this.helptitle = gData.rString(helpTitleId);
    }

	/**
	 * Return the text to publish to user in the help screen
	 * @return String
	 */
	public String getText() {
		// Falls back to the title, then to "", so the help view is never given null.
		if (helpText != null) {
			return helpText;
		}
		if (helptitle != null) {
		    return helptitle;
		}
		return "";
	}
	
	/**
	 * Return the extended text to publish to user in the help screen
	 * If there is an extended help information, then its stored in attribute 
	 * helpExtended.  
	 * @return String
	 */
	public String getExtended( ) {
		if (helpExtended != null) {
			return helpExtended;
		}
		return "";
	}
	/**
	 * @param msg the helpExtended to set
	 */
	public void setExtended(String msg) {
		this.helpExtended = msg;
	}
	/**
	 * @param resid id für source text to set
	 */
	public void setExtended(int resid) {
		this.setExtended(cn.getResources().getString(resid));
	}

    /**
     * Update a spannable with HTML formated information for a hyperlink.
     *
     * @param sp Created HTML html formated sequence of char that contains a URL
     */
    public static Spanned makeHtml(Spanned sp) {
        Spannable htmlText = new SpannableString(sp);
        Linkify.addLinks(htmlText, Linkify.WEB_URLS);
        return htmlText;
    }
    /**
     * Return HTML formated Help Text
     *
     * @return Spanned HTML
     */
    public Spanned getTextHtml() {
        //Build Linkify support
        return makeHtml(Global.fromHtml(this.getText()));
    }

    /**
     * Return HTML formated extended Help Text
     *
     * @return Spanned HTML
     */
    public Spanned getExtendedHtml() {
        //Build Linkify support
        return makeHtml(Global.fromHtml(helpExtended));
    }

	/**
	 * Return the text to publish to user as help title in the help screen.
	 * The title headline is the Name of the Attribute
	 * @return String
	 */
	public String getTitle() {
		if (helptitle != null) {
			return helptitle;
		}
		return "";
	}

    /**
     * Return the text to publish to user as help title in the help screen in HTML formatting
     * The title headline is the Name of the Attribute
     *
     * @return String
     */
    public Spanned getTitleHtml() {
        return Global.fromHtml(this.getTitle());
    }

    /**
	 * @param title the helptitle to set
	 */
	public void setTitle(String title) {
		this.helptitle = title;
	}
	/**
	 * @param resid id für source text to set
	 */
	public void setTitle(int resid) {
		this.setTitle(cn.getResources().getString(resid));
	}
	
	/**
	 * @param helptext the helptext to set simple help text
	 */
	public void setText(String helptext) {
		this.helpText = helptext;
	}

	public void setText(int resid) {
		this.setText(cn.getResources().getString(resid));
	}
	/**
	 * @return the attribute IndexID used for this help
	 */
	public int getAttribute() {
		// Valid only for items built with an attribute; throws NullPointerException otherwise.
		return attribute.getIdent();
	}
	/**
	 * @return the attribute Profile ID used for this help
	 */
    public int getProfile() {
        return attribute.getProfile();
    }

    /**
	 * @return the enuOrdinal
	 */
	public int getEnumOrdinal() {
		return enumOrdinal ;
	}

	/**
	 * Activate the menu presentation to the user as DialogBox.
	 * 
	 * Sets up the selection text for a valueSelect.
	 */
	public void show() {
		show(cn);
	}
	
	/**
	 * Fill the TextView with the given id inside view with the help part selected by type.
	 */
	public TextView setHelpText(View view, int resid, int type) {
	    // Returns null if the view has no such id. A null help part leaves the layout's text
	    // unchanged, and an unknown type shows "?".
	    TextView tv = (TextView) view.findViewById(resid);
	    if (tv != null) {
	        switch(type) {
                case HelpItem.HELP_TITLE: { if (this.helptitle != null) tv.setText(this.helptitle); break; }
                case HelpItem.HELP_TEXT: { if (this.helpText != null) tv.setText(this.getTextHtml()); break; }
                case HelpItem.HELP_EXTENDED: { if (helpExtended != null) tv.setText(this.getExtendedHtml()); break; }
                default: tv.setText("?");
	        }
	    }
	    return tv;
	}

	/**
	 * Activate the menu presentation to the user as DialogBox.
	 * 
	 * Sets up the selection text for a valueSelect.
	 * 
	 * @param context 
	 */
	public void show(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View alertView;
		TextView tv;

		// Without an attribute the solo layout is used and the extended section is never shown.
		if (attribute == null) {
			/*
			 * Obviously this is a simple help without attribute
			 */
		    alertView = inflater.inflate(R.layout.dialoghelpsolo, null);
		} else {
            alertView = inflater.inflate(R.layout.dialoghelp, null);
            if (this.helpExtended != null) {
				alertView.findViewById(R.id.scrollViewExtended).setVisibility(View.VISIBLE);
				alertView.findViewById(R.id.flExtended).setVisibility(View.VISIBLE);
				this.setHelpText(alertView, R.id.hlpExtended, HelpItem.HELP_EXTENDED);
            }
		}
		builder.setView(alertView);
		setHelpText(alertView, R.id.hlpText, HelpItem.HELP_TEXT);
		setHelpText(alertView, R.id.hlpEnuName, HelpItem.HELP_TITLE);
		// Both layouts must contain hlpTitle. This lookup is outside the try block below.
		tv = (TextView) alertView.findViewById(R.id.hlpTitle);
		tv.setText(Global.fromHtml(this.getTitle()));
		if (attribute != null) {
			tv = (TextView) alertView.findViewById(R.id.hlpAttId);
			tv.setText(attribute.getIdentString("P"));
			//show enum ident now
			if (enumOrdinal >= 0) {
				tv = (TextView) alertView.findViewById(R.id.hlpEnuId);
				tv.setText(attribute.getFormattedValue());
			} else {
				tv = (TextView) alertView.findViewById(R.id.hlpEnuId);
				tv.setText("");
			}				
			tv = (TextView) alertView.findViewById(R.id.hlpAttName);
			tv.setText(attribute.getName());

		}
		try {
		String bMsg = context.getString(R.string.btn_OK);
		// Not cancelable, so the dialog closes only through the OK button, which AlertDialog
		// dismisses by default.
		builder.setCancelable(false)
				.setPositiveButton(bMsg,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						});

		AlertDialog alert = builder.create();
        // The context must be an Activity. Otherwise the cast fails, the exception is logged, and
        // no dialog appears.
        Global.showAlertDialogImmersive((Activity)context, alert);
		} catch (Exception e) {
			NiLog.x(TAG, e);
		}
	}
}
