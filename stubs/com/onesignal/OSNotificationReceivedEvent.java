// Stand-in for OneSignal's OSNotificationReceivedEvent: a received notification, completed by the app's extension.
package com.onesignal;

public class OSNotificationReceivedEvent {

    public OSNotification d;
    // What complete() was called with (null until then).
    public OSNotification completed;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.d = notification;
    }

    public void complete(OSNotification notification) {
        completed = notification;
    }
}
