/*
 * Checks two pieces of the app outside MainActivity. A received OneSignal notification is
 * completed with itself and added in front of a JSON history in preferences, which is capped at
 * 100 entries. FirstFragment and SecondFragment replace each other through their buttons, hosted
 * in a plain FragmentActivity. SecondFragment's view binding fails with a message that names the
 * missing view.
 */
package com.lansavex.lansavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import common.NotificationListTypeToken;
import common.NotificationRecord;
import json.JsonStore;

public class NotificationsAndFragmentsTest extends AppTest {

    @Test
    public void receivedNotificationsKeepTheLatestHundred() throws Exception {
        for (int i = 0; i < 101; i++) {
            // The last argument is a time in seconds; the stored record's date is in milliseconds,
            // so 1_700_000_000 becomes 1_700_000_000_000.
            OSNotificationReceivedEvent event = OneSignal.notificationReceived(context,
                    new OSNotification("Allerta meteo " + i, "Temporale in arrivo", null, 1_700_000_000L + i));
            assertSame(event.getNotification(), event.completed);
            String history = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("notificationsHistory", "");
            // The history grows by one per notification until it reaches 100; both the 100th and
            // the 101st leave it at 100.
            assertEquals(Math.min(i + 1, 100), new JSONArray(history).length());
            // The newest record is at index 0, parsed back through the type token into a list of
            // NotificationRecord.
            NotificationRecord latest = new JsonStore().<ArrayList<NotificationRecord>>getT(history, new NotificationListTypeToken().type).get(0);
            assertEquals("Allerta meteo " + i, latest.title);
            assertEquals("Temporale in arrivo", latest.body);
            assertEquals((1_700_000_000L + i) * 1000, latest.date.getTime());
        }
    }

    @Test
    public void fragmentButtonsSwitchBetweenThem() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        FirstFragment first = new FirstFragment();
        host.getSupportFragmentManager().replace(container.getId(), first);
        assertTrue(container.getChildAt(0) instanceof ConstraintLayout);

        // The first fragment's button replaces it with the second: its binding is cleared, and
        // only the second fragment's view is left in the container.
        container.findViewById(R.id.button_first).performClick();
        assertNull(first.binding);
        assertTrue(first.mCalled);
        assertEquals(1, container.getChildCount());
        assertTrue(container.findViewById(R.id.textview_second) != null);

        // The second fragment's button brings the first back and removes the second's views.
        container.findViewById(R.id.button_second).performClick();
        assertTrue(container.findViewById(R.id.textview_first) != null);
        assertNull(container.findViewById(R.id.button_second));
    }

    @Test
    public void missingViewFailsNamingIt() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An inflater that always returns an empty ConstraintLayout; cloneInContext returns itself
        // so a cloned inflater keeps this behaviour.
        LayoutInflater emptyLayout = new LayoutInflater(host) {
            @Override
            public LayoutInflater cloneInContext(Context context) {
                return this;
            }

            @Override
            public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
                return new ConstraintLayout(host);
            }
        };
        try {
            new SecondFragment().onCreateView(emptyLayout, null, null);
            fail();
        } catch (NullPointerException e) {
            // The binding reports the missing view by its full resource name.
            assertEquals("Missing required view with ID: com.lansavex.lansavex:id/button_second", e.getMessage());
        }
    }
}
