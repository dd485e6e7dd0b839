/*
 * Drives the AllertaMeteo screen under Robolectric against the local PlantServer. Each test seeds
 * server.state (hasSettings, settings, account flags, manualEvent), opens the activity, and clicks
 * views and dialog buttons. It then checks both the screen and what the app wrote back into
 * server.state. Waits go through AppTest's await, because requests run on real threads while the
 * main looper stays paused.
 */
package com.lansavex.lansavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.net.ApiUrls;

public class AllertaMeteoTest extends AppTest {
    /**
     * Set by open(), or directly by tests whose screen never finishes loading.
     */
    AllertaMeteo activity;

    @Before
    public void savedPlant() {
        saveLogin("demo", "demo123");
        // The field is static and each test gets a new Application, so it is pointed at this
        // test's CLICCATA preferences every time; the page that btGrafico saves lands there.
        MainActivity.cliccataPrefs = context.getSharedPreferences("CLICCATA", 0);
        // commit writes synchronously, so the serial, paese and allertaMeteoAuto are stored before
        // any activity is built; a test may overwrite paese afterwards.
        context.getSharedPreferences("", 0).edit().putString("SNSALVATO", "LX2024000A71")
                .putString("allertaMeteoAuto", "1").putString("paese", "IT").commit();
    }

    JsonObject settings() {
        // Returns the object held inside server.state, so properties added before open() change
        // what the server answers, and reads made afterwards show what the app wrote.
        return server.state.getAsJsonObject("settings");
    }

