/*
 * Builds the counterpart of FirstFragment over fragment_second and its own button and text view
 * IDs. onCreateView verifies that both views exist and keeps a FragmentBinding of the root and
 * button. onViewCreated gives that button a FragmentClickListener tagged 1, and onDestroyView
 * clears the binding again.
 */
package com.lansavex.lansavex;

import common.FragmentClickListener;
import databinding.FragmentBinding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;

public class SecondFragment extends Fragment {

    public FragmentBinding binding;

    // Inflates the layout and binds its views, failing if a required view is missing.
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_second, container, false);
        // id tracks the lookup in progress; a missing button reports button_second, while a
        // missing text view reports textview_second.
        int id = R.id.button_second;
        Button button = ViewBindings.findChildViewById(view, R.id.button_second);
        if (button != null) {
            id = R.id.textview_second;
            // Only the text view's presence is checked; it is not kept.
            if ((TextView) ViewBindings.findChildViewById(view, R.id.textview_second) != null) {
                // The root view has to be a ConstraintLayout or this cast throws
                // ClassCastException.
                ConstraintLayout layout = (ConstraintLayout) view;
                binding = new FragmentBinding(layout, button);
                return layout;
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException naming its resource.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));

    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Needs the binding set by onCreateView, so this only works while the view exists; FirstFragment
        // passes 0 here instead of 1.
        binding.button.setOnClickListener(new FragmentClickListener(1, SecondFragment.this));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Clearing the field after super.onDestroyView stops it from holding the old views, which
        // are gone until onCreateView runs again.
        binding = null;
    }

}
