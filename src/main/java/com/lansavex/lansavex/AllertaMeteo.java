/*
 * Drives a device screen keyed by the stored serial number: two server-backed toggles, and
 * scheduling or cancelling a timed event from a date field, a time field and a duration field.
 * onCreate binds the views, reads the serial number and display flags from preferences, starts a
 * periodic session refresh and calls loadCheckTShift. A successful check loads the toggle states
 * (fetchStatus → applySwitchStates) and the event settings (loadTShift → populateFromResponse); a
 * failed check fills default values instead. Enabling or disabling first sends the full cached
 * settingsJson with the new event fields through startSetTShift. Then, depending on
 * pendingFunction, it inserts or deletes manual events. Every request brackets itself with
 * showProgress/hideProgress, which lock and unlock the controls.
 */
package com.lansavex.lansavex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import app.net.ApiClient;
import app.net.ApiUrls;
import app.net.RequestSequencer;

import org.json.JSONException;
import org.json.JSONObject;

import requests.ApiGetRequest;
import requests.SessionRefreshRequest;
import requests.SnStatusRequest;

/**
 * Several views are held in static fields so the static DatePickerFragment can reach them, which
 * ties them to whichever instance last ran onCreate.
 */
public class AllertaMeteo extends AppCompatActivity {

    private ImageButton sinotticoButton; // Dichiarazione pulsante
    private ImageButton progressButton;
    private ImageButton clockButton;
    private ImageButton graficoButton;
    private ImageButton infoButton;
    private ImageButton evButton;
    private Button attivaButton;
    private Button disattivaButton;
    private TextView statoText;
    private ImageView circleStatoIcon;
    private FrameLayout progressBarHolder;
    private static View separatorView;
    private SwitchCompat attivaSwitch;
    private SwitchCompat notificheSwitch;
    private String serialNumber = "";
    private TextView oreMinutiText;
    private ImageButton synchronizeButton;
    /**
     * Both JSON fields are parsed from the same settings response in populateFromResponse;
     * responseJson is only read there, while settingsJson is later echoed back to the server by
     * sendEventRequest.
     */
    private JSONObject responseJson;
    /**
     * Starts empty, so if sendEventRequest runs before any settings response arrives, the first
     * settingsJson.get throws JSONException, and the confirm handlers turn that into the
     * dati_non_validi dialog.
     */
    private JSONObject settingsJson = new JSONObject();
    /**
     * Holds the date part of the server's data_evento, or the "ND" marker when the server sent
     * none; sendEventRequest later overwrites it with the date field text.
     */
    private String eventDate;
    /**
     * durata, startTime and eventoDate are snapshots taken in sendEventRequest and read by
     * submitEvent after the settings round trip, so they must be set before submitEvent runs.
     */
    private String durata;
    private String startTime;
    private String eventoDate;
    private String eventTime;
    private String durationString;
    /**
     * Event function as last reported by the server; 0 renders the state as OFF and hides the
     * disable button, any other value renders ON.
     */
    private int funzioneEvento = 0;
    /**
     * Function the user asked for in the last confirm dialog (antiBlackoutFunction to enable, 0 to
     * disable); onUpdateSuccess uses it to pick the follow-up request.
     */
    private int pendingFunction = 0;
    /**
     * Kept in step with the duration field by its TextWatcher as the field value times 60, e.g. 5
     * → 300; 0 when the field is empty.
     */
    private int durationSeconds;

    SharedPreferences loginPrefs;
    private ImageButton infoAntiBlackoutButton;
    private ImageButton infoAllertaMeteoButton;
    /**
     * Evaluated once when the class is initialized, so these year/month/day values keep that
     * moment's date for as long as the process lives, not the date each screen opens.
     */
    static final Calendar calendar = Calendar.getInstance();
    static int currentYear = calendar.get(Calendar.YEAR);
    /**
     * Calendar.MONTH is zero-based, which is why every place that prints currentMonth adds 1.
     */
    static int currentMonth = calendar.get(Calendar.MONTH);
    static int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
    private static RelativeLayout tableRowLayout;
    /**
     * Function code sent as funzione_evento when the user confirms enabling; onUpdateSuccess
     * compares pendingFunction against it to choose between inserting and deleting manual events.
     */
    static int antiBlackoutFunction = 7;
    private ApiClient apiClient;
    private RequestSequencer requestSequencer;

