// Stand-in for AndroidX's ContextCompat: the platform Context call.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Calls the platform method, which needs API 23; ContextCompat also works on older platforms
     * by going through the resources.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
