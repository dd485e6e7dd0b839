// Stand-in for OneSignal's SDK entry point (push notifications): keeps what the app sets, sends and receives nothing.
// Its state is public so a test can read it and play the push service's part.
package com.onesignal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {

    public static String appId;
    public static OSNotificationOpenedHandler notificationOpenedHandler;
    public static final Map<String, String> tags = new HashMap<>();

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    // Nothing to start: there is no service.
    public static void initWithContext(Context context) {
    }

    // Sets the app id.
    public static void F1(String id) {
        appId = id;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    // Sends a tag.
    public static void C1(String key, String value) {
        tags.put(key, value);
    }

    // Deletes a tag.
    public static void E(String key) {
        tags.remove(key);
    }
}
