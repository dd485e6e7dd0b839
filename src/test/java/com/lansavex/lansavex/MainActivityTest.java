/*
 * Robolectric tests that drive MainActivity through its views and check the screens, saved
 * preferences, push tags and dashboard requests that follow. MainActivity keeps the date and
 * period in static fields that outlive one activity, so @Before resets them to today and the daily
 * period and clears the OneSignal tags. Every activity made by start() is recorded, and @After
 * pauses it. Tests that need live data go through openDashboard(). The expected strings and icons
 * come from the test server's state, which some tests change before triggering a reload.
 */
package com.lansavex.lansavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.net.ApiClient;
import app.net.ApiUrls;
import okhttp3.OkHttpClient;

public class MainActivityTest extends AppTest {
    /**
     * Tints the tests expect on the selected page button (GREEN) and on the other page buttons
     * (GREY), as pageButtonsShowTheirPanelAndClockTimeBands checks.
     */
    static final int GREEN = 0xFF00D419;
    static final int GREY = 0xFF9EACB4;

    @Before
    public void today() {
        // The stored month is 1-based while Calendar.MONTH is 0-based, so January (0) is saved as
        // 1; periodAndDateReloadTheDashboard relies on the range 1..12.
        Calendar now = Calendar.getInstance();
        MainActivity.year = now.get(Calendar.YEAR);
        MainActivity.month = now.get(Calendar.MONTH) + 1;
        MainActivity.day = now.get(Calendar.DAY_OF_MONTH);
        MainActivity.periodType = "d";
        // Tag assertions then see only the tags sent during the current test.
        OneSignal.tags.clear();
    }

    final List<ActivityController<MainActivity>> started = new ArrayList<>();

    MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // timers exist before the test touches them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Stops the dashboard's refresh timers, which would otherwise go on into later tests. */
    @After
    public void pauseActivities() {
        started.forEach(ActivityController::pause);
    }

    /** With a saved login: the activity opens on its dashboard and waits for the live values. */
    MainActivity openDashboard() {
        saveLogin("demo", "demo123");
        MainActivity activity = start();
        // The grid value is the first live text the tests wait on; once it is filled, the other
        // synoptic fields are read as already set.
        await(() -> activity.reteValue.getText().length() > 0);
        return activity;
    }

    static boolean tinted(ImageView view, int color) {
        // PorterDuffColorFilter compares color and mode, so a different color or mode gives false,
        // and so does a view with no filter (null).
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(view.getColorFilter());
    }

    static int imageOf(ImageView view) {
        // Robolectric's drawable shadow keeps the resource id the drawable came from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startWithSavedLoginLoadsDashboardOnLastPage() {
        saveLogin("demo", "demo123");
        // Saved page 5 is the info page, as the visible infoView and green infoButton below show.
        context.getSharedPreferences("CLICCATA", 0).edit().putInt("PaginaCliccata", 5).commit();
        MainActivity activity = start();
        // The form body starts with the credentials and ends with the period, "d" from @Before,
        // with the date fields in between.
        assertTrue(DashboardWebViewShadow.lastPost.startsWith("username=demo&password=demo123&giorno="));
        assertTrue(DashboardWebViewShadow.lastPost.endsWith("&intervallo=d"));
        assertEquals(View.INVISIBLE, activity.loginView.getVisibility());
        assertEquals(View.VISIBLE, activity.infoView.getVisibility());
        assertTrue(tinted(activity.infoButton, GREEN));
    }

    @Test
    public void loginSavesItAndLoadsThePlant() {
        MainActivity activity = start();
        activity.usernameField.setText("demo");
        activity.passwordField.setText("demo123");
        activity.loginButton.performClick();
        // Login runs asynchronously over the network; the plant tag is the wait condition, and the
        // checks after it assume the login has finished by then.
        await(() -> "1024".equals(OneSignal.tags.get("id_impianto")));
        assertEquals("demo", OneSignal.tags.get("username"));
        assertEquals("demo", context.getSharedPreferences("login", 0).getString("username", null));
        assertEquals(View.INVISIBLE, activity.loginView.getVisibility());
        assertEquals(View.VISIBLE, activity.sinotticoView.getVisibility());
        assertTrue(activity.infoButton.isEnabled());
        assertTrue(DashboardWebViewShadow.lastPost.startsWith("username=demo&password=demo123"));
    }

