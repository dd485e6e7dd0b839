/*
 * Holder given both views at construction; the fields are final, so a binding never points at
 * other views later.
 */
package databinding;

import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The views a fragment binds: its root and its button.
 */
public class FragmentBinding {
    public final ConstraintLayout root;
    public final Button button;

    public FragmentBinding(ConstraintLayout root, Button button) {
        this.root = root;
        this.button = button;
    }
}
