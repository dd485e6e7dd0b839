// Stand-in for AndroidX's Fragment: a piece of screen that FragmentManager.replace shows in a container.
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    public boolean mCalled;

    FragmentActivity host;
    int containerId;
    View view;

    // The host activity.
    public final FragmentActivity j() {
        return host;
    }

    // The id of the container view the fragment was added to.
    public final int getId() {
        return containerId;
    }

    // Makes the fragment's view.
    public View u(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    // Called once the view from u is in its container.
    public void E(View view) {
    }

    public void onDestroyView() {
        mCalled = true;
    }
}