    @Test
    public void wrongLoginShowsErrorLabel() {
        MainActivity activity = start();
        activity.usernameField.setText("demo");
        activity.passwordField.setText("wrong");
        activity.loginButton.performClick();
        await(() -> activity.loginErrorLabel.getVisibility() == View.VISIBLE);
        // "nd" is also the value logout writes, so this passes whether the key is missing or
        // reset.
        assertEquals("nd", context.getSharedPreferences("login", 0).getString("username", "nd"));
        assertFalse(activity.sinotticoButton.isEnabled());
    }

    @Test
    public void pinningFailureShowsNetworkErrorDialog() throws Exception {
        MainActivity activity = start();
        // Replaces the private OkHttp client inside the activity's ApiClient with one whose
        // interceptor throws for every call, so any request fails with the pinning exception
        // before it reaches the server.
        Field client = ApiClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(field(activity, "apiClient"), new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new SSLPeerUnverifiedException("Certificate pinning failure!");
        }).build());
        // The fields are left empty; that does not matter because every request fails.
        activity.loginButton.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A pinning failure gives the network error dialog and not the wrong-login label, which
        // stays hidden.
        assertEquals("Errore di rete. Riprovare più tardi.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, activity.loginErrorLabel.getVisibility());
    }

    @Test
    public void logoutForgetsLoginAndTags() {
        MainActivity activity = openDashboard();
        // Sends a tag so the test can check that logout removes it.
        OneSignal.sendTag("username", "demo");
        activity.logoutButton.performClick();
        assertEquals("nd", context.getSharedPreferences("login", 0).getString("password", null));
        assertEquals(View.VISIBLE, activity.loginView.getVisibility());
        assertFalse(activity.infoButton.isEnabled());
        assertFalse(OneSignal.tags.containsKey("username"));
    }

    @Test
    public void dashboardLoginFormLogsOut() {
        // The saved password is one the server rejects, so the dashboard load brings back the
        // login view and the saved username is reset to "nd".
        saveLogin("demo", "changed");
        MainActivity activity = start();
        await(() -> activity.loginView.getVisibility() == View.VISIBLE);
        assertEquals("nd", context.getSharedPreferences("login", 0).getString("username", null));
    }

    @Test
    public void liveSynopticShowsPowersIconsAndEv() {
        MainActivity activity = openDashboard();
        // -1250 W and 3600 W are the grid and solar powers from the server's live data; the two
        // tints and the charging battery icon follow from those values.
        assertEquals("-1250 W", activity.reteValue.getText().toString());
        assertEquals("3600 W", activity.solareValue.getText().toString());
        assertTrue(tinted(activity.reteIcon, 0xFFA60001));
        assertTrue(tinted(activity.batteriaIcon, 0xFFE2BF00));
        assertEquals(R.drawable.batteriacharge, imageOf(activity.batteriaIcon));
        assertEquals(R.drawable.casaatonapp10, imageOf(activity.casaIcon));
        assertEquals(View.VISIBLE, activity.evStatusView.getVisibility());
        assertEquals(View.VISIBLE, activity.allertaMeteoButton.getVisibility());
        assertEquals("4.125 kWh", activity.eCicloEvValue.getText().toString());

        // Tapping the EV status shows the second EV value, the speed string.
        activity.evStatusView.performClick();
        assertEquals(View.VISIBLE, activity.potenzaEvValue2.getVisibility());
        assertEquals("18.5 km/h", activity.potenzaEvValue2.getText().toString());

        // stato_EV -1 hides the EV view, and a negative battery power switches the icon from
        // batteriacharge to batteriaon; the day button reloads so the new values are fetched.
        server.state.getAsJsonObject("live").addProperty("stato_EV", -1);
        server.state.getAsJsonObject("live").addProperty("pBatteria", -1500.5);
        activity.dayButton.performClick();
        await(() -> activity.evStatusView.getVisibility() == View.GONE);
        assertEquals(R.drawable.batteriaon, imageOf(activity.batteriaIcon));
        // 0 under "è_un_EV" records that the plant is no longer treated as having an EV.
        assertEquals(0, context.getSharedPreferences("CLICCATA", 0).getInt("è_un_EV", -1));
    }

    @Test
    public void formatPowerAndFirmwareRules() {
        MainActivity activity = start();
        // Below 8000 W the value is whole watts; from 8000 it is kW with fewer decimals as the
        // size grows: 8000 gives "8.00 kW", -80000 gives "-80.0 kW" and 800000 gives "800 kW".
        assertEquals("7999 W", activity.formatPower(7999));
        assertEquals("8.00 kW", activity.formatPower(8000));
        assertEquals("-80.0 kW", activity.formatPower(-80000));
        assertEquals("800 kW", activity.formatPower(800000));
        // The same serial gives 1 or 0 depending on the voltage, and the two serials answer
        // differently around 11.6, so the check depends on the serial as well as the value.
        assertEquals(1, activity.checkGridVoltage("LX2024000A71", 11.56));
        assertEquals(0, activity.checkGridVoltage("LX2024000AF1", 11.60));
        assertEquals(1, activity.checkGridVoltage("LX2024000AF1", 11.64));
        assertEquals(0, activity.checkGridVoltage("LX2024000A71", 12));
    }

    @Test
    public void historyPageShowsTotalsWithDate() {
        MainActivity activity = openDashboard();
        activity.progressButton.performClick();
        // The chart totals load after the page switch; solar text filling in is the wait
        // condition.
        await(() -> activity.solareChartValue.getText().length() > 0);
        assertEquals("18.42 kWh", activity.solareChartValue.getText().toString());
        assertEquals("66.88 %", activity.autoConsumoChartValue.getText().toString());
        assertEquals(View.VISIBLE, activity.chartView.getVisibility());
        // The date label ends with the year held in MainActivity.year.
        assertTrue(activity.dataLabel.getText().toString().endsWith("/" + MainActivity.year));
    }

    @Test
    public void infoPageSavesSerialAndShowsEvMode() {
        // Without hasSettings the settings requests fail, and the info page could not show the EV
        // mode.
        server.state.addProperty("hasSettings", true);
        MainActivity activity = openDashboard();
        activity.infoButton.performClick();
        // The EV mode icon is set last, after a network answer; both the drawable and its resource
        // are checked, because it starts out empty.
        await(() -> activity.evStateButton.getDrawable() != null
                && imageOf(activity.evStateButton) == R.drawable.normal_definitiva);
        assertEquals("LX2024000A71", activity.serialNumberValue.getText().toString());
        assertEquals("Bologna", activity.cityValue.getText().toString());
        // The activity stores the serial under SNSALVATO in this preferences file; the
        // notification test reads the same entry.
        assertEquals("LX2024000A71", context.getSharedPreferences("", 0).getString("SNSALVATO", null));
        assertTrue(activity.evButton.isEnabled());
    }

    @Test
    public void weatherButtonAndPanel() {
        MainActivity activity = openDashboard();
        // The fifth forecast label is filled last, so the weather button and icons are set by
        // then.
        await(() -> activity.forecastLabel5.getText().length() > 0);
        assertEquals(activity.getString(R.string.ow01d), activity.meteoButton.getText().toString());
        assertEquals(activity.getString(R.string.ow10d), activity.forecastIcon4.getText().toString());
        assertEquals("nuvoloso", activity.forecastLabel5.getText().toString());
        // meteoButton shows meteoView, and hideMeteoButton hides it again.
        activity.meteoButton.performClick();
        assertEquals(View.VISIBLE, activity.meteoView.getVisibility());
        activity.hideMeteoButton.performClick();
        assertEquals(View.INVISIBLE, activity.meteoView.getVisibility());
    }

    @Test
    public void pageButtonsShowTheirPanelAndClockTimeBands() {
        MainActivity activity = openDashboard();
        activity.clockButton.performClick();
        assertEquals(View.VISIBLE, activity.clockView.getVisibility());
        assertEquals(View.INVISIBLE, activity.sinotticoView.getVisibility());
        assertTrue(tinted(activity.clockButton, GREEN));
        assertTrue(tinted(activity.sinotticoButton, GREY));
        // The clock page is stored as page 3 in PaginaCliccata and loads the web view's sezione2
        // section.
        assertEquals(3, context.getSharedPreferences("CLICCATA", 0).getInt("PaginaCliccata", 0));
        assertEquals(View.VISIBLE, activity.fasceButton.getVisibility());
        // The date is today (set in @Before), so there is no later day to go to and the next
        // button stays hidden.
        assertEquals(View.INVISIBLE, activity.nextButton.getVisibility());
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("showSezioneWA('sezione2')"));

        // The first tap on the bands button dims the solar label to 0.2 and runs
        // Index.showFasce(); the second tap restores full opacity and runs Index.hideFasce().
        activity.fasceButton.performClick();
        assertEquals(0.2f, activity.solareClockLabel.getAlpha(), 0.001);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("Index.showFasce()"));
        activity.fasceButton.performClick();
        assertEquals(1f, activity.solareClockLabel.getAlpha(), 0.001);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("Index.hideFasce()"));

        activity.sinotticoButton.performClick();
        assertEquals(View.VISIBLE, activity.sinotticoView.getVisibility());
        // The bands button is shown only on the clock page.
        assertEquals(View.INVISIBLE, activity.fasceButton.getVisibility());
    }

    @Test
    public void periodAndDateReloadTheDashboard() {
        MainActivity activity = openDashboard();
        activity.progressButton.performClick();
        // Switching to the monthly period reposts with intervallo=m.
        activity.monthButton.performClick();
        assertTrue(DashboardWebViewShadow.lastPost.endsWith("&intervallo=m"));
        assertEquals(View.INVISIBLE, activity.nextButton.getVisibility());

        int month = MainActivity.month;
        activity.prevButton.performClick();
        // Going back one month wraps from January to 12 and moves the day to 1; the next button
        // appears because the date is now in the past.
        assertEquals(month == 1 ? 12 : month - 1, MainActivity.month);
        assertEquals(1, MainActivity.day);
        assertTrue(DashboardWebViewShadow.lastPost.contains("&mese=" + MainActivity.month + "&"));
        assertEquals(View.VISIBLE, activity.nextButton.getVisibility());
        activity.nextButton.performClick();
        assertEquals(month, MainActivity.month);

        activity.calendarButton.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The listener is called directly, as if a date had been chosen in the picker.
        DatePickerDialog.OnDateSetListener listener = ((ShadowDatePickerDialog) shadowOf(picker)).getOnDateSetListenerCallback();
        // A date a year ahead leaves the month as it was.
        listener.onDateSet(picker.getDatePicker(), MainActivity.year + 1, 0, 1);
        assertEquals(month, MainActivity.month);
        // The picker's month is 0-based: 4 is posted as mese=5 with day 17 and year 2020.
        listener.onDateSet(picker.getDatePicker(), 2020, 4, 17);
        assertEquals(17, MainActivity.day);
        assertTrue(DashboardWebViewShadow.lastPost.contains("&giorno=17&mese=5&anno=2020&intervallo=m"));
    }

    @Test
    public void sessionRefreshKeepsTheCookie() {
        MainActivity activity = openDashboard();
        // No session cookie exists after the dashboard opens; it appears only with the refresh.
        assertEquals(null, CookieManager.getInstance().getCookie(ApiUrls.BASE_URL));
        // Advancing the main looper by 15 minutes runs the delayed session refresh, which stores
        // the server's PHPSESSID cookie.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        await(() -> CookieManager.getInstance().getCookie(ApiUrls.BASE_URL) != null);
        assertTrue(CookieManager.getInstance().getCookie(ApiUrls.BASE_URL).startsWith("PHPSESSID="));
    }

    @Test
    public void energySavingAfterTwoMinutesWithoutInput() throws Exception {
        server.state.getAsJsonObject("live").addProperty("wifi", 0);
        MainActivity activity = openDashboard();
        // The inactivity timer's one task: due in two minutes, run now.
        Object queue = field(activity.inactivityTimer, "queue");
        TimerTask task = ((TimerTask[]) field(queue, "queue"))[1];
        Field next = TimerTask.class.getDeclaredField("nextExecutionTime");
        next.setAccessible(true);
        // Some time has passed since scheduling, so a task due in two minutes is between 110 and
        // 120 seconds away.
        long due = (long) next.get(task) - System.currentTimeMillis();
        assertTrue(due > 110_000 && due <= 120_000);
        task.run();
        await(() -> activity.energySavingView.getVisibility() == View.VISIBLE);
        // Cleared so that the assertion below sees only a post sent after the touch.
        DashboardWebViewShadow.lastPost = null;
        long now = SystemClock.uptimeMillis();
        // Any touch leaves energy saving and reloads the dashboard with a new post.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.INVISIBLE, activity.energySavingView.getVisibility());
        assertNotNull(DashboardWebViewShadow.lastPost);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field inherited from a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void tappedNotificationOpensWeatherAlertOrMain() throws Exception {
        MainActivity activity = start();
        context.getSharedPreferences("", 0).edit().putString("SNSALVATO", "LX2024000A71").commit();
        // With a serial saved, a notification whose data has allertaMeteo "1" opens AllertaMeteo;
        // one with no data opens MainActivity.
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(
                new OSNotification(null, null, new JSONObject("{\"allertaMeteo\":\"1\"}"), 0)));
        // getNextStartedActivity takes each started intent once, in order, so the second check
        // sees only the second notification's intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllertaMeteo.class.getName(), next.getComponent().getClassName());
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(
                new OSNotification(null, null, null, 0)));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
