/*
 * Shows the licence dialog that either registers the device with email, token and server URL or
 * renews the stored licence. The layout's input fields appear only in register mode, chosen from
 * the Authenticate flags set by the last check. A button click sends a Register or Renew
 * ARestRequest; requestComplete shows the error code in the dialog or hands the body to
 * Authenticate.processResponse and, on success, offers an app restart. Text watchers on the three
 * fields keep the register button disabled until all are long enough.
 */
package restapi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;
import com.ellelix.util.PopupProgress;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SpellCheckingInspection")
public class AuthenticateDialog extends Dialog
{
    Button btnCancel;
    Button btnExecute;
    /**
     * Read by Authenticate to avoid opening a second dialog; the cancel and no-action paths clear
     * it before dismissing.
     */
    public boolean isActive = true;

    private TextView tvExplain;
    private TextView tvInfo;
    private TextView tvHeader;
    private TextView tvErrorMessage;
    private EditText etEmail;
    private EditText etToken;
    private EditText etUrl;

    /**
     * Set only by doRegistration and cleared when a response arrives, so it is null for renew
     * requests.
     */
    PopupProgress mProgressDialog;

    private final String TAG = "AuthDialog";
    private final Authenticate auth;
    protected final Context context;

    /**
     * The progress popup, if shown, is closed first. On a non-zero code the dialog stays open and
     * shows the error, and a refusal (400/404) invalidates the stored licence.
     */
    ARequestCallback<ARestRequest> requestComplete = new ARequestCallback<ARestRequest>() {
        @Override
        public void call(ARestRequest restRequest) {
            // Renew requests show no progress popup, hence the null check.
            if(mProgressDialog!=null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            NiLog.d(TAG, "Response was: %d", restRequest.responseCode);
            // The dialog stays open on an error so the user can correct fields and try again.
            if (restRequest.responseCode != 0)
            {
                tvErrorMessage.setText(String.format("%d: %s", restRequest.responseCode, restRequest.responseMessage));
                NiLog.d(TAG, restRequest.body);
                Authenticate.processReturnCodes(restRequest);
            }
            else
            {
                if (restRequest.responseData != null) {
                    if (Authenticate.processResponse(restRequest))
                    {
                        // isActive is not cleared here; Authenticate's dismiss listener drops its
                        // reference instead, which equally lets a new dialog be opened.
                        dismiss();
                    new PopupDialog(context, "", R.string.auth_successful, R.string.btn_OK, null, new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            Global.applicationRestart(context);
                            return true;
                        }
                    }, null);
                    }
                }
                else {
                    // A zero code with no parsed body leaves the stored licence untouched.
                    tvErrorMessage.setText("Empty response from server. Contact support");
                }
            }
        }
    };

    AuthenticateDialog(@NonNull Context context, Authenticate auth) {
        super(context);
        this.context = context;
        this.auth = auth;
        // Window features must be requested before the content view is set in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_authentication);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnExecute = (Button) findViewById(R.id.btnExecute);
        tvInfo = (TextView)findViewById(R.id.tvInfo);
        LinearLayout llInput = (LinearLayout)findViewById(R.id.llInput);
        etEmail = (EditText)findViewById(R.id.etEmail);
        etToken = (EditText)findViewById(R.id.etToken);
        etUrl = (EditText)findViewById(R.id.etUrl);
        tvErrorMessage = (TextView)findViewById(R.id.tvErrorMessage);

        // The mode comes from the flags computed by the check that opened this dialog;
        // registration wins over renewal.
        if (auth.mustRegister) {
            tvInfo.setText(R.string.auth_infoRegister);
            btnExecute.setText(R.string.auth_btnRegister);
            // Stays disabled until checkFields accepts all three fields.
            btnExecute.setEnabled(false);

            String lastUrl = Global.appPreferences.getString(Authenticate.KEY_URL);
            String lastEmail = Global.appPreferences.getString(Authenticate.KEY_EMAIL);

            // With no stored URL a default server address is filled in, so the field is never
            // empty here.
            if (lastUrl.length() == 0) {
                lastUrl = "https://app.licensing.example";
            }

            if (lastUrl.length() > 0) {
                etUrl.setText(lastUrl);
            }

            if (lastEmail.length() > 0) {
                etEmail.setText(lastEmail);
            }

            llInput.setVisibility(View.VISIBLE);

            etEmail.addTextChangedListener(new WatchEmail());
            etUrl.addTextChangedListener(new WatchUrl());
            etToken.addTextChangedListener(new WatchToken());
        }
        else if (auth.mustRenew)
            {
                tvInfo.setText(R.string.auth_infoVerify);
                btnExecute.setText(R.string.auth_btnRenew);
                llInput.setVisibility(View.GONE);
            }

        // Cancel only closes the dialog; the next isAuthenticated check with dialog true opens it
        // again while the licence is still invalid.
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isActive = false;
                dismiss();
            }
        });

        // Only attached when the debug flag is set at creation time.
        if (ApplicationMain.isDebug)
        btnCancel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // overrule the server response
                ARestRequest request = new ARestRequest(null,null);
                JSONObject data = new JSONObject();
                try {
                    data.put("token","DEBUG_TOKEN");
                    data.put("options","DLP");
                    data.put("renew",30);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.responseData = data;
                // processResponse does not look at this code, so the fake data is stored as a
                // valid licence with a 30-day interval before the restart.
                request.responseCode = 400;
                Authenticate.processResponse(request);

                Global.applicationRestart(context);
                return true;
            }
        });

        btnExecute.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The URL and email are saved on a register click, before the request is sent.
                // Renew mode hides both fields and sends to the stored URL.
                if (auth.mustRegister) {
                    Global.appPreferences.setString(Authenticate.KEY_URL, etUrl.getText().toString());
                    Global.appPreferences.setString(Authenticate.KEY_EMAIL, etEmail.getText().toString());
                }

                // If neither flag is set the licence is valid and the button just closes the
                // dialog.
                if (auth.mustRegister){
                    doRegistration();
                } else if (auth.mustRenew)
                    {
                        doUpdate();
                    } else {
                        isActive = false;
                        dismiss();
                    }
            }
        });
    }

    /**
     * The request goes to the URL typed in the dialog, not the stored one, though the click
     * handler has just saved it too.
     */
    private void doRegistration() {
        ARestRequest request = new ARestRequest(ARestRequest.Function.Register, requestComplete);
        request.serverUri = etUrl.getText().toString();

        // Put failures are only printed, so a partly filled body can still be sent.
        request.requestData = new JSONObject();
        try {
            request.requestData.put(Authenticate.JSON_INSTANCE, Global.appPreferences.getInstanceId());
            request.requestData.put(Authenticate.JSON_EMAIL, etEmail.getText().toString());
            request.requestData.put(Authenticate.JSON_TOKEN, etToken.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Non-cancelable so the user waits for requestComplete, which closes it.
        mProgressDialog = new PopupProgress(context);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
        // Clears the previous attempt's error before the new result arrives.
        tvErrorMessage.setText("");

        new ARestTask(ApplicationMain.appContext).execute(request);
    }

    /**
     * Sends no body and shows no progress popup; the server is the URL saved at registration.
     */
    private void doUpdate() {
        ARestRequest request = new ARestRequest(ARestRequest.Function.Renew, requestComplete);
        request.serverUri = Global.appPreferences.getString(Authenticate.KEY_URL);
        new ARestTask(ApplicationMain.appContext).execute(request);
    }

    protected void checkFields() {
        btnExecute.setEnabled(
                etUrl.getText().toString().length() > 9
                        && etEmail.getText().toString().length() > 9
                        && etToken.getText().toString().length() > 8
        );
    }

    /**
     * Each of the three watchers re-runs checkFields after every edit of its field, so the button
     * reflects all fields at once.
     */
    private class WatchEmail implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {   }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            checkFields();
        }
    }
    private class WatchUrl implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {   }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            checkFields();
        }
    }
    private class WatchToken implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {   }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            checkFields();
        }
    }
}
