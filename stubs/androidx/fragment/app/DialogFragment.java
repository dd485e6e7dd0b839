// Stand-in for AndroidX's DialogFragment: a fragment that shows the dialog it makes.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    // Shows the dialog on the manager's activity.
    public void show(FragmentManager manager, String tag) {
        host = manager.activity;
        onCreateDialog(null).show();
    }
}
