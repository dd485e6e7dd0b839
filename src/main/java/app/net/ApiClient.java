package app.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.callback.ResultCallback;
import q5.a0_2;
import q5.b0_2;
import q5.c0_2;
import q5.d_2;
import q5.e_2;
import q5.f_2;
import q5.g_2;
import q5.s_2;
import q5.v_2;
import q5.x_2;
import q5.y_2;

/**
 * Issues HTTP calls and always posts each result to the main thread. A body of "false" or "error"
 * is routed to the error callback even when a response arrives.
 */
public class ApiClient {

    private Context context;
    private y_2 httpClient;

    private final String SUCCESS = "success";
    private final String FALSE = "false";
    private final String ERROR = "error";

    private final x_2 jsonMediaType = x_2.f("application/json; charset=utf-8");

    //Pinning related
    private final boolean allowRetry = false;
    private int pinningFailures = 0;

    public ApiClient(Context context){
        this.context = context;

        g_2 certificatePinner = new g_2.a_2()
                .a("www.service.example", "sha256/wK/ZYN8EOXY0/HJndeH4Lr49EaA94n+zVQsLbM9g3Xs=")
                .b();
        httpClient = new y_2.a_2()
                .b(certificatePinner)
                .a();
    }

    /**
     * Allowed only when allowRetry is true and exactly one pinning failure has been counted.
     * isPinningError increments the count before this is checked, so the first failure reads 1.
     */
    private boolean isPinningRetryAllowed() {
        return allowRetry && pinningFailures == 1;
    }

    public void cancelAll(){
        httpClient.l().a();
    }

    private void execute(a0_2 request, ResultCallback<String> onSuccess, ResultCallback<String> onError){
        httpClient.w(request).G(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                Log.v("TEST___", "onFailure");
                String stackTrace = Log.getStackTraceString(e);

                // Order matters: isPinningError has the side effect of counting the failure, so it
                // must be evaluated first.
                if(isPinningError(stackTrace) && isPinningRetryAllowed()){
                    httpClient = new y_2();
                    execute(request, onSuccess, onError);
                    return;
                }

                postResult(stackTrace, onError);
            }

            @Override
            public void b(e_2 call, c0_2 response) {
                Log.v("TEST___", "onResponse");

                String fullUrl = response.t0().i().toString();
                if (fullUrl.equals(ApiUrls.indexWaUrl)) {
                    // Only a response whose URL equals indexWaUrl exactly can replace cookies. All
                    // stored cookies are cleared, then its Set-Cookie value is stored for
                    // BASE_URL.
                    if (response.l0().d("Set-Cookie") != null) {
                        CookieManager.getInstance().removeAllCookie();
                        CookieManager.getInstance().setCookie(ApiUrls.BASE_URL, response.l0().d("Set-Cookie"));
                    }
                }

                // Stays "false" when there is no readable body or reading fails, so those cases
                // also go to onError.
                String val = FALSE;
                boolean isSuccess = false;
                if (response.m0() && response.i() != null) {
                    try {
                        val = response.i().u();
                        // The comparison ignores case, so "FALSE" and "Error" are failures too.
                        isSuccess = !val.equalsIgnoreCase(FALSE) && !val.equalsIgnoreCase(ERROR);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                ResultCallback<String> resultCallback = isSuccess ? onSuccess : onError;
                postResult(val, resultCallback);
            }
        });
    }

    private void enqueueWithCookie(String url, b0_2 body, ResultCallback<String> onSuccess, ResultCallback<String> onError){
        String cookie = CookieManager.getInstance().getCookie(url);
        // A Cookie header is added only when CookieManager holds one for this URL.
        a0_2.a_2 builder = cookie != null ?
                new a0_2.a_2().c(new d_2.a_2().d().a()).j(url).h(body).a("Cookie", cookie) :
                new a0_2.a_2().c(new d_2.a_2().d().a()).j(url).h(body);
        a0_2 request = builder.b();
        execute(request, onSuccess, onError);
    }

    /**
     * Returns baseUrl unchanged when headers is null. Otherwise each entry goes into the URL
     * builder, so the returned URL carries them.
     */
    private String buildUrl(String baseUrl, HashMap<String, String> headers){
        String url = baseUrl;
        v_2.a_2 builder = v_2.l(url).j();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.a(entry.getKey(), entry.getValue());
            }
            url = builder.b().toString();
        }
        return url;
    }

    private static void deliver(ResultCallback callback, String value){
        callback.onResult(value);
    }

    /**
     * Callbacks run on the main looper whichever thread finished the call.
     */
    private void postResult(String value, ResultCallback<String> callback){
        Log.v("RequestResponse", "Response value: "+value);

        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = () -> deliver(callback, value);
        Log.d("RequestResponseDbg", "" + mainHandler.post(myRunnable));
    }

    public void getWithParams(String baseUrl, HashMap<String, String> headers, ResultCallback<String> onSuccess, ResultCallback<String> onError) {
        String url = baseUrl;
        String cookie = CookieManager.getInstance().getCookie(baseUrl);

        url = buildUrl(baseUrl, headers);

        a0_2.a_2 builder = cookie != null ?
                new a0_2.a_2().c(new d_2.a_2().d().a()).j(url).d().a("Cookie", cookie) :
                new a0_2.a_2().c(new d_2.a_2().d().a()).j(url).d();
        a0_2 request = builder.b();

        execute(request, onSuccess, onError);
    }

    public void postFormData(String url, HashMap<String, Object> parameters, ResultCallback<String> onSuccess, ResultCallback<String> onError) {
        s_2.a_2 builder = new s_2.a_2();
        // Every value must be non-null, since toString is called on each.
        for (String key : parameters.keySet()) {
            builder.a(key, parameters.get(key).toString());
        }
        b0_2 body = builder.b();

        enqueueWithCookie(url, body, onSuccess, onError);
    }

    /**
     * Headers go into the URL through buildUrl; parameters become the JSON body.
     */
    public void postJson(String url, HashMap<String, String> headers, HashMap<String, Object> parameters, ResultCallback<String> onSuccess, ResultCallback<String> onError) {
        String baseUrl = url;
        url = buildUrl(baseUrl, headers);
        JSONObject json = new JSONObject(parameters);
        b0_2 body = b0_2.c(jsonMediaType, json.toString());

        enqueueWithCookie(url, body, onSuccess, onError);
    }

    /**
     * Matches by class name inside the stack trace text, and counts every match in
     * pinningFailures.
     */
    public boolean isPinningError(String stackTrace){
        if(stackTrace.contains("javax.net.ssl.SSLPeerUnverifiedException")){
            Log.v("PINNING", "PINNING ERROR OCCURRED");
            pinningFailures++;
            return true;
        }
        return false;
    }
}
