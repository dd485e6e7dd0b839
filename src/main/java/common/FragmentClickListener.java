/*
 * Swaps the fragment that owns the button for the other of the two fragments, in the same
 * container, through the activity's fragment manager; the listener holds the action code and the
 * fragment it was made for.
 */
package common;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lansavex.lansavex.FirstFragment;
import com.lansavex.lansavex.SecondFragment;

/**
 * A fragment button's action: 0 (from FirstFragment) shows SecondFragment in its place, 1 (from
 * SecondFragment) shows FirstFragment again.
 */
public class FragmentClickListener implements View.OnClickListener {
    /**
     * Any value other than 0 acts like 1 and shows FirstFragment.
     */
    private final int action;
    private final Fragment fragment;

    public FragmentClickListener(int action, Fragment fragment) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // A new fragment instance is made on every click.
        Fragment next = action == 0 ? new SecondFragment() : new FirstFragment();
        // Replaces within the container found by this fragment's id; needs the fragment still
        // attached to an activity.
        fragment.getActivity().getSupportFragmentManager().replace(fragment.getId(), next);
    }
}
