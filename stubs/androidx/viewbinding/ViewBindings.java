// Stand-in for AndroidX ViewBinding's ViewBindings: the view lookup that the fragments' bindings use.
package androidx.viewbinding;

import android.view.View;

public class ViewBindings {

    // A descendant of rootView (or rootView itself) with that id, or null.
    public static <T extends View> T findChildViewById(View rootView, int id) {
        return rootView.findViewById(id);
    }
}
