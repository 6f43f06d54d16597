/*
 * Exposes the fertiliser-ticket form as typed fields over a ScrollView root: an amount field with
 * its units label and labels for name, form and nutrients. Callers inflate the layout or pass an
 * existing tree to bind. bind looks up five children in a fixed order and either returns a binding
 * with all of them set or throws a NullPointerException naming the first missing id.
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

public final class FragmentTicketFertiliserBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    /**
     * Shares its id with the chemical ticket's amount field; because the search is confined to
     * this rootView, each binding finds the field in its own tree.
     */
    @NonNull
    public final EditText amountEditText;

    @NonNull
    public final TextView amountUnitsTextView;

    @NonNull
    public final TextView fertiliserNameTextView;

    @NonNull
    public final TextView formTextView;

    @NonNull
    public final TextView nutrientsTextView;

    private FragmentTicketFertiliserBinding(@NonNull ScrollView rootView,
                                            @NonNull EditText amountEditText,
                                            @NonNull TextView amountUnitsTextView,
                                            @NonNull TextView fertiliserNameTextView,
                                            @NonNull TextView formTextView,
                                            @NonNull TextView nutrientsTextView) {
        this.rootView = rootView;
        this.amountEditText = amountEditText;
        this.amountUnitsTextView = amountUnitsTextView;
        this.fertiliserNameTextView = fertiliserNameTextView;
        this.formTextView = formTextView;
        this.nutrientsTextView = nutrientsTextView;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTicketFertiliserBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is left detached and without container layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTicketFertiliserBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, so root stays the layout's own ScrollView; a true
        // attachToParent then requires a non-null parent for addView.
        View root = inflater.inflate(R.layout.fragment_ticket_fertiliser, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTicketFertiliserBinding bind(@NonNull View rootView) {
        int id;
        // A break from any failed lookup jumps past the return, with id still holding the id that
        // was not found.
        missingId: {
            id = R.id.amount_edit_text;
            EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
            if (amountEditText == null) {
                break missingId;
            }

            id = R.id.amount_units_text_view;
            TextView amountUnitsTextView = ViewBindings.findChildViewById(rootView, id);
            if (amountUnitsTextView == null) {
                break missingId;
            }

            id = R.id.fertiliser_name_text_view;
            TextView fertiliserNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (fertiliserNameTextView == null) {
                break missingId;
            }

            id = R.id.form_text_view;
            TextView formTextView = ViewBindings.findChildViewById(rootView, id);
            if (formTextView == null) {
                break missingId;
            }

            id = R.id.nutrients_text_view;
            TextView nutrientsTextView = ViewBindings.findChildViewById(rootView, id);
            if (nutrientsTextView == null) {
                break missingId;
            }

            // Built only after all five lookups succeed; the cast throws ClassCastException if the
            // root is not a ScrollView.
            return new FragmentTicketFertiliserBinding((ScrollView) rootView, amountEditText,
                    amountUnitsTextView, fertiliserNameTextView, formTextView, nutrientsTextView);
        }
        // getResourceName gives a readable id such as
        // com.milenia.farmsimple:id/nutrients_text_view, so the message names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
