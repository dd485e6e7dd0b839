/*
 * A ServiceRequest that overrides execute to send through postJson instead of a GET; nothing here
 * fills headers or params, so they go as they stand when execute runs.
 */
package app.service;

import app.callback.ResultCallback;
import app.net.ApiClient;
import app.net.ServiceRequest;

/**
 * Posts the settings as JSON; the sequence's values go into the URL.
 */
public class SetTShiftRequest extends ServiceRequest {

    public SetTShiftRequest(String name) {
        super(name);
    }

    /**
     * Unlike the GET requests, this passes both headers and params to the client, with name as the
     * URL.
     */
    @Override
    public void execute(ApiClient client, ResultCallback<String> success, ResultCallback<String> error) {
        client.postJson(name, headers, params, success, error);
    }
}
