/*
 * Binds the single cultivar-variety layout: a ScrollView root holding an amount field, its units
 * label and the variety name. inflate builds the tree and hands it to bind, which finds the three
 * children in order and throws a NullPointerException naming the first one that is absent.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentTicketCultivarVarietyBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    /**
     * Typed as EditText so callers can read and set the entered amount directly.
     */
    @NonNull
    public final EditText varietyAmountEditText;

    @NonNull
    public final TextView varietyAmountUnitsTextView;

    @NonNull
    public final TextView varietyNameTextView;

    private FragmentTicketCultivarVarietyBinding(@NonNull ScrollView rootView,
                                                 @NonNull EditText varietyAmountEditText,
                                                 @NonNull TextView varietyAmountUnitsTextView,
                                                 @NonNull TextView varietyNameTextView) {
        this.rootView = rootView;
        this.varietyAmountEditText = varietyAmountEditText;
        this.varietyAmountUnitsTextView = varietyAmountUnitsTextView;
        this.varietyNameTextView = varietyNameTextView;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTicketCultivarVarietyBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is not attached and gets no container layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTicketCultivarVarietyBinding inflate(@NonNull LayoutInflater inflater,
                                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // Never attaches during inflation, so root is the layout's ScrollView; when attachToParent
        // is true, a non-null parent is needed for the addView that follows.
        View root = inflater.inflate(R.layout.fragment_ticket_cultivar_variety, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTicketCultivarVarietyBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup so that, after a break, it names the view whose lookup
        // returned null.
        missingId: {
            id = R.id.variety_amount_edit_text;
            EditText varietyAmountEditText = ViewBindings.findChildViewById(rootView, id);
            if (varietyAmountEditText == null) {
                break missingId;
            }

            id = R.id.variety_amount_units_text_view;
            TextView varietyAmountUnitsTextView = ViewBindings.findChildViewById(rootView, id);
            if (varietyAmountUnitsTextView == null) {
                break missingId;
            }

            id = R.id.variety_name_text_view;
            TextView varietyNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (varietyNameTextView == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if bind is called on a tree whose top view
            // is not a ScrollView.
            return new FragmentTicketCultivarVarietyBinding((ScrollView) rootView,
                    varietyAmountEditText, varietyAmountUnitsTextView, varietyNameTextView);
        }
        // Turns the int id into a name such as com.milenia.farmsimple:id/variety_name_text_view
        // for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
