/*
 * Drives the main monitoring screen of an energy installation. A WebView loads a server page by
 * POSTing the saved credentials and the selected day, month, year and period. A timer loop then
 * reads JSON text from hidden page sections and uses it to fill native labels, icons and colours.
 * The navigation buttons choose which native panel and page section are shown, and they store that
 * choice in shared preferences so onResume can replay it. Shared state lives in the static date
 * and credential fields, in the login and CLICCATA preferences, and in two java.util.Timer objects
 * that resetWebView cancels. Login, logout, a 15-minute session keep-alive, a two-minute
 * inactivity timeout and OneSignal tags complete the flow, and refreshData does nothing while the
 * username is the nd sentinel.
 */
package com.lansavex.lansavex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.net.ApiClient;
import app.net.ApiUrls;
import app.net.RequestSequencer;

import app.callback.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import requests.LoginRequest;
import requests.SessionRefreshRequest;
import requests.StatusRequest;

/**
 * Single activity hosting every panel: the login form, the four data pages and the info page share
 * one WebView and are swapped by visibility, never by starting other screens (only EV and
 * AllertaMeteo are separate activities).
 */
public class MainActivity extends FragmentActivity {

    /**
     * Built in onCreate from the application, this activity and apiClient; only requestUserData
     * uses it, to look up the installation for the saved username.
     */
    private RequestSequencer requestSequencer;

