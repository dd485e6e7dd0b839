// Stand-in for AndroidX's FragmentManager: shows one fragment per container view of its activity.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {

    final FragmentActivity activity;
    private final Map<Integer, Fragment> shown = new HashMap<>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Does the replacement at once; in AndroidX, replace belongs to FragmentTransaction and takes
     * effect only after commit.
     */
    public void replace(int containerViewId, Fragment fragment) {
        ViewGroup container = (ViewGroup) activity.findViewById(containerViewId);
        Fragment old = shown.remove(containerViewId);
        if (old != null) {
            if (old.view != null) {
                container.removeView(old.view);
            }
            old.onDestroyView();
            old.view = null;
        }
        fragment.host = activity;
        fragment.containerId = containerViewId;
        View view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        fragment.view = view;
        shown.put(containerViewId, fragment);
        if (view != null) {
            container.addView(view);
        }
        fragment.onViewCreated(view, null);
    }
}
