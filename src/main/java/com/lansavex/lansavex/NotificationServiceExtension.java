/*
 * Saves each incoming OneSignal notification into a local history kept as JSON text under
 * "notificationsHistory" in the private "notifications" preferences. It parses the stored list
 * with JsonStore and the NotificationListTypeToken type, adds a NotificationRecord at the front,
 * trims the list, and writes it back. Afterwards it logs the notification and completes the event
 * with it.
 */
package com.lansavex.lansavex;

import common.NotificationListTypeToken;
import common.NotificationRecord;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Date;

import json.JsonStore;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler
{
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event)
    {
        OSNotification notification = event.getNotification();

        SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

        JsonStore js = new JsonStore();
        // With nothing stored yet, the empty string default is what gets parsed; the next line
        // starts a new list if parsing yields null.
        ArrayList<NotificationRecord> notifications = js.getT(prefs.getString("notificationsHistory",""), new NotificationListTypeToken().type);
        if (notifications == null) notifications = new ArrayList<NotificationRecord>();
        NotificationRecord record = new NotificationRecord();
        record.title = notification.getTitle();
        record.body = notification.getBody();
        // The sent time is multiplied by 1000 to convert seconds into the milliseconds Date
        // expects; for example, 60 becomes 60000.
        record.date = new Date(notification.getSentTime() * 1000L);

        // Inserting at index 0 keeps the newest first, so trimming at index 100 discards the
        // oldest entries.
        notifications.add(0,record);
        // Keep at most the 100 most recent entries.
        while (notifications.size() > 100)
            notifications.remove(100);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("notificationsHistory", js.toJson(notifications));
        // commit writes synchronously, so the history is saved before the event completes.
        editor.commit();

        Log.i("NotificationServiceExtension", "Received Notification: " + notification.toString());

        event.complete(notification);
    }
}
