/*
 * Shows and edits the EV charging settings of one device, identified by a serial number kept in
 * shared preferences. On creation it loads the settings through RequestSequencer.startCheckTShift,
 * and applySettingsJson fills the form, mode icons, spinner and slider from the returned JSON.
 * Saving, by the save button or by confirming a mode dialog, goes through sendSettings: it reads
 * the form, adds back every other key as last received, and sends the whole set with
 * startSetTShift, whose reply is applied the same way. Each request shows the progress overlay and
 * disables the buttons until its success or failure callback undoes both. While resumed, a Handler
 * repeats a session refresh with the stored login, and the bottom icons store the chosen page and
 * return to MainActivity.
 */
package com.lansavex.lansavex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import hearsilent.discreteslider.DiscreteSlider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import app.net.ApiClient;
import app.net.ApiUrls;
import app.net.RequestSequencer;

import org.json.JSONException;
import org.json.JSONObject;

import requests.SessionRefreshRequest;

public class EV extends AppCompatActivity {
    /**
     * Runs refreshRunnable on the thread that created it; onCreate and onResume post it, and
     * onPause, onStop and onDestroy remove it.
     */
    Handler refreshHandler;
    /**
     * Delay between session refreshes: 300,000 ms is five minutes.
     */
    int refreshIntervalMs = 300_000;
    Runnable refreshRunnable;
    /**
     * Last settings reply from the device. sendSettings copies most of its keys back unchanged, so
     * a reply must have been applied before any save.
     */
    private JSONObject settingsData;

    /**
     * Parsed from the same reply string as settingsData but held as a separate object;
     * applySettingsJson reads the displayed values from this one.
     */
    private JSONObject statusData;

    /**
     * Sends the load request (startCheckTShift) and the save request (startSetTShift), then calls
     * back with either the reply string or an error text.
     */
    private RequestSequencer servicesManager;

    private ImageButton settingsButton;
    private ImageButton synopticButton;
    private ImageButton progressButton;
    private ImageButton clockButton;
    private ImageButton chartButton;
    private ImageButton infoButton;
    private ImageButton evButton;
    private ImageButton ecoButton;
    private ImageButton ecoPlusButton;
    private ImageButton fullButton;
    private ImageButton onOffButton;
    private ImageButton normalButton;
    /**
     * Mode id sent as ra_ev_modo. The mode buttons use 0 for Off, 1 for Full, 2 for Normal, 3 for
     * EcoPlus and 4 for Eco, and the spinner position is taken as the same number.
     */
    private int mode;
    private View headerView;
    private View bodyView;
    private View settingsBodyView;
    private TextView parametersText;
    private EditText minSocEdit;
    private EditText nominalKwhEdit;
    private EditText autonomyEdit;
    private TextView gridPowerText;
    private TextView maxEvPowerText;
    /**
     * These values are shown in the mode dialog. applySettingsJson sets them from a reply, and
     * sendSettings overwrites them from the form.
     */
    private double nominalKwh;
    private int autonomy;
    /**
     * Divided by ten when a reply is applied and multiplied by ten in sendSettings, so its scale
     * depends on which of the two ran last.
     */
    private Double gridPowerMax;
    /**
     * Maximum EV power in watts, as received in ra_ev_pev_max and as sent back.
     */
    private double evPowerMax;
    private int minSoc;
    private FrameLayout progressHolder;
    private Button saveButton;
    /**
     * Device serial number, sent as sn with every request. onCreate replaces it with the stored
     * value, which may be null.
     */
    private String serialNumber = "";
    /**
     * Copied from the reply's firstTime key. A value of 1 opens the settings panel and then resets
     * the flag to 0.
     */
    public int firstTimeFlag = 0;
    /**
     * Separator of the default locale, read once when the activity is built. It decides both which
     * characters the grid power field accepts and how that text is converted.
     */
    public final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    /**
     * Formats the grid power sent to the device with at most one fractional digit, so 65.0 becomes
     * 65.
     */
    private NumberFormat powerFormat = new DecimalFormat("0.#");

    /**
     * Has 300 steps that powerFromStep maps to kW. The value sent as ra_ev_pev_max comes from this
     * slider, not from maxEvPowerText.
     */
    private DiscreteSlider maxPowerSlider;

    private Spinner modeSpinner;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    private ApiClient apiClient;

    /**
     * Asks for confirmation before switching to mode 4; nothing is sent unless the user confirms.
     */
    private void onEcoClick(View v) {
        showModeConfirmDialog("Eco", 4, gridPowerMax, evPowerMax, minSoc, nominalKwh, autonomy);
    }

    /**
     * A bad number in the form raises NumberFormatException, and a key missing from settingsData
     * raises JSONException. Both end in the invalid-data dialog. onSaveFailure also removes the
     * overlay and re-enables the buttons, which sendSettings had set before it threw.
     */
    private void onSaveClick(View view) {
        try {
            sendSettings();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            onSaveFailure(getString(R.string.dati_non_validi));
        }
    }

    /**
     * Stores page 2 in PaginaCliccata before opening MainActivity. The navigation icons use 1 for
     * synoptic, 2 for progress, 3 for clock, 4 for chart and 5 for info. commit writes
     * synchronously, so the value is stored before the intent is sent.
     */
    private void onProgressClick(View v) {
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();
        editor.putInt("PaginaCliccata", 2);
        editor.commit();
        openMainActivity();
    }

    private void onClockClick(View v) {
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();
        editor.putInt("PaginaCliccata", 3);
        editor.commit();
        openMainActivity();
    }

    private void onChartClick(View v) {
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();
        editor.putInt("PaginaCliccata", 4);
        editor.commit();
        openMainActivity();
    }

    private void onInfoClick(View v) {
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();
        editor.putInt("PaginaCliccata", 5);
        editor.commit();
        openMainActivity();
    }

    /**
     * A manual sync passes true, so a failure shows only an Ok button and the user stays on this
     * screen.
     */
    private void onSynchronizeClick(View v) {
        synchronize(true);
    }

