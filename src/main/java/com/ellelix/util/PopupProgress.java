/*
 * Shows a non-cancelable progress dialog built from the dialogprogress layout, with a bar, a
 * message and an optional cancel button. The class extends AlertDialog but sends show, dismiss and
 * isShowing to an inner dialog, progressView, which is the one that actually appears. The setters
 * change its views directly, so they work before or after show().
 */
package com.ellelix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellelix.industrial.R;

import java.util.concurrent.Callable;

public class PopupProgress extends AlertDialog {

    private final AlertDialog progressView;
    private Callable<Boolean> onCancel;
    private Callable<Boolean> onDismiss;

    private final ProgressBar bar;
    private final TextView text;
    private final Button cancel;

    public PopupProgress(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View progress = inflater.inflate(R.layout.dialogprogress, null);
        builder.setView(progress);
        progressView = builder.create();
        progressView.setCancelable(false);

        bar = progress.findViewById(R.id.progressBar);
        text = progress.findViewById(R.id.tvProgressMessage);

        cancel = progress.findViewById(R.id.btnCancel);
        cancel.setVisibility(View.GONE);

        // Runs onCancel, logging any failure, then closes the dialog either way; the dismiss
        // override closes progressView a second time.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onCancel != null) {
                    try {
                        onCancel.call();
                    } catch (Exception e) {
                        NiLog.x("PROGRESS onCancel", e);
                    }
                }
                progressView.dismiss();
                PopupProgress.this.dismiss();
            }
        });
    }

    /**
     * Passing false clears the callback and hides the button, leaving the dialog closable only
     * from code.
     */
    public void setCancelable(boolean cancel, Callable<Boolean> callable) {
        this.onCancel = cancel ? callable : null;
        this.cancel.setVisibility(cancel ? View.VISIBLE : View.GONE);
    }

    public void setIndeterminate(boolean mode) {
        bar.setIndeterminate(mode);
    }

    public void setMessage(String message) {
        text.setText(message);
    }

    /**
     * Progress is drawn relative to the value given to setMax and has no visible effect while the
     * bar is indeterminate.
     */
    public void setProgress(int progress) {
        bar.setProgress(progress);
    }

    public void setMax(int max) {
        bar.setMax(max);
    }

    @Override
    public void show() {
        progressView.show();
    }

    @Override
    public void dismiss() {
        progressView.dismiss();
    }

    @Override
    public boolean isShowing() {
        return progressView.isShowing();
    }
}
