/*
 * A single test that opens MainActivity with no saved login, checks that only the login screen is
 * usable and then draws the whole window into a bitmap. Native graphics mode renders the views for
 * real, and the qualifiers fix the screen size and density, so every run produces an image of the
 * same size.
 */
package com.lansavex.lansavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: the app's first screen, written as a PNG to the file the screenshot setting
 * names.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartAppTest extends AppTest {

    @Test
    public void firstStartShowsLoginWithPagesDisabled() throws Exception {
        // No login is saved, so the activity stays on the login view, with the period selector
        // hidden and the page buttons disabled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.loginView.getVisibility());
        assertEquals(View.INVISIBLE, activity.periodSelector.getVisibility());
        assertFalse(activity.sinotticoButton.isEnabled());
        assertFalse(activity.infoButton.isEnabled());

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view, so the whole window, system areas included, is
        // captured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The screenshot property must be set; without it FileOutputStream gets null and throws
        // NullPointerException.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
