/*
 * Carries one REST call through ARestTask. The caller sets the function, the request data and
 * serverUri. The task fills in the response code, message, data and error body, and then hands the
 * same object to onCompletion. The fields are package-private so that ARestTask reads and writes
 * them directly.
 */
package restapi;

import org.json.JSONObject;

public class ARestRequest
{
    enum Function {
        Register,
        Renew,
        List
    }

    ARequestCallback<ARestRequest>  onCompletion;

    Function                        mFunction;
    JSONObject                      requestData;
    String                          body;
    String                          serverUri;
    JSONObject                      responseData;
    int                             responseCode;
    String                          responseMessage;


    ARestRequest(Function function, ARequestCallback<ARestRequest> onCompletion) {
        this.mFunction      = function;
        this.onCompletion   = onCompletion;
    }

    ARestRequest(Function function, JSONObject requestData, ARequestCallback<ARestRequest> onCompletion) {
        this(function, onCompletion);
        this.requestData    = requestData;
    }
}
