/*
 * Base for every GET request here: subclasses supply only the URL, and execute forwards name and
 * headers to the client's getWithParams with the caller's two callbacks.
 */
package requests;

import app.callback.ResultCallback;
import app.net.ApiClient;
import app.net.ServiceRequest;

/**
 * GETs its URL; the query values in headers are added to it.
 */
public class ApiGetRequest extends ServiceRequest {

    public ApiGetRequest(String url) {
        super(url);
    }

    @Override
    public void execute(ApiClient client, ResultCallback<String> success, ResultCallback<String> error) {
        client.getWithParams(name, headers, success, error);
    }
}
