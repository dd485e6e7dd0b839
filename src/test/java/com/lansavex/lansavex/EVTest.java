/*
 * Drives the EV screen against the PlantServer, with hasSettings on by default. Tests check how
 * the server's EV settings fill the fields, slider and spinner. They check how the mode buttons
 * and the save button write ra_ev_* values back, and how a failed read offers Retry and Cancel.
 * The tinted mode button marks the current mode.
 */
package com.lansavex.lansavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import hearsilent.discreteslider.DiscreteSlider;

public class EVTest extends AppTest {
    static final int GREEN = 0xFF00D419;
    /**
     * Set by open() or, where the screen cannot load, straight from the controller.
     */
    EV activity;

    /**
     * Runs after AppTest's startServer, so server.state exists; a test may turn hasSettings off
     * again before opening.
     */
    @Before
    public void savedPlant() {
        saveLogin("demo", "demo123");
        // The field is static and each test has a new context, so the page that btProgress saves
        // lands in this test's CLICCATA preferences.
        MainActivity.cliccataPrefs = context.getSharedPreferences("CLICCATA", 0);
        context.getSharedPreferences("", 0).edit().putString("SNSALVATO", "LX2024000A71").commit();
        server.state.addProperty("hasSettings", true);
    }

    JsonObject settings() {
        return server.state.getAsJsonObject("settings");
    }