    void open() {
        // setup() takes the activity through create, start and resume, which starts its requests.
        activity = Robolectric.buildActivity(AllertaMeteo.class).setup().get();
        // The screen counts as loaded once the progress overlay is gone and a duration has been
        // filled in.
        await(() -> activity.findViewById(R.id.progressBarHolder).getVisibility() == View.GONE
                && text(R.id.editDurata).length() > 0);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(AlertDialog dialog, int button) {
        // Idling afterwards runs the dialog's listener, and anything it posted, before the test
        // checks the result.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The duration is stored in minutes and shown in hours, so 120 shows as 2; the stored
     * date-time is split into a date and hours:minutes with the seconds dropped, and
     * funzione_evento 7 reads as ON with the deactivate button shown.
     */
    @Test
    public void openFillsEventAndSwitchesFromServer() {
        server.state.addProperty("hasSettings", true);
        settings().addProperty("data_evento", "2026-12-20 10:30:00");
        settings().addProperty("durata_evento", 120);
        settings().addProperty("funzione_evento", 7);
        server.state.getAsJsonObject("account").addProperty("abilita_notifiche_allerta_meteo", 1);
        open();
        // Only the notifications flag is set in account, so the notifications switch turns on and
        // the activate switch stays off.
        await(() -> ((Switch) activity.findViewById(R.id.checkbox_notifiche)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.checkbox_attiva)).isChecked());
        assertEquals("2026-12-20", text(R.id.txtData));
        assertEquals("10:30", text(R.id.txtOra));
        assertEquals("2", text(R.id.editDurata));
        assertEquals("ON", text(R.id.txtStato));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btDisattiva).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sottotitoloAllertaMeteo).getVisibility());
        // The session refresh runs on resume and keeps the dashboard's cookie.
        await(() -> CookieManager.getInstance().getCookie(ApiUrls.BASE_URL) != null);
    }

    /**
     * Without hasSettings the server holds no settings, so the screen opens with the FirstOpening
     * dialog, a default of 2 hours and the synchronize button hidden.
     */
    @Test
    public void firstOpeningFillsDefaultsAndSaysSo() {
        // Overwrites the paese saved in savedPlant before the activity reads it.
        context.getSharedPreferences("", 0).edit().putString("paese", "DE").commit();
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.FirstOpening), shadowOf(dialog).getMessage().toString());
        assertEquals("2", text(R.id.editDurata));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btSynchronize).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sottotitoloAllertaMeteo).getVisibility());
        // With no settings on the server there is nothing to send the event with.
        activity.findViewById(R.id.btAttiva).performClick();
        // Only confirming the activation reaches the settings check, which then reports
        // dati_non_validi.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dati_non_validi),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Each switch writes only its own account flag: turning on the activate switch sets
     * abilita_allerta_meteo to 1 and leaves abilita_notifiche_allerta_meteo at 0.
     */
    @Test
    public void switchWritesItsFlagAndShowsServerState() {
        server.state.addProperty("hasSettings", true);
        open();
        Switch attiva = activity.findViewById(R.id.checkbox_attiva);
        attiva.performClick();
        await(() -> server.state.getAsJsonObject("account").get("abilita_allerta_meteo").getAsInt() == 1
                && activity.findViewById(R.id.progressBarHolder).getVisibility() == View.GONE);
        assertTrue(attiva.isChecked());
        assertEquals(0, server.state.getAsJsonObject("account").get("abilita_notifiche_allerta_meteo").getAsInt());
    }

    /**
     * Activation trace: 30 hours entered become 30 × 60 = 1800 minutes. That value goes to
     * settings.durata_evento and, as a string, to manualEvent.durata, with funzione_evento set to
     * 7. Deactivation sets manualEvent back to JSON null and funzione_evento to 0.
     */
    @Test
    public void activateThenDeactivateAntiBlackout() {
        server.state.addProperty("hasSettings", true);
        open();
        // A toggled switch must leave the event's settings in place.
        ((Switch) activity.findViewById(R.id.checkbox_notifiche)).performClick();
        await(() -> server.state.getAsJsonObject("account").get("abilita_notifiche_allerta_meteo").getAsInt() == 1
                && activity.findViewById(R.id.progressBarHolder).getVisibility() == View.GONE);
        ((EditText) activity.findViewById(R.id.editDurata)).setText("30");
        // 30 hours is one day and six hours, so the computed text starts with the day count padded
        // to two digits.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtOreMinutiCalcolati).getVisibility());
        assertTrue(text(R.id.txtOreMinutiCalcolati).startsWith("01" + activity.getString(R.string.SiglaGiorni)));
        activity.findViewById(R.id.btAttiva).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // manualEvent starts out as JSON null in server.state, so a non-null value means the
        // insert reached the server.
        await(() -> !server.state.get("manualEvent").isJsonNull());
        assertEquals(7, settings().get("funzione_evento").getAsInt());
        assertEquals(1800, settings().get("durata_evento").getAsInt());
        JsonObject event = server.state.getAsJsonObject("manualEvent");
        assertEquals("1800", event.get("durata").getAsString());
        // The event's start is the shown date and time with ":00" seconds appended.
        assertEquals(text(R.id.txtData) + " " + text(R.id.txtOra) + ":00", event.get("startTime").getAsString());
        await(() -> activity.findViewById(R.id.progressBarHolder).getVisibility() == View.GONE);
        assertEquals("ON", text(R.id.txtStato));

        activity.findViewById(R.id.btDisattiva).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> server.state.get("manualEvent").isJsonNull() && "OFF".equals(text(R.id.txtStato)));
        assertEquals(0, settings().get("funzione_evento").getAsInt());
    }

    /**
     * 80 is over the limit, so a notice replaces the confirm dialog; its OK button writes 72 into
     * the field and sends nothing.
     */
    @Test
    public void durationOver72HoursIsSetTo72() {
        server.state.addProperty("hasSettings", true);
        open();
        ((EditText) activity.findViewById(R.id.editDurata)).setText("80");
        activity.findViewById(R.id.btAttiva).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Il tempo massimo impostabile è 72 ore", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("72", text(R.id.editDurata));
        // manualEvent is still JSON null, so no event was inserted.
        assertTrue(server.state.get("manualEvent").isJsonNull());

        // An empty duration counts as 0 hours and asks to confirm.
        ((EditText) activity.findViewById(R.id.editDurata)).setText("");
        activity.findViewById(R.id.btAttiva).performClick();
        assertEquals("Sei sicuro di voler attivare la funzione Anti-Blackout?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * DatePicker months are zero-based, so month 1 shows as 02. A past date is replaced by today's
     * date from AllertaMeteo's static fields, whose month is also zero-based, hence the +1.
     */
    @Test
    public void pickersRefuseThePast() {
        server.state.addProperty("hasSettings", true);
        open();
        Calendar now = Calendar.getInstance();
        activity.findViewById(R.id.txtData).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The listener is taken out of the shadow so dates can be set directly, without touching
        // the dialog's picker.
        DatePickerDialog.OnDateSetListener listener = ((ShadowDatePickerDialog) shadowOf(datePicker)).getOnDateSetListenerCallback();
        listener.onDateSet(datePicker.getDatePicker(), now.get(Calendar.YEAR) + 1, 1, 3);
        assertEquals((now.get(Calendar.YEAR) + 1) + "-02-03", text(R.id.txtData));
        listener.onDateSet(datePicker.getDatePicker(), 2020, 1, 3);
        assertEquals(String.format("%d-%02d-%02d", AllertaMeteo.currentYear, AllertaMeteo.currentMonth + 1, AllertaMeteo.currentDay), text(R.id.txtData));
        assertEquals("Impostare una data non inferiore a oggi.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.txtOra).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 23:59 is never earlier than now on the same day, so it is always accepted.
        timePicker.updateTime(23, 59);
        timePicker.onClick(timePicker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("23:59", text(R.id.txtOra));
        // At hour 0 there is no earlier hour to try, so the past-time checks are skipped.
        if (now.get(Calendar.HOUR_OF_DAY) > 0) {
            timePicker.updateTime(now.get(Calendar.HOUR_OF_DAY) - 1, 0);
            timePicker.onClick(timePicker, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Impostare un orario non inferiore a quello attuale.", ShadowToast.getTextOfLatestToast());
            // Only the first three characters, the hour and colon, are compared, so the minutes
            // shown do not matter.
            assertEquals(String.format("%02d:", now.get(Calendar.HOUR_OF_DAY)), text(R.id.txtOra).substring(0, 3));
            // On a later day an earlier hour is kept.
            listener.onDateSet(datePicker.getDatePicker(), now.get(Calendar.YEAR) + 1, 1, 3);
            // The time picker still holds the earlier hour set above, so pressing OK again submits
            // that hour against the later date.
            timePicker.onClick(timePicker, DialogInterface.BUTTON_POSITIVE);
            assertEquals(String.format("%02d:00", now.get(Calendar.HOUR_OF_DAY) - 1), text(R.id.txtOra));
        }
    }

    /**
     * The synchronize button re-reads the settings, so 600 minutes show as 10 hours. btGrafico
     * opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP alone, stores page 4 in PaginaCliccata and
     * finishes this screen.
     */
    @Test
    public void infoDialogsSynchronizeAndPageButtons() {
        server.state.addProperty("hasSettings", true);
        open();
        activity.findViewById(R.id.btInfoAntiBlackout).performClick();
        assertEquals(activity.getString(R.string.InfoAntiBlackout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.findViewById(R.id.btInfoAllertaMeteo).performClick();
        assertEquals(activity.getString(R.string.TitleInfoAllertaMeteo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        settings().addProperty("durata_evento", 600);
        activity.findViewById(R.id.btSynchronize).performClick();
        await(() -> "10".equals(text(R.id.editDurata)));

        activity.findViewById(R.id.btGrafico).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertEquals(4, MainActivity.cliccataPrefs.getInt("PaginaCliccata", 0));
        assertTrue(activity.isFinishing());
    }

    /**
     * Removing ra_ps_pg_max leaves the settings incomplete, so the activation is refused after the
     * confirm; the progress overlay is then hidden and btGrafico is enabled again.
     */
    @Test
    public void incompleteSettingsStopActivationAndSaySo() {
        server.state.addProperty("hasSettings", true);
        settings().remove("ra_ps_pg_max");
        open();
        activity.findViewById(R.id.btAttiva).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dati_non_validi),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());
        assertTrue(activity.findViewById(R.id.btGrafico).isEnabled());
    }

    @Test
    public void failedRequestShowsErrorDialog() {
        // Replaces the login saved in savedPlant, so the screen's requests fail.
        saveLogin("nobody", "x");
        server.state.addProperty("hasSettings", true);
        // Built without open(), because open's wait for a filled duration would never hold here.
        activity = Robolectric.buildActivity(AllertaMeteo.class).setup().get();
        // awaitGivingUp moves the clock three seconds at a time, so the request sequence can run
        // out its retries and show the dialog.
        awaitGivingUp(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
        // Here the error dialog offers only Ok, unlike EV's failed read, which offers Retry.
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());
    }
}
