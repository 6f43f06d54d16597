/*
 * Exposes the chemical-ticket form as typed fields over a ScrollView root: name, actives and
 * resistance-group labels, an amount field with its units label, a batch-number list and a text
 * view for adding a batch number. inflate builds the view tree and passes it to bind; bind can
 * also be called on a tree inflated elsewhere. bind checks the seven children in the order they
 * are declared and either returns a fully populated binding or throws a NullPointerException
 * naming the first id it could not find, so a caller never sees a partly filled binding.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentTicketChemicalBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView activesTextView;

    /**
     * Bound as a TextView, so any click handling has to be set on it by the code that uses the
     * binding.
     */
    @NonNull
    public final TextView addBatchNumber;

    @NonNull
    public final EditText amountEditText;

    @NonNull
    public final TextView applicationRateUnitsTextView;

    /**
     * bind sets nothing on this RecyclerView; any adapter it needs has to be supplied by the
     * caller.
     */
    @NonNull
    public final RecyclerView batchNumberList;

    @NonNull
    public final TextView chemicalNameTextView;

    @NonNull
    public final TextView resistanceGroupTextView;

    /**
     * Private so the only way to get an instance is through bind, after every view has been found.
     */
    private FragmentTicketChemicalBinding(@NonNull ScrollView rootView,
                                          @NonNull TextView activesTextView, @NonNull TextView addBatchNumber,
                                          @NonNull EditText amountEditText, @NonNull TextView applicationRateUnitsTextView,
                                          @NonNull RecyclerView batchNumberList,
                                          @NonNull TextView chemicalNameTextView,
                                          @NonNull TextView resistanceGroupTextView) {
        this.rootView = rootView;
        this.activesTextView = activesTextView;
        this.addBatchNumber = addBatchNumber;
        this.amountEditText = amountEditText;
        this.applicationRateUnitsTextView = applicationRateUnitsTextView;
        this.batchNumberList = batchNumberList;
        this.chemicalNameTextView = chemicalNameTextView;
        this.resistanceGroupTextView = resistanceGroupTextView;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTicketChemicalBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is neither attached nor given a container's layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTicketChemicalBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is never done by the inflater itself, keeping root as the layout's own
        // ScrollView that bind expects.
        View root = inflater.inflate(R.layout.fragment_ticket_chemical, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTicketChemicalBinding bind(@NonNull View rootView) {
        int id;
        // Breaking out of this block skips the return and falls to the error path with id still
        // holding the failed lookup.
        missingId: {
            id = R.id.actives_text_view;
            TextView activesTextView = ViewBindings.findChildViewById(rootView, id);
            if (activesTextView == null) {
                break missingId;
            }

            id = R.id.add_batch_number;
            TextView addBatchNumber = ViewBindings.findChildViewById(rootView, id);
            if (addBatchNumber == null) {
                break missingId;
            }

            // The same id is used by the fertiliser ticket layout; the search is limited to this
            // rootView, so it finds the field in this tree only.
            id = R.id.amount_edit_text;
            EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
            if (amountEditText == null) {
                break missingId;
            }

            id = R.id.application_rate_units_text_view;
            TextView applicationRateUnitsTextView = ViewBindings.findChildViewById(rootView, id);
            if (applicationRateUnitsTextView == null) {
                break missingId;
            }

            id = R.id.batch_number_list;
            RecyclerView batchNumberList = ViewBindings.findChildViewById(rootView, id);
            if (batchNumberList == null) {
                break missingId;
            }

            id = R.id.chemical_name_text_view;
            TextView chemicalNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (chemicalNameTextView == null) {
                break missingId;
            }

            id = R.id.resistance_group_text_view;
            TextView resistanceGroupTextView = ViewBindings.findChildViewById(rootView, id);
            if (resistanceGroupTextView == null) {
                break missingId;
            }

            // A root of any type other than ScrollView throws ClassCastException here, after all
            // seven lookups have succeeded.
            return new FragmentTicketChemicalBinding((ScrollView) rootView, activesTextView,
                    addBatchNumber, amountEditText, applicationRateUnitsTextView, batchNumberList,
                    chemicalNameTextView, resistanceGroupTextView);
        }
        // Converts the failed int id into its resource name, for example
        // com.milenia.farmsimple:id/batch_number_list, so the message says which view the layout
        // lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
