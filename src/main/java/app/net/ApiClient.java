/*
 * Sends GET, form POST and JSON POST requests asynchronously through one OkHttp client and returns
 * each outcome as a string on the main thread. Each public method builds a no-cache request and
 * adds the WebView CookieManager's cookie for that URL when one exists; execute then enqueues it.
 * A result counts as success only when the HTTP status is successful, a body exists, and the body
 * text is neither "false" nor "error" in any case. Otherwise onError receives the body, "false" or
 * a failure's stack trace. A response from the index URL replaces every stored cookie with its
 * Set-Cookie header.
 */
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
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CacheControl;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    private Context context;
    private OkHttpClient httpClient;

    private final String SUCCESS = "success";
    private final String FALSE = "false";
    private final String ERROR = "error";

    private final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    //Pinning related
    private final boolean allowRetry = false;
    /**
     * Incremented only inside isPinningError, once per failure whose stack trace names
     * SSLPeerUnverifiedException.
     */
    private int pinningFailures = 0;

    public ApiClient(Context context){
        this.context = context;

        // A connection to the pinned host fails unless its certificate chain matches the pin; that
        // failure reaches onFailure as an SSLPeerUnverifiedException.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("www.service.example", "sha256/wK/ZYN8EOXY0/HJndeH4Lr49EaA94n+zVQsLbM9g3Xs=")
                .build();
        httpClient = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .build();
    }

    private boolean isPinningRetryAllowed() {
        return allowRetry && pinningFailures == 1;
    }

    public void cancelAll(){
        httpClient.dispatcher().cancelAll();
    }

    private void execute(Request request, ResultCallback<String> onSuccess, ResultCallback<String> onError){
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v("TEST___", "onFailure");
                String stackTrace = Log.getStackTraceString(e);

                // isPinningError must be evaluated first, because it increments pinningFailures
                // and the retry rule checks for a count of exactly 1. A retry also replaces
                // httpClient with a client that has no pinner, for this call and for every later
                // call.
                if(isPinningError(stackTrace) && isPinningRetryAllowed()){
                    httpClient = new OkHttpClient();
                    execute(request, onSuccess, onError);
                    return;
                }

                postResult(stackTrace, onError);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.v("TEST___", "onResponse");

                String fullUrl = response.request().url().toString();
                // Exact string match, so the index URL with any query string appended does not
                // count as a match.
                if (fullUrl.equals(ApiUrls.indexWaUrl)) {
                    if (response.headers().get("Set-Cookie") != null) {
                        CookieManager.getInstance().removeAllCookie();
                        CookieManager.getInstance().setCookie(ApiUrls.BASE_URL, response.headers().get("Set-Cookie"));
                    }
                }

                // Starts as "false", so a non-2xx status, a missing body or an IOException while
                // reading all reach onError with the text "false".
                String val = FALSE;
                boolean isSuccess = false;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        val = response.body().string();
                        isSuccess = !val.equalsIgnoreCase(FALSE) && !val.equalsIgnoreCase(ERROR);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.body() != null) {
                    // The body is closed without being read so its connection is released.
                    response.body().close();
                }

                ResultCallback<String> resultCallback = isSuccess ? onSuccess : onError;
                postResult(val, resultCallback);
            }
        });
    }

    private void enqueueWithCookie(String url, RequestBody body, ResultCallback<String> onSuccess, ResultCallback<String> onError){
        String cookie = CookieManager.getInstance().getCookie(url);
        // The two branches differ only in the Cookie header, which is added when CookieManager
        // holds a cookie for this URL.
        Request.Builder builder = cookie != null ?
                new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(url).post(body).addHeader("Cookie", cookie) :
                new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(url).post(body);
        Request request = builder.build();
        execute(request, onSuccess, onError);
    }

    private String buildUrl(String baseUrl, HashMap<String, String> headers){
        String url = baseUrl;
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }
        return url;
    }

    private static void deliver(ResultCallback callback, String value){
        callback.onResult(value);
    }

    private void postResult(String value, ResultCallback<String> callback){
        Log.v("RequestResponse", "Response value: "+value);

        // OkHttp callbacks arrive on its own threads, so the result is posted to the main looper;
        // every callback therefore runs on the UI thread.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = () -> deliver(callback, value);
        Log.d("RequestResponseDbg", "" + mainHandler.post(myRunnable));
    }

    public void getWithParams(String baseUrl, HashMap<String, String> headers, ResultCallback<String> onSuccess, ResultCallback<String> onError) {
        String cookie = CookieManager.getInstance().getCookie(baseUrl);

        String url = buildUrl(baseUrl, headers);

        Request.Builder builder = cookie != null ?
                new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(url).get().addHeader("Cookie", cookie) :
                new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(url).get();
        Request request = builder.build();

        execute(request, onSuccess, onError);
    }

    /**
     * Every value must be non-null, because each one is converted with toString.
     */
    public void postFormData(String url, HashMap<String, Object> parameters, ResultCallback<String> onSuccess, ResultCallback<String> onError) {
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : parameters.keySet()) {
            builder.add(key, parameters.get(key).toString());
        }
        RequestBody body = builder.build();

        enqueueWithCookie(url, body, onSuccess, onError);
    }

    /**
     * The headers map goes into the query string and the parameters map becomes the JSON body.
     */
    public void postJson(String url, HashMap<String, String> headers, HashMap<String, Object> parameters, ResultCallback<String> onSuccess, ResultCallback<String> onError) {
        url = buildUrl(url, headers);
        JSONObject json = new JSONObject(parameters);
        RequestBody body = RequestBody.create(jsonMediaType, json.toString());

        enqueueWithCookie(url, body, onSuccess, onError);
    }

    /**
     * Matches on the exception class name anywhere in the trace text, so a wrapped cause also
     * counts. Each match increments pinningFailures.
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
