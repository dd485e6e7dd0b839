// Stand-in for OneSignal's OSNotificationOpenedResult: a tapped notification and the action taken.
package com.onesignal;

public class OSNotificationOpenedResult {

    // The action taken on the notification.
    public static class Action {
        // The action type: always a plain open here.
        public String a() {
            return "Opened";
        }
    }

    private final OSNotification notification;
    private final Action action = new Action();

    public OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public Action d() {
        return action;
    }

    public OSNotification e() {
        return notification;
    }
}