    /**
     * Width 0 plus a weight lets the bottom LinearLayout split space by weight: 0.2 gives five
     * equal buttons, 0.1666 gives six; onResume picks one set.
     */
    LinearLayout.LayoutParams fiveColumnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);
    LinearLayout.LayoutParams sixColumnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1666f);

    /**
     * Static so DatePickerFragment.onDateSet can write the chosen date; also read by the time
     * picker to decide whether the chosen time may be in the past.
     */
    private static EditText dateField;

    private static EditText durationField;
    private static LinearLayout subtitleLayout;

    private static EditText timeField;
    /**
     * 300000 ms is five minutes between session refreshes.
     */
    int refreshIntervalMs = 300000;

    /**
     * Created with the no-argument constructor in onCreate, so it posts to the main thread's
     * looper; the lifecycle callbacks add and remove sessionRefreshRunnable on it.
     */
    Handler handler;
    Runnable sessionRefreshRunnable;

    /**
     * Static nested fragment so the system can re-create it; it has no reference to the activity
     * instance and writes its result straight into the static dateField.
     */
    public static class DatePickerFragment
            extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        /**
         * The picker opens on the static currentYear/currentMonth/currentDay, i.e. the date
         * captured at class initialization, not on the current contents of dateField.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(),
                    DatePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                    this,
                    currentYear,
                    currentMonth,
                    currentDay);
        }

        /**
         * Validates the picked day against now and writes it as yyyy-MM-dd into dateField.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Calendar.getInstance carries the current time of day, and set(year, month, day)
            // keeps it, so the comparison below is made at that time of day.
            Calendar calenderTime = Calendar.getInstance();

            calenderTime.set(year, month, day);

            long todayMilli = System.currentTimeMillis();
            long calenderMilli = calenderTime.getTimeInMillis();
            if (calenderMilli < todayMilli) {
                // A past day is replaced by the class-initialization date and the user is told
                // with a toast.
                dateField.setText(currentYear + "-" + String.format("%02d", currentMonth + 1) + "-" + String.format("%02d", currentDay));
                Toast.makeText(getActivity(), "Impostare una data non inferiore a oggi.", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Zero-padded so the text sorts correctly as a string, which onTimeSet relies on;
                // month index 0 is written as 01.
                dateField.setText(year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day));
            }
        }
    }

    /**
     * Error path for fetchStatus: clears the overlay and shows the message with retry=true, which
     * gives a single button that closes the dialog.
     */
    private void onRequestError(String error) {
        hideProgress();

        showMessageDialog(error, true);
    }

    /**
     * Success path for fetchSettings; a malformed response is only logged, leaving the fields as
     * they were.
     */
    private void onSettingsSuccess(String response) {
        hideProgress();

        try {
            populateFromResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * retry is passed through unchanged; fetchSettings is only called with false, so failures here
     * get the Retry/Cancel dialog.
     */
    private void onSettingsFailure(boolean retry, String error) {
        hideProgress();

        showMessageDialog(error, retry);

        Log.v("EVServicesManager", "Failure: " + error);
    }

    /**
     * Only acts when retry is false: the positive button then re-runs fetchSettings(false), so
     * failures can loop until the user picks Cancel.
     */
    private void onMessageDialogOk(boolean retry, DialogInterface dialog, int id) {
        if (!retry)
            fetchSettings(retry);
    }

    /**
     * Cancel leaves the screen entirely.
     */
    private void onMessageDialogCancel(DialogInterface dialog, int id) {
        returnToMain();
    }

    /**
     * Sends the serial number through the sequencer's check step; outcome goes to
     * onSettingsSuccess or to onSettingsFailure, which receives the same retry flag.
     */
    private void fetchSettings(boolean retry) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", serialNumber);

        showProgress();
        requestSequencer.startCheckTShift(
                params,
                response -> onSettingsSuccess(response),
                error -> onSettingsFailure(retry, error)
        );
    }

    /**
     * Shared by every navigation button and by the Cancel button of the message dialog.
     */
    private void returnToMain() {
        // Intent per passare alla schermata di destinazione (MainActivity)
        Intent intent = new Intent(AllertaMeteo.this, MainActivity.class);
        // CLEAR_TOP: when MainActivity is already in the task, the activities above it are removed
        // instead of stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Avvia l'Activity di destinazione
        startActivity(intent);
        // finish closes this screen even when MainActivity was not in the back stack.
        finish();
    }

    /**
     * Refreshes the cached settings and fills date, time, duration and state from a settings
     * response; throws JSONException if any required key is missing, leaving the fields partly
     * updated.
     */
    private void populateFromResponse(String response) throws JSONException {
        responseJson = new JSONObject(response);
        // A separate parse of the same text becomes the cached settings that sendEventRequest
        // sends back field by field.
        settingsJson = new JSONObject(response);

        String stato_ev = responseJson.get("ra_ev_modo").toString();

        hideProgress();

        // Sets eventDate and eventTime, which the branch below depends on.
        parseEventDateTime(responseJson.get("data_evento").toString());

        durationString = responseJson.get("durata_evento").toString();

        // funzione_evento must be an integer string; anything else throws NumberFormatException,
        // which the JSONException handlers of the callers do not catch.
        funzioneEvento = Integer.parseInt(responseJson.get("funzione_evento").toString());

        // "ND" is the literal parseEventDateTime stores when the server has no event, so the
        // fields then default to today (class-initialization date) and the current clock time.
        if (eventDate == "ND") {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            dateField.setText(currentYear + "-" + String.format("%02d", currentMonth + 1) + "-" + String.format("%02d", currentDay));
            timeField.setText(String.format("%02d", hour) + ":" + String.format("%02d", minutes));

        } else {
            dateField.setText(eventDate);
            // Drops the seconds from the stored time, e.g. "14:30:00" becomes "14:30", matching
            // the HH:mm format the time picker writes.
            timeField.setText(cutString(eventTime, "end", 3));
        }

        // durata_evento comes back as the field value times 60, so dividing by 60 restores what
        // the user typed, e.g. "300" → 5; null, "null" or a non-integer gives 0.
        int days = 0;
        if (durationString != null && !durationString.equals("null")) {
            try {
                days = Integer.parseInt(durationString) / 60;
            } catch (Exception e) {
                days = 0;
            }
        }
        // setText fires the duration TextWatcher, so durationSeconds and the days/hours label are
        // recomputed from this value right away.
        durationField.setText(String.valueOf(days));

        // A settings response means the device is set up, so the synchronize button is shown again
        // after showFirstOpening may have hidden it.
        synchronizeButton.setVisibility(View.VISIBLE);
        synchronizeButton.setActivated(true);

        // 0xFF00D419 is an opaque green used for the ON state; red marks OFF.
        if (funzioneEvento == 0) {
            statoText.setText("OFF");
            statoText.setTextColor(Color.RED);
            circleStatoIcon.setColorFilter(Color.RED);
            disattivaButton.setVisibility(View.INVISIBLE);
        } else {
            statoText.setText("ON");
            statoText.setTextColor(0xFF00D419);
            circleStatoIcon.setColorFilter(0xFF00D419);
            disattivaButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the current event settings for the serial number and hands them to
     * populateFromResponse via onStatusLoaded; errors are only logged.
     */
    private void loadTShift() {
        showProgress();

        SnStatusRequest request = new SnStatusRequest(ApiUrls.tShiftUrl + "?sn=" + serialNumber);

        // The request is sent only when a serial number is stored; the progress overlay has
        // already been shown at this point.
        if (!serialNumber.isEmpty()) {
            request.execute(
                    apiClient,
                    response -> onStatusLoaded(response),
                    error -> logNetworkError(error)
            );
        }
    }

    /**
     * Sets the two switches from the integer flags in the response, 1 meaning checked and any
     * other value unchecked.
     */
    private void applySwitchStates(String response) throws JSONException {
        JSONObject settingsJson = new JSONObject(response);
        int abilitaAllertaMeteo = Integer.parseInt(settingsJson.get("abilita_allerta_meteo").toString());
        int abilitaNotificheAllertaMeteo = Integer.parseInt(settingsJson.get("abilita_notifiche_allerta_meteo").toString());
        // The listeners are detached first because setChecked would otherwise fire
        // onAllertaMeteoChanged/onNotificheChanged, send updateSetting again and start a request
        // loop.
        attivaSwitch.setOnCheckedChangeListener(null);
        notificheSwitch.setOnCheckedChangeListener(null);

        if (abilitaAllertaMeteo == 1) {
            attivaSwitch.setChecked(true);
        } else {
            attivaSwitch.setChecked(false);
        }

        if (abilitaNotificheAllertaMeteo == 1) {
            notificheSwitch.setChecked(true);
        } else {
            notificheSwitch.setChecked(false);
        }
        // Re-attached only after both switches hold the server's values, so only later user taps
        // reach the server.
        attivaSwitch.setOnCheckedChangeListener((v, isChecked) -> onAllertaMeteoChanged(v, isChecked));
        notificheSwitch.setOnCheckedChangeListener((v, isChecked) -> onNotificheChanged(v, isChecked));

        hideProgress();
    }

    /**
     * Stores page code 1 in MainActivity's shared preferences and returns there; openProgress,
     * openClock, openGrafico, openInfo and openEv do the same with codes 2 to 6.
     */
    private void openSinottico(View v) {
        // Usa Intent per passare alla nuova Activity
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();

        editor.putInt("PaginaCliccata", 1);
        // commit writes synchronously, so the value is on disk before returnToMain finishes this
        // activity.
        editor.commit();

        returnToMain();
    }

    private void openProgress(View v) {
        // Usa Intent per passare alla nuova Activity
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();

        editor.putInt("PaginaCliccata", 2);
        editor.commit();

        returnToMain();
    }

    /**
     * Sends the new state as 1/0; the response runs applySwitchStates, so the switch ends up
     * showing what the server stored.
     */
    private void onNotificheChanged(CompoundButton buttonView, boolean isChecked) {
        updateSetting("abilita_notifiche_allerta_meteo", isChecked ? 1 : 0);
    }

    private void onDateFieldClick(View v) {
        showDatePickerDialog(v);
    }

    /**
     * The current hour and minute are read once, when the dialog opens; onTimeSet compares against
     * these values, not the time when the user confirms.
     */
    private void onTimeFieldClick(View v) {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        // Crea il TimePickerDialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, TimePickerDialog.THEME_DEVICE_DEFAULT_DARK, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Builds today's date in the same zero-padded yyyy-MM-dd form the date field uses,
                // so a plain string comparison orders the dates correctly.
                String today = String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                // A time earlier than the dialog-opening time is rejected only when the date field
                // is today or earlier; for a later date any time is accepted.
                if (dateField.getText().toString().compareTo(today) <= 0 && (hourOfDay < hour || (hourOfDay == hour && minute < minutes))) {
                    Toast.makeText(AllertaMeteo.this, "Impostare un orario non inferiore a quello attuale.", Toast.LENGTH_SHORT)
                            .show();
                    // On rejection the field falls back to the dialog-opening time rather than
                    // keeping its old value.
                    timeField.setText(String.format("%02d", hour) + ":" + String.format("%02d", minutes));
                } else {
                    timeField.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
                }
            }
        }, hour, minutes, true);

        // Personalizza il dialogo (opzionale)
        timePickerDialog.setTitle("Select Time");

        // Mostra la finestra di dialogo
        timePickerDialog.show();
    }

    /**
     * Reloads both the event settings and the switch states, each with its own request.
     */
    private void onSynchronizeClick(View v) {
        loadTShift();
        fetchStatus();
    }

    private void onInfoAntiBlackoutClick(View v) {
        showInfoAntiBlackout();
    }

    private void onInfoAllertaMeteoClick(View v) {
        showInfoAllertaMeteo();
    }

    /**
     * Page code 3; same pattern as openSinottico.
     */
    private void openClock(View v) {
        // Usa Intent per passare alla nuova Activity
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();

        editor.putInt("PaginaCliccata", 3);
        editor.commit();

        returnToMain();
    }

    /**
     * Page code 4.
     */
    private void openGrafico(View v) {
        // Usa Intent per passare alla nuova Activity
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();

        editor.putInt("PaginaCliccata", 4);
        editor.commit();

        returnToMain();
    }

    /**
     * Page code 5.
     */
    private void openInfo(View v) {
        // Usa Intent per passare alla nuova Activity
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();

        editor.putInt("PaginaCliccata", 5);
        editor.commit();

        returnToMain();
    }

    /**
     * Page code 6.
     */
    private void openEv(View v) {
        // Usa Intent per passare alla nuova Activity
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();

        editor.putInt("PaginaCliccata", 6);
        editor.commit();

        returnToMain();
    }

    /**
     * Positive button of the over-limit dialog clamps the duration to 72; the watcher then sets
     * durationSeconds to 4320.
     */
    private static void onMaxDurationConfirm(DialogInterface dialog, int id) {
        durationField.setText("72");
    }

    /**
     * Enabling is allowed only for durations up to 72; an empty field counts as 0 and also reaches
     * the confirm dialog.
     */
    private void onAttivaClick(View v) {
        int valoreInserito = durationField.getText().toString().equals("") ? 0 : Integer.parseInt(durationField.getText().toString());
        // The field's two-character filter caps input at 99, so only 73–99 reach the else branch.
        if (valoreInserito <= 72) {
            showEnableDialog();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info Anti-Blackout");
            builder.setMessage("Il tempo massimo impostabile è 72 ore").setPositiveButton("Chiudi", (dialog, which) -> onMaxDurationConfirm(dialog, which));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onDisattivaClick(View v) {
        showDisableDialog();
    }

    /**
     * Same request as onNotificheChanged, for the other column.
     */
    private void onAllertaMeteoChanged(CompoundButton buttonView, boolean isChecked) {
        updateSetting("abilita_allerta_meteo", isChecked ? 1 : 0);
    }

    /**
     * Response of the notifications request from fetchStatus; the flags are applied to the
     * switches, and a parse error is only logged.
     */
    private void onStatusSuccess(String response) {//SUCCESSO
        Log.v("EVServicesManager", "Success: " + response);
        hideProgress();

        try {
            applySwitchStates(response);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Response of updateSetting; the server's current flags are applied to the switches the same
     * way as in onStatusSuccess.
     */
    private void onToggleSuccess(String response) {//SUCCESSO
        Log.v("EVServicesManager", "Success: " + response);
        hideProgress();

        try {
            applySwitchStates(response);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * retry=true gives a single closing button; the switch keeps the position the user set.
     */
    private void onToggleError(String error) {
        hideProgress();

        showMessageDialog(error, true);
    }

    /**
     * First step after saving settings: refreshes the fields and settingsJson from the server's
     * answer, then issues the manual-event request.
     */
    private void onUpdateSuccess(String response) {
        Log.v("EVServicesManager", "Success: " + response);
        hideProgress();

        try {
            populateFromResponse(response);

            // pendingFunction decides the follow-up: the enable code inserts a manual event with
            // the snapshot from sendEventRequest, anything else deletes the manual events.
            if (pendingFunction == antiBlackoutFunction)
                submitEvent();
            else
                submitDuration();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onUpdateError(String error) {
        hideProgress();

        showMessageDialog(error, true);
    }

    /**
     * Snapshots the event inputs and sends them together with every cached setting through
     * startSetTShift, so the server receives the complete configuration with only the event fields
     * changed.
     */
    public void sendEventRequest() throws JSONException {

        showProgress();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", serialNumber);

        // The event fields are overwritten from the text fields here; durata, eventoDate and
        // startTime below keep these values for submitEvent.
        eventDate = dateField.getText().toString();
        // The time field holds HH:mm, so ":00" gives the HH:mm:ss form, e.g. "14:30" → "14:30:00".
        eventTime = timeField.getText().toString() + ":00";
        // setText("0") runs the duration TextWatcher synchronously, which sets durationSeconds to
        // 0 before it is read on the next line.
        if (durationField.getText().toString().equals("")) {
            durationField.setText("0");
        }
        // The value sent is the field value times 60 as kept by the watcher, e.g. 5 → "300";
        // populateFromResponse divides by 60 on the way back.
        durationString = String.valueOf(durationSeconds);
        durata = durationString;

        eventoDate = eventDate;
        startTime = eventDate + " " + eventTime;

        // Valori numerici della configurazione corrente da reinviare insieme all'evento
        HashMap<String, Object> params1 = new HashMap<String, Object>();
        // Sent as "yyyy-MM-dd HH:mm:ss", the same form parseEventDateTime splits on its single
        // space.
        params1.put("data_evento", eventDate + " " + eventTime);
        params1.put("funzione_evento", pendingFunction);
        params1.put("durata_evento", durationString);
        params1.put("ra_gdiesel_input", Integer.parseInt(settingsJson.get("ra_gdiesel_input").toString()));
        params1.put("ra_ps_pg_max", Integer.parseInt(settingsJson.get("ra_ps_pg_max").toString()));
        params1.put("ra_ps_pu_min", Integer.parseInt(settingsJson.get("ra_ps_pu_min").toString()));
        params1.put("ra_ps_soc_min", Integer.parseInt(settingsJson.get("ra_ps_soc_min").toString()));
        params1.put("ra_ps_soc_max", Integer.parseInt(settingsJson.get("ra_ps_soc_max").toString()));
        params1.put("ra_ps_input", Integer.parseInt(settingsJson.get("ra_ps_input").toString()));
        params1.put("ra_gdiesel_output_start", Integer.parseInt(settingsJson.get("ra_gdiesel_output_start").toString()));
        params1.put("ra_gdiesel_input_all", Integer.parseInt(settingsJson.get("ra_gdiesel_input_all").toString()));
        params1.put("ra_gd_timegen_min", Integer.parseInt(settingsJson.get("ra_gd_timegen_min").toString()));
        params1.put("ra_gdiesel_pg_max", Integer.parseInt(settingsJson.get("ra_gdiesel_pg_max").toString()));
        params1.put("power_rele2", Integer.parseInt(settingsJson.get("power_rele2").toString()));
        params1.put("Abilitazioni", Integer.parseInt(settingsJson.get("Abilitazioni").toString()));
        params1.put("ra_ev_modo", Integer.parseInt(settingsJson.get("ra_ev_modo").toString()));
        params1.put("rc_pot_max_carica", Integer.parseInt(settingsJson.get("rc_pot_max_carica").toString()));
        params1.put("ra_ev_pev_max", Integer.parseInt(settingsJson.get("ra_ev_pev_max").toString()));
        // kWhNominaliEV is the only decimal value; when the cached JSON holds null the string "0"
        // is sent instead of a number.
        params1.put("kWhNominaliEV", !settingsJson.isNull("kWhNominaliEV") ? Double.parseDouble(settingsJson.get("kWhNominaliEV").toString()) : "0");
        params1.put("ra_ev_pg_max", Integer.parseInt(settingsJson.get("ra_ev_pg_max").toString()));
        params1.put("ra_ev_soc_min", Integer.parseInt(settingsJson.get("ra_ev_soc_min").toString()));
        params1.put("rc_pot_max_scarica", Integer.parseInt(settingsJson.get("rc_pot_max_scarica").toString()));
        params1.put("ra_ev_ora_soc_min", Integer.parseInt(settingsJson.get("ra_ev_ora_soc_min").toString()));
        // Same null fallback as kWhNominaliEV, but the present value is parsed as an integer.
        params1.put("autonomiaEV", !settingsJson.isNull("autonomiaEV") ? Integer.parseInt(settingsJson.get("autonomiaEV").toString()) : "0");
        params1.put("rc_tipo_controllo", Integer.parseInt(settingsJson.get("rc_tipo_controllo").toString()));
        params1.put("lu_5", Integer.parseInt(settingsJson.get("lu_5").toString()));
        params1.put("gi_6", Integer.parseInt(settingsJson.get("gi_6").toString()));
        params1.put("ve_3", Integer.parseInt(settingsJson.get("ve_3").toString()));
        params1.put("ma_8", Integer.parseInt(settingsJson.get("ma_8").toString()));
        params1.put("gi_1", Integer.parseInt(settingsJson.get("gi_1").toString()));
        params1.put("do_5", Integer.parseInt(settingsJson.get("do_5").toString()));
        params1.put("me_11", Integer.parseInt(settingsJson.get("me_11").toString()));
        params1.put("ma_7", Integer.parseInt(settingsJson.get("ma_7").toString()));
        params1.put("lu_11", Integer.parseInt(settingsJson.get("lu_11").toString()));
        params1.put("gi_9", Integer.parseInt(settingsJson.get("gi_9").toString()));
        params1.put("ve_8", Integer.parseInt(settingsJson.get("ve_8").toString()));
        params1.put("lu_8", Integer.parseInt(settingsJson.get("lu_8").toString()));
        params1.put("lu_4", Integer.parseInt(settingsJson.get("lu_4").toString()));
        params1.put("do_21", Integer.parseInt(settingsJson.get("do_21").toString()));
        params1.put("sa_16", Integer.parseInt(settingsJson.get("sa_16").toString()));
        params1.put("ve_11", Integer.parseInt(settingsJson.get("ve_11").toString()));
        params1.put("lu_0", Integer.parseInt(settingsJson.get("lu_0").toString()));
        params1.put("sa_18", Integer.parseInt(settingsJson.get("sa_18").toString()));
        params1.put("gi_21", Integer.parseInt(settingsJson.get("gi_21").toString()));
        params1.put("ve_1", Integer.parseInt(settingsJson.get("ve_1").toString()));
        params1.put("ma_11", Integer.parseInt(settingsJson.get("ma_11").toString()));
        params1.put("sa_15", Integer.parseInt(settingsJson.get("sa_15").toString()));
        params1.put("lu_1", Integer.parseInt(settingsJson.get("lu_1").toString()));
        params1.put("sa_10", Integer.parseInt(settingsJson.get("sa_10").toString()));
        params1.put("me_22", Integer.parseInt(settingsJson.get("me_22").toString()));
        params1.put("sa_7", Integer.parseInt(settingsJson.get("sa_7").toString()));
        params1.put("lu_22", Integer.parseInt(settingsJson.get("lu_22").toString()));
        params1.put("gi_15", Integer.parseInt(settingsJson.get("gi_15").toString()));
        params1.put("lu_18", Integer.parseInt(settingsJson.get("lu_18").toString()));
        params1.put("ve_5", Integer.parseInt(settingsJson.get("ve_5").toString()));
        params1.put("me_15", Integer.parseInt(settingsJson.get("me_15").toString()));
        params1.put("do_11", Integer.parseInt(settingsJson.get("do_11").toString()));
        params1.put("do_7", Integer.parseInt(settingsJson.get("do_7").toString()));
        params1.put("ve_4", Integer.parseInt(settingsJson.get("ve_4").toString()));
        params1.put("ve_2", Integer.parseInt(settingsJson.get("ve_2").toString()));
        params1.put("do_2", Integer.parseInt(settingsJson.get("do_2").toString()));
        params1.put("ve_10", Integer.parseInt(settingsJson.get("ve_10").toString()));
        params1.put("ve_23", Integer.parseInt(settingsJson.get("ve_23").toString()));
        params1.put("sa_8", Integer.parseInt(settingsJson.get("sa_8").toString()));
        params1.put("ve_6", Integer.parseInt(settingsJson.get("ve_6").toString()));
        params1.put("me_18", Integer.parseInt(settingsJson.get("me_18").toString()));
        params1.put("ma_13", Integer.parseInt(settingsJson.get("ma_13").toString()));
        params1.put("ve_9", Integer.parseInt(settingsJson.get("ve_9").toString()));
        params1.put("do_18", Integer.parseInt(settingsJson.get("do_18").toString()));
        params1.put("gi_3", Integer.parseInt(settingsJson.get("gi_3").toString()));
        params1.put("lu_3", Integer.parseInt(settingsJson.get("lu_3").toString()));
        params1.put("sa_1", Integer.parseInt(settingsJson.get("sa_1").toString()));
        params1.put("ma_4", Integer.parseInt(settingsJson.get("ma_4").toString()));
        params1.put("ve_0", Integer.parseInt(settingsJson.get("ve_0").toString()));
        params1.put("do_13", Integer.parseInt(settingsJson.get("do_13").toString()));
        params1.put("gi_18", Integer.parseInt(settingsJson.get("gi_18").toString()));
        params1.put("ma_9", Integer.parseInt(settingsJson.get("ma_9").toString()));
        params1.put("ma_0", Integer.parseInt(settingsJson.get("ma_0").toString()));
        params1.put("gi_0", Integer.parseInt(settingsJson.get("gi_0").toString()));
        params1.put("lu_21", Integer.parseInt(settingsJson.get("lu_21").toString()));
        params1.put("me_17", Integer.parseInt(settingsJson.get("me_17").toString()));
        params1.put("sa_6", Integer.parseInt(settingsJson.get("sa_6").toString()));
        params1.put("ma_3", Integer.parseInt(settingsJson.get("ma_3").toString()));
        params1.put("ve_22", Integer.parseInt(settingsJson.get("ve_22").toString()));
        params1.put("ma_19", Integer.parseInt(settingsJson.get("ma_19").toString()));
        params1.put("lu_17", Integer.parseInt(settingsJson.get("lu_17").toString()));
        params1.put("gi_5", Integer.parseInt(settingsJson.get("gi_5").toString()));
        params1.put("ve_19", Integer.parseInt(settingsJson.get("ve_19").toString()));
        params1.put("gi_13", Integer.parseInt(settingsJson.get("gi_13").toString()));
        params1.put("ve_18", Integer.parseInt(settingsJson.get("ve_18").toString()));
        params1.put("gi_17", Integer.parseInt(settingsJson.get("gi_17").toString()));
        params1.put("do_16", Integer.parseInt(settingsJson.get("do_16").toString()));
        params1.put("ma_20", Integer.parseInt(settingsJson.get("ma_20").toString()));
        params1.put("gi_11", Integer.parseInt(settingsJson.get("gi_11").toString()));
        params1.put("ma_12", Integer.parseInt(settingsJson.get("ma_12").toString()));
        params1.put("ma_17", Integer.parseInt(settingsJson.get("ma_17").toString()));
        params1.put("me_21", Integer.parseInt(settingsJson.get("me_21").toString()));
        params1.put("me_7", Integer.parseInt(settingsJson.get("me_7").toString()));
        params1.put("sa_4", Integer.parseInt(settingsJson.get("sa_4").toString()));
        params1.put("gi_20", Integer.parseInt(settingsJson.get("gi_20").toString()));
        params1.put("me_20", Integer.parseInt(settingsJson.get("me_20").toString()));
        params1.put("do_1", Integer.parseInt(settingsJson.get("do_1").toString()));
        params1.put("ve_20", Integer.parseInt(settingsJson.get("ve_20").toString()));
        params1.put("ma_14", Integer.parseInt(settingsJson.get("ma_14").toString()));
        params1.put("do_10", Integer.parseInt(settingsJson.get("do_10").toString()));
        params1.put("sa_3", Integer.parseInt(settingsJson.get("sa_3").toString()));
        params1.put("do_3", Integer.parseInt(settingsJson.get("do_3").toString()));
        params1.put("me_2", Integer.parseInt(settingsJson.get("me_2").toString()));
        params1.put("me_8", Integer.parseInt(settingsJson.get("me_8").toString()));
        params1.put("sa_20", Integer.parseInt(settingsJson.get("sa_20").toString()));
        params1.put("me_9", Integer.parseInt(settingsJson.get("me_9").toString()));
        params1.put("me_0", Integer.parseInt(settingsJson.get("me_0").toString()));
        params1.put("lu_2", Integer.parseInt(settingsJson.get("lu_2").toString()));
        params1.put("lu_15", Integer.parseInt(settingsJson.get("lu_15").toString()));
        params1.put("sa_11", Integer.parseInt(settingsJson.get("sa_11").toString()));
        params1.put("lu_7", Integer.parseInt(settingsJson.get("lu_7").toString()));
        params1.put("ma_10", Integer.parseInt(settingsJson.get("ma_10").toString()));
        params1.put("sa_9", Integer.parseInt(settingsJson.get("sa_9").toString()));
        params1.put("me_3", Integer.parseInt(settingsJson.get("me_3").toString()));
        params1.put("me_16", Integer.parseInt(settingsJson.get("me_16").toString()));
        params1.put("sa_23", Integer.parseInt(settingsJson.get("sa_23").toString()));
        params1.put("ma_23", Integer.parseInt(settingsJson.get("ma_23").toString()));
        params1.put("lu_6", Integer.parseInt(settingsJson.get("lu_6").toString()));
        params1.put("do_14", Integer.parseInt(settingsJson.get("do_14").toString()));
        params1.put("ma_21", Integer.parseInt(settingsJson.get("ma_21").toString()));
        params1.put("ma_1", Integer.parseInt(settingsJson.get("ma_1").toString()));
        params1.put("ma_18", Integer.parseInt(settingsJson.get("ma_18").toString()));
        params1.put("ve_7", Integer.parseInt(settingsJson.get("ve_7").toString()));
        params1.put("sa_0", Integer.parseInt(settingsJson.get("sa_0").toString()));
        params1.put("gi_4", Integer.parseInt(settingsJson.get("gi_4").toString()));
        params1.put("me_19", Integer.parseInt(settingsJson.get("me_19").toString()));
        params1.put("ma_22", Integer.parseInt(settingsJson.get("ma_22").toString()));
        params1.put("me_5", Integer.parseInt(settingsJson.get("me_5").toString()));
        params1.put("me_23", Integer.parseInt(settingsJson.get("me_23").toString()));
        params1.put("gi_22", Integer.parseInt(settingsJson.get("gi_22").toString()));
        params1.put("sa_22", Integer.parseInt(settingsJson.get("sa_22").toString()));
        params1.put("gi_8", Integer.parseInt(settingsJson.get("gi_8").toString()));
        params1.put("ve_21", Integer.parseInt(settingsJson.get("ve_21").toString()));
        params1.put("me_14", Integer.parseInt(settingsJson.get("me_14").toString()));
        params1.put("lu_14", Integer.parseInt(settingsJson.get("lu_14").toString()));
        params1.put("me_6", Integer.parseInt(settingsJson.get("me_6").toString()));
        params1.put("gi_14", Integer.parseInt(settingsJson.get("gi_14").toString()));
        params1.put("do_8", Integer.parseInt(settingsJson.get("do_8").toString()));
        params1.put("ma_5", Integer.parseInt(settingsJson.get("ma_5").toString()));
        params1.put("do_19", Integer.parseInt(settingsJson.get("do_19").toString()));
        params1.put("sa_2", Integer.parseInt(settingsJson.get("sa_2").toString()));
        params1.put("lu_10", Integer.parseInt(settingsJson.get("lu_10").toString()));
        params1.put("lu_13", Integer.parseInt(settingsJson.get("lu_13").toString()));
        params1.put("sa_5", Integer.parseInt(settingsJson.get("sa_5").toString()));
        params1.put("do_17", Integer.parseInt(settingsJson.get("do_17").toString()));
        params1.put("ve_12", Integer.parseInt(settingsJson.get("ve_12").toString()));
        params1.put("ma_2", Integer.parseInt(settingsJson.get("ma_2").toString()));
        params1.put("lu_20", Integer.parseInt(settingsJson.get("lu_20").toString()));
        params1.put("do_23", Integer.parseInt(settingsJson.get("do_23").toString()));
        params1.put("me_4", Integer.parseInt(settingsJson.get("me_4").toString()));
        params1.put("do_15", Integer.parseInt(settingsJson.get("do_15").toString()));
        params1.put("gi_16", Integer.parseInt(settingsJson.get("gi_16").toString()));
        params1.put("sa_19", Integer.parseInt(settingsJson.get("sa_19").toString()));
        params1.put("ve_15", Integer.parseInt(settingsJson.get("ve_15").toString()));
        params1.put("ma_15", Integer.parseInt(settingsJson.get("ma_15").toString()));
        params1.put("do_4", Integer.parseInt(settingsJson.get("do_4").toString()));
        params1.put("gi_23", Integer.parseInt(settingsJson.get("gi_23").toString()));
        params1.put("gi_2", Integer.parseInt(settingsJson.get("gi_2").toString()));
        params1.put("ma_6", Integer.parseInt(settingsJson.get("ma_6").toString()));
        params1.put("do_22", Integer.parseInt(settingsJson.get("do_22").toString()));
        params1.put("lu_23", Integer.parseInt(settingsJson.get("lu_23").toString()));
        params1.put("gi_19", Integer.parseInt(settingsJson.get("gi_19").toString()));
        params1.put("lu_19", Integer.parseInt(settingsJson.get("lu_19").toString()));
        params1.put("do_12", Integer.parseInt(settingsJson.get("do_12").toString()));
        params1.put("ve_13", Integer.parseInt(settingsJson.get("ve_13").toString()));
        params1.put("sa_12", Integer.parseInt(settingsJson.get("sa_12").toString()));
        params1.put("lu_9", Integer.parseInt(settingsJson.get("lu_9").toString()));
        params1.put("sa_21", Integer.parseInt(settingsJson.get("sa_21").toString()));
        params1.put("me_12", Integer.parseInt(settingsJson.get("me_12").toString()));
        params1.put("do_9", Integer.parseInt(settingsJson.get("do_9").toString()));
        params1.put("gi_10", Integer.parseInt(settingsJson.get("gi_10").toString()));
        params1.put("sa_13", Integer.parseInt(settingsJson.get("sa_13").toString()));
        params1.put("do_20", Integer.parseInt(settingsJson.get("do_20").toString()));
        params1.put("me_1", Integer.parseInt(settingsJson.get("me_1").toString()));
        params1.put("gi_7", Integer.parseInt(settingsJson.get("gi_7").toString()));
        params1.put("ma_16", Integer.parseInt(settingsJson.get("ma_16").toString()));
        params1.put("me_13", Integer.parseInt(settingsJson.get("me_13").toString()));
        params1.put("me_10", Integer.parseInt(settingsJson.get("me_10").toString()));
        params1.put("ve_16", Integer.parseInt(settingsJson.get("ve_16").toString()));
        params1.put("sa_14", Integer.parseInt(settingsJson.get("sa_14").toString()));
        params1.put("lu_12", Integer.parseInt(settingsJson.get("lu_12").toString()));
        params1.put("do_6", Integer.parseInt(settingsJson.get("do_6").toString()));
        params1.put("do_0", Integer.parseInt(settingsJson.get("do_0").toString()));
        params1.put("lu_16", Integer.parseInt(settingsJson.get("lu_16").toString()));
        params1.put("ve_17", Integer.parseInt(settingsJson.get("ve_17").toString()));
        params1.put("gi_12", Integer.parseInt(settingsJson.get("gi_12").toString()));
        params1.put("sa_17", Integer.parseInt(settingsJson.get("sa_17").toString()));
        params1.put("ve_14", Integer.parseInt(settingsJson.get("ve_14").toString()));
        // The first map carries the serial number and the second the settings body; the response
        // goes to onUpdateSuccess, which chains the manual-event step.
        requestSequencer.startSetTShift(
                params,
                params1,
                response -> onUpdateSuccess(response),
                error -> onUpdateError(error)
        );
    }

    /**
     * Final callback of the delete step; only logs and removes the overlay, leaving the fields as
     * populateFromResponse set them.
     */
    private void onEventSaved(String response) {//SUCCESSO
        Log.v("EVServicesManager", "Success: " + response);
        hideProgress();

        if (response.equals("success")) {

        }
    }

    /**
     * Uses retry=true, so the dialog has one closing button and nothing is retried.
     */
    private void onEventSaveError(String error) {
        hideProgress();

        showMessageDialog(error, true);
    }

    /**
     * Final callback of the insert step; behaves like onEventSaved.
     */
    private void onSaveSuccess(String response) {//SUCCESSO
        Log.v("EVServicesManager", "Success: " + response);
        hideProgress();

        if (response.equals("success")) {

        }
    }

    private void onSaveError(String error) {
        hideProgress();

        showMessageDialog(error, true);
    }

    /**
     * Success path of loadTShift; the overlay is hidden inside populateFromResponse, so a parse
     * error before that point leaves it on screen.
     */
    private void onStatusLoaded(String response) {//SUCCESSO
        try {
            populateFromResponse(response);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors of loadTShift are only logged; nothing is shown to the user.
     */
    private static void logNetworkError(String error) {
        Log.v("Networking", "error: " + error);
    }

    /**
     * Reached when the serial number passes the check: the synchronize button is re-enabled and
     * both loads start; the hideProgress here runs before their responses arrive.
     */
    private void onCheckSuccess(String response) {//SUCCESSO
        synchronizeButton.setVisibility(View.VISIBLE);
        synchronizeButton.setActivated(true);
        fetchStatus();

        loadTShift();

        hideProgress();
    }

    /**
     * Error path of loadCheckTShift, treated as the device's first opening; the error text is not
     * used.
     */
    private void showFirstOpening(String error) {

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        // Defaults: date field to the class-initialization date, time to the current clock time.
        dateField.setText(currentYear + "-" + String.format("%02d", currentMonth + 1) + "-" + String.format("%02d", currentDay));
        timeField.setText(String.format("%02d", hour) + ":" + String.format("%02d", minutes));

        // Default duration 2, which the watcher turns into durationSeconds 120.
        durationField.setText("2");

        // The switch states are still loaded, because they are looked up by username, not by
        // serial number.
        fetchStatus();

        hideProgress();

        // Without settings there is nothing to synchronize, so the button is hidden until
        // onCheckSuccess or a settings load shows it again.
        synchronizeButton.setVisibility(View.INVISIBLE);
        synchronizeButton.setActivated(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user has to acknowledge the FirstOpening text; its OK handler
        // does nothing.
        builder.setMessage(R.string.FirstOpening).setCancelable(false).setPositiveButton("OK", (dialog, id) -> onFirstOpeningDismiss(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void onFirstOpeningDismiss(DialogInterface dialog, int id) {
    }

    /**
     * Entry point run at the end of onCreate; its outcome picks between the normal load
     * (onCheckSuccess) and the default setup (showFirstOpening).
     */
    public void loadCheckTShift() {
        showProgress();

        new ApiGetRequest(ApiUrls.checkTShiftUrl + "?sn=" + serialNumber).execute(
                apiClient,
                response -> onCheckSuccess(response),
                error -> showFirstOpening(error)
        );
    }

    /**
     * retry=true gives one "Ok" button whose handler does nothing; retry=false gives "Retry",
     * which re-runs fetchSettings(false), plus "Cancel", which goes back to MainActivity.
     */
    public void showMessageDialog(String message, boolean retry) {
        String label;

        if (retry)
            label = "Ok";
        else
            label = "Retry";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot dismiss it without choosing a button.
        builder.setMessage(message).setCancelable(false).setPositiveButton(label, (dialog, id) -> onMessageDialogOk(retry, dialog, id));

        if (!retry)
            builder.setNegativeButton("Cancel", (dialog, id) -> onMessageDialogCancel(dialog, id));

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Colors the bottom navigation icons from resources: every icon grey except the info button,
     * which is green.
     */
    public void applyIconColors() {
        // recupero il colore dalla risorsa
        int grigio = ContextCompat.getColor(this, R.color.grigioIconAton);
        int verde = ContextCompat.getColor(this, R.color.verdeIconAton);
        // applico il filtro
        sinotticoButton.setColorFilter(grigio);
        progressButton.setColorFilter(grigio);
        clockButton.setColorFilter(grigio);
        graficoButton.setColorFilter(grigio);
        infoButton.setColorFilter(verde);
        evButton.setColorFilter(grigio);
    }

    /**
     * Splits "date time" on spaces into eventDate and eventTime; null or the text "null" sets both
     * to "ND", which populateFromResponse checks.
     */
    public void parseEventDateTime(String dataEvento) {
        if (dataEvento != null && !dataEvento.equals("null")) {
            // A value without a space leaves only one element, so reading index 1 throws
            // ArrayIndexOutOfBoundsException.
            String[] spplitedDataEvento = dataEvento.split(" ");
            eventDate = spplitedDataEvento[0];
            eventTime = spplitedDataEvento[1];
            eventTime = eventTime.trim();
        } else {
            eventDate = "ND";
            eventTime = "ND";
        }
    }

    /**
     * Disable path after the settings save: sends only the serial number to
     * startDeleteManualEvents, answered by onEventSaved/onEventSaveError.
     */
    public void submitDuration() {
        showProgress();
        if (durationField.getText().toString().equals("")) {
            durationField.setText("0");
        }
        durationString = String.valueOf(durationSeconds);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", serialNumber);
        requestSequencer.startDeleteManualEvents(
                params,
                response -> onEventSaved(response),
                error -> onEventSaveError(error)
        );

    }

    /**
     * Locks the bottom navigation while a request runs; the enable and disable buttons are not
     * touched here.
     */
    public void disableButtons() {
        // Disabilita i bottoni
        evButton.setEnabled(false);
        infoButton.setEnabled(false);
        graficoButton.setEnabled(false);
        sinotticoButton.setEnabled(false);
        progressButton.setEnabled(false);
        clockButton.setEnabled(false);
    }

    /**
     * "start" removes the first numCharCut characters and "end" removes the last ones, e.g.
     * ("14:30:00", "end", 3) → "14:30"; any other mode or a count of 0 or less returns the value
     * unchanged.
     */
    public String cutString(String value, String start, int numCharCut) {
        if (numCharCut > 0) {
            if (start.equals("start")) {
                // substring throws StringIndexOutOfBoundsException when numCharCut exceeds the
                // length; the "end" branch throws likewise.
                value = value.substring(numCharCut);
            } else if (start.equals("end")) {
                value = value.substring(0, value.length() - numCharCut);
            }
        }
        return value;
    }

    /**
     * Locks the input fields and switches during a request so the user cannot change what is being
     * sent.
     */
    public void disableFields() {
        // Disabilita i campi
        timeField.setEnabled(false);
        dateField.setEnabled(false);
        durationField.setEnabled(false);
        attivaSwitch.setEnabled(false);
        notificheSwitch.setEnabled(false);
    }

    /**
     * Enable path after the settings save: sends the snapshot taken in sendEventRequest (date,
     * start and durata) to startInsertManualEvents.
     */
    public void submitEvent() {
        showProgress();
        if (durationField.getText().toString().equals("")) {
            durationField.setText("0");
        }
        durationString = String.valueOf(durationSeconds);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", serialNumber);
        // eventoDate, startTime and durata come from the last sendEventRequest, not from the
        // current field text, so edits made in between are not sent.
        params.put("dataEvento", eventoDate);
        params.put("startTime", startTime);
        params.put("durata", durata);

        requestSequencer.startInsertManualEvents(
                params,
                response -> onSaveSuccess(response),
                error -> onSaveError(error)
        );


    }

    /**
     * Sends one switch change as column name plus 0/1 under the stored username; the response runs
     * applySwitchStates.
     */
    public void updateSetting(String column, int abilitazione) {
        showProgress();

        // The username comes from the "login" preferences file and falls back to "nd" when none
        // was saved.
        loginPrefs = getApplicationContext()
                .getSharedPreferences("login", Context.MODE_PRIVATE);

        String username = loginPrefs.getString("username", "nd");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("colonna", column);
        params.put("abilitazione", String.valueOf(abilitazione));

        requestSequencer.startUpdateFlag(
                params,
                response -> onToggleSuccess(response),
                error -> onToggleError(error)
        );
    }

    /**
     * Confirmation before enabling; Yes sets pendingFunction to the enable code and starts
     * sendEventRequest, No only closes the dialog.
     */
    public void showEnableDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Sei sicuro di voler attivare la funzione Anti-Blackout?").setCancelable(false).setPositiveButton(android.R.string.yes, (dialog, id) -> onEnableConfirm(dialog, id)).setNegativeButton(android.R.string.no, (dialog, id) -> onEnableCancel(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Records the requested function before sending, because onUpdateSuccess reads it after the
     * round trip to choose the insert step.
     */
    private void onEnableConfirm(DialogInterface dialog, int id) {
        pendingFunction = antiBlackoutFunction;

        showProgress();

        try {
            sendEventRequest();
        } catch (JSONException e) {
            e.printStackTrace();
            onSaveError(getString(R.string.dati_non_validi));
        }
    }

    /**
     * Confirmation before disabling; Yes starts the same save with function 0, which ends in the
     * delete step.
     */
    public void showDisableDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Sei sicuro di voler disattivare la funzione Anti-Blackout?").setCancelable(false).setPositiveButton(android.R.string.yes, (dialog, id) -> onDisableConfirm(dialog, id)).setNegativeButton(android.R.string.no, (dialog, id) -> onDisableCancel(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void onEnableCancel(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Function 0 is sent as funzione_evento, and in onUpdateSuccess it selects submitDuration.
     */
    private void onDisableConfirm(DialogInterface dialog, int id) {
        pendingFunction = 0;

        showProgress();

        try {
            sendEventRequest();
        } catch (JSONException e) {
            e.printStackTrace();
            onSaveError(getString(R.string.dati_non_validi));
        }
    }

    /**
     * Shows the TitleInfoAllertaMeteo/InfoAllertaMeteo strings with a closing button whose handler
     * does nothing.
     */
    public void showInfoAllertaMeteo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TitleInfoAllertaMeteo);
        builder.setMessage(R.string.InfoAllertaMeteo).setPositiveButton("Chiudi", (dialog, id) -> onInfoDismiss(dialog, id));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void onDisableCancel(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Same as showInfoAllertaMeteo, for the anti-blackout strings.
     */
    public void showInfoAntiBlackout() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TitleInfoAntiBlackout);
        builder.setMessage(R.string.InfoAntiBlackout).setPositiveButton("Chiudi", (dialog, id) -> onAntiBlackoutDismiss(dialog, id));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void onInfoDismiss(DialogInterface dialog, int id) {
    }

    private static void onAntiBlackoutDismiss(DialogInterface dialog, int id) {

    }

    /**
     * Fades the overlay in over 200 ms and locks navigation and inputs; calls are not counted, so
     * any single hideProgress unlocks everything again.
     */
    public void showProgress() {
        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(200);
        progressBarHolder.setAnimation(inAnimation);
        progressBarHolder.setVisibility(View.VISIBLE);
        disableButtons();
        disableFields();
    }

    /**
     * The subtitle row, table row and separator are always shown or hidden together; onCreate
     * chooses between this and hideSubtitle.
     */
    public void showSubtitle() {
        subtitleLayout.setVisibility(View.VISIBLE);
        tableRowLayout.setVisibility(View.VISIBLE);
        separatorView.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the rows also give up their layout space.
     */
    public void hideSubtitle() {
        subtitleLayout.setVisibility(View.GONE);
        tableRowLayout.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
    }

    /**
     * Mirrors showProgress: fades the overlay out over 200 ms and re-enables buttons and fields.
     */
    public void hideProgress() {
        AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(200);
        progressBarHolder.setAnimation(outAnimation);
        progressBarHolder.setVisibility(View.GONE);
        enableButtons();
        enableFields();
    }

    /**
     * Loads the two switch flags under the stored username (default "nd"); success goes to
     * applySwitchStates, an error to a one-button dialog.
     */
    public void fetchStatus() {
        showProgress();

        loginPrefs = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
        String username = loginPrefs.getString("username", "nd");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        requestSequencer.startNotifications(
                params,
                response -> onStatusSuccess(response),
                error -> onRequestError(error)
        );
    }

    public void enableButtons() {
        // Abilita i bottoni
        evButton.setEnabled(true);
        infoButton.setEnabled(true);
        graficoButton.setEnabled(true);
        sinotticoButton.setEnabled(true);
        progressButton.setEnabled(true);
        clockButton.setEnabled(true);
    }

    public void enableFields() {
        // Abilita i campi
        timeField.setEnabled(true);
        dateField.setEnabled(true);
        durationField.setEnabled(true);
        attivaSwitch.setEnabled(true);
        notificheSwitch.setEnabled(true);
    }

    /**
     * Order matters: the network helpers exist before any request, the layout is set before
     * findViewById, and the views are bound before listeners are attached or loadCheckTShift runs.
     */
    @Override
    @SuppressLint("ApplySharedPref")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiClient = new ApiClient(getApplicationContext());
        // RequestSequencer receives the application, this activity and the shared ApiClient; every
        // start* call below goes through it.
        requestSequencer = new RequestSequencer(
                getApplication(),
                this,
                apiClient
        );

        ActionBar actionBar = this.getSupportActionBar();
        // requireNonNull makes a theme without an action bar fail here rather than later.
        Objects.requireNonNull(actionBar).hide();

        // Imposta il layout della schermata
        setContentView(R.layout.allerta_meteo);

        sinotticoButton = findViewById(R.id.btSinottico);
        progressButton = findViewById(R.id.btProgress);
        clockButton = findViewById(R.id.btOrologio);
        graficoButton = findViewById(R.id.btGrafico);
        infoButton = findViewById(R.id.btInfo);
        evButton = findViewById(R.id.btEV);
        attivaButton = findViewById(R.id.btAttiva);
        disattivaButton = findViewById(R.id.btDisattiva);
        progressBarHolder = findViewById(R.id.progressBarHolder);
        statoText = findViewById(R.id.txtStato);
        circleStatoIcon = findViewById(R.id.circleStato);
        attivaSwitch = findViewById(R.id.checkbox_attiva); // attiva allerta meteo
        notificheSwitch = findViewById(R.id.checkbox_notifiche); // abilita notifiche
        dateField = findViewById(R.id.txtData); // data intervento
        timeField = findViewById(R.id.txtOra); // ora intervento
        durationField = findViewById(R.id.editDurata); // durata intervento
        oreMinutiText = findViewById(R.id.txtOreMinutiCalcolati); // ore e minuti calcolati
        synchronizeButton = findViewById(R.id.btSynchronize);
        infoAntiBlackoutButton = findViewById(R.id.btInfoAntiBlackout);
        infoAllertaMeteoButton = findViewById(R.id.btInfoAllertaMeteo);
        subtitleLayout = findViewById(R.id.sottotitoloAllertaMeteo);
        tableRowLayout = findViewById(R.id.tableRow1);
        separatorView = findViewById(R.id.viewSeparatore);

        SharedPreferences myPrefs = this.getSharedPreferences("", MODE_PRIVATE);
        // The serial number is read from the activity's private preferences and may be null when
        // none was stored.
        serialNumber = myPrefs.getString("SNSALVATO", null);
        String valoreAllertaMeteoAutomatica = myPrefs.getString("allertaMeteoAuto", null);
        // allertaMeteoAuto is stored as text and parsed here; only the value 1, together with
        // country "IT", shows the subtitle rows.
        int allertaMeteoAutomatica = Integer.parseInt(valoreAllertaMeteoAutomatica);
        String paeseAtonKeyRead = myPrefs.getString("paese", null);

        applyIconColors();

        sinotticoButton.setOnClickListener(this::openSinottico);
        progressButton.setOnClickListener(this::openProgress);
        clockButton.setOnClickListener(this::openClock);
        graficoButton.setOnClickListener(this::openGrafico);
        infoButton.setOnClickListener(this::openInfo);
        evButton.setOnClickListener(this::openEv);
        attivaButton.setOnClickListener(this::onAttivaClick);
        disattivaButton.setOnClickListener(this::onDisattivaClick);
        // These listeners are swapped out by applySwitchStates while it sets server values.
        attivaSwitch.setOnCheckedChangeListener((v, isChecked) -> onAllertaMeteoChanged(v, isChecked));
        notificheSwitch.setOnCheckedChangeListener((v, isChecked) -> onNotificheChanged(v, isChecked));
        dateField.setOnClickListener((v) -> onDateFieldClick(v));
        timeField.setOnClickListener((v) -> onTimeFieldClick(v));
        findViewById(R.id.btSynchronize).setOnClickListener((v) -> onSynchronizeClick(v));
        infoAntiBlackoutButton.setOnClickListener((v) -> onInfoAntiBlackoutClick(v));
        infoAllertaMeteoButton.setOnClickListener((v) -> onInfoAllertaMeteoClick(v));

        // At most two digits, so durations range from 0 to 99 before the 72 check in
        // onAttivaClick.
        durationField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        // Keeps durationSeconds and the days/hours label in step with the field; it also runs for
        // programmatic setText calls.
        durationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!durationField.getText().toString().equals("")) {
                    // Splits the value into days and remaining hours, e.g. 50 → 2 days and 2
                    // hours, shown as "02" + SiglaGiorni + "  02" + SiglaOre.
                    int days = Integer.parseInt(durationField.getText().toString()) / 24;
                    int hours = Integer.parseInt(durationField.getText().toString()) - days * 24;
                    // Stores the value times 60, e.g. 50 → 3000, which sendEventRequest sends as
                    // durata_evento.
                    durationSeconds = Integer.parseInt(durationField.getText().toString()) * 60;

                    oreMinutiText.setText(String.format("%02d", days) + getResources().getString(R.string.SiglaGiorni) + "  " + String.format("%02d", hours) + getResources().getString(R.string.SiglaOre));

                    // The days/hours breakdown is visible only for values of 24 or more, when it
                    // adds something beyond the raw number.
                    if (Integer.parseInt(durationField.getText().toString()) >= 24) {
                        oreMinutiText.setVisibility(View.VISIBLE);
                    } else {
                        oreMinutiText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Clearing the field resets durationSeconds but leaves the last days/hours
                    // label as it was.
                    durationSeconds = 0;
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Mostra il sottotitolo solo con allerta meteo automatica attiva e paese IT
        if ((allertaMeteoAutomatica == 1) && (paeseAtonKeyRead.equals("IT"))) {
            showSubtitle();
        } else {
            hideSubtitle();
        }

        // Session refresh loop: each run sends the stored credentials and reposts itself, so it
        // repeats every refreshIntervalMs until a lifecycle callback removes it.
        handler = new Handler();
        sessionRefreshRunnable = new Runnable() {

            // Both log helpers only write a timestamped line; the response or error text is not
            // used.
            private static void logRefreshFailure(String error) {
                Log.v("RefreshSession",
                        new Date().toString() + " tried refresh session");
            }

            private static void logRefreshSuccess(String response) {
                Log.v("RefreshSession",
                        new Date().toString() + " refreshed session ");
            }

            @Override
            public void run() {
                // Username and password are read from the "login" preferences on every run, each
                // defaulting to "nd".
                SharedPreferences myPreferences = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
                String username = myPreferences.getString("username", "nd");
                String password = myPreferences.getString("password", "nd");

                SessionRefreshRequest request = new SessionRefreshRequest(
                        ApiUrls.indexWaUrl,
                        username,
                        password
                );
                request.execute(
                        apiClient,
                        response -> logRefreshSuccess(response),
                        error -> logRefreshFailure(error)
                );

                // Ripianifica il rinnovo periodico della sessione
                handler.postDelayed(this, refreshIntervalMs);
            }
        };
        // The first delayed post is replaced in onResume, which removes pending runs and posts one
        // immediately.
        handler.postDelayed(sessionRefreshRunnable, refreshIntervalMs);

        // Started last, so every view and listener it touches is already set up.
        loadCheckTShift();
    }

    /**
     * Removes any pending refresh so the runnable, which references this activity, does not
     * outlive it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(sessionRefreshRunnable);
    }

    /**
     * Stops the refresh loop while the screen is not in the foreground; onResume restarts it.
     */
    @Override
    protected void onPause() {

        super.onPause();

        handler.removeCallbacks(sessionRefreshRunnable);
    }

    /**
     * Re-lays out the bottom navigation on every resume and refreshes the session at once.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // The flag is read from MainActivity's preferences; 0 (also when absent) hides the EV
        // button and gives the other five buttons equal width.
        int menuEv = MainActivity.cliccataPrefs.getInt("è_un_EV", 0);

        if (menuEv == 0) {
            evButton.setVisibility(View.GONE);
            sinotticoButton.setLayoutParams(fiveColumnParams);
            progressButton.setLayoutParams(fiveColumnParams);
            clockButton.setLayoutParams(fiveColumnParams);
            graficoButton.setLayoutParams(fiveColumnParams);
            infoButton.setLayoutParams(fiveColumnParams);
        } else {
            evButton.setVisibility(View.VISIBLE);
            sinotticoButton.setLayoutParams(sixColumnParams);
            progressButton.setLayoutParams(sixColumnParams);
            clockButton.setLayoutParams(sixColumnParams);
            graficoButton.setLayoutParams(sixColumnParams);
            infoButton.setLayoutParams(sixColumnParams);
        }

        // Removing before posting keeps a single refresh chain even when onResume runs while a
        // delayed run is still pending.
        handler.removeCallbacks(sessionRefreshRunnable);
        handler.post(sessionRefreshRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Also removes the refresh loop; removeCallbacks does nothing when no run is pending, so
     * overlapping with onPause is harmless.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(sessionRefreshRunnable);
    }

    /**
     * Tag "datePicker" names the fragment in the fragment manager; the result arrives through
     * DatePickerFragment.onDateSet, not through this method.
     */
    public void showDatePickerDialog(View v) {
        AllertaMeteo.DatePickerFragment newFragment = new AllertaMeteo.DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");

    }
}
