/*
 * Registered through AppTest's @Config, this shadow turns WebView's postUrl into a real HTTP POST
 * and keeps the answer's HTML in the static page. It answers evaluateJavascript from that HTML: a
 * #sezioneN selector in the script gets that div's text, a .login-form check gets 1 or 0, and
 * anything else gets null. Results are posted to the main looper, so tests see them only after it
 * idles.
 */
package com.lansavex.lansavex;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the WebView's part, which Robolectric leaves out: posts the dashboard form to the server
 * and answers the page's scripts with the text of its sections.
 */
@Implements(WebView.class)
public class DashboardWebViewShadow extends ShadowWebView {
    /**
     * Static, so the last page outlives any one WebView and is read by every later script.
     */
    static String page = "";
    static String lastPost;

    @Implementation
    protected void postUrl(String url, byte[] postData) throws Exception {
        lastPost = new String(postData, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST instead of a GET.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(postData);
        }
        // getInputStream throws on an error status, and page then keeps its previous HTML.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            page = body.toString("UTF-8");
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String value = "null";
        Matcher section = Pattern.compile("#(sezione\\d)").matcher(script);
        if (section.find()) {
            // DOTALL lets the text span lines, and the lazy match stops at the first closing div
            // after that id.
            Matcher text = Pattern.compile("id=\"" + section.group(1) + "\"[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(page);
            // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<"; the result is
            // quoted as a JSON string literal, and a section missing from the page gives a quoted
            // empty string.
            value = JSONObject.quote(text.find() ? text.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "");
        } else if (script.contains(".login-form")) {
            // Answered unquoted, so the value parses as a JSON number.
            value = page.contains("login-form") ? "1" : "0";
        }
        if (callback != null) {
            String result = value;
            // The callback runs later on the main thread, not inside this call.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
        }
    }
}