    void open() {
        activity = Robolectric.buildActivity(EV.class).setup().get();
        // The screen counts as loaded once the minimum SoC field has text.
        await(() -> text(R.id.editSocMinEV).length() > 0);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A new PorterDuffColorFilter in verdeIconAton with SRC_ATOP is compared by value, so only
     * that exact tint counts as highlighted.
     */
    boolean highlighted(int id) {
        return new PorterDuffColorFilter(activity.getColor(R.color.verdeIconAton), PorterDuff.Mode.SRC_ATOP)
                .equals(((ImageButton) activity.findViewById(id)).getColorFilter());
    }

    /**
     * The server's default settings open on the settings panel with the main body hidden; the next
     * test sets firstTime to 0 to get the body.
     */
    @Test
    public void openFillsSettingsAndShowsThemTheFirstTime() {
        open();
        assertTrue(highlighted(R.id.btNormal));
        assertEquals("3.0", text(R.id.editPotenzaGestoreRete));
        assertEquals("7.4", text(R.id.editPotenzaMassimaEV));
        assertEquals("20", text(R.id.editSocMinEV));
        assertEquals("300", text(R.id.editAutonomia));
        assertEquals(86, ((DiscreteSlider) activity.findViewById(R.id.seek_bar_max_power)).getProgress());
        // Spinner positions and ra_ev_modo line up in the save below, where position 1 is stored
        // as 1.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.editModalità)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bodyImpostazioni).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.body).getVisibility());
    }

    /**
     * Eco asks for confirmation and lists the current values; confirming writes ra_ev_modo 4 and
     * ra_ev_pg_max 30, which is the 3.0 kW grid power times ten.
     */
    @Test
    public void modeButtonConfirmsAndWritesTheMode() {
        settings().addProperty("firstTime", 0);
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.body).getVisibility());
        activity.findViewById(R.id.btEco).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.startsWith("Imposto la modalità Eco con i seguenti parametri:"));
        assertTrue(message.contains("Potenza Gestore Rete: 3.0 kW\nPotenza Massima EV: 7.4 kW\nSoc Min EV: 20%"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tint changes asynchronously, so the test waits on it.
        await(() -> highlighted(R.id.btEco));
        assertEquals(4, settings().get("ra_ev_modo").getAsInt());
        assertEquals(30, settings().get("ra_ev_pg_max").getAsInt());
        assertTrue(!highlighted(R.id.btNormal));
    }

    /**
     * Saving writes powers in fixed units: a 4.5 kW grid power becomes 45, and the slider's top
     * step of 8.32 kW becomes 8320. SoC 35 and spinner position 1 are stored unchanged. The fields
     * then show values read back from the server, and mode 1 tints btFull.
     */
    @Test
    public void editedSettingsAreSavedAndReadBack() {
        open();
        ((TextView) activity.findViewById(R.id.editPotenzaGestoreRete)).setText("4.5");
        ((TextView) activity.findViewById(R.id.editSocMinEV)).setText("35");
        ((DiscreteSlider) activity.findViewById(R.id.seek_bar_max_power)).setProgress(100);
        ((Spinner) activity.findViewById(R.id.editModalità)).setSelection(1);
        // Idling first lets the spinner and slider callbacks run before the save reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btSalva).performClick();
        // 8.32 is the power of slider step 100, shown once the save has been read back.
        await(() -> "8.32".equals(text(R.id.editPotenzaMassimaEV)));
        assertEquals(45, settings().get("ra_ev_pg_max").getAsInt());
        assertEquals(8320, settings().get("ra_ev_pev_max").getAsInt());
        assertEquals(35, settings().get("ra_ev_soc_min").getAsInt());
        assertEquals(1, settings().get("ra_ev_modo").getAsInt());
        assertEquals("4.5", text(R.id.editPotenzaGestoreRete));
        assertTrue(highlighted(R.id.btFull));

        // A step whose power rounds down to 2.07 kW reads back as the same step.
        ((DiscreteSlider) activity.findViewById(R.id.seek_bar_max_power)).setProgress(10);
        activity.findViewById(R.id.btSalva).performClick();
        await(() -> "2.07".equals(text(R.id.editPotenzaMassimaEV)));
        assertEquals(10, ((DiscreteSlider) activity.findViewById(R.id.seek_bar_max_power)).getProgress());

        // btImpostazioniEV toggles between the main body and the settings panel.
        activity.findViewById(R.id.btImpostazioniEV).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.body).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textParametri).getVisibility());
        activity.findViewById(R.id.btImpostazioniEV).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bodyImpostazioni).getVisibility());

        // btProgress opens MainActivity and stores page 2 in PaginaCliccata.
        activity.findViewById(R.id.btProgress).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, MainActivity.cliccataPrefs.getInt("PaginaCliccata", 0));
    }

    /**
     * An empty autonomy field stops the save: the dati_non_validi dialog shows, the overlay and
     * mode buttons come back, and the server still holds 300.
     */
    @Test
    public void emptyFieldIsNotSavedAndSaysSo() {
        open();
        ((TextView) activity.findViewById(R.id.editAutonomia)).setText("");
        activity.findViewById(R.id.btSalva).performClick();
        assertEquals(activity.getString(R.string.dati_non_validi),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());
        assertTrue(activity.findViewById(R.id.btEco).isEnabled());
        assertEquals(300, settings().get("autonomiaEV").getAsInt());
    }

    /**
     * With hasSettings off, the first read fails after its retries. The dialog offers Retry, which
     * starts the read again, and Cancel, which returns to MainActivity and finishes the screen.
     */
    @Test
    public void failedReadOffersRetryAndCancel() {
        server.state.addProperty("hasSettings", false);
        ActivityController<EV> first = Robolectric.buildActivity(EV.class).setup();
        activity = first.get();
        awaitGivingUp(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing the shadow's last dialog makes the next wait see only a newly shown one.
        ShadowAlertDialog.reset();
        awaitGivingUp(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The first activity is torn down so the second part runs with only one EV screen alive.
        first.pause().stop().destroy();

        // From the synchronize button the dialog only says so.
        activity = Robolectric.buildActivity(EV.class).setup().get();
        activity.findViewById(R.id.btSynchronize).performClick();
        // The reset comes after the click, so the wait ignores any dialog shown before
        // synchronizing.
        ShadowAlertDialog.reset();
        awaitGivingUp(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ok", ok.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // On this path the negative button is hidden, leaving Ok alone.
        assertEquals(View.GONE, ok.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
