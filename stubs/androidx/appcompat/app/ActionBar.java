// Stand-in for AndroidX's ActionBar: wraps the platform action bar, which may be absent.
package androidx.appcompat.app;

/**
 * Offers only hide(); AndroidX's ActionBar is abstract with many more methods.
 */
public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    // Hides the bar; does nothing when there is none.
    public void hide() {
        if (bar != null) {
            bar.hide();
        }
    }
}