    /**
     * Mode 0 is the only mode whose icon turns red once applied; it still needs confirmation like
     * the others.
     */
    private void onOffClick(View v) {
        showModeConfirmDialog("Off", 0, gridPowerMax, evPowerMax, minSoc, nominalKwh, autonomy);
    }

    private void onFullClick(View v) {
        showModeConfirmDialog("Full", 1, gridPowerMax, evPowerMax, minSoc, nominalKwh, autonomy);
    }

    private void onNormalClick(View v) {
        showModeConfirmDialog("Normal", 2, gridPowerMax, evPowerMax, minSoc, nominalKwh, autonomy);
    }

    /**
     * Re-enables the controls before parsing, so a malformed reply still leaves the screen usable.
     * A JSONException is only printed, and whatever applySettingsJson had already filled in stays.
     */
    private void onSyncSuccess(String result) {
        enableButtons();
        hideLoading();
        try {
            applySettingsJson(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * isFirstTime is the flag passed to synchronize. The initial load passes false and gets Retry
     * and Cancel; a manual sync passes true and gets only Ok.
     */
    private void onSyncFailure(boolean isFirstTime, String error) {
        enableButtons();
        hideLoading();
        showResultDialog(error, isFirstTime);
        Log.v("EVServicesManager", "Failure: " + error);
    }

    /**
     * With isFirstTime true this is the Ok button and only closes the dialog. With false it is
     * Retry and repeats the load with the same flag, so a repeated failure again offers Retry and
     * Cancel.
     */
    private void onRetryClick(boolean isFirstTime, DialogInterface dialog, int id) {
        if (!isFirstTime) {
            synchronize(isFirstTime);
        }
    }

    /**
     * Cancel appears only after a failed initial load, and it leaves this screen for MainActivity.
     */
    private void onCancelClick(DialogInterface dialog, int id) {
        openMainActivity();
    }

    /**
     * Shows the overlay and disables the buttons before the request. onSyncSuccess or
     * onSyncFailure undoes both, so one of them must run before the screen is usable again.
     */
    private void synchronize(boolean isFirstTime) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sn", serialNumber);
        showLoading();
        disableButtons();
        servicesManager.startCheckTShift(params,
                this::onSyncSuccess,
                err -> onSyncFailure(isFirstTime, err)
        );
    }

    /**
     * Reads the form and converts its units back to the device's: grid power into tenths, EV power
     * from the slider into watts. It then builds the full settings set, taking the five EV values
     * and the mode from this screen and every other key from settingsData. A missing key throws
     * JSONException from get, and a non-integer copied value throws NumberFormatException; in both
     * cases nothing is sent. Needs settingsData from an applied reply.
     */
    public void sendSettings() throws JSONException {
        showLoading();
        disableButtons();
        HashMap<String, String> params = new HashMap<>();
        params.put("sn", serialNumber);
        // An empty or non-numeric field throws NumberFormatException here, after the overlay and
        // disabled buttons are already in place.
        autonomy = Integer.parseInt(String.valueOf(autonomyEdit.getText()));
        nominalKwh = Double.parseDouble(String.valueOf(nominalKwhEdit.getText()));
        // The field accepts only the locale separator, so in a comma locale the text is switched
        // to a dot before parsing: 6,5 becomes 6.5.
        if (decimalSeparator == ','){
            String g = String.valueOf(gridPowerText.getText()).replace(',','.');
            gridPowerMax = Double.parseDouble(g);
        } else {
            gridPowerMax = Double.parseDouble(String.valueOf(gridPowerText.getText()));
        }
        // the device takes grid power in tenths
        gridPowerMax = gridPowerMax * 10;
        // The slider step sets the EV power, not the kW text. For example, step 100 gives 8.32 kW,
        // which is then sent as 8320.0 W.
        evPowerMax = kwToW(powerFromStep(maxPowerSlider.getProgress()));
        minSoc = Integer.parseInt(String.valueOf(minSocEdit.getText()));
        HashMap<String, Object> newSettings = new HashMap<>();
        newSettings.put("autonomiaEV", autonomy);
        newSettings.put("kWhNominaliEV", nominalKwh);
        Log.v("__TEST_SET", "autonomia: " + autonomy);
        Log.v("__TEST_SET", "kWhNominaliEV: " + nominalKwh);
        // Grid power is sent as formatted text, so 6.5 kW goes out as 65, while the other EV
        // values go out as numbers.
        newSettings.put("ra_ev_pg_max", powerFormat.format(gridPowerMax));
        newSettings.put("ra_ev_pev_max", evPowerMax);
        newSettings.put("ra_ev_soc_min", minSoc);
        newSettings.put("ra_ev_modo", mode);
        // the remaining values are sent back as last received
        newSettings.put("data_evento", settingsData.get("data_evento").toString());
        // data_evento is the only copied key sent as text. Every following key must hold an
        // integer, or parseInt throws and the save is abandoned.
        newSettings.put("funzione_evento", Integer.parseInt(settingsData.get("funzione_evento").toString()));
        newSettings.put("durata_evento", Integer.parseInt(settingsData.get("durata_evento").toString()));
        newSettings.put("ra_gdiesel_input", Integer.parseInt(settingsData.get("ra_gdiesel_input").toString()));
        newSettings.put("ra_ps_pg_max", Integer.parseInt(settingsData.get("ra_ps_pg_max").toString()));
        newSettings.put("ra_ps_pu_min", Integer.parseInt(settingsData.get("ra_ps_pu_min").toString()));
        newSettings.put("ra_ps_soc_min", Integer.parseInt(settingsData.get("ra_ps_soc_min").toString()));
        newSettings.put("ra_ps_soc_max", Integer.parseInt(settingsData.get("ra_ps_soc_max").toString()));
        newSettings.put("ra_ps_input", Integer.parseInt(settingsData.get("ra_ps_input").toString()));
        newSettings.put("ra_gdiesel_output_start", Integer.parseInt(settingsData.get("ra_gdiesel_output_start").toString()));
        newSettings.put("ra_gdiesel_input_all", Integer.parseInt(settingsData.get("ra_gdiesel_input_all").toString()));
        newSettings.put("ra_gd_timegen_min", Integer.parseInt(settingsData.get("ra_gd_timegen_min").toString()));
        newSettings.put("ra_gdiesel_pg_max", Integer.parseInt(settingsData.get("ra_gdiesel_pg_max").toString()));
        newSettings.put("power_rele2", Integer.parseInt(settingsData.get("power_rele2").toString()));
        newSettings.put("Abilitazioni", Integer.parseInt(settingsData.get("Abilitazioni").toString()));
        newSettings.put("rc_pot_max_carica", Integer.parseInt(settingsData.get("rc_pot_max_carica").toString()));
        newSettings.put("rc_pot_max_scarica", Integer.parseInt(settingsData.get("rc_pot_max_scarica").toString()));
        newSettings.put("ra_ev_ora_soc_min", Integer.parseInt(settingsData.get("ra_ev_ora_soc_min").toString()));
        newSettings.put("rc_tipo_controllo", Integer.parseInt(settingsData.get("rc_tipo_controllo").toString()));
        // Every key from here to the end of the block follows the same copy-through pattern. Each
        // one must exist in the last reply, because a single absent key makes get throw and blocks
        // every save.
        newSettings.put("lu_5", Integer.parseInt(settingsData.get("lu_5").toString()));
        newSettings.put("gi_6", Integer.parseInt(settingsData.get("gi_6").toString()));
        newSettings.put("ve_3", Integer.parseInt(settingsData.get("ve_3").toString()));
        newSettings.put("ma_8", Integer.parseInt(settingsData.get("ma_8").toString()));
        newSettings.put("gi_1", Integer.parseInt(settingsData.get("gi_1").toString()));
        newSettings.put("do_5", Integer.parseInt(settingsData.get("do_5").toString()));
        newSettings.put("me_11", Integer.parseInt(settingsData.get("me_11").toString()));
        newSettings.put("ma_7", Integer.parseInt(settingsData.get("ma_7").toString()));
        newSettings.put("lu_11", Integer.parseInt(settingsData.get("lu_11").toString()));
        newSettings.put("gi_9", Integer.parseInt(settingsData.get("gi_9").toString()));
        newSettings.put("ve_8", Integer.parseInt(settingsData.get("ve_8").toString()));
        newSettings.put("lu_8", Integer.parseInt(settingsData.get("lu_8").toString()));
        newSettings.put("lu_4", Integer.parseInt(settingsData.get("lu_4").toString()));
        newSettings.put("do_21", Integer.parseInt(settingsData.get("do_21").toString()));
        newSettings.put("sa_16", Integer.parseInt(settingsData.get("sa_16").toString()));
        newSettings.put("ve_11", Integer.parseInt(settingsData.get("ve_11").toString()));
        newSettings.put("lu_0", Integer.parseInt(settingsData.get("lu_0").toString()));
        newSettings.put("sa_18", Integer.parseInt(settingsData.get("sa_18").toString()));
        newSettings.put("gi_21", Integer.parseInt(settingsData.get("gi_21").toString()));
        newSettings.put("ve_1", Integer.parseInt(settingsData.get("ve_1").toString()));
        newSettings.put("ma_11", Integer.parseInt(settingsData.get("ma_11").toString()));
        newSettings.put("sa_15", Integer.parseInt(settingsData.get("sa_15").toString()));
        newSettings.put("lu_1", Integer.parseInt(settingsData.get("lu_1").toString()));
        newSettings.put("sa_10", Integer.parseInt(settingsData.get("sa_10").toString()));
        newSettings.put("me_22", Integer.parseInt(settingsData.get("me_22").toString()));
        newSettings.put("sa_7", Integer.parseInt(settingsData.get("sa_7").toString()));
        newSettings.put("lu_22", Integer.parseInt(settingsData.get("lu_22").toString()));
        newSettings.put("gi_15", Integer.parseInt(settingsData.get("gi_15").toString()));
        newSettings.put("lu_18", Integer.parseInt(settingsData.get("lu_18").toString()));
        newSettings.put("ve_5", Integer.parseInt(settingsData.get("ve_5").toString()));
        newSettings.put("me_15", Integer.parseInt(settingsData.get("me_15").toString()));
        newSettings.put("do_11", Integer.parseInt(settingsData.get("do_11").toString()));
        newSettings.put("do_7", Integer.parseInt(settingsData.get("do_7").toString()));
        newSettings.put("ve_4", Integer.parseInt(settingsData.get("ve_4").toString()));
        newSettings.put("ve_2", Integer.parseInt(settingsData.get("ve_2").toString()));
        newSettings.put("do_2", Integer.parseInt(settingsData.get("do_2").toString()));
        newSettings.put("ve_10", Integer.parseInt(settingsData.get("ve_10").toString()));
        newSettings.put("ve_23", Integer.parseInt(settingsData.get("ve_23").toString()));
        newSettings.put("sa_8", Integer.parseInt(settingsData.get("sa_8").toString()));
        newSettings.put("ve_6", Integer.parseInt(settingsData.get("ve_6").toString()));
        newSettings.put("me_18", Integer.parseInt(settingsData.get("me_18").toString()));
        newSettings.put("ma_13", Integer.parseInt(settingsData.get("ma_13").toString()));
        newSettings.put("ve_9", Integer.parseInt(settingsData.get("ve_9").toString()));
        newSettings.put("do_18", Integer.parseInt(settingsData.get("do_18").toString()));
        newSettings.put("gi_3", Integer.parseInt(settingsData.get("gi_3").toString()));
        newSettings.put("lu_3", Integer.parseInt(settingsData.get("lu_3").toString()));
        newSettings.put("sa_1", Integer.parseInt(settingsData.get("sa_1").toString()));
        newSettings.put("ma_4", Integer.parseInt(settingsData.get("ma_4").toString()));
        newSettings.put("ve_0", Integer.parseInt(settingsData.get("ve_0").toString()));
        newSettings.put("do_13", Integer.parseInt(settingsData.get("do_13").toString()));
        newSettings.put("gi_18", Integer.parseInt(settingsData.get("gi_18").toString()));
        newSettings.put("ma_9", Integer.parseInt(settingsData.get("ma_9").toString()));
        newSettings.put("ma_0", Integer.parseInt(settingsData.get("ma_0").toString()));
        newSettings.put("gi_0", Integer.parseInt(settingsData.get("gi_0").toString()));
        newSettings.put("lu_21", Integer.parseInt(settingsData.get("lu_21").toString()));
        newSettings.put("me_17", Integer.parseInt(settingsData.get("me_17").toString()));
        newSettings.put("sa_6", Integer.parseInt(settingsData.get("sa_6").toString()));
        newSettings.put("ma_3", Integer.parseInt(settingsData.get("ma_3").toString()));
        newSettings.put("ve_22", Integer.parseInt(settingsData.get("ve_22").toString()));
        newSettings.put("ma_19", Integer.parseInt(settingsData.get("ma_19").toString()));
        newSettings.put("lu_17", Integer.parseInt(settingsData.get("lu_17").toString()));
        newSettings.put("gi_5", Integer.parseInt(settingsData.get("gi_5").toString()));
        newSettings.put("ve_19", Integer.parseInt(settingsData.get("ve_19").toString()));
        newSettings.put("gi_13", Integer.parseInt(settingsData.get("gi_13").toString()));
        newSettings.put("ve_18", Integer.parseInt(settingsData.get("ve_18").toString()));
        newSettings.put("gi_17", Integer.parseInt(settingsData.get("gi_17").toString()));
        newSettings.put("do_16", Integer.parseInt(settingsData.get("do_16").toString()));
        newSettings.put("ma_20", Integer.parseInt(settingsData.get("ma_20").toString()));
        newSettings.put("gi_11", Integer.parseInt(settingsData.get("gi_11").toString()));
        newSettings.put("ma_12", Integer.parseInt(settingsData.get("ma_12").toString()));
        newSettings.put("ma_17", Integer.parseInt(settingsData.get("ma_17").toString()));
        newSettings.put("me_21", Integer.parseInt(settingsData.get("me_21").toString()));
        newSettings.put("me_7", Integer.parseInt(settingsData.get("me_7").toString()));
        newSettings.put("sa_4", Integer.parseInt(settingsData.get("sa_4").toString()));
        newSettings.put("gi_20", Integer.parseInt(settingsData.get("gi_20").toString()));
        newSettings.put("me_20", Integer.parseInt(settingsData.get("me_20").toString()));
        newSettings.put("do_1", Integer.parseInt(settingsData.get("do_1").toString()));
        newSettings.put("ve_20", Integer.parseInt(settingsData.get("ve_20").toString()));
        newSettings.put("ma_14", Integer.parseInt(settingsData.get("ma_14").toString()));
        newSettings.put("do_10", Integer.parseInt(settingsData.get("do_10").toString()));
        newSettings.put("sa_3", Integer.parseInt(settingsData.get("sa_3").toString()));
        newSettings.put("do_3", Integer.parseInt(settingsData.get("do_3").toString()));
        newSettings.put("me_2", Integer.parseInt(settingsData.get("me_2").toString()));
        newSettings.put("me_8", Integer.parseInt(settingsData.get("me_8").toString()));
        newSettings.put("sa_20", Integer.parseInt(settingsData.get("sa_20").toString()));
        newSettings.put("me_9", Integer.parseInt(settingsData.get("me_9").toString()));
        newSettings.put("me_0", Integer.parseInt(settingsData.get("me_0").toString()));
        newSettings.put("lu_2", Integer.parseInt(settingsData.get("lu_2").toString()));
        newSettings.put("lu_15", Integer.parseInt(settingsData.get("lu_15").toString()));
        newSettings.put("sa_11", Integer.parseInt(settingsData.get("sa_11").toString()));
        newSettings.put("lu_7", Integer.parseInt(settingsData.get("lu_7").toString()));
        newSettings.put("ma_10", Integer.parseInt(settingsData.get("ma_10").toString()));
        newSettings.put("sa_9", Integer.parseInt(settingsData.get("sa_9").toString()));
        newSettings.put("me_3", Integer.parseInt(settingsData.get("me_3").toString()));
        newSettings.put("me_16", Integer.parseInt(settingsData.get("me_16").toString()));
        newSettings.put("sa_23", Integer.parseInt(settingsData.get("sa_23").toString()));
        newSettings.put("ma_23", Integer.parseInt(settingsData.get("ma_23").toString()));
        newSettings.put("lu_6", Integer.parseInt(settingsData.get("lu_6").toString()));
        newSettings.put("do_14", Integer.parseInt(settingsData.get("do_14").toString()));
        newSettings.put("ma_21", Integer.parseInt(settingsData.get("ma_21").toString()));
        newSettings.put("ma_1", Integer.parseInt(settingsData.get("ma_1").toString()));
        newSettings.put("ma_18", Integer.parseInt(settingsData.get("ma_18").toString()));
        newSettings.put("ve_7", Integer.parseInt(settingsData.get("ve_7").toString()));
        newSettings.put("sa_0", Integer.parseInt(settingsData.get("sa_0").toString()));
        newSettings.put("gi_4", Integer.parseInt(settingsData.get("gi_4").toString()));
        newSettings.put("me_19", Integer.parseInt(settingsData.get("me_19").toString()));
        newSettings.put("ma_22", Integer.parseInt(settingsData.get("ma_22").toString()));
        newSettings.put("me_5", Integer.parseInt(settingsData.get("me_5").toString()));
        newSettings.put("me_23", Integer.parseInt(settingsData.get("me_23").toString()));
        newSettings.put("gi_22", Integer.parseInt(settingsData.get("gi_22").toString()));
        newSettings.put("sa_22", Integer.parseInt(settingsData.get("sa_22").toString()));
        newSettings.put("gi_8", Integer.parseInt(settingsData.get("gi_8").toString()));
        newSettings.put("ve_21", Integer.parseInt(settingsData.get("ve_21").toString()));
        newSettings.put("me_14", Integer.parseInt(settingsData.get("me_14").toString()));
        newSettings.put("lu_14", Integer.parseInt(settingsData.get("lu_14").toString()));
        newSettings.put("me_6", Integer.parseInt(settingsData.get("me_6").toString()));
        newSettings.put("gi_14", Integer.parseInt(settingsData.get("gi_14").toString()));
        newSettings.put("do_8", Integer.parseInt(settingsData.get("do_8").toString()));
        newSettings.put("ma_5", Integer.parseInt(settingsData.get("ma_5").toString()));
        newSettings.put("do_19", Integer.parseInt(settingsData.get("do_19").toString()));
        newSettings.put("sa_2", Integer.parseInt(settingsData.get("sa_2").toString()));
        newSettings.put("lu_10", Integer.parseInt(settingsData.get("lu_10").toString()));
        newSettings.put("lu_13", Integer.parseInt(settingsData.get("lu_13").toString()));
        newSettings.put("sa_5", Integer.parseInt(settingsData.get("sa_5").toString()));
        newSettings.put("do_17", Integer.parseInt(settingsData.get("do_17").toString()));
        newSettings.put("ve_12", Integer.parseInt(settingsData.get("ve_12").toString()));
        newSettings.put("ma_2", Integer.parseInt(settingsData.get("ma_2").toString()));
        newSettings.put("lu_20", Integer.parseInt(settingsData.get("lu_20").toString()));
        newSettings.put("do_23", Integer.parseInt(settingsData.get("do_23").toString()));
        newSettings.put("me_4", Integer.parseInt(settingsData.get("me_4").toString()));
        newSettings.put("do_15", Integer.parseInt(settingsData.get("do_15").toString()));
        newSettings.put("gi_16", Integer.parseInt(settingsData.get("gi_16").toString()));
        newSettings.put("sa_19", Integer.parseInt(settingsData.get("sa_19").toString()));
        newSettings.put("ve_15", Integer.parseInt(settingsData.get("ve_15").toString()));
        newSettings.put("ma_15", Integer.parseInt(settingsData.get("ma_15").toString()));
        newSettings.put("do_4", Integer.parseInt(settingsData.get("do_4").toString()));
        newSettings.put("gi_23", Integer.parseInt(settingsData.get("gi_23").toString()));
        newSettings.put("gi_2", Integer.parseInt(settingsData.get("gi_2").toString()));
        newSettings.put("ma_6", Integer.parseInt(settingsData.get("ma_6").toString()));
        newSettings.put("do_22", Integer.parseInt(settingsData.get("do_22").toString()));
        newSettings.put("lu_23", Integer.parseInt(settingsData.get("lu_23").toString()));
        newSettings.put("gi_19", Integer.parseInt(settingsData.get("gi_19").toString()));
        newSettings.put("lu_19", Integer.parseInt(settingsData.get("lu_19").toString()));
        newSettings.put("do_12", Integer.parseInt(settingsData.get("do_12").toString()));
        newSettings.put("ve_13", Integer.parseInt(settingsData.get("ve_13").toString()));
        newSettings.put("sa_12", Integer.parseInt(settingsData.get("sa_12").toString()));
        newSettings.put("lu_9", Integer.parseInt(settingsData.get("lu_9").toString()));
        newSettings.put("sa_21", Integer.parseInt(settingsData.get("sa_21").toString()));
        newSettings.put("me_12", Integer.parseInt(settingsData.get("me_12").toString()));
        newSettings.put("do_9", Integer.parseInt(settingsData.get("do_9").toString()));
        newSettings.put("gi_10", Integer.parseInt(settingsData.get("gi_10").toString()));
        newSettings.put("sa_13", Integer.parseInt(settingsData.get("sa_13").toString()));
        newSettings.put("do_20", Integer.parseInt(settingsData.get("do_20").toString()));
        newSettings.put("me_1", Integer.parseInt(settingsData.get("me_1").toString()));
        newSettings.put("gi_7", Integer.parseInt(settingsData.get("gi_7").toString()));
        newSettings.put("ma_16", Integer.parseInt(settingsData.get("ma_16").toString()));
        newSettings.put("me_13", Integer.parseInt(settingsData.get("me_13").toString()));
        newSettings.put("me_10", Integer.parseInt(settingsData.get("me_10").toString()));
        newSettings.put("ve_16", Integer.parseInt(settingsData.get("ve_16").toString()));
        newSettings.put("sa_14", Integer.parseInt(settingsData.get("sa_14").toString()));
        newSettings.put("lu_12", Integer.parseInt(settingsData.get("lu_12").toString()));
        newSettings.put("do_6", Integer.parseInt(settingsData.get("do_6").toString()));
        newSettings.put("do_0", Integer.parseInt(settingsData.get("do_0").toString()));
        newSettings.put("lu_16", Integer.parseInt(settingsData.get("lu_16").toString()));
        newSettings.put("ve_17", Integer.parseInt(settingsData.get("ve_17").toString()));
        newSettings.put("gi_12", Integer.parseInt(settingsData.get("gi_12").toString()));
        newSettings.put("sa_17", Integer.parseInt(settingsData.get("sa_17").toString()));
        newSettings.put("ve_14", Integer.parseInt(settingsData.get("ve_14").toString()));
        // The save reply goes through onSaveSuccess to applySettingsJson, so the form is refilled
        // from the reply instead of keeping the typed values.
        servicesManager.startSetTShift(
                params, newSettings,
                this::onSaveSuccess,
                this::onSaveFailure
        );
    }

    /**
     * CLEAR_TOP closes any activities above an existing MainActivity in the task. finish removes
     * this screen, so Back does not lead to it again.
     */
    private void openMainActivity() {
        Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
        finish();
    }

    /**
     * Handles a save reply exactly like a load reply, including the mode icon colors and the
     * firstTime check.
     */
    private void onSaveSuccess(String result) {
        Log.v("EVServicesManager", "Success: " + result);
        enableButtons();
        hideLoading();
        try {
            applySettingsJson(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always shows the single Ok button. The form is not touched, so the typed values survive a
     * failed save.
     */
    private void onSaveFailure(String error) {
        enableButtons();
        hideLoading();
        showResultDialog(error, true);
    }

    /**
     * Parses the reply, recolors the mode icons and copies the values into the fields and widgets.
     * Grid power is converted from tenths to kW, and EV power from W to kW. The keys ra_ev_modo,
     * ra_ev_pg_max, ra_ev_pev_max, ra_ev_soc_min and firstTime must be present, or get throws
     * JSONException. autonomiaEV and kWhNominaliEV may be null and then show as 0.
     */
    private void applySettingsJson(String result) throws JSONException {
        int rosso = ContextCompat.getColor(this, R.color.rossoIconAton);
        int verde = ContextCompat.getColor(this, R.color.verdeIconAton);

        statusData = new JSONObject(result);
        settingsData = new JSONObject(result);

        // For a known mode, all mode icons are first reset to white and then only the active one
        // is colored: red for Off, green otherwise. A mode outside 0 to 4 leaves the icons as they
        // were.
        switch (statusData.get("ra_ev_modo").toString()) {
            case "0":
                applyModeIconColors();
                onOffButton.setColorFilter(rosso);
                break;
            case "1":
                applyModeIconColors();
                fullButton.setColorFilter(verde);
                break;
            case "2":
                applyModeIconColors();
                normalButton.setColorFilter(verde);
                break;
            case "3":
                applyModeIconColors();
                ecoPlusButton.setColorFilter(verde);
                break;
            case "4":
                applyModeIconColors();
                ecoButton.setColorFilter(verde);
                break;
        }
        hideLoading();

        // Null values fall back to 0, so an unset autonomy or capacity shows 0 instead of failing
        // the whole reply.
        autonomy = statusData.isNull("autonomiaEV") ? 0 : Integer.parseInt(statusData.get("autonomiaEV").toString());
        nominalKwh = statusData.isNull("kWhNominaliEV") ? 0.0 : Double.parseDouble(statusData.get("kWhNominaliEV").toString());
        mode = Integer.parseInt(statusData.get("ra_ev_modo").toString());
        // Received in tenths: 65 becomes 6.5 kW after the division on the next line.
        gridPowerMax = Double.parseDouble(statusData.get("ra_ev_pg_max").toString());
        gridPowerMax = gridPowerMax / 10;
        // Watts parsed as an integer, for example 7400.
        evPowerMax = Integer.parseInt(statusData.get("ra_ev_pev_max").toString());
        minSoc = Integer.parseInt(statusData.get("ra_ev_soc_min").toString());
        // Shown with the locale separator so the key listener accepts the text when it is edited:
        // 6.5 shows as 6,5 in a comma locale.
        if (decimalSeparator == ',') {
            gridPowerText.setText(String.valueOf(gridPowerMax).replace('.',','));
        }
        else {
            gridPowerText.setText(String.valueOf(gridPowerMax));
        }

        // If this fires the spinner listener, the listener sees the same position as mode and
        // changes nothing.
        modeSpinner.setSelection(mode);
        autonomyEdit.setText(String.valueOf(autonomy));
        nominalKwhEdit.setText(String.valueOf(nominalKwh));
        // The text shows the received power, so 7400 W appears as 7.4. The slider snaps to the
        // step below, here step 86, which is 7.35 kW. A save sends the slider's value.
        maxEvPowerText.setText(String.valueOf(wToKw(evPowerMax)));
        maxPowerSlider.setProgress(stepFromPower(wToKw(evPowerMax)));
        minSocEdit.setText(String.valueOf(minSoc));
        // A firstTime of 1 opens the settings panel at once. The flag is reset only in this field,
        // not on the device.
        firstTimeFlag = Integer.parseInt(statusData.get("firstTime").toString());
        if (firstTimeFlag == 1) {
            firstTimeFlag = 0;
            showSettingsBody();
        }

    }

    private double kwToW(double kw) {
        return kw * 1000;
    }

    /**
     * Rounds through roundTo2Decimals: 7400 W gives 7.4, and 7348.4 W gives 7.35.
     */
    private double wToKw(double w) {
        return roundTo2Decimals(w / 1000);
    }

    // slider step to kW: 1.38 kW plus 69.4 W per step, the last step is 22.2 kW
    private double powerFromStep(int step) {
        // Step 299 is set explicitly because the formula would give 22.13 kW there.
        if (step == 299) {
            return roundTo2Decimals(22.2);
        }
        // Step 0 gives 1.38 kW, step 100 gives 8.32 kW and step 298 gives 22.06 kW.
        return roundTo2Decimals((1380 + 69.4 * step) / 1000);
    }

    /**
     * Inverts powerFromStep by truncating toward zero. For 8.32 kW, (8320 - 1380 + 5) / 69.4 =
     * 100.07, so the step is 100; a power between two steps goes to the lower one. Input below
     * 1.38 kW gives a negative step, for example -5 for 1.0 kW. The exact 22.2 comparison matches
     * wToKw(22200), which rounds to 22.2.
     */
    private int stepFromPower(double power) {
        if (power == 22.2) {
            return 299;
        }
        // powerFromStep rounds to 10 W, so a step's power may be up to 5 W below it
        return (int) ((power * 1000 - 1380 + 5) / 69.4);
    }

    /**
     * Going through Double.toString keeps the decimal digits as printed. So 1.005 rounds HALF_UP
     * to 1.01, whereas the binary value of 1.005 lies slightly below it and would round to 1.0.
     */
    private double roundTo2Decimals(double val) {
        return new BigDecimal(Double.toString(val)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The value label shows each step as the kW figure from powerFromStep: 1.38 at step 0, and
     * 22.2 at the step the special case covers.
     */
    private void setupSlider() {
        maxPowerSlider.setCount(300);
        maxPowerSlider.setValueLabelVisible(true);
        maxPowerSlider.setValueLabelFormatter(new DiscreteSlider.ValueLabelFormatter() {
            @Override
            public String getLabel(int value) {
                return String.valueOf(powerFromStep(value));
            }
        });
    }

    /**
     * Sets the mode before calling sendSettings, because sendSettings reads the mode field. If the
     * send fails, the field keeps the new mode while the icons still show the last applied one.
     */
    private void onModeConfirm(int mode, DialogInterface dialog, int id) {
        this.mode = mode;
        showLoading();
        try {
            sendSettings();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            onSaveFailure(getString(R.string.dati_non_validi));
        }
    }

    /**
     * Closes the dialog without sending; the mode field stays as it was.
     */
    private static void onCancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Switches to the settings panel when the main body is showing, and back otherwise.
     */
    private void onSettingsButtonClick(View view) {
        if (bodyView.getVisibility() == View.VISIBLE) {
            showSettingsBody();
        } else {
            showMainBody();
        }
    }

    private void onSynopticClick(View v) {
        SharedPreferences.Editor editor = MainActivity.cliccataPrefs.edit();
        editor.putInt("PaginaCliccata", 1);
        editor.commit();
        openMainActivity();
    }

    private void onEcoPlusClick(View v) {
        showModeConfirmDialog("EcoPlus", 3, gridPowerMax, evPowerMax, minSoc, nominalKwh, autonomy);
    }

    /**
     * Swaps the settings icon so the same button leads back to the main body.
     */
    public void showSettingsBody() {
        settingsButton.setImageResource(R.drawable.e_ciclo_ev);
        parametersText.setVisibility(View.VISIBLE);
        bodyView.setVisibility(View.GONE);
        settingsBodyView.setVisibility(View.VISIBLE);
    }

    public void showMainBody() {
        settingsButton.setImageResource(R.drawable.setting);
        parametersText.setVisibility(View.INVISIBLE);
        settingsBodyView.setVisibility(View.GONE);
        bodyView.setVisibility(View.VISIBLE);
    }

    /**
     * Covers the same eleven buttons as disableButtons; the save and sync buttons are not among
     * them.
     */
    public void enableButtons() {
        clockButton.setEnabled(true);
        ecoButton.setEnabled(true);
        ecoPlusButton.setEnabled(true);
        onOffButton.setEnabled(true);
        normalButton.setEnabled(true);
        fullButton.setEnabled(true);
        settingsButton.setEnabled(true);
        infoButton.setEnabled(true);
        chartButton.setEnabled(true);
        synopticButton.setEnabled(true);
        progressButton.setEnabled(true);
    }

    /**
     * With isFirstTime true, a single Ok button only closes the dialog. With false, Retry reloads
     * and Cancel leaves for MainActivity. setCancelable(false) means Back or an outside tap cannot
     * dismiss it.
     */
    public void showResultDialog(String text, boolean isFirstTime) {
        String positiveButtonText = isFirstTime ? "Ok" : "Retry";

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, (dialog, id) -> onRetryClick(isFirstTime, dialog, id));

        if (!isFirstTime) {
            dialogBuilder.setNegativeButton("Cancel", (dialog, id) -> onCancelClick(dialog, id));
        }

        AlertDialog resultDialog = dialogBuilder.create();
        resultDialog.show();
    }

    /**
     * The parameters shadow the fields of the same names, and the dialog shows the values passed
     * in. Confirming makes sendSettings read the form again, so unsaved edits are sent too. EV
     * power is shown as watts divided by 1000 without rounding, so 7348.4 shows as 7.3484 kW.
     */
    public void showModeConfirmDialog(String mode, int modeId, Double gridPowerMax, double evPowerMax,
                                      int minSoc, double nominalKwh, int autonomy) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        String text = "Imposto la modalità " + mode + " con i seguenti parametri:\n\n" +
                "Potenza Gestore Rete: " + gridPowerMax + " kW\n" +
                "Potenza Massima EV: " + evPowerMax / 1000 + " kW\n" +
                "Soc Min EV: " + minSoc + "%\n" +
                "kWh Nominali: " + nominalKwh + " kW\n" +
                "Autonomia: " + autonomy + " km";
        dialogBuilder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, (dialog, id) -> onModeConfirm(modeId, dialog, id))
                .setNegativeButton(android.R.string.no, (dialog, id) -> onCancelDialog(dialog, id))
        ;
        AlertDialog modeDialog = dialogBuilder.create();
        modeDialog.show();
    }

    /**
     * Each call builds a new 200 ms fade. The overlay stays VISIBLE until hideLoading sets it to
     * GONE.
     */
    public void showLoading() {
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(200);
        progressHolder.setAnimation(fadeInAnimation);
        progressHolder.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(200);
        progressHolder.setAnimation(fadeOutAnimation);
        progressHolder.setVisibility(View.GONE);
    }

    /**
     * Creates the API client and sequencer before anything can send, then binds views and
     * listeners. It schedules the first session refresh and starts the initial load with
     * isFirstTime false, so a failed load offers Retry and Cancel.
     */
    @Override
    @SuppressLint("ApplySharedPref")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ApiClient(getApplicationContext());
        servicesManager = new RequestSequencer(getApplication(), this, apiClient);
        // requestWindowFeature has to run before setContentView. requireNonNull throws if the
        // theme provides no action bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.ev);
        settingsButton = findViewById(R.id.btImpostazioniEV);
        synopticButton = findViewById(R.id.btSinottico);
        progressButton = findViewById(R.id.btProgress);
        clockButton = findViewById(R.id.btOrologio);
        chartButton = findViewById(R.id.btGrafico);
        infoButton = findViewById(R.id.btInfo);
        evButton = findViewById(R.id.btEV);
        ecoButton = findViewById(R.id.btEco);
        ecoPlusButton = findViewById(R.id.btEcoPlus);
        fullButton = findViewById(R.id.btFull);
        onOffButton = findViewById(R.id.btOnOff);
        normalButton = findViewById(R.id.btNormal);
        progressHolder = findViewById(R.id.progressBarHolder);
        gridPowerText = findViewById(R.id.editPotenzaGestoreRete);
        maxEvPowerText = findViewById(R.id.editPotenzaMassimaEV);
        minSocEdit = findViewById(R.id.editSocMinEV);
        nominalKwhEdit = findViewById(R.id.editKwhNominali);
        autonomyEdit = findViewById(R.id.editAutonomia);
        saveButton = findViewById(R.id.btSalva);
        headerView = findViewById(R.id.header);
        bodyView = findViewById(R.id.body);
        settingsBodyView = findViewById(R.id.bodyImpostazioni);
        modeSpinner = findViewById(R.id.editModalità);
        parametersText = findViewById(R.id.textParametri);
        maxPowerSlider = findViewById(R.id.seek_bar_max_power);

        // Limits the grid power field to digits and the locale separator, which is the character
        // sendSettings converts before parsing.
        gridPowerText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));

        applyIconColors();

        // Null when no serial number was saved; it is still put into every request as sn.
        serialNumber = getSharedPreferences("", Context.MODE_PRIVATE)
                .getString("SNSALVATO", null);

        settingsButton.setOnClickListener(view -> {
            onSettingsButtonClick(view);
        });

        synopticButton.setOnClickListener(view -> {
            onSynopticClick(view);
        });

        progressButton.setOnClickListener(view -> {
            onProgressClick(view);
        });

        clockButton.setOnClickListener(view -> {
            onClockClick(view);
        });

        chartButton.setOnClickListener(view -> {
            onChartClick(view);
        });

        infoButton.setOnClickListener(view -> {
            onInfoClick(view);
        });

        findViewById(R.id.btSynchronize).setOnClickListener(view -> {
            onSynchronizeClick(view);
        });
        onOffButton.setOnClickListener(view -> {
            onOffClick(view);
        });
        fullButton.setOnClickListener(view -> {
            onFullClick(view);
        });
        normalButton.setOnClickListener(view -> {
            onNormalClick(view);
        });
        ecoPlusButton.setOnClickListener(view -> {
            onEcoPlusClick(view);
        });
        ecoButton.setOnClickListener(view -> {
            onEcoClick(view);
        });

        // The spinner position is taken directly as the mode id. Changing it alters what the next
        // save sends but sends nothing by itself.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (modeSpinner.getSelectedItemPosition() != mode) {
                    mode = modeSpinner.getSelectedItemPosition();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        setupSlider();

        saveButton.setOnClickListener(view -> {
            onSaveClick(view);
        });
        // Looks up the same view again, so the listener set above stays attached when the adapter
        // is set.
        modeSpinner = findViewById(R.id.editModalità);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.modalità_EV, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);

        // Created on the main thread, so the refresh runnable and its rescheduling run there.
        refreshHandler = new Handler();
        refreshRunnable = new Runnable() {

            // Both refresh callbacks only log; a failed refresh does not stop the schedule.
            private void onRefreshed(String result) {
                Log.v("RefreshSession", new Date().toString() + " refreshed session ");
            }

            private void onRefreshFailed(String error) {
                Log.v("RefreshSession", new Date().toString() + " tried refresh session");
            }

            @Override
            public void run() {
                // Reads the stored login on every run, so a login saved later is picked up. When
                // none is stored, nd is used for both values.
                SharedPreferences loginPreferences = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
                String savedUsername = loginPreferences.getString("username", "nd");
                String savedPassword = loginPreferences.getString("password", "nd");

                new SessionRefreshRequest(ApiUrls.indexWaUrl, savedUsername, savedPassword).execute(
                        apiClient,
                        this::onRefreshed,
                        this::onRefreshFailed
                );
                // Reposts itself, so the refresh repeats every refreshIntervalMs until a lifecycle
                // method removes it.
                refreshHandler.postDelayed(this, refreshIntervalMs);
            }
        };
        refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
        synchronize(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeCallbacks drops every pending post of refreshRunnable, which stops the cycle.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs a refresh at once on each resume, and that run schedules the next one.
        refreshHandler.post(refreshRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Greys the navigation icons and marks EV as the current page in green.
     */
    public void applyIconColors() {
        int grigio = ContextCompat.getColor(this, R.color.grigioIconAton);
        int verde = ContextCompat.getColor(this, R.color.verdeIconAton);

        synopticButton.setColorFilter(grigio);
        progressButton.setColorFilter(grigio);
        clockButton.setColorFilter(grigio);
        chartButton.setColorFilter(grigio);
        infoButton.setColorFilter(grigio);
        evButton.setColorFilter(verde);
    }

    /**
     * Resets all mode icons to white; applySettingsJson then colors the active one.
     */
    public void applyModeIconColors() {
        int bianco = ContextCompat.getColor(this, R.color.biancoIconAton);
        ecoButton.setColorFilter(bianco);
        ecoPlusButton.setColorFilter(bianco);
        fullButton.setColorFilter(bianco);
        onOffButton.setColorFilter(bianco);
        normalButton.setColorFilter(bianco);
    }

    /**
     * Called before every request. Each success or failure callback calls enableButtons to undo
     * it.
     */
    public void disableButtons() {
        ecoButton.setEnabled(false);
        ecoPlusButton.setEnabled(false);
        onOffButton.setEnabled(false);
        normalButton.setEnabled(false);
        fullButton.setEnabled(false);
        settingsButton.setEnabled(false);
        clockButton.setEnabled(false);
        infoButton.setEnabled(false);
        chartButton.setEnabled(false);
        synopticButton.setEnabled(false);
        progressButton.setEnabled(false);
    }
}
