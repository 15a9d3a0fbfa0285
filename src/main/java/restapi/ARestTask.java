/*
 * Runs one ARestRequest on a background thread, using an HTTP client whose User-Agent header is
 * fixed in the constructor. doInBackground points the client at the request's serverUri and sends
 * a PUT to a path chosen by the function. For Renew, it first replaces the request data with a
 * token from prepareVerify. Results and errors are written back into the same request object,
 * which onPostExecute passes to its onCompletion callback. Only the first request given to the
 * task is processed.
 */
package restapi;

import android.content.Context;
import android.os.AsyncTask;

import com.ellelix.application.Global;
import com.ellelix.util.NiLog;
import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.goebl.david.WebbException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class ARestTask extends AsyncTask<ARestRequest, Void, ARestRequest>
{
    private final String  TAG = "RestTask";
    private Context       mContext;
    private Webb          mWebb;


    public ARestTask(Context context) {
        mContext = context;
        mWebb = Webb.create();
        mWebb.setDefaultHeader("User-Agent", "LSI-AUTHREQUESTOR");
    }


    /**
     * Builds the Renew body: a SHA-256 over the stored auth token, the instance id and a fixed
     * suffix, written as hex under "token". It returns false if no digest is available or the
     * token can't be put.
     */
    protected boolean prepareVerify(ARestRequest mRequest) {
        MessageDigest   digest;

        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            NiLog.x(TAG, e);
            return false;
        }

        digest.reset();

        String datatohash = Global.appPreferences.getString("auth_token");
        datatohash += Global.appPreferences.getInstanceId();
        datatohash += "YOUR_VERIFY_SALT";
        byte[]      hash = digest.digest(datatohash.getBytes());
        BigInteger  hashval = new BigInteger(1, hash);
        // BigInteger drops leading zeros, so the width is set to twice the hash length, 64 digits
        // for SHA-256's 32 bytes; for example, a first byte of 0x0a still prints as 0a.
        String      smd5 = String.format("%0" + (hash.length << 1) + "x", hashval);

        mRequest.requestData = new JSONObject();
        try {
            mRequest.requestData.put("token", smd5);
        } catch (Exception e) {
            NiLog.x(TAG, e);
            return false;
        }
        return true;
    }


   @Override
    protected void onPostExecute(ARestRequest mRequest)
   {
       // This runs on the main thread after doInBackground; a request without a callback is only
       // logged.
       NiLog.d("Authenticate", "On post execute. Result: %d", mRequest.responseCode);
       if (mRequest.onCompletion != null) {
           mRequest.onCompletion.call(mRequest);
       }
   }


    @Override
    protected ARestRequest doInBackground(ARestRequest... mRequests)
    {
        ARestRequest mRequest = mRequests[0];
        // The base URI is set on the client for each run, so the relative paths below resolve
        // against this request's serverUri.
        mWebb.setBaseUri(mRequest.serverUri);
        Response<JSONObject> respdata = null;
        try {
            switch (mRequest.mFunction) {
                case Register:
                    respdata = mWebb.put("/register.php").body(mRequest.requestData).asJsonObject();
                    break;

                case Renew:
                    if (prepareVerify(mRequest)) {
                        respdata = mWebb.put("/verify.php").body(mRequest.requestData).asJsonObject();
                    } else {
                        // prepareVerify(mRequest) failed, so create an Error response
                        mRequest.responseCode = 998;
                        NiLog.d("Authenticate", "prepareVerify failed");
                    }
                    break;
            }
            // Send cycle finished. Now check the results
            if (!respdata.isSuccess()) {
                mRequest.responseCode = respdata.getStatusCode();
                mRequest.responseMessage = respdata.getResponseMessage();
            }

            // On success, responseCode and responseMessage keep their previous values, so unless
            // the caller set the code it stays 0; only the body is copied in.
            mRequest.responseData = respdata.getBody();
            // now the caller looks at the response message and code and messages it on
        }
        catch (Exception e) {
            NiLog.e("Authenticate", e.getMessage());
            // Any exception is reported as 422, together with the error body of Webb's response, if
            // it has one, for the caller to inspect.
            mRequest.responseCode      = 422;  // local error
            mRequest.responseMessage   = e.getMessage();
            mRequest.body              = e instanceof WebbException && ((WebbException) e).getResponse() != null
                    ? String.valueOf(((WebbException) e).getResponse().getErrorBody()) : null;
        }
        return mRequest;
    }
}
