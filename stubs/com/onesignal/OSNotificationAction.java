// Stand-in for OneSignal's OSNotificationAction: the action taken on a tapped notification.
package com.onesignal;

public class OSNotificationAction {

    /**
     * Lacks ActionTaken, which OneSignal's enum has for a tapped action button.
     */
    public enum ActionType { Opened }

    // Always a plain open here.
    public ActionType getType() {
        return ActionType.Opened;
    }
}
