/*
 * Form login: the constructor stores both credentials in params under fixed keys, and execute
 * hands the URL and params to postFormData, without headers.
 */
package requests;

import app.callback.ResultCallback;
import app.net.ApiClient;
import app.net.ServiceRequest;

/**
 * Posts the username and password as a form.
 */
public class LoginRequest extends ServiceRequest {

    public LoginRequest(String url, String username, String password) {
        super(url);
        params.put("username", username);
        params.put("password", password);
    }

    @Override
    public void execute(ApiClient client, ResultCallback<String> success, ResultCallback<String> error) {
        client.postFormData(name, params, success, error);
    }
}
