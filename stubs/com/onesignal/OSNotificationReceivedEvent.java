// Stand-in for OneSignal's OSNotificationReceivedEvent: a received notification, completed by the app's extension.
package com.onesignal;

public class OSNotificationReceivedEvent {

    private final OSNotification notification;
    // What complete() was called with (null until then).
    public OSNotification completed;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /**
     * Only records the notification; OneSignal would then display it, or show nothing when given
     * null.
     */
    public void complete(OSNotification notification) {
        completed = notification;
    }
}
