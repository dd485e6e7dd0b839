/*
 * Tests ApiClient and RequestSequencer against the test server, gathering each request's answer
 * through the ok and failed callbacks, which append to two lists. @Before makes a fresh client,
 * creates a plain activity, builds the sequencer on it and only then starts the activity. last()
 * waits for exactly one callback and hands back its success. The tests cover the answer each
 * request chain passes on, retries three seconds apart, giving up after twenty failures, holding a
 * result while the activity is stopped, and the client's own calls, cancellation and pinning
 * check.
 */
package com.lansavex.lansavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.net.ApiClient;
import app.net.ApiUrls;
import app.net.RequestSequencer;

public class NetworkTest extends AppTest {
    /**
     * Strings handed to the success and failure callbacks; last() and the tests remove them as
     * they read them.
     */
    final List<String> ok = new ArrayList<>();
    final List<String> failed = new ArrayList<>();
    ApiClient client;
    ActivityController<Activity> controller;
    RequestSequencer sequencer;

    @Before
    public void startedActivity() {
        client = new ApiClient(context);
        controller = Robolectric.buildActivity(Activity.class).create();
        // The sequencer is built between create() and start();
        // resultWaitsWhileItsActivityIsStopped stops and restarts this same controller.
        sequencer = new RequestSequencer(controller.get().getApplication(), controller.get(), client);
        controller.start();
    }

    static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments are read as key, value pairs: map("sn", "X") gives {sn=X}; an odd count throws
        // ArrayIndexOutOfBoundsException on i + 1, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The last response of the run, once it succeeds. */
    String last() {
        await(() -> ok.size() + failed.size() == 1);
        // A failure ends the test with the failure strings as its message; on success the string
        // is removed so the next request starts from empty lists.
        assertTrue(failed.toString(), failed.isEmpty());
        return ok.remove(0);
    }

    @Test
    public void everyRunPassesItsLastResponse() {
        // With settings present, every chain below succeeds on its first attempt.
        server.state.addProperty("hasSettings", true);
        HashMap<String, String> sn = map("sn", "LX2024000A71");
        sequencer.startCheckUserEmail(map("username", "demo"), ok::add, failed::add);
        assertEquals("{\"id_impianto\":1024}", last());
        sequencer.startUpdateFlag(map("username", "demo", "colonna", "abilita_allerta_meteo", "abilitazione", "1"), ok::add, failed::add);
        assertEquals("{\"abilita_allerta_meteo\":1,\"abilita_notifiche_allerta_meteo\":0}", last());
        sequencer.startNotifications(map("username", "demo"), ok::add, failed::add);
        assertTrue(last().contains("\"abilita_allerta_meteo\":1"));
        HashMap<String, Object> body = new HashMap<>();
        body.put("ra_ev_modo", 3);
        sequencer.startSetTShift(sn, body, ok::add, failed::add);
        assertTrue(last().contains("\"ra_ev_modo\":3"));
        sequencer.startCheckTShift(sn, ok::add, failed::add);
        assertTrue(last().contains("\"ra_ev_modo\":3"));
        sequencer.startRefresh(sn, ok::add, failed::add);
        assertEquals("success", last());
        sequencer.startInsertManualEvents(map("sn", "LX2024000A71", "dataEvento", "2026-12-20", "startTime", "2026-12-20 10:00:00", "durata", "120"),
                ok::add, failed::add);
        assertEquals("success", last());
        // The manual event is stored in the server state, then deleted, which leaves it JSON null.
        assertEquals("2026-12-20 10:00:00", server.state.getAsJsonObject("manualEvent").get("startTime").getAsString());
        sequencer.startDeleteManualEvents(sn, ok::add, failed::add);
        assertEquals("success", last());
        assertTrue(server.state.get("manualEvent").isJsonNull());
    }

