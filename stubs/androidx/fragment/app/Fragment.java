// Stand-in for AndroidX's Fragment: a piece of screen that FragmentManager.replace shows in a container.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    public boolean mCalled;

    FragmentActivity host;
    int containerId;
    View view;

    // The host activity.
    public final FragmentActivity getActivity() {
        return host;
    }

    // The id of the container view the fragment was added to.
    public final int getId() {
        return containerId;
    }

    // Makes the fragment's view.
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // Called once the view from onCreateView is in its container.
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onDestroyView() {
        mCalled = true;
    }
}
