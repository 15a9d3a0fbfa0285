/*
 * Builds a non-cancelable dialog from the dialogalert layout, with an optional title, an HTML
 * message and up to three buttons. Text arguments may be string resource ids or plain strings,
 * resolved through getString. The dialog is either configured with setters and shown with popUp(),
 * or shown at once by the five- and seven-argument constructors. A button's Callable runs on click
 * before the dialog is dismissed, and its Boolean result is ignored. The static s and l methods
 * show short or long toasts and also log the text at info level.
 */
package com.ellelix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.industrial.R;

import java.util.concurrent.Callable;

public class PopupDialog {

    private Context dlgContext;
    private String title;
    private String message;

    private String posButtonText;
    private Callable<Boolean> onPositiveClick;
    private String negButtonText;
    private Callable<Boolean> onNegativeClick;
    private String neutralButtonText;
    private Callable<Boolean> onNeutralClick;

    /**
     * An Integer is looked up as a resource and a String is used as is. Null stays null, which
     * later hides the title or button. Any other type logs an error and yields the text "Fail".
     */
    private String getString(Object argument) {

        if (argument == null)
            return null;

        if (argument instanceof Integer) {
            return Global.getInstance().rString((int) argument);
        }
        else if (argument instanceof String) {
            return (String)argument;
        }

        NiLog.e("PopupMessage", "Parameter %s fail", argument.toString());
        return "Fail";
    }

    public void setTitle(Object title) {
        this.title = getString(title);
    }

    public void setMessage(Object message) {
        this.message = getString(message);
    }

    public void setNegativeButton(Object buttonText, Callable<Boolean> myNoClick) {
        this.negButtonText = getString(buttonText);
        this.onNegativeClick = myNoClick;
    }

    public void setNeutralButton(Object buttonText, Callable<Boolean> myNeutralClick) {
        this.neutralButtonText = getString(buttonText);
        this.onNeutralClick = myNeutralClick;
    }

    public void setPosButton(Object buttonText, Callable<Boolean> myYesClick) {
        this.posButtonText = getString(buttonText);
        this.onPositiveClick = myYesClick;
    }

    /**
     * Inflates the layout and fills its views from the fields. An empty title hides both the
     * header and its separator line. The positive button is always shown and falls back to the
     * btn_OK text.
     */
    private void actionDialog() {

        LayoutInflater inflater = LayoutInflater.from(this.dlgContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.dlgContext);
        final View dialog = inflater.inflate(R.layout.dialogalert, null);
        builder.setView(dialog);

        TextView tvTitle = dialog.findViewById(R.id.tvHeader);
        View hrSep = dialog.findViewById(R.id.hvSeper);
        if (this.title == null || this.title.length() == 0) {
            tvTitle.setVisibility(View.GONE);
            hrSep.setVisibility(View.GONE);
        }
        else
            tvTitle.setText(this.title);

        TextView tvMessage = dialog.findViewById(R.id.tvAlertMessage);
        tvMessage.setText(Global.fromHtml(this.message));

        final Button btnOK = dialog.findViewById(R.id.btnOK);
        final Button btnCancel = dialog.findViewById(R.id.btnCancel);
        final Button btnNeutral = dialog.findViewById(R.id.btnNeutral);

        // Because the dialog cannot be canceled, the back key or a touch outside does not close
        // it; only a button does.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        if (this.posButtonText == null || this.posButtonText.length() == 0) {
            btnOK.setText(R.string.btn_OK);
        }
        else
            btnOK.setText(this.posButtonText);

        // The listener reads onPositiveClick and message at click time, so setters called after
        // popUp still take effect. A failing callable is logged through NiLog, and the dialog
        // closes anyway.
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (onPositiveClick != null)
                    try {
                        onPositiveClick.call();
                    } catch (Exception e) {
                        NiLog.e("actionMessage", "Failed callable on message: %s", message);
                        NiLog.x("actionMessage", e);
                    }

                alertDialog.dismiss();
            }
        });

        // The negative and neutral buttons appear only with non-empty text; failures in their
        // callables are printed, not logged.
        if (this.negButtonText == null || this.negButtonText.length() == 0) {
            btnCancel.setVisibility(View.GONE);
        }
        else {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(this.negButtonText);

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onNegativeClick != null)
                        try {
                            onNegativeClick.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    alertDialog.dismiss();
                }
            });
        }

        if (this.neutralButtonText == null || this.neutralButtonText.length() == 0) {
            btnNeutral.setVisibility(View.GONE);
        }
        else {
            btnNeutral.setVisibility(View.VISIBLE);
            btnNeutral.setText(this.neutralButtonText);
            btnNeutral.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onNeutralClick != null)
                        try {
                            onNeutralClick.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    alertDialog.dismiss();
                }
            });
        }

        alertDialog.show();
    }

    public PopupDialog(Context dlgContext) {
        this.dlgContext = dlgContext;
    }

    /**
     * Only stores the texts; nothing is shown until popUp() is called.
     */
    public PopupDialog(Context dlgContext, Object title, Object message) {

        this(dlgContext);

        setTitle(title);
        setMessage(message);
    }

    /**
     * Shows the dialog at once with no callbacks, so each button only dismisses it.
     */
    public PopupDialog(final Context dlgContext, Object title, Object message, Object posButton, Object negButton) {

        this(dlgContext);

        setTitle(title);
        setMessage(message);
        setPosButton(posButton, null);
        setNegativeButton(negButton, null);
        actionDialog();
    }

    public PopupDialog(final Context dlgContext, Object title, Object message, Object posButton, Object negButton, Callable<Boolean> myYesClick, Callable<Boolean> myNoClick) {

        this(dlgContext);

        setTitle(title);
        setMessage(message);
        setPosButton(posButton, myYesClick);
        setNegativeButton(negButton, myNoClick);
        actionDialog();
    }

    public void popUp() {
        actionDialog();
    }

    /**
     * A null msg becomes "[EMPTY]" and a null context falls back to
     * the application context. Toast failures are logged, not thrown.
     */
    private static void show(Context context, String msg, int duration, Object... args) {
        if (msg == null)
            msg = "[EMPTY]";
        String text = String.format(msg, args);

        if (context == null)
            context = ApplicationMain.appContext;

        try {
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        } catch (Exception e){
            NiLog.x("POPUP", e);
        }
        // log() formats msg with args again, so the logged line matches the toast text.
        NiLog.i("POPUP", msg, args);
    }

    public static void s(Context context, int resource, Object... args) {
        // The resource overloads call getString on context directly, so only the String overloads
        // reach the null-context fallback in show.
        String msg = context.getString(resource);
        show(context, msg, Toast.LENGTH_SHORT, args);
    }

    public static void s(Context context, String msg, Object... args) {
        show(context, msg, Toast.LENGTH_SHORT, args);
    }

    public static void l(Context context, int resource, Object... args) {
        String msg = context.getString(resource);
        show(context, msg, Toast.LENGTH_LONG, args);
    }

    public static void l(Context context, String msg, Object... args) {
        show(context, msg, Toast.LENGTH_LONG, args);
    }
}
