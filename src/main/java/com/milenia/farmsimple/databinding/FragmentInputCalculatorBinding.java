/*
 * Binds the views of the input calculator layout to typed fields under a LinearLayout root. These
 * are a group of area_in_app views (a seek bar, add and minus image buttons, min, max and actual
 * text views and a divider), three chemical text views, and a RecyclerView. inflate creates the
 * layout from its resource and passes the root to bind. bind looks up each required child by id in
 * a fixed order and throws a NullPointerException naming the first one missing. The root is stored
 * as both rootView and container.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentInputCalculatorBinding implements ViewBinding {
    /**
     * Returned by getRoot; container holds the same LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView areaInAppActualTextView;

    @NonNull
    public final ImageButton areaInAppAddButton;

    /**
     * Typed as plain View, so any widget with this id satisfies the binding, and no
     * widget-specific methods are available through this field.
     */
    @NonNull
    public final View areaInAppButtonDivider;

    @NonNull
    public final TextView areaInAppMaxTextView;

    @NonNull
    public final TextView areaInAppMinTextView;

    @NonNull
    public final ImageButton areaInAppMinusButton;

    @NonNull
    public final SeekBar areaInAppSeekBar;

    @NonNull
    public final TextView chemicalAmountTextView;

    @NonNull
    public final TextView chemicalNameTextView;

    @NonNull
    public final TextView chemicalRateTextView;

    /**
     * Not an id lookup: bind casts the root into it, so it is the same object getRoot returns.
     */
    @NonNull
    public final LinearLayout container;

    @NonNull
    public final RecyclerView inputCalcList;

    /**
     * Reached only from bind, after all eleven child lookups have produced non-null views.
     */
    private FragmentInputCalculatorBinding(@NonNull LinearLayout rootView,
            @NonNull TextView areaInAppActualTextView, @NonNull ImageButton areaInAppAddButton,
            @NonNull View areaInAppButtonDivider, @NonNull TextView areaInAppMaxTextView,
            @NonNull TextView areaInAppMinTextView, @NonNull ImageButton areaInAppMinusButton,
            @NonNull SeekBar areaInAppSeekBar, @NonNull TextView chemicalAmountTextView,
            @NonNull TextView chemicalNameTextView, @NonNull TextView chemicalRateTextView,
            @NonNull LinearLayout container, @NonNull RecyclerView inputCalcList) {
        this.rootView = rootView;
        this.areaInAppActualTextView = areaInAppActualTextView;
        this.areaInAppAddButton = areaInAppAddButton;
        this.areaInAppButtonDivider = areaInAppButtonDivider;
        this.areaInAppMaxTextView = areaInAppMaxTextView;
        this.areaInAppMinTextView = areaInAppMinTextView;
        this.areaInAppMinusButton = areaInAppMinusButton;
        this.areaInAppSeekBar = areaInAppSeekBar;
        this.chemicalAmountTextView = chemicalAmountTextView;
        this.chemicalNameTextView = chemicalNameTextView;
        this.chemicalRateTextView = chemicalRateTextView;
        this.container = container;
        this.inputCalcList = inputCalcList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentInputCalculatorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attach is forced off during inflation so bind gets the layout root, then the root is added
     * by hand; parent must be non-null whenever attachToParent is true.
     */
    @NonNull
    public static FragmentInputCalculatorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_input_calculator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup searches the root's descendants and returns null when the id is absent; a view
     * of the wrong class for its variable throws ClassCastException on assignment.
     */
    @NonNull
    public static FragmentInputCalculatorBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // A break leaves the block with id naming the missing view; falling through to the return
        // means every lookup succeeded.
        missingId: {
            id = R.id.area_in_app_actual_text_view;
            TextView areaInAppActualTextView = ViewBindings.findChildViewById(rootView, id);
            if (areaInAppActualTextView == null) {
                break missingId;
            }

            id = R.id.area_in_app_add_button;
            ImageButton areaInAppAddButton = ViewBindings.findChildViewById(rootView, id);
            if (areaInAppAddButton == null) {
                break missingId;
            }

            // Because the variable is a plain View, a divider of any class passes, and only its
            // absence can fail this check.
            id = R.id.area_in_app_button_divider;
            View areaInAppButtonDivider = ViewBindings.findChildViewById(rootView, id);
            if (areaInAppButtonDivider == null) {
                break missingId;
            }

            id = R.id.area_in_app_max_text_view;
            TextView areaInAppMaxTextView = ViewBindings.findChildViewById(rootView, id);
            if (areaInAppMaxTextView == null) {
                break missingId;
            }

            id = R.id.area_in_app_min_text_view;
            TextView areaInAppMinTextView = ViewBindings.findChildViewById(rootView, id);
            if (areaInAppMinTextView == null) {
                break missingId;
            }

            id = R.id.area_in_app_minus_button;
            ImageButton areaInAppMinusButton = ViewBindings.findChildViewById(rootView, id);
            if (areaInAppMinusButton == null) {
                break missingId;
            }

            id = R.id.area_in_app_seek_bar;
            SeekBar areaInAppSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (areaInAppSeekBar == null) {
                break missingId;
            }

            id = R.id.chemical_amount_text_view;
            TextView chemicalAmountTextView = ViewBindings.findChildViewById(rootView, id);
            if (chemicalAmountTextView == null) {
                break missingId;
            }

            id = R.id.chemical_name_text_view;
            TextView chemicalNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (chemicalNameTextView == null) {
                break missingId;
            }

            id = R.id.chemical_rate_text_view;
            TextView chemicalRateTextView = ViewBindings.findChildViewById(rootView, id);
            if (chemicalRateTextView == null) {
                break missingId;
            }

            // The root cast follows ten lookups and precedes the last one. A root that is not a
            // LinearLayout is detected only when those ten children exist, and then it throws
            // ClassCastException even if inputCalcList is also absent.
            LinearLayout container = (LinearLayout) rootView;

            id = R.id.inputCalcList;
            RecyclerView inputCalcList = ViewBindings.findChildViewById(rootView, id);
            if (inputCalcList == null) {
                break missingId;
            }

            // rootView is cast again and ends up as the same object as container.
            return new FragmentInputCalculatorBinding((LinearLayout) rootView, areaInAppActualTextView,
                    areaInAppAddButton, areaInAppButtonDivider, areaInAppMaxTextView, areaInAppMinTextView,
                    areaInAppMinusButton, areaInAppSeekBar, chemicalAmountTextView, chemicalNameTextView,
                    chemicalRateTextView, container, inputCalcList);
        }
        // getResourceName gives the id's full name, package:type/entry, for the message; no
        // binding is returned on this path.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
