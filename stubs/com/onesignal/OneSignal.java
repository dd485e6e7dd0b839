// Stand-in for OneSignal's SDK entry point (push notifications): keeps what the app sets, sends nothing.
// Its state is public so a test can read it and play the push service's part.
package com.onesignal;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {

    public static String appId;
    public static OSNotificationOpenedHandler notificationOpenedHandler;
    public static final Map<String, String> tags = new HashMap<>();

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }

    // Plays the push service's part: hands one received notification to the extension that the
    // app's manifest names in its meta-data, as the SDK does, and returns the event.
    public static OSNotificationReceivedEvent notificationReceived(Context context, OSNotification notification) throws Exception {
        String name = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.onesignal.NotificationServiceExtension");
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
        ((OSRemoteNotificationReceivedHandler) Class.forName(name).getDeclaredConstructor().newInstance())
                .remoteNotificationReceived(context, event);
        return event;
    }

    // Nothing to start: there is no service.
    public static void initWithContext(Context context) {
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    /**
     * Only keeps the pair in the map; OneSignal sends tags to its servers.
     */
    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
    }
}
