// Stand-in for OneSignal's OSNotification: a received notification's additional data and sent time.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    // Sent time, in seconds.
    public long y;
    private final JSONObject additionalData;

    public OSNotification(JSONObject additionalData, long sentTime) {
        this.additionalData = additionalData;
        this.y = sentTime;
    }

    // The additional data, or null.
    public JSONObject d() {
        return additionalData;
    }

    @Override
    public String toString() {
        return "OSNotification{additionalData=" + additionalData + ", sentTime=" + y + "}";
    }
}
