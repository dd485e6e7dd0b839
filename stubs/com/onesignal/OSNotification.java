// Stand-in for OneSignal's OSNotification: a received notification's title, body, additional data and sent time.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    private final String title;
    private final String body;
    private final JSONObject additionalData;
    private final long sentTime;

    public OSNotification(String title, String body, JSONObject additionalData, long sentTime) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
        this.sentTime = sentTime;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    // The additional data, or null.
    public JSONObject getAdditionalData() {
        return additionalData;
    }

    // Sent time, in seconds.
    public long getSentTime() {
        return sentTime;
    }

    @Override
    public String toString() {
        return "OSNotification{additionalData=" + additionalData + ", sentTime=" + sentTime + "}";
    }
}
