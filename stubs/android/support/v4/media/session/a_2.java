// Stand-in for the inlined view-binding helper the fragments call (ViewBindings.findChildViewById under a shrunk name).
package android.support.v4.media.session;

import android.view.View;

public class a_2 {

    // A descendant of root (or root itself) with that id, or null.
    public static View m(View root, int id) {
        return root.findViewById(id);
    }
}