    @Test
    public void failingRequestIsRetriedEveryThreeSeconds() {
        sequencer.startCheckTShift(map("sn", "LX2024000A71"), ok::add, failed::add);
        // The failure is handled once its retry is scheduled.
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // The retry is three seconds after the failure, less the little time that has passed.
        assertTrue(due > 2900 && due <= 3000);
        server.state.addProperty("hasSettings", true);
        // Settings are turned on first; idling to 1 ms before the retry runs nothing, and the last
        // millisecond runs it and succeeds with the default ra_ev_modo 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - 1));
        assertTrue(ok.isEmpty() && failed.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(last().contains("\"ra_ev_modo\":2"));
    }

    @Test
    public void givesUpAfterTwentyFailures() {
        sequencer.startCheckTShift(map("sn", "LX2024000A71"), ok::add, failed::add);
        int retries = 0;
        while (true) {
            // Waits for the failure, then for the retry it schedules.
            await(() -> !failed.isEmpty()
                    || shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
            if (!failed.isEmpty()) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            retries++;
        }
        // The first attempt plus 19 retries makes twenty failures, and only then is the
        // connection_error string passed on.
        assertEquals(19, retries);
        assertEquals(context.getString(R.string.connection_error), failed.get(0));
        assertTrue(ok.isEmpty());
    }

    @Test
    public void resultWaitsWhileItsActivityIsStopped() throws Exception {
        sequencer.startCheckUserEmail(map("username", "demo"), ok::add, failed::add);
        // Idling the looper sends the request before the activity stops.
        shadowOf(Looper.getMainLooper()).idle();
        controller.stop();
        // ServiceEvent is looked up by name; its sticky copy on the default EventBus shows the
        // result arrived while the activity was stopped.
        Class<?> eventType = Class.forName("app.net.ServiceEvent");
        await(() -> EventBus.getDefault().getStickyEvent(eventType) != null);
        assertTrue(ok.isEmpty());
        // Restarting the activity delivers the held result to the callback.
        controller.start();
        assertEquals("{\"id_impianto\":1024}", last());
    }

    @Test
    public void clientCallsAndTheirErrors() {
        client.getWithParams(ApiUrls.checkUserEmailUrl, map("username", "demo"), ok::add, failed::add);
        assertEquals("{\"id_impianto\":1024}", last());
        HashMap<String, Object> login = new HashMap<>();
        login.put("username", "demo");
        login.put("password", "wrong");
        client.postFormData(ApiUrls.authWaUrl, login, ok::add, failed::add);
        await(() -> failed.size() == 1);
        // A rejected login reaches the failure callback with the body "false".
        assertEquals("false", failed.remove(0));

        HashMap<String, Object> settings = new HashMap<>();
        settings.put("ra_ev_soc_min", 40);
        client.postJson(ApiUrls.setTShiftUrl, map("sn", "LX2024000A71"), settings, ok::add, failed::add);
        assertEquals("success", last());
        // The JSON body changes the server's stored settings.
        assertEquals(40, server.state.getAsJsonObject("settings").get("ra_ev_soc_min").getAsInt());

        login.put("password", "demo123");
        client.postFormData(ApiUrls.indexWaUrl, login, ok::add, failed::add);
        // A correct login to the index page returns the page HTML and leaves the session cookie in
        // the WebView CookieManager.
        assertTrue(last().contains("id=\"sezione5\""));
        assertTrue(CookieManager.getInstance().getCookie(ApiUrls.BASE_URL).startsWith("PHPSESSID="));

        client.getWithParams(ApiUrls.checkUserEmailUrl, map("username", "demo"), ok::add, failed::add);
        // cancelAll() aborts the pending call, which fails with a message containing "Canceled".
        client.cancelAll();
        await(() -> failed.size() == 1);
        assertTrue(failed.get(0).contains("Canceled"));

        // isPinningError takes the error text, such as the message used in the pinning test.
        assertTrue(client.isPinningError("javax.net.ssl.SSLPeerUnverifiedException: Certificate pinning failure!"));
        assertFalse(client.isPinningError("java.net.ConnectException: Failed to connect"));
    }
}