    /**
     * Row weights for the four sinottico rows: 0.5 each when no EV is present, replaced by
     * gridParamsThird when the two EV rows are also shown, so the same height is split among more
     * rows.
     */
    LinearLayout.LayoutParams gridParamsHalf = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f);
    LinearLayout.LayoutParams gridParamsThird = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, .3333f);
    /**
     * Bottom-bar icon widths: five icons at 0.2 weight without the EV button, six at 0.1666 with
     * it; which set is used follows the è_un_EV preference.
     */
    LinearLayout.LayoutParams iconParamsFifth = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);
    LinearLayout.LayoutParams iconParamsSixth = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1666f);

    /**
     * 1 while the band overlay on the clock page is on, 0 otherwise; toggled by onFasceClick and
     * re-sent to the page by evaluateSections on every poll while currentPage is 2.
     */
    int fasceVisible = 0;

    /**
     * Selected period, shared by the whole class and by DatePickerFragment. It is captured once
     * when the class loads, so it starts at that day. month is 1-based (Calendar.MONTH + 1):
     * refreshData sends it as is, and the Calendar code converts it back with month - 1.
     */
    static final Calendar calendar = Calendar.getInstance();
    static int year = calendar.get(Calendar.YEAR);

    static int month = calendar.get(Calendar.MONTH) + 1;
    static int day = calendar.get(Calendar.DAY_OF_MONTH);
    /**
     * One of d, m or y: sent as the intervallo form field and used by onPrevClick, onNextClick and
     * updateDateControls to choose the step; any other value is treated as a day step.
     */
    static String periodType = "d"; // d, m, y

    /**
     * The CLICCATA preferences, assigned in onCreate. They hold PaginaCliccata (1 to 5 for the
     * last page button pressed, 0 when none) and è_un_EV (1 when the sinottico data reported an
     * EV, else 0). The field is static, so it is only usable after the first onCreate.
     */
    static SharedPreferences cliccataPrefs;

    /**
     * login preferences holding username and password; the string nd in both means logged out.
     */
    SharedPreferences loginPrefs;

    /**
     * Copy of the form body last posted by refreshData.
     */
    String lastPostBody;

    /**
     * ARGB colours used as icon tints and separator backgrounds; the instance initializer assigns
     * them, so they are set before onCreate runs.
     */
    int colorGrey, colorRed, colorGreen, colorOrange, colorBlue, colorWhite;
    {
        colorGrey = 0xFF9EACB4;
        colorRed = 0xFFA60001;
        colorGreen = 0xFF00D419;
        colorOrange = 0xFFE2BF00;
        colorBlue = 0xFF00A6E2;
        colorWhite = 0xFFFFFFFF;
    }

    // Timer stuff
    int refreshIntervalMs = 15 * 60 * 1000;  // 15*60*1000 milliseconds
    /**
     * handler and refreshRunnable run the session keep-alive on the main looper. The runnable
     * re-posts itself every refreshIntervalMs; onPause, onStop and onDestroy remove it, and
     * onResume posts it again.
     */
    Handler handler;
    Runnable refreshRunnable;

    private ApiClient apiClient;

    /**
     * refreshTimer drives the polling loop of scheduleRefresh, and inactivityTimer the two-minute
     * idle timeout. Their tasks run on a Timer background thread, so all view and WebView work is
     * posted back with runOnUiThread. A cancelled Timer cannot take new tasks, so each reschedule
     * creates a fresh one; resetWebView sets both to null.
     */
    Timer refreshTimer = new Timer();
    Timer inactivityTimer = new Timer();
    /**
     * Set in onCreate from the saved credentials, and by login and logout; onResume and
     * onUserInteraction return early while it is false.
     */
    private boolean loggedIn;
    /**
     * True from onResume to onPause; scheduleRefresh ends the polling chain and onReceivedError
     * skips its retry while it is false.
     */
    private boolean visible;

    /**
     * 0 sinottico, 1 storico, 2 clock, 3 grafico, 4 info. onPageFinished maps 0 to 3 onto page
     * sections sezione1, sezione3, sezione2 and sezione4, and evaluateSections applies the band
     * overlay only on 2. These numbers differ from the 1 to 5 codes stored in PaginaCliccata.
     */
    int currentPage = 0;
    /**
     * Installation record parsed in onImpiantoLoaded; only its id_impianto is read here.
     */
    private JSONObject impiantoJson;

    /**
     * Row containers, panels and controls from activity_main; all are looked up once in onCreate,
     * and nothing may touch them before setContentView has run.
     */
    View homeLinearLayout;
    View solarLinearLayout;
    View gridLinearLayout;
    View batteryLinearLayout;
    View infoView;
    View clockView;
    View loginView;
    View sinotticoView;
    View evStatusView;
    View evCicloView;

    TextView consumiValue;
    TextView solareValue;
    TextView batteriaValue;
    TextView potenzaEvValue;
    TextView potenzaEvValue2;
    TextView eCicloEvValue;
    TextView eCicloEvValue2;
    TextView reteLabel;
    TextView consumiLabel;
    TextView solareLabel;
    TextView batteriaLabel;
    TextView potenzaEvLabel;
    TextView eCicloEvLabel;

    /**
     * Chart-panel totals and captions; parseChartData fills the values, and both layout listeners
     * set the caption autosizing.
     */
    TextView solareChartValue;
    TextView vendutaChartValue;
    TextView produzioneChartValue;
    TextView acquistoChartValue;
    TextView consumoChartValue;
    TextView autoConsumoChartValue;
    TextView solareChartLabel;
    TextView vendutaChartLabel;
    TextView produzioneChartLabel;
    TextView acquistoChartLabel;
    TextView consumoChartLabel;
    TextView autoConsumoChartLabel;

    /**
     * Clock-panel captions and icons: the clock layout listener sizes them and onFasceClick dims
     * them to 20% while bands are on.
     */
    TextView solareClockLabel;
    TextView venditaClockLabel;
    TextView produzioneClockLabel;
    TextView consumiClockLabel;

    ImageView solareClockIcon;
    ImageView venditaClockIcon;
    ImageView produzioneClockIcon;
    ImageView consumoClockIcon;

    /**
     * Navigation buttons: exactly one is tinted green (resetIconColors first greys them all), and
     * disableControls and enableControls switch them around login.
     */
    ImageButton sinotticoButton;
    ImageButton progressButton;
    ImageButton clockButton;
    ImageButton graficoButton;
    ImageButton infoButton;
    ImageButton evButton;
    ImageButton evStateButton;

    ImageView casaIcon;
    ImageView reteIcon;
    ImageView solareIcon;
    ImageView batteriaIcon;
    ImageView evStatoIcon;
    ImageView evCicloIcon;

    /**
     * Separators tinted in step with their icons by parseSinotticoData, so each row's line colour
     * matches its icon's state.
     */
    View separatorRete;
    View separatorConsumi;
    View separatorSolare;
    View separatorBatteriaSinottico;
    View separatorEciclo;
    View separatorPotenza;

    Button allertaMeteoButton;

    TextView reteValue;
    TextView dataLabel;

    /**
     * Full display size in pixels from Display.getRealSize; both stay 0 when that reflective call
     * fails.
     */
    double screenWidth = 0, screenHeight = 0;

    TextView serialNumberValue;

    TextView addressValue;

    TextView cityValue;
    TextView kwpValue;
    TextView activationDateValue;
    TextView userNameValue;
    TextView alarmsValue;
    TextView statesValue;
    EditText usernameField;
    EditText passwordField;
    TextView loginErrorLabel;
    TextView forecastIcon1;
    TextView forecastLabel1;
    TextView forecastIcon2;
    TextView forecastLabel2;
    TextView forecastIcon3;
    TextView forecastLabel3;
    TextView forecastIcon4;
    TextView forecastLabel4;
    TextView forecastIcon5;
    TextView forecastLabel5;

    WebView webView;

    // Activity indicator
    View activityIndicator;

    Button logoutButton;

    private String lastEvResponse;

    Button loginButton;
    View periodSelector;

    /**
     * Credentials used by refreshData to build the POST body, with nd meaning none. They are
     * static, so they outlive this activity instance; onCreate reloads them from loginPrefs.
     */
    public static String username = "nd";
    public static String password = "nd";

    Button dayButton;
    Button monthButton;
    Button yearButton;
    Button calendarButton;
    Button meteoButton;
    Button prevButton;
    Button nextButton;
    Button fasceButton;
    Button hideMeteoButton;

    View meteoView;

    /**
     * Overlay shown by the idle timeout in place of the page; onUserInteraction hides it and
     * reloads.
     */
    View energySavingView;

    /**
     * Taken from the wifi and gestore fields of the sinottico data. Together they decide whether
     * inactivity blanks the page or only slows the page's own polling, in
     * scheduleInactivityTimeout and onUserInteraction.
     */
    int wifiStatus = 0;
    String provider = "";

    /**
     * stato_EV written as at least two uppercase hex digits and split into one-character strings;
     * parseSinotticoData reads it to tint the EV icons and separators.
     */
    String[] statoDigits;

    /**
     * Decides the polling pace: non-empty section text containing both stato_EV and serialNumber
     * counts as loaded, and scheduleRefresh then waits 5000 ms instead of 500 ms. It is a
     * substring test on the raw, still-escaped text, so no JSON parse is needed and a half-written
     * section simply counts as not loaded.
     */
    private boolean isValidSinotticoResponse(String response) {
        return response.length() > 0 && response.contains("stato_EV") && response.contains("serialNumber");
    }

    /**
     * Success path of requestUserData: parses the installation record and sets the OneSignal tags
     * id_impianto and username for this device. A missing id_impianto or malformed JSON is only
     * printed and leaves the tags as they were; onLogoutClick deletes the same two tags.
     */
    private void onImpiantoLoaded(final String username, String result) {
        Log.v("EVServicesManager", "Success: " + result);
        try {
            impiantoJson = new JSONObject(result);
            OneSignal.sendTag("id_impianto", impiantoJson.get("id_impianto").toString());
            OneSignal.sendTag("username", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps ra_ev_modo in the EV status reply to the mode button: 0 shows the power symbol tinted
     * red, and 1 to 4 show the full, normal, ecoplus and eco images in white. The raw reply is
     * stored in lastEvResponse before any check. A null reply, the literal false, unparsable JSON
     * or an unknown mode leave the button unchanged.
     */
    private void updateEvModeIcon(String evStatus) {
        lastEvResponse = evStatus;
        boolean hasEvStatus = !"false".equals(evStatus)
            && null != evStatus;

        if (!hasEvStatus) {
            return;
        }

        String modo;
        try {
            JSONObject json = new JSONObject(evStatus);
            modo = json.getString("ra_ev_modo");
        } catch (JSONException e) {
            return;
        }

        switch (modo) {
            case "0":
                evStateButton.setImageResource(R.drawable.powe_symbol_white);
                evStateButton.setColorFilter(colorRed);
                break;
            case "1": // full
                evStateButton.setImageResource(R.drawable.full_definitiva);
                evStateButton.setColorFilter(colorWhite);
                break;
            case "2": // normal
                evStateButton.setImageResource(R.drawable.normal_definitiva);
                evStateButton.setColorFilter(colorWhite);
                break;
            case "3": // ecoplus
                evStateButton.setImageResource(R.drawable.ecoplus_definitiva);
                evStateButton.setColorFilter(colorWhite);
                break;
            case "4": // eco
                evStateButton.setImageResource(R.drawable.eco_definitiva);
                evStateButton.setColorFilter(colorWhite);
                break;
            default:
                break;
        }
    }

    /**
     * Error sink for requestUserData: a failed user lookup is dropped, so the OneSignal tags
     * simply stay unset.
     */
    private static void ignoreError(String error) {
    }

    /**
     * Error sink for the EV status request; it only logs under the Networking tag.
     */
    private static void logNetworkError(String error) {
        Log.v("Networking", "error: " + error);
    }

    /**
     * Shows the info panel and stores 5 in PaginaCliccata for onResume to replay. Unlike the other
     * page handlers, it sends no section script and leaves the WebView margin as it is. With
     * currentPage 4, a later onPageFinished falls back to sezione1.
     */
    private void onInfoClick(View v) { // INFO
        currentPage = 4;
        SharedPreferences.Editor cliccataEditor = cliccataPrefs.edit();
        cliccataEditor.putInt("PaginaCliccata", 5);
        cliccataEditor.commit();
        resetIconColors();
        hideContentViews();
        infoView.setVisibility(View.VISIBLE);
        infoButton.setColorFilter(colorGreen);
        updateDateControls();
    }

    /**
     * Opens the EV activity; resetWebView runs first so the page and both timers stop while this
     * screen is covered, and onResume restarts them.
     */
    private void onEvClick(View v) {
        resetIconColors();
        evButton.setColorFilter(colorGreen);
        resetWebView();
        startActivity(new Intent(this, EV.class));
    }

    /**
     * Clears the credentials in both the preferences and the static fields by writing the nd
     * sentinel, so onCreate, requestUserData and refreshData all treat the user as logged out. It
     * then returns the UI to the login form with controls disabled and the keyboard forced open.
     * checkLoginForm also reaches this method through performClick when the server page shows its
     * own login form.
     */
    private void onLogoutClick(View v) {
        SharedPreferences.Editor loginEditor = loginPrefs.edit();
        loginEditor.putString("username", "nd");
        loginEditor.putString("password", "nd");
        loginEditor.commit();
        username = "nd";
        password = "nd";
        loggedIn = false;
        disableControls();
        resetIconColors();
        hideContentViews();
        loginErrorLabel.setVisibility(View.INVISIBLE);
        loginView.setVisibility(View.VISIBLE);
        periodSelector.setVisibility(View.INVISIBLE);
        usernameField.requestFocus();
        InputMethodManager iMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        iMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        sinotticoButton.setColorFilter(colorGreen);
        allertaMeteoButton.setEnabled(false);
        OneSignal.deleteTag("id_impianto");
        OneSignal.deleteTag("username");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before every findViewById below, and apiClient must exist
        // before requestSequencer, which takes it as an argument.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        apiClient = new ApiClient(getApplicationContext());
        requestSequencer = new RequestSequencer(getApplication(), this, apiClient);

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        // OneSignal needs initWithContext before setAppId. The opened-notification handler is
        // installed right after, so taps on notifications go through NotificationOpenedHandler.
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        OneSignal.setNotificationOpenedHandler(new NotificationOpenedHandler());

        dataLabel = findViewById(R.id.labelData);

        // Assigns the static preferences; every page handler and onResume read cliccataPrefs, so
        // nothing that uses it may run before this line.
        cliccataPrefs = getSharedPreferences("CLICCATA", 0);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // getRealSize is called by reflection, so if the lookup or call fails the size falls back
        // to 0 instead of crashing; unlike getMetrics, the real size includes the system bars.
        try {
            Point realSize = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        } catch (Exception e) {
            screenWidth = 0;
            screenHeight = 0;
        }
        double x = Math.pow(screenWidth / metrics.xdpi, 2);
        double y = Math.pow(screenHeight / metrics.ydpi, 2);
        Math.sqrt(x + y);

        webView = findViewById(R.id.webView);

        // inizializzazione intefaccia
        sinotticoButton = findViewById(R.id.btSinottico);
        progressButton = findViewById(R.id.btProgress);
        clockButton = findViewById(R.id.btOrologio);
        graficoButton = findViewById(R.id.btGrafico);
        infoButton = findViewById(R.id.btInfo);
        evButton = findViewById(R.id.btEV);
        evStateButton = findViewById(R.id.btShowStato);
        casaIcon = findViewById(R.id.imageSinotticoCasa);
        reteIcon = findViewById(R.id.imageSinotticoRete);
        solareIcon = findViewById(R.id.imageSinotticoSolare);
        batteriaIcon = findViewById(R.id.imageSinotticoBatteria);
        evStatoIcon = findViewById(R.id.imageStatoEV);
        evCicloIcon = findViewById(R.id.image_e_ciclo_EV);
        reteValue = findViewById(R.id.valueSinotticoRete);
        potenzaEvValue = findViewById(R.id.valuePotenza_EV);
        eCicloEvValue = findViewById(R.id.value_e_ciclo_EV);
        potenzaEvValue2 = findViewById(R.id.valuePotenza_EV_2);
        eCicloEvValue2 = findViewById(R.id.value_e_ciclo_EV_2);
        consumiValue = findViewById(R.id.valueSinotticoConsumi);
        solareValue = findViewById(R.id.valueSinotticoSolare);
        batteriaValue = findViewById(R.id.valueSinotticoBatteria);
        reteLabel = findViewById(R.id.labelSinotticoRete);
        consumiLabel = findViewById(R.id.labelSinotticoConsumi);
        solareLabel = findViewById(R.id.labelSinotticoSolare);
        batteriaLabel = findViewById(R.id.labelSinotticoBatteria);
        sinotticoView = findViewById(R.id.viewSinottico);
        separatorRete = findViewById(R.id.separatoreSinotticoRete);
        separatorConsumi = findViewById(R.id.separatoreSinotticoConsumi);
        separatorSolare = findViewById(R.id.separatoreSinotticoSolare);
        separatorBatteriaSinottico = findViewById(R.id.separatoreSinotticoBatteria);
        separatorEciclo = findViewById(R.id.separatore_e_ciclo_EV);
        separatorPotenza = findViewById(R.id.separatorePotenza_EV);
        activityIndicator = findViewById(R.id.ctrlActivityIndicator);
        chartView = findViewById(R.id.viewChart);
        solareChartValue = findViewById(R.id.valueSinotticoSolareChart);
        vendutaChartValue = findViewById(R.id.valueSinotticoVendutaChart);
        produzioneChartValue = findViewById(R.id.valueSinotticoProduzioneChart);
        acquistoChartValue = findViewById(R.id.valueSinotticoAcquistoChart);
        consumoChartValue = findViewById(R.id.valueSinotticoConsumoChart);
        autoConsumoChartValue = findViewById(R.id.valueSinotticoAutoConsumoChart);
        solareChartLabel = findViewById(R.id.labelSinotticoSolareChart);
        vendutaChartLabel = findViewById(R.id.labelSinotticoVendutaChart);
        produzioneChartLabel = findViewById(R.id.labelSinotticoProduzioneChart);
        acquistoChartLabel = findViewById(R.id.labelSinotticoAcquistoChart);
        consumoChartLabel = findViewById(R.id.labelSinotticoConsumoChart);
        autoConsumoChartLabel = findViewById(R.id.labelSinotticoAutoConsumoChart);
        clockView = findViewById(R.id.viewOrologio);
        solareClockLabel = findViewById(R.id.labelSinotticoSolareOrologio);
        venditaClockLabel = findViewById(R.id.labelSinotticoVenditaOrologio);
        produzioneClockLabel = findViewById(R.id.labelSinotticoProduzioneOrologio);
        consumiClockLabel = findViewById(R.id.labelSinotticoConsumiOrologio);

        potenzaEvLabel = findViewById(R.id.labelPotenza_EV);
        eCicloEvLabel = findViewById(R.id.label_e_ciclo_EV);

        solareClockIcon = findViewById(R.id.imageViewSinotticoSolareOrologio);
        venditaClockIcon = findViewById(R.id.imageViewSinotticoVendutaOrologio);
        produzioneClockIcon = findViewById(R.id.imageViewSinotticoProduzioneOrologio);
        consumoClockIcon = findViewById(R.id.imageViewSinotticoConsumoOrologio);


        infoView = findViewById(R.id.viewInfo);
        serialNumberValue = findViewById(R.id.valueSerialNumber);
        addressValue = findViewById(R.id.valueIndirizzo);
        cityValue = findViewById(R.id.valueCitta);
        kwpValue = findViewById(R.id.valueKwp);
        activationDateValue = findViewById(R.id.valueDataAttivazione);

        // Nome utente
        userNameValue = findViewById(R.id.nomeUtente);

        //Valore allarmi
        alarmsValue = findViewById(R.id.valueAllarmi);

        // Stati
        statesValue = findViewById(R.id.valueStati);

        // logout
        logoutButton = findViewById(R.id.logout);

        loginView = findViewById(R.id.viewLogin);
        usernameField = findViewById(R.id.valueUsername);
        passwordField = findViewById(R.id.valuePassword);
        loginButton = findViewById(R.id.login);
        loginErrorLabel = findViewById(R.id.labelLoginErrata);

        periodSelector = findViewById(R.id.selectPeriodo);
        evStatusView = findViewById(R.id.viewStatoEV);
        evCicloView = findViewById(R.id.view_e_ciclo_EV);

        gridLinearLayout = findViewById(R.id.linearGrid);
        solarLinearLayout = findViewById(R.id.linearSole);
        homeLinearLayout = findViewById(R.id.linearCasa);
        batteryLinearLayout = findViewById(R.id.linearBatteria);

        dayButton = findViewById(R.id.btGiorno);
        monthButton = findViewById(R.id.btMese);
        yearButton = findViewById(R.id.btAnno);
        calendarButton = findViewById(R.id.btShowCalendar);
        meteoButton = findViewById(R.id.btShowMeteo);
        prevButton = findViewById(R.id.btPrev);
        nextButton = findViewById(R.id.btNext);
        fasceButton = findViewById(R.id.btFasce);

        meteoView = findViewById(R.id.viewMeteo);
        forecastIcon1 = findViewById(R.id.fcIcon1);
        forecastLabel1 = findViewById(R.id.fcLabel1);
        forecastIcon2 = findViewById(R.id.fcIcon2);
        forecastLabel2 = findViewById(R.id.fcLabel2);
        forecastIcon3 = findViewById(R.id.fcIcon3);
        forecastLabel3 = findViewById(R.id.fcLabel3);
        forecastIcon4 = findViewById(R.id.fcIcon4);
        forecastLabel4 = findViewById(R.id.fcLabel4);
        forecastIcon5 = findViewById(R.id.fcIcon5);
        forecastLabel5 = findViewById(R.id.fcLabel5);
        hideMeteoButton = findViewById(R.id.btHideMeteo);

        energySavingView = findViewById(R.id.viewEnergySaving);

        allertaMeteoButton = findViewById(R.id.btAllertaMeteo);

        // Grid, solar and battery icons start grey until the first sinottico data recolours them
        // in parseSinotticoData.
        reteIcon.setColorFilter(colorGrey);
        solareIcon.setColorFilter(colorGrey);
        batteriaIcon.setColorFilter(colorGrey);

        // Restores the credentials into the static fields; the login form, with controls disabled
        // and the keyboard forced up, appears only when both are still nd. Otherwise loggedIn is
        // set true without asking the server; if the session is actually rejected, the page later
        // shows its login form and checkLoginForm logs out.
        loginPrefs = getApplicationContext().getSharedPreferences("login", 0);
        username = loginPrefs.getString("username", "nd");
        password = loginPrefs.getString("password", "nd");
        InputMethodManager iMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (
            username.equals("nd") &&
            password.equals("nd")
        ) {
            loggedIn = false;
            // prompt for login data
            usernameField.requestFocus();
            iMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            periodSelector.setVisibility(View.INVISIBLE);
            disableControls();
            loginView.setVisibility(View.VISIBLE);
        } else {
            // save loggedIn state
            loggedIn = true;
        }


        // autosize the sinottico, chart and clock texts
        sinotticoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on every layout pass, because the listener is never removed, and reapplies
            // uniform autosizing from 1 to 30 sp in 1 sp steps. That API exists only from Android
            // O, so older devices keep the layout's text sizes. The chart captions are also set by
            // the chart listener with a 20 sp cap, so whichever listener runs last decides their
            // limit.
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    reteLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    solareLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    consumiLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    batteriaLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    eCicloEvLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    potenzaEvLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    reteValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    solareValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    consumiValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    batteriaValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    potenzaEvValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    eCicloEvValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    potenzaEvValue2.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    eCicloEvValue2.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);

                    solareChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    solareChartValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    vendutaChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    vendutaChartValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    produzioneChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    produzioneChartValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    acquistoChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    acquistoChartValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    consumoChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    consumoChartValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    autoConsumoChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    autoConsumoChartValue.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);

                    solareClockLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    consumiClockLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    produzioneClockLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    venditaClockLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                }
            }
        });

        // autosize the chart labels
        chartView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Same autosizing for the six chart captions, capped at 20 sp instead of 30.
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    solareChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    vendutaChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    produzioneChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    acquistoChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    consumoChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    autoConsumoChartLabel.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                }
            }
        });

        clockView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Sizes the four clock captions to 30% of the solar caption's pixel height, divided by
            // density because setTextSize takes scaled units. For example, a 90 px caption at
            // density 3 gives 90 * 0.3 / 3 = 9. Before the first real layout the height is 0, so
            // the size is 0 until a later pass.
            @Override
            public void onGlobalLayout() {
                final float scalefactor = getResources().getDisplayMetrics().density;
                float labelSize = solareClockLabel.getHeight() * .3F/scalefactor;
                solareClockLabel.setTextSize(labelSize);
                venditaClockLabel.setTextSize(labelSize);
                produzioneClockLabel.setTextSize(labelSize);
                consumiClockLabel.setTextSize(labelSize);
            }
        });

        // consume move events on the webview
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true only for ACTION_MOVE swallows drags, so the page cannot be scrolled
            // by hand while taps still reach it; sections are scrolled by the injected script
            // instead.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        // JavaScript and DOM storage must be on: the jQuery and Index calls injected here, in the
        // page handlers and in evaluateSections all run inside the page.
        webView.setBackgroundColor(0xFF2D2D2D);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient(){
            // After each page load, sizes the page sections to 95% of the WebView height in CSS
            // pixels and selects the section for currentPage. For example, a 1000 px tall view at
            // density 2.5 gives 1000 / 2.5 * 0.95 = 380, and chartWA2 gets half of that. The
            // script starts Index.GetData after one second, and the activity indicator shown by
            // refreshData is hidden here.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                int pageHeight = view.getHeight();
                final float scalefactor = getResources().getDisplayMetrics().density;
                int newHeight = (int) (pageHeight/scalefactor * 0.95);
                // Any page outside 0 to 3, that is the info page, keeps the default sezione1.
                String sectionString = "sezione1";
                switch(currentPage) {
                    case 0:
                        sectionString = "sezione1";
                        break;
                    case 1:
                        sectionString = "sezione3";
                        break;
                    case 2:
                        sectionString = "sezione2";
                        break;
                    case 3:
                        sectionString = "sezione4";
                        break;
                }
                activityIndicator.setVisibility(View.INVISIBLE);
                webView.loadUrl(
                    "javascript:" +
                        "(function init(){" +
                        "$('.sezioneWA').css('height'," + newHeight + ");" +
                        "$('.sinotticoWA').css('height'," + newHeight + ");" +
                        "$('.chartWA').css('height'," + newHeight + ");" +
                        "$('.chartWA2').css('height'," + newHeight + "/2);" +
                        "setTimeout(Index.GetData,1000);" +
                        "Index.showSezioneWA('" + sectionString + "');" +
                        "Index.scrollToSezioneWA('" + sectionString + "');" +
                        "})()"
                );
            }

            // Replaces a failed load with a blank page and, while the activity is visible, retries
            // one second later through refreshData, which posts the form again; a persistent error
            // therefore retries once per second. While the activity is hidden there is no retry,
            // and onResume reloads instead.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.loadUrl("about:blank");
                if (visible) {
                    new Handler().postDelayed(
                        this::reload,
                        1000
                    );
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            // Named wrapper so postDelayed can use a method reference inside this anonymous
            // client.
            private void reload() {
                refreshData();
            }
        });
        // Consuming long clicks and turning off long-click and haptic feedback keeps the page from
        // opening text selection or vibrating.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);

        webView.setHapticFeedbackEnabled(false);

        // Starts with the sinottico icon highlighted, matching the panel that onResume opens when
        // no page is stored.
        resetIconColors();
        sinotticoButton.setColorFilter(colorGreen);

        // The two font assets draw icon glyphs: fontawesome for the calendar, prev, next and band
        // buttons, and the weather font for the meteo button and the five forecast icons whose
        // text updateForecast sets.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        calendarButton.setTypeface(font);
        nextButton.setTypeface(font);
        prevButton.setTypeface(font);
        fasceButton.setTypeface(font);

        Typeface weatherFont = Typeface.createFromAsset(getAssets(), "weathericons-regular-webfont.ttf");

        meteoButton.setTypeface(weatherFont);
        forecastIcon1.setTypeface(weatherFont);
        forecastIcon2.setTypeface(weatherFont);
        forecastIcon3.setTypeface(weatherFont);
        forecastIcon4.setTypeface(weatherFont);
        forecastIcon5.setTypeface(weatherFont);

        // define on click actions
        progressButton.setOnClickListener(this::onProgressClick);

        sinotticoButton.setOnClickListener(this::onSinotticoClick);
        clockButton.setOnClickListener(this::onOrologioClick);
        graficoButton.setOnClickListener(this::onGraficoClick);
        infoButton.setOnClickListener(this::onInfoClick);
        evButton.setOnClickListener(this::onEvClick);

        logoutButton.setOnClickListener(this::onLogoutClick);

        // Login passes the activity as an explicit Context so onLoginFailed can build its
        // AlertDialog on it.
        loginButton.setOnClickListener((v) -> onLoginClick(this, v));
        dayButton.setOnClickListener(this::onDayClick);
        monthButton.setOnClickListener(this::onMonthClick);
        yearButton.setOnClickListener(this::onYearClick);
        calendarButton.setOnClickListener(this::onCalendarClick);
        meteoButton.setOnClickListener(this::showMeteoPanel);
        hideMeteoButton.setOnClickListener(this::hideMeteoPanel);
        prevButton.setOnClickListener(this::onPrevClick);
        fasceButton.setOnClickListener(this::onFasceClick);
        nextButton.setOnClickListener(this::onNextClick);

        // Tapping either EV row swaps both rows between the power/cycle-energy values and the km/h
        // and km values; the two handlers toggle the same four views.
        evStatusView.setOnClickListener(this::toggleChartLabels);
        evCicloView.setOnClickListener(this::toggleClockLabels);

        allertaMeteoButton.setOnClickListener(this::onAllertaMeteoClick);

        // Looks up the installation for the saved user, if any, to set OneSignal tags; with no
        // saved user nothing is sent.
        requestUserData();

        handler = new Handler();

        // Session keep-alive. It reads the credentials from the login preferences on every run, so
        // a logout or new login is picked up, and sends SessionRefreshRequest to the page URL. It
        // re-posts itself every refreshIntervalMs whatever the outcome, which is only logged.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("login", 0);
                String username = prefs.getString("username", "nd");
                String password = prefs.getString("password", "nd");

                new SessionRefreshRequest(ApiUrls.indexWaUrl, username, password).execute(
                        apiClient,
                        this::logSuccess,
                        this::logFailure
                );

                // Repeat this task again
                handler.postDelayed(this, refreshIntervalMs);
            }

            private void logSuccess(String result) {
                Log.v("RefreshSession", new Date().toString() + " refreshed session ");
            }

            private void logFailure(String error) {
                Log.v("RefreshSession", new Date().toString() + " tried refresh session");
            }
        };
        // First run 15 minutes after creation; onResume posts it again, and removeCallbacks in the
        // lifecycle methods clears every pending post of it.
        handler.postDelayed(refreshRunnable, refreshIntervalMs);

    }

    @Override
    public void onDestroy() {

        // Stops the keep-alive so the main-thread handler no longer holds this destroyed activity
        // through the runnable.
        super.onDestroy();

        handler.removeCallbacks(refreshRunnable);

    }

    @Override
    protected void onPause() {
        // Marks the activity hidden before resetWebView. scheduleRefresh checks visible, so a poll
        // already in flight cannot start a new chain after the page has been blanked.
        super.onPause();

        visible = false;
        resetWebView();

        Log.v("activityLifecycle", "onPause");
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // visible is set even when logged out, because a later login calls refreshData, whose
        // polling needs visible to be true.
        visible = true;

        if (!loggedIn) {
            return;
        }

        // Posts the form and starts polling; then the idle timer and the prev/next state are set
        // up before the saved page is replayed.
        refreshData(); // fetch initial page content

        scheduleInactivityTimeout();
        updateDateControls();

        // The saved serial number, written by parseInfoData, gates the EV and weather-alert
        // buttons; they stay disabled until the info section has been read at least once.
        SharedPreferences getSN;
        getSN = getSharedPreferences("", Context.MODE_PRIVATE);
        String restoredText = getSN.getString("SNSALVATO", null);


        if (restoredText != null) {
            evButton.setEnabled(true);
            allertaMeteoButton.setEnabled(true);
        } else {
            evButton.setEnabled(false);
            allertaMeteoButton.setEnabled(false);
        }

        // Replays the last page through callOnClick, so that handler's visibility, margin and
        // section script all run. Codes follow the write sites: 1 sinottico, 2 storico, 3 clock, 4
        // grafico, 5 info; 6 maps to the EV button. 0 (nothing stored) opens the sinottico, and
        // any other value opens nothing.
        if (
                cliccataPrefs.getInt("PaginaCliccata", 0) != 0
        ) {
            switch (cliccataPrefs.getInt("PaginaCliccata", 0)) {
                case 1:
                    sinotticoButton.callOnClick();
                    break;
                case 2:
                    progressButton.callOnClick();
                    break;
                case 3:
                    clockButton.callOnClick();
                    break;
                case 4:
                    graficoButton.callOnClick();
                    break;
                case 5:
                    infoButton.callOnClick();
                    break;
                case 6:
                    evButton.callOnClick();
                    break;
            }
        }
        else {
            sinotticoButton.callOnClick();
        }

        // Applies the EV or non-EV layout from the stored flag, so the screen matches before fresh
        // data arrives; parseSinotticoData flips the flag and layout when the data disagrees.
        if (
                cliccataPrefs.getInt("è_un_EV", 0) == 0
        ) {
            gridLinearLayout.setLayoutParams(gridParamsHalf);
            solarLinearLayout.setLayoutParams(gridParamsHalf);
            batteryLinearLayout.setLayoutParams(gridParamsHalf);
            homeLinearLayout.setLayoutParams(gridParamsHalf);
            evStatusView.setVisibility(View.GONE);
            evCicloView.setVisibility(View.GONE);
            evButton.setVisibility(View.GONE);
            sinotticoButton.setLayoutParams(iconParamsFifth);
            progressButton.setLayoutParams(iconParamsFifth);
            clockButton.setLayoutParams(iconParamsFifth);
            graficoButton.setLayoutParams(iconParamsFifth);
            infoButton.setLayoutParams(iconParamsFifth);
        } else {
            gridLinearLayout.setLayoutParams(gridParamsThird);
            solarLinearLayout.setLayoutParams(gridParamsThird);
            batteryLinearLayout.setLayoutParams(gridParamsThird);
            homeLinearLayout.setLayoutParams(gridParamsThird);
            evStatusView.setVisibility(View.VISIBLE);
            evCicloView.setVisibility(View.VISIBLE);
            evButton.setVisibility(View.VISIBLE);
            sinotticoButton.setLayoutParams(iconParamsSixth);
            progressButton.setLayoutParams(iconParamsSixth);
            clockButton.setLayoutParams(iconParamsSixth);
            graficoButton.setLayoutParams(iconParamsSixth);
            infoButton.setLayoutParams(iconParamsSixth);
        }

        // Re-arms the keep-alive removed in onPause.
        handler.postDelayed(refreshRunnable, refreshIntervalMs);


    }


    /**
     * Opens the weather-alert activity after stopping the page and timers, as onEvClick does.
     */
    private void onAllertaMeteoClick(View v) {
        resetWebView();
        startActivity(new Intent(this, AllertaMeteo.class));
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the keep-alive again; removeCallbacks does nothing when no post is pending.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Called by the framework for every touch or key event; while logged in it restarts the
     * two-minute idle timer and undoes what the timeout did. With wifi status 0 and a provider
     * without the checked marker, a visible energy-saving overlay is hidden and the page is
     * reloaded through refreshData. Otherwise the page's monitorFast variable is set back to 5000
     * by script.
     */
    @Override
    public void onUserInteraction() {
        if (!loggedIn) {
            return;
        }

        Log.v("activityLifecycle", "onUserInteraction");
        scheduleInactivityTimeout();

        if (wifiStatus == 0 && !provider.contains("INTERNET.WIND")) {
            if (energySavingView.getVisibility() == View.VISIBLE) {
                energySavingView.setVisibility(View.INVISIBLE);
                refreshData();
            }
        } else {
            webView.evaluateJavascript("(function() {monitorFast=5000; })();",
                    null
            );
        }
    }

    /**
     * Loads the page by POSTing the credentials and the selected period as a form body, then
     * starts polling its sections 500 ms later. Any running poll timer is cancelled first so only
     * one chain runs. The whole method is skipped while the username is nd.
     */
    private void refreshData() {
        if (!username.equals("nd") && !username.equals("nd")) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            activityIndicator.setVisibility(View.VISIBLE);
            // username and password are URL-encoded with the platform default charset, and the
            // numeric fields need no encoding. Example: day 5, month 3, year Y and period m give
            // ...&giorno=5&mese=3&anno=Y&intervallo=m.
            String postBody = lastPostBody = "username=" + URLEncoder.encode(username)
                    + "&password=" + URLEncoder.encode(password)
                    + "&giorno=" + day
                    + "&mese=" + month
                    + "&anno=" + year
                    + "&intervallo=" + periodType;
            // onPageFinished then sizes and selects the section. The first poll, 500 ms later, may
            // come before the page has loaded; the sinottico check then fails and polling stays at
            // 500 ms until the data appears.
            webView.postUrl(ApiUrls.indexWaUrl, postBody.getBytes());
            scheduleRefresh(500);
        }
    }

    /**
     * Restarts a 120000 ms idle countdown, cancelling any earlier one so only the latest
     * interaction counts. When it fires on the UI thread with wifi status 0 and no provider
     * marker, it shows the energy-saving overlay and blanks the page, which also stops polling
     * until onUserInteraction reloads. Otherwise the page keeps running and its monitorFast
     * variable is set to 60000.
     */
    public void scheduleInactivityTimeout() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }

        inactivityTimer = new Timer();

        inactivityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (wifiStatus == 0 && !provider.contains("INTERNET.WIND")) {
                        energySavingView.setVisibility(View.VISIBLE);
                        resetWebView();
                    } else {
                        webView.evaluateJavascript("(function() {monitorFast=60000; })();",
                            null
                        );
                    }
                });
            }
        }, 2 * 60 * 1000);
    }

    /**
     * One step of the polling loop. After time ms it reads all page sections on the UI thread, and
     * once the sinottico callback reports whether the data was complete, it schedules the next
     * step after 5000 ms or 500 ms. The chain ends when visible is false or resetWebView cancels
     * the timer, and each call replaces the previous Timer so chains do not multiply.
     */
    private void scheduleRefresh(int time) {
        if (!visible) {
            return;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();

        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> evaluateSections(
                    this::onResult
                ));
            }

            private void onResult(Boolean fine) {
                int nextTime = fine ? 5000 : 500;

                scheduleRefresh(nextTime);
            }
        }, time);
    }

    /**
     * Blanks the page and cancels both timers, leaving them null; used when the screen is covered,
     * paused or idles out, and refreshData and scheduleInactivityTimeout create new timers later.
     */
    private void resetWebView() {
        webView.loadUrl("about:blank");
        if (refreshTimer!= null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (inactivityTimer!= null) {
            inactivityTimer.cancel();
            inactivityTimer = null;
        }
    }

    /**
     * Reads hidden page sections as text through jQuery: sezione5 holds the sinottico data,
     * sezione6 the chart totals, sezione7 the installation info and sezione8 the forecast, plus a
     * count of login forms. Each evaluateJavascript call is asynchronous and its callback runs on
     * the UI thread after this method returns. Only the sezione5 callback reports back to the
     * polling loop.
     */
    private void evaluateSections(ResultCallback<Boolean> onResult) {
        Log.d("evaluateWebView", "sezione5");
        webView.evaluateJavascript("(function() {return($('#sezione5').text()); })();",
                s -> parseSinotticoData(onResult, s)
        );

        Log.d("evaluateWebView", "sezione6");
        webView.evaluateJavascript("(function() {return($('#sezione6').text()); })();",
                this::parseChartData
        );

        Log.d("evaluateWebView", "sezione7");
        webView.evaluateJavascript("(function() {return($('#sezione7').text()); })();",
                this::parseInfoData
        );



        Log.d("evaluateWebView", "sezione8");
        webView.evaluateJavascript("(function() {return($('#sezione8').text()); })();",
                this::updateForecast
        );

        webView.evaluateJavascript("(function() {return($('.login-form').length); })();",
                this::checkLoginForm
        );

        // On the clock page the band state is re-sent on every poll, so a freshly posted page
        // shows what onFasceClick last chose.
        if (currentPage == 2) {
            if (fasceVisible == 1) {
            webView.evaluateJavascript("(function() {Index.showFasce(); })();",
                    null
            );
            } else {
                webView.evaluateJavascript("(function() {Index.hideFasce(); })();",
                        null
                );
            }
        }

        Log.d("evaluateWebView", "exit funct");
    }


    /**
     * The script returns the number of .login-form elements as JSON text, so "1" means the page is
     * showing exactly one login form, i.e. the server did not accept the session. Unless the
     * native login panel is already visible, logout runs through its button, clearing the
     * credentials and asking the user again.
     */
    private void checkLoginForm(String result) {
         if (result.equals("1")) { // form di login trovato
             Log.v("Trovato Form login", result);
             if (loginView.getVisibility() != View.VISIBLE) { // login non visibile
                 logoutButton.performClick(); // mostra form di login
             }
         }
    }

    /**
     * Requests the EV mode only for installations flagged as EV. The URL uses the serial number
     * currently shown in serialNumberValue, which parseInfoData sets just before calling; an empty
     * argument stops the request. The reply reaches updateEvModeIcon through onEvStatusReceived.
     */
    private void fetchEvStatus(String serialNumber) {
        if (cliccataPrefs.getInt("è_un_EV", 0) != 1) {
            return;
        }

        String sn = serialNumberValue.getText().toString();
        String url = ApiUrls.tShiftUrl + "?sn=" + sn;

        if (serialNumber.isEmpty()){
            return;
        }

        new StatusRequest(url).execute(
            apiClient,
            this::onEvStatusReceived,
            MainActivity::logNetworkError
        );
    }

    /**
     * Parses the sinottico section and updates the overview panel. The polling callback is
     * answered first, from the raw text, so the next poll is scheduled even if parsing below
     * fails. The text arrives JSON-encoded as a quoted string: escaped tabs and newlines, then all
     * backslashes, are removed and the outer quotes cut off, leaving the object text. A backslash
     * inside a value is removed as well.
     */
    private void parseSinotticoData(ResultCallback onResult, String result) {
        onResult.onResult(
            isValidSinotticoResponse(result)
        );
        if (result.length() > 0) {
            try {
                String newResult = result.replace("\\t", "").replace("\\n", "").replace("\\", "");
                String newResult2 = newResult.substring(1, newResult.length()-1);
                JSONObject json = new JSONObject(newResult2);
                // Each power value is formatted on its own, so one non-numeric field blanks only
                // its label; a missing key throws JSONException and the outer catch ends the whole
                // method there.
                try {
                    reteValue.setText(formatPower(Double.parseDouble(json.get("pRete").toString())));
                } catch(NumberFormatException e) {
                    reteValue.setText("");
                }
                try {
                    consumiValue.setText(formatPower(Double.parseDouble(json.get("pUtenze").toString())));
                }catch(NumberFormatException e) {
                    consumiValue.setText("");
                }
                try {
                    solareValue.setText(formatPower(Double.parseDouble(json.get("pSolare").toString())));
                }catch(NumberFormatException e) {
                    solareValue.setText("");
                }
                try {
                    batteriaValue.setText(formatPower(Double.parseDouble(json.get("pBatteria").toString())));
                }catch(NumberFormatException e) {
                    batteriaValue.setText("");
                }

                // stato_EV of -1 or less means no EV: if the flag was 1 it is cleared and the
                // layout switches to four half-weight rows and five icons. Any other value sets
                // the flag and switches to the EV layout with six icons. The flag is written and
                // the layout rebuilt only when the stored value changes.
                if ( Integer.parseInt(json.get("stato_EV").toString()) <= -1 )
                {
                    if (cliccataPrefs.getInt("è_un_EV", 0) == 1) {
                        SharedPreferences.Editor cliccataEditor = cliccataPrefs.edit();
                        cliccataEditor.putInt("è_un_EV", 0);
                        cliccataEditor.commit();
                        evStateButton.setVisibility(View.INVISIBLE);
                        gridLinearLayout.setLayoutParams(gridParamsHalf);
                        solarLinearLayout.setLayoutParams(gridParamsHalf);
                        batteryLinearLayout.setLayoutParams(gridParamsHalf);
                        homeLinearLayout.setLayoutParams(gridParamsHalf);
                        evStatusView.setVisibility(View.GONE);
                        evCicloView.setVisibility(View.GONE);
                        evButton.setVisibility(View.GONE);
                        sinotticoButton.setLayoutParams(iconParamsFifth);
                        progressButton.setLayoutParams(iconParamsFifth);
                        clockButton.setLayoutParams(iconParamsFifth);
                        graficoButton.setLayoutParams(iconParamsFifth);
                        infoButton.setLayoutParams(iconParamsFifth);
                    }
                }
                else {
                    Log.v("Pat", "stato_EV: " + Integer.parseInt(json.get("stato_EV").toString()) );

                    if (cliccataPrefs.getInt("è_un_EV", 0) == 0) {
                        SharedPreferences.Editor cliccataEditor = cliccataPrefs.edit();
                        cliccataEditor.putInt("è_un_EV", 1);
                        cliccataEditor.commit();
                        evStateButton.setVisibility(View.VISIBLE);
                        gridLinearLayout.setLayoutParams(gridParamsThird);
                        solarLinearLayout.setLayoutParams(gridParamsThird);
                        batteryLinearLayout.setLayoutParams(gridParamsThird);
                        homeLinearLayout.setLayoutParams(gridParamsThird);
                        evStatusView.setVisibility(View.VISIBLE);
                        evCicloView.setVisibility(View.VISIBLE);
                        evButton.setVisibility(View.VISIBLE);
                        sinotticoButton.setLayoutParams(iconParamsSixth);
                        progressButton.setLayoutParams(iconParamsSixth);
                        clockButton.setLayoutParams(iconParamsSixth);
                        graficoButton.setLayoutParams(iconParamsSixth);
                        infoButton.setLayoutParams(iconParamsSixth);
                    }

                    try {
                        eCicloEvValue.setText(String.format(Locale.getDefault(), "%.3f", Double.parseDouble(json.get("e_ciclo_EV").toString())) + " kWh");
                    }catch(NumberFormatException e) {
                        eCicloEvValue.setText("");
                    }
                    try {
                        potenzaEvValue.setText(formatPower(Double.parseDouble(json.get("potenza_EV").toString())));
                    } catch(NumberFormatException e) {
                        potenzaEvValue.setText("");
                    }

                    // Formats stato_EV as at least two uppercase hex digits, e.g. 19 gives 13 and
                    // 67 gives 43; split("") then breaks the string into one-character strings.
                    String statoHex = String.format("%02X", Integer.parseInt(json.get("stato_EV").toString()));

                    statoDigits = statoHex.split("");

                    try {
                        potenzaEvValue2.setText(String.format(Locale.getDefault(), "%.1f", Double.parseDouble(json.get("kmh").toString())) + " km/h");
                    } catch(NumberFormatException e) {
                        potenzaEvValue2.setText("");
                    }
                    try {
                        eCicloEvValue2.setText(String.format(Locale.getDefault(), "%.1f", Double.parseDouble(json.get("km").toString())) + " km (" + json.get("perc_carica").toString() + "%)");
                    }catch(NumberFormatException e) {
                        eCicloEvValue2.setText("");
                    }

                    // Copies the first three elements of statoDigits into stati3, leaving missing
                    // ones empty, so the index reads in the switch below never throw.
                    String[] stati3 = {"", "", ""};
                    for (int i=0; i < 3; i++) {
                        try {
                            stati3[i] = statoDigits[i];
                        }catch(Exception e) {

                        }
                    }
                    // colour of the EV state by its second hex digit
                    switch(stati3[1]) {
                        // Tint mapping: 0 gives white; 1 gives green only when the next element is
                        // 3, otherwise white; 2 and 3 give blue; 4 and 5 give red; anything else,
                        // including an empty element, gives white. Both icons and both separators
                        // always get the same colour.
                        case "0":
                            evCicloIcon.setColorFilter(colorWhite);
                            evStatoIcon.setColorFilter(colorWhite);
                            separatorEciclo.setBackgroundColor(colorWhite);
                            separatorPotenza.setBackgroundColor(colorWhite);
                            break;
                        case "1":
                            switch(stati3[2]) {
                                case "3":
                                    evCicloIcon.setColorFilter(colorGreen);
                                    evStatoIcon.setColorFilter(colorGreen);
                                    separatorEciclo.setBackgroundColor(colorGreen);
                                    separatorPotenza.setBackgroundColor(colorGreen);
                                    break;
                                default:
                                    evCicloIcon.setColorFilter(colorWhite);
                                    evStatoIcon.setColorFilter(colorWhite);
                                    separatorEciclo.setBackgroundColor(colorWhite);
                                    separatorPotenza.setBackgroundColor(colorWhite);
                                    break;
                            }
                            break;
                        case "2":
                            evCicloIcon.setColorFilter(colorBlue);
                            evStatoIcon.setColorFilter(colorBlue);
                            separatorEciclo.setBackgroundColor(colorBlue);
                            separatorPotenza.setBackgroundColor(colorBlue);
                            break;
                        case "3":
                            evCicloIcon.setColorFilter(colorBlue);
                            evStatoIcon.setColorFilter(colorBlue);
                            separatorEciclo.setBackgroundColor(colorBlue);
                            separatorPotenza.setBackgroundColor(colorBlue);
                            break;
                        case "4":
                            evCicloIcon.setColorFilter(colorRed);
                            evStatoIcon.setColorFilter(colorRed);
                            separatorEciclo.setBackgroundColor(colorRed);
                            separatorPotenza.setBackgroundColor(colorRed);
                            break;
                        case "5":
                            evCicloIcon.setColorFilter(colorRed);
                            evStatoIcon.setColorFilter(colorRed);
                            separatorEciclo.setBackgroundColor(colorRed);
                            separatorPotenza.setBackgroundColor(colorRed);
                            break;
                        default:
                            evCicloIcon.setColorFilter(colorWhite);
                            evStatoIcon.setColorFilter(colorWhite);
                            separatorEciclo.setBackgroundColor(colorWhite);
                            separatorPotenza.setBackgroundColor(colorWhite);
                            break;
                    }

                }

                // Grid tint by the sign of pRete: negative is red, positive is blue, exactly zero
                // is grey.
                if (Double.parseDouble(json.get("pRete").toString()) < 0) {

                    reteIcon.setColorFilter(colorRed);
                    separatorRete.setBackgroundColor(colorRed);
                } else if (Double.parseDouble(json.get("pRete").toString()) > 0) {
                    reteIcon.setColorFilter(colorBlue);
                    separatorRete.setBackgroundColor(colorBlue);
                } else {
                    reteIcon.setColorFilter(colorGrey);
                    separatorRete.setBackgroundColor(colorGrey);
                }

                // Battery by the sign of pBatteria: negative shows the on image in green, positive
                // the charge image in orange, and zero the off image in grey.
                if (Double.parseDouble(json.get("pBatteria").toString()) < 0) {
                    batteriaIcon.setImageResource(R.drawable.batteriaon);
                    batteriaIcon.setColorFilter(colorGreen);
                    separatorBatteriaSinottico.setBackgroundColor(colorGreen);
                } else if (Double.parseDouble(json.get("pBatteria").toString()) > 0) {
                    batteriaIcon.setImageResource(R.drawable.batteriacharge);
                    batteriaIcon.setColorFilter(colorOrange);
                    separatorBatteriaSinottico.setBackgroundColor(colorOrange);
                } else {
                    batteriaIcon.setImageResource(R.drawable.batteriaoff);
                    batteriaIcon.setColorFilter(colorGrey);
                    separatorBatteriaSinottico.setBackgroundColor(colorGrey);
                }

                // Solar is orange only above zero; the consumption separator is green above zero,
                // otherwise grey.
                if (Double.parseDouble(json.get("pSolare").toString()) > 0) {
                    solareIcon.setColorFilter(colorOrange);
                    separatorSolare.setBackgroundColor(colorOrange);
                }
                else {
                    solareIcon.setColorFilter(colorGrey);
                    separatorSolare.setBackgroundColor(colorGrey);
                }
                if (Double.parseDouble(json.get("pUtenze").toString()) > 0) {
                    separatorConsumi.setBackgroundColor(colorGreen);
                }
                else {
                    separatorConsumi.setBackgroundColor(colorGrey);
                }


                // Only the sinottico panel takes its date from this data; parseChartData writes
                // the label for the chart and clock panels, so each page shows its own date.
                if (sinotticoView.getVisibility() == View.VISIBLE)
                    dataLabel.setText(json.get("data").toString());

                // Picks the house image by the share of consumption matched by negative grid
                // power, perc00 = -pRete / pUtenze capped at 1, in tenths. For example, pRete -450
                // and pUtenze 1000 give 0.45, which is below 0.5, so casaatonapp60. Positive
                // pRete, or a share below 0.1, shows casaatonapp100. With pUtenze 0 and negative
                // pRete the share is infinite and capped to 1, and 0/0 gives NaN, which fails
                // every comparison; both end at casaatonapp10.
                float pRete = Float.parseFloat(json.get("pRete").toString());
                float pUtenze = Float.parseFloat(json.get("pUtenze").toString());

                if (pRete > 0) {
                    casaIcon.setImageResource(R.drawable.casaatonapp100);
                } else {
                    float perc00 = -pRete / pUtenze;
                    if (perc00 > 1) {
                        perc00 = 1;
                    }
                    if (perc00 < 0.1)
                        casaIcon.setImageResource(R.drawable.casaatonapp100);
                    else
                        if (perc00 < 0.2)
                            casaIcon.setImageResource(R.drawable.casaatonapp90);
                        else
                            if (perc00 < 0.3)
                                casaIcon.setImageResource(R.drawable.casaatonapp80);
                            else
                                if (perc00 < 0.4)
                                    casaIcon.setImageResource(R.drawable.casaatonapp70);
                                else
                                    if (perc00 < 0.5)
                                        casaIcon.setImageResource(R.drawable.casaatonapp60);
                                    else
                                        if (perc00 < 0.6)
                                            casaIcon.setImageResource(R.drawable.casaatonapp50);
                                        else
                                            if (perc00 < 0.7)
                                                casaIcon.setImageResource(R.drawable.casaatonapp40);
                                            else
                                                if (perc00 < 0.8)
                                                    casaIcon.setImageResource(R.drawable.casaatonapp30);
                                                else
                                                    if (perc00 < 0.9)
                                                        casaIcon.setImageResource(R.drawable.casaatonapp20);
                                                    else
                                                        casaIcon.setImageResource(R.drawable.casaatonapp10);
                }

                //provider
                wifiStatus = Integer.parseInt(json.get("wifi").toString());
                // gestore, together with the wifi value read just above, decides the idle-timeout
                // behaviour in scheduleInactivityTimeout and onUserInteraction.
                provider = json.get("gestore").toString();
                // fwScheda may use a comma as decimal separator; it becomes a dot so
                // Float.parseFloat accepts it, e.g. 11,60 becomes 11.60.
                String fwScheda = json.get("fwScheda").toString().replace(",", ".");
                String serialNumber = json.getString("serialNumber");
                // The alert button appears only when qeps is above 1 and checkGridVoltage accepts
                // the serial and firmware. In that case paese and allertaMeteoAuto are committed
                // to the same preferences that hold SNSALVATO.
                int hasVoltageProtection = checkGridVoltage(serialNumber, Float.parseFloat(fwScheda));
                int qeps = Integer.parseInt(json.get("qeps").toString());

                if (qeps > 1 && hasVoltageProtection == 1) {
                    allertaMeteoButton.setVisibility(View.VISIBLE);
                    getSharedPreferences("", Context.MODE_PRIVATE).edit()
                            .putString("paese", json.get("paese").toString())
                            .putString("allertaMeteoAuto", json.get("allertaMeteoAuto").toString())
                            .commit();
                } else {
                    allertaMeteoButton.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the six chart totals from sezione6 after the same unescaping as parseSinotticoData.
     * Each value gets two decimals, e.g. solareTot 12.3456 gives 12.35 kWh, and scTot gets a
     * percent sign instead of kWh. The date label is written only while the chart or clock panel
     * is visible.
     */
    private void parseChartData(String result) {
        if (result.length() > 0) {
            try {
                String newResult = result.replace("\\t", "").replace("\\n", "").replace("\\", "");
                String newResult2 = newResult.substring(1, newResult.length()-1);
                JSONObject json = new JSONObject(newResult2);
                solareChartValue.setText(String.format("%.2f", Float.parseFloat(json.get("solareTot").toString())) + " kWh");
                vendutaChartValue.setText(String.format("%.2f",Float.parseFloat(json.get("cedutaTot").toString())) + " kWh");
                acquistoChartValue.setText(String.format("%.2f",Float.parseFloat(json.get("acquistataTot").toString())) + " kWh");
                autoConsumoChartValue.setText(String.format("%.2f",Float.parseFloat(json.get("scTot").toString())) + " %");
                produzioneChartValue.setText(String.format("%.2f",Float.parseFloat(json.get("autoconsumataTot").toString())) + " kWh");
                consumoChartValue.setText(String.format("%.2f",Float.parseFloat(json.get("consumoTot").toString())) + " kWh");
                if (chartView.getVisibility() == View.VISIBLE
                        || clockView.getVisibility() == View.VISIBLE)
                    dataLabel.setText(json.get("data").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the info panel from sezione7 and saves the serial number under SNSALVATO; onResume and
     * NotificationOpenedHandler read that key as a sign that the info has been read, and the EV
     * and alert buttons are enabled here. serialNumberValue must be set before fetchEvStatus,
     * because that method builds its URL from the label text.
     */
    private void parseInfoData(String result) {
        if (result.length() > 0) {
            try {
                String newResult = result.replace("\\t", "").replace("\\n", "").replace("\\", "");
                String newResult2 = newResult.substring(1, newResult.length()-1);
                JSONObject json = new JSONObject(newResult2);
                String serialNumber = json.getString("serialNumber");
                serialNumberValue.setText(serialNumber);

                fetchEvStatus(serialNumber);
                SharedPreferences getSharedPreferences;
                getSharedPreferences = getSharedPreferences("", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = getSharedPreferences.edit();
                editor.putString("SNSALVATO", serialNumberValue.getText().toString());
                editor.commit();
                evButton.setEnabled(true);

                kwpValue.setText(json.get("kwp").toString());
                addressValue.setText(json.get("via").toString());
                cityValue.setText(json.get("comune").toString());
                activationDateValue.setText(json.get("dataAttivazione").toString());
                userNameValue.setText(json.get("nomeUtente").toString());
                alarmsValue.setText(json.get("activeAlarms").toString());
                allertaMeteoButton.setEnabled(true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a forecast array of at least five entries from sezione8, and entry 0 also sets the
     * meteo button glyph. With fewer entries, getJSONObject throws JSONException after the earlier
     * rows are set, and the remaining rows keep their previous text.
     */
    private void updateForecast(String result) {
        if (result.length() > 0) {
            try {
                String newResult = result.replace("\\t", "").replace("\\n", "").replace("\\", "");
                String newResult2 = newResult.substring(1, newResult.length()-1);

                JSONArray jsonArray = new JSONArray(newResult2);

                String icon24 = getWeatherDescription(jsonArray.getJSONObject(0).getString("icon"));
                meteoButton.setText(icon24);

                String icon0 = getWeatherDescription(jsonArray.getJSONObject(0).getString("icon"));
                forecastIcon1.setText(icon0);
                forecastLabel1.setText(jsonArray.getJSONObject(0).getString("description"));

                String icon1 = getWeatherDescription(jsonArray.getJSONObject(1).getString("icon"));
                forecastIcon2.setText(icon1);
                forecastLabel2.setText(jsonArray.getJSONObject(1).getString("description"));

                String icon2 = getWeatherDescription(jsonArray.getJSONObject(2).getString("icon"));
                forecastIcon3.setText(icon2);
                forecastLabel3.setText(jsonArray.getJSONObject(2).getString("description"));

                String icon3 = getWeatherDescription(jsonArray.getJSONObject(3).getString("icon"));
                forecastIcon4.setText(icon3);
                forecastLabel4.setText(jsonArray.getJSONObject(3).getString("description"));

                String icon4 = getWeatherDescription(jsonArray.getJSONObject(4).getString("icon"));
                forecastIcon5.setText(icon4);
                forecastLabel5.setText(jsonArray.getJSONObject(4).getString("description"));
            } catch (JSONException e) {
                Log.e("evaluateWebView", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Success callback of the EV status request; it only forwards the reply to updateEvModeIcon.
     */
    private void onEvStatusReceived(String result) { // evStatus
        updateEvModeIcon(result);
    }

    /**
     * Re-enables the six navigation buttons after a successful login; disableControls is its
     * counterpart for logout and startup.
     */
    public void enableControls() {
        sinotticoButton.setEnabled(true);
        progressButton.setEnabled(true);
        clockButton.setEnabled(true);
        graficoButton.setEnabled(true);
        infoButton.setEnabled(true);
        evButton.setEnabled(true);
    }

    /**
     * Shows prev/next only on the chart and clock panels, and hides next when moving one period
     * forward would pass the current moment. For example, in day mode with today selected,
     * tomorrow is later than now, so next hides; with a date two days back selected, the step
     * lands on yesterday, so next shows. The band button is shown only on the clock panel.
     */
    public void updateDateControls() {
        if ((clockView.getVisibility() == View.VISIBLE) || (chartView.getVisibility() == View.VISIBLE)) {
            Calendar now = Calendar.getInstance();
            Calendar test = Calendar.getInstance();
            test.set(Calendar.YEAR, year);
            test.set(Calendar.MONTH, month - 1);
            test.set(Calendar.DATE, day);
            int nextPeriod;
            switch (periodType) {
                case "m":
                    nextPeriod = Calendar.MONTH;
                    break;
                case "y":
                    nextPeriod = Calendar.YEAR;
                    break;
                default:
                    nextPeriod = Calendar.DAY_OF_MONTH;
                    break;
            }
            test.add(nextPeriod, 1);
            long testTime = test.getTimeInMillis();
            long todayTime = now.getTimeInMillis();
            if (testTime > todayTime) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
            prevButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        }
        if (clockView.getVisibility() == View.VISIBLE) {
            fasceButton.setVisibility(View.VISIBLE);
        } else {
            fasceButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Returns 1 when the firmware lies in the accepted band for the serial's 11th character: with
     * F the band is 11.64 up to but not including 12, otherwise 11.56 up to 12. For example, 11.60
     * passes for a non-F serial and fails for an F serial. serialNumber needs at least 11
     * characters, or substring throws StringIndexOutOfBoundsException.
     */
    public int checkGridVoltage(String serialNumber, double nativeFirmware) {
        String firmwareX = serialNumber.substring(10, 11);
        boolean hasNewVersion;
        if(firmwareX.equals("F")) {
            hasNewVersion = nativeFirmware >= 11.64 && nativeFirmware < 12;
        }else {
            hasNewVersion = nativeFirmware >= 11.56 && nativeFirmware < 12;
        }

        return hasNewVersion?1:0;
    }

    /**
     * Disables the six navigation buttons while the login form is the only usable view.
     */
    public void disableControls() {
        sinotticoButton.setEnabled(false);
        progressButton.setEnabled(false);
        clockButton.setEnabled(false);
        graficoButton.setEnabled(false);
        infoButton.setEnabled(false);
        evButton.setEnabled(false);
    }


    /**
     * Greys all six navigation icons; page handlers call it before tinting their own icon green,
     * so exactly one stays highlighted.
     */
    public void resetIconColors() {
        sinotticoButton.setColorFilter(colorGrey);
        progressButton.setColorFilter(colorGrey);
        clockButton.setColorFilter(colorGrey);
        graficoButton.setColorFilter(colorGrey);
        infoButton.setColorFilter(colorGrey);
        evButton.setColorFilter(colorGrey);
    }

    /**
     * Returns the day, month and year buttons to normal weight and the unselected grey text before
     * the clicked one is made bold and green.
     */
    public void resetPeriodButtons() {
        yearButton.setTypeface(yearButton.getTypeface(), Typeface.NORMAL);
        dayButton.setTypeface(dayButton.getTypeface(), Typeface.NORMAL);
        monthButton.setTypeface(monthButton.getTypeface(), Typeface.NORMAL);

        yearButton.setTextColor(0xFF9BACB3);
        dayButton.setTextColor(0xFF9BACB3);
        monthButton.setTextColor(0xFF9BACB3);
    }

    /**
     * Routes taps on OneSignal notifications. With additional data, only a payload whose
     * allertaMeteo is 1 opens the weather-alert screen, and only once a serial number has been
     * saved; any other payload opens nothing. Without additional data the main screen is opened.
     * prefs is fetched when onCreate constructs the handler, after the activity has its context.
     */
    class NotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        SharedPreferences prefs = getSharedPreferences("", MODE_PRIVATE);

        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            result.getAction().getType();

            JSONObject data = result.getNotification().getAdditionalData();

            Intent i;

            if (data != null) {
                // optString does not throw on a missing key, and the value it returns then is not
                // 1, so such a payload is ignored.
                if (!data.optString("allertaMeteo").equals("1") || prefs.getString("SNSALVATO", null) == null) {
                    return;
                }
                i = new Intent(MainActivity.this.getApplicationContext(), AllertaMeteo.class);
            } else {
                i = new Intent(MainActivity.this.getApplicationContext(), MainActivity.class);
            }

            startActivity(i);
        }
    }


    // fns per controlli
    private void onDayClick(View view) { // Giorno
        // Period buttons: highlight the chosen button, store the letter in the static periodType,
        // reload the page with it and recompute prev/next. The month and year handlers differ only
        // in the button and the letter.
        resetPeriodButtons();
        dayButton.setTypeface(dayButton.getTypeface(), Typeface.BOLD);
        dayButton.setTextColor(colorGreen);
        periodType = "d";
        refreshData();
        updateDateControls();
    }

    private void onMonthClick(View view) { // Mese
        resetPeriodButtons();
        monthButton.setTypeface(monthButton.getTypeface(), Typeface.BOLD);
        monthButton.setTextColor(colorGreen);
        periodType = "m";
        refreshData();
        updateDateControls();
    }

    private void onYearClick(View view) { // Anno
        resetPeriodButtons();
        yearButton.setTypeface(yearButton.getTypeface(), Typeface.BOLD);
        yearButton.setTextColor(colorGreen);
        periodType = "y";
        refreshData();
        updateDateControls();
    }

    /**
     * The calendar button opens DatePickerFragment, whose onDateSet writes the static date fields
     * and reloads.
     */
    private void onCalendarClick(View view) {
        showDatePickerDialog(view);

    }

    /**
     * Only the panel's visibility changes here; updateForecast refreshes its contents on every
     * poll.
     */
    private void showMeteoPanel(View v) { // Meteo
        meteoView.setVisibility(View.VISIBLE);
    }

    private void hideMeteoPanel(View v) { // Meteo
        meteoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Steps the selected date back one period with Calendar arithmetic, so month and year borders
     * roll over. Month mode first resets to day 1, and year mode to day 1 of January, so the
     * stored date is the start of the period; e.g. day 17 of month 5 in month mode becomes day 1
     * of month 4. Day mode only subtracts one day.
     */
    private void onPrevClick(View view) {
        Calendar to = Calendar.getInstance();
        to.set(year,month - 1,day);
        switch (periodType) {
            case "y":
                to.set(Calendar.DATE,1);
                to.set(Calendar.MONTH, 0);
                to.add(Calendar.YEAR, -1);
                break;
            case "m":
                to.set(Calendar.DATE,1);
                to.add(Calendar.MONTH, -1);
                break;
            default:
                to.add(Calendar.DAY_OF_MONTH, -1);
                break;
        }
        // Writes back to the static fields that refreshData and DatePickerFragment read, with
        // month converted back to 1-based.
        day = to.get(Calendar.DAY_OF_MONTH);
        month = to.get(Calendar.MONTH) + 1;
        year = to.get(Calendar.YEAR);
        refreshData();
        updateDateControls();

        // Create fade out animation
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0.2f);
        fadeOut.setDuration(300);

        // Create fade in animation
        AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1);
        fadeIn.setDuration(1000);
        fadeIn.setStartOffset(300);

        // Start fade out animation on buttons at once,
        // Start fade in animation on buttons after the fade out animation completed
        // Start fade out animation on webView at once,
        // Start fade in animation on webView after the fade out animation completed

        prevButton.startAnimation(fadeOut);
        prevButton.startAnimation(fadeIn);
        webView.startAnimation(fadeOut);
        webView.startAnimation(fadeIn);
    }

    /**
     * Toggles the page's band overlay through Index.showFasce or Index.hideFasce. While bands are
     * on, the clock captions and icons drop to 20% opacity and the button text turns green.
     * evaluateSections re-sends the current state on each poll of the clock page.
     */
    private void onFasceClick(View view) {
        if (fasceVisible == 1) {
            fasceVisible = 0;
            fasceButton.setTextColor(colorWhite);

            venditaClockLabel.setAlpha(1);
            produzioneClockLabel.setAlpha(1);
            consumiClockLabel.setAlpha(1);
            solareClockLabel.setAlpha(1);

            consumoClockIcon.setAlpha(1);
            produzioneClockIcon.setAlpha(1);
            venditaClockIcon.setAlpha(1);
            solareClockIcon.setAlpha(1);

            webView.evaluateJavascript("(function() {Index.hideFasce(); })();",
                    null
            );
        }
        else {
            fasceVisible = 1;
            fasceButton.setTextColor(colorGreen);

            venditaClockLabel.setAlpha(0.2f);
            produzioneClockLabel.setAlpha(0.2f);
            consumiClockLabel.setAlpha(0.2f);
            solareClockLabel.setAlpha(0.2f);

            consumoClockIcon.setAlpha(0.2f);
            produzioneClockIcon.setAlpha(0.2f);
            venditaClockIcon.setAlpha(0.2f);
            solareClockIcon.setAlpha(0.2f);

            webView.evaluateJavascript("(function() {Index.showFasce(); })();",
                    null
            );
        }
    }

    /**
     * Mirror of onPrevClick, moving one period forward with the same reset to the start of a month
     * or year. updateDateControls then hides next once another step would pass now.
     */
    private void onNextClick(View view) {
        Calendar to = Calendar.getInstance();
        to.set(year,month - 1,day);

        switch (periodType) {
            case "y":
                to.set(Calendar.DATE,1);
                to.set(Calendar.MONTH,0);
                to.add(Calendar.YEAR, 1);
                break;
            case "m":
                to.set(Calendar.DATE,1);
                to.add(Calendar.MONTH, 1);
                break;
            default:
                to.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        day = to.get(Calendar.DAY_OF_MONTH);
        month = to.get(Calendar.MONTH) + 1;
        year = to.get(Calendar.YEAR);
        refreshData();
        updateDateControls();

        // Create fade out animation
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0.2f);
        fadeOut.setDuration(300);

        // Create fade in animation
        AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1);
        fadeIn.setDuration(1000);
        fadeIn.setStartOffset(300);

        // Start fade out animation on buttons at once,
        // Start fade in animation on buttons after the fade out animation completed
        // Start fade out animation on webView at once,
        // Start fade in animation on webView after the fade out animation completed

        nextButton.startAnimation(fadeOut);
        nextButton.startAnimation(fadeIn);
        webView.startAnimation(fadeOut);
        webView.startAnimation(fadeIn);
    }

    /**
     * Chart panel shared by the storico and grafico pages; assigned in onCreate like the other
     * views.
     */
    View chartView;

    /**
     * Flips the EV rows between the first pair (EV power and cycle energy in kWh) and the second
     * pair (the km/h and km values with charge percent). The visibility of potenzaEvValue decides
     * the direction, so all four views always switch together.
     */
    private void toggleChartLabels(View view) {
        if (potenzaEvValue.getVisibility() == View.VISIBLE) {
            potenzaEvValue.setVisibility(View.GONE);
            potenzaEvValue2.setVisibility(View.VISIBLE);
            eCicloEvValue.setVisibility(View.GONE);
            eCicloEvValue2.setVisibility(View.VISIBLE);
        } else {
            potenzaEvValue.setVisibility(View.VISIBLE);
            potenzaEvValue2.setVisibility(View.GONE);
            eCicloEvValue.setVisibility(View.VISIBLE);
            eCicloEvValue2.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the overview with no top margin on the WebView, the period buttons hidden and the EV
     * mode button shown only for EV installations, and stores PaginaCliccata 1. The script hides
     * all page sections and shows and scrolls to sezione1 in whatever page is loaded;
     * onPageFinished repeats the choice after each reload.
     */
    private void onSinotticoClick(View v) { // SINOTTICO
        currentPage = 0;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        lp.topMargin = 0;

        if(cliccataPrefs.getInt("è_un_EV", 0) == 1){
            evStateButton.setVisibility(View.VISIBLE);
        }else{
            evStateButton.setVisibility(View.INVISIBLE);
        }
        calendarButton.setVisibility(View.GONE);


        SharedPreferences.Editor cliccataEditor = cliccataPrefs.edit();
        cliccataEditor.putInt("PaginaCliccata",1);
        cliccataEditor.commit();

        webView.setLayoutParams(lp);
        dayButton.setVisibility(View.INVISIBLE);
        monthButton.setVisibility(View.INVISIBLE);
        yearButton.setVisibility(View.INVISIBLE);
        resetIconColors();
        hideContentViews();
        dataLabel.setVisibility(View.VISIBLE);
        sinotticoView.setVisibility(View.VISIBLE);
        sinotticoButton.setColorFilter(colorGreen);
        updateDateControls();
        webView.loadUrl(
                "javascript:" +
                        "(function init(){" +
                        "Index.hideSezioniWA();" +
                        "Index.showSezioneWA('sezione1');" +
                        "Index.scrollToSezioneWA('sezione1');" +
                        "})()"
        );
    }

    /**
     * Clock page: currentPage 2, PaginaCliccata 3, section sezione2. The WebView gets an 18 dp top
     * margin converted with density (54 px at density 3), and the day, month, year and calendar
     * buttons appear.
     */
    private void onOrologioClick(View v) { // OROLOGIO
        currentPage = 2;
        SharedPreferences.Editor cliccataEditor = cliccataPrefs.edit();
        cliccataEditor.putInt("PaginaCliccata",3);
        cliccataEditor.commit();

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        final float scalefactor = getResources().getDisplayMetrics().density;
        lp.topMargin = (int) (18 * scalefactor);
        webView.setLayoutParams(lp);
        dayButton.setVisibility(View.VISIBLE);
        monthButton.setVisibility(View.VISIBLE);
        yearButton.setVisibility(View.VISIBLE);
        calendarButton.setVisibility(View.VISIBLE);
        resetIconColors();
        hideContentViews();
        clockView.setVisibility(View.VISIBLE);
        clockButton.setColorFilter(colorGreen);
        updateDateControls();
        webView.loadUrl(
                "javascript:" +
                        "(function init(){" +
                        "Index.hideSezioniWA();" +
                        "Index.showSezioneWA('sezione2');" +
                        "Index.scrollToSezioneWA('sezione2');" +
                        "})()"
        );
    }

    /**
     * Same swap as toggleChartLabels, bound to the EV cycle row, so either row flips both.
     */
    private void toggleClockLabels(View view) {
        if (potenzaEvValue.getVisibility() == View.VISIBLE) {
            potenzaEvValue.setVisibility(View.GONE);
            potenzaEvValue2.setVisibility(View.VISIBLE);
            eCicloEvValue.setVisibility(View.GONE);
            eCicloEvValue2.setVisibility(View.VISIBLE);
        } else {
            potenzaEvValue.setVisibility(View.VISIBLE);
            potenzaEvValue2.setVisibility(View.GONE);
            eCicloEvValue.setVisibility(View.VISIBLE);
            eCicloEvValue2.setVisibility(View.GONE);
        }
    }

    /**
     * Storico page: currentPage 1, PaginaCliccata 2, section sezione3; it uses the chart panel,
     * margin and period buttons in the same way as onGraficoClick.
     */
    private void onProgressClick(View v) { // STORICO
        currentPage = 1;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        final float scalefactor = getResources().getDisplayMetrics().density;
        lp.topMargin = (int) (18 * scalefactor);
        SharedPreferences.Editor cliccataEditor = cliccataPrefs.edit();

        cliccataEditor.putInt("PaginaCliccata",2);
        cliccataEditor.commit();

        webView.setLayoutParams(lp);
        dayButton.setVisibility(View.VISIBLE);
        monthButton.setVisibility(View.VISIBLE);
        yearButton.setVisibility(View.VISIBLE);
        calendarButton.setVisibility(View.VISIBLE);
        resetIconColors();
        hideContentViews();
        chartView.setVisibility(View.VISIBLE);
        progressButton.setColorFilter(colorGreen);
        updateDateControls();
        webView.loadUrl(
                "javascript:" +
                        "(function init(){" +
                        "Index.hideSezioniWA();" +
                        "Index.showSezioneWA('sezione3');" +
                        "Index.scrollToSezioneWA('sezione3');" +
                        "})()"
        );
    }

    /**
     * Grafico page: currentPage 3, PaginaCliccata 4, section sezione4; same native chart panel as
     * storico, and only the page section differs.
     */
    private void onGraficoClick(View v) { // Grafico
        currentPage = 3;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        final float scalefactor = getResources().getDisplayMetrics().density;
        lp.topMargin = (int) (18 * scalefactor);
        SharedPreferences.Editor cliccataEditor = cliccataPrefs.edit();
        cliccataEditor.putInt("PaginaCliccata",4);
        cliccataEditor.commit();
        webView.setLayoutParams(lp);
        dayButton.setVisibility(View.VISIBLE);
        monthButton.setVisibility(View.VISIBLE);
        yearButton.setVisibility(View.VISIBLE);
        calendarButton.setVisibility(View.VISIBLE);
        resetIconColors();
        hideContentViews();
        chartView.setVisibility(View.VISIBLE);
        graficoButton.setColorFilter(colorGreen);
        updateDateControls();
        webView.loadUrl(
                "javascript:" +
                        "(function init(){" +
                        "Index.hideSezioniWA();" +
                        "Index.showSezioneWA('sezione4');" +
                        "Index.scrollToSezioneWA('sezione4');" +
                        "})()"
        );
    }

    /**
     * Date picker for the selected period. It is static and reads and writes MainActivity's static
     * day, month and year, so it only touches the activity when onDateSet casts getActivity() to
     * MainActivity.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // start the picker on the currently selected date
            DatePickerDialog picker =
                    new DatePickerDialog(
                            getActivity(),
                            DatePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                            this,
                            year,
                            month - 1,
                            day
                    );
            // Opens on the stored date, with the 1-based month converted back to Calendar's
            // 0-based one, and forbids any date after now.
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            return picker;
        }

        @Override
        public void onDateSet(DatePicker picker, int year, int month, int day) {
            Calendar c = Calendar.getInstance();
            // Accepts only a date not after now, checked again here next to setMaxDate, and turns
            // the 0-based month into a 1-based one. The class name qualifies the assignments
            // because the parameters shadow the static fields.
            c.set(year, month, day);
            long selectedDate = c.getTimeInMillis();
            long todayTime = System.currentTimeMillis();
            if (selectedDate <= todayTime) {
                MainActivity.day = day;
                MainActivity.month = month + 1;
                MainActivity.year = year;
                ((MainActivity) getActivity()).updateDateControls();
                ((MainActivity) getActivity()).refreshData();
            }
        }
    }

    /**
     * Shows DatePickerFragment through the support fragment manager under the tag datePicker.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Uses the username saved in preferences rather than the static field, so it works both at
     * startup and right after onLoginSucceeded has committed it; nothing is sent for nd. Success
     * sets the OneSignal tags, and failure is ignored.
     */
    public void requestUserData() {
        SharedPreferences getUsername;
        getUsername = getApplicationContext().getSharedPreferences("login", 0);
        String username = getUsername.getString("username", "nd");

        if (!username.equals("nd")) {
            HashMap<String, String> param = new HashMap<>();
            param.put("username", username);

            requestSequencer.startCheckUserEmail(
                    param,
                    result -> onImpiantoLoaded(username, result),
                    MainActivity::ignoreError
            );
        }
    }

    /**
     * Formats watts, keeping the sign outside the scaling. Below 8000 it shows whole watts (-250
     * gives -250 W); from 8000 to under 80000, kW with two decimals (12340 gives 12.34 kW); up to
     * 800000, one decimal (123400 gives 123.4 kW); above that, whole kW (950000 gives 950 kW).
     * Ranges are tested on the unrounded value, so 7999.6 prints as 8000 W, and the default locale
     * may use a comma separator.
     */
    String formatPower(double value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = Math.abs(value);
        }
        String stringValue = String.format(Locale.getDefault(), "%.0f", value) + " W";
        if (value >= 8000 && value < 80000) {
            stringValue = String.format(Locale.getDefault(), "%.2f", value / 1000) + " kW";
        } else if (value >= 80000 && value < 800000 ) {
            stringValue = String.format(Locale.getDefault(), "%.1f", value / 1000) + " kW";
        } else if (value >= 800000) {
            stringValue = String.format(Locale.getDefault(), "%.0f", value / 1000) + " kW";
        }

        return negative?("-" + stringValue):stringValue;
    }

    /**
     * Maps a forecast icon code to the string resource named ow plus the code, and the weather
     * font draws that text as a glyph. getIdentifier returns 0 for an unknown name, and
     * getString(0) then throws Resources.NotFoundException.
     */
    public String getWeatherDescription(String weatherCode)
    {
        String packageName = getPackageName();

        return getString(getResources().getIdentifier("ow" + weatherCode, "string", packageName));
    }

    /**
     * Hides every native panel, the login panel included; page handlers call it and then show only
     * their own panel.
     */
    public void hideContentViews() {
        sinotticoView.setVisibility(View.INVISIBLE);
        chartView.setVisibility(View.INVISIBLE);
        clockView.setVisibility(View.INVISIBLE);
        infoView.setVisibility(View.INVISIBLE);
        loginView.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores PaginaCliccata 1 first, so the overview is the page onResume reopens after login,
     * then checks the typed credentials against the auth URL. Credentials are saved only in
     * onLoginSucceeded.
     */
    private void onLoginClick(Context context, View v) {
        SharedPreferences.Editor cliccataEditor = cliccataPrefs.edit();
        cliccataEditor.putInt("PaginaCliccata",1);
        cliccataEditor.commit();

        /* conoscere se il login e' lecito */
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();


        new LoginRequest(
            ApiUrls.authWaUrl,
            username,
            password
        ).execute(
            apiClient,
            this::onLoginSucceeded,
            (error) -> onLoginFailed(context, error)
        );
    }

    /**
     * Saves and activates the credentials by reading the text fields again, so it stores whatever
     * they hold when the reply arrives. The order matters: the preferences must be committed
     * before requestUserData reads them, and the static fields must be set before refreshData,
     * which does nothing while they are nd.
     */
    private void onLoginSucceeded(String response) {
        SharedPreferences.Editor loginEditor = loginPrefs.edit();
        loginEditor.putString("username", usernameField.getText().toString());
        loginEditor.putString("password", passwordField.getText().toString());
        loginEditor.commit();
        enableControls();
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();
        loggedIn = true;
        loginView.setVisibility(View.INVISIBLE);
        periodSelector.setVisibility(View.VISIBLE);
        sinotticoButton.callOnClick();

        loginErrorLabel.setVisibility(View.INVISIBLE);
        requestUserData();
        refreshData();
        InputMethodManager iMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        iMgr.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
    }

    /**
     * When apiClient reports a certificate-pinning failure, a network-error dialog is built on the
     * passed context; any other failure only shows the wrong-login label.
     */
    private void onLoginFailed(Context context, String error) {
        if(apiClient.isPinningError(error)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Errore");
            builder.setMessage("Errore di rete. Riprovare più tardi.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        } else {
            loginErrorLabel.setVisibility(View.VISIBLE);
        }
    }

}
