// Stand-in for AndroidX's AppCompatActivity: a FragmentActivity whose support action bar wraps the platform one.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    // The platform bar may be null (no title asked for): the wrapper is returned all the same.
    public ActionBar getSupportActionBar() {
        // AndroidX returns null when there is no action bar.
        return new ActionBar(getActionBar());
    }
}
