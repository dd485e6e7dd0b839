/*
 * Inherits the whole form post; only the URL the caller gives differs from a login.
 */
package requests;

/**
 * Posts the saved login to the dashboard page, so its answer renews the session cookie.
 */
public class SessionRefreshRequest extends LoginRequest {

    public SessionRefreshRequest(String url, String username, String password) {
        super(url, username, password);
    }
}
