/*
 * Gives typed references to the views of the fragment_spray_chemical layout, a ScrollView that
 * holds nine required views, one of them a RecyclerView. inflate always inflates without
 * attaching, adds the root to the parent only when asked, and then hands the root to bind. bind
 * resolves each id in a fixed order and either returns a complete binding or throws naming the
 * first id it could not find.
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

/**
 * Instances exist only through bind, so each public field is guaranteed non-null and never changes
 * after construction.
 */
public final class FragmentSprayChemicalBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView activesTextView;

  @NonNull
  public final TextView addBatchNumber;

  @NonNull
  public final EditText applicationRateEditText;

  @NonNull
  public final TextView applicationRateUnitsTextView;

  /**
   * The binding only holds this RecyclerView. Setting its adapter and layout manager is left to
   * the caller.
   */
  @NonNull
  public final RecyclerView batchNumberList;

  @NonNull
  public final TextView chemicalNameTextView;

  @NonNull
  public final TextView estimatedAmountRequiredTextView;

  @NonNull
  public final TextView resistanceGroupTextView;

  @NonNull
  public final TextView totalInTankTextView;

  /**
   * The constructor stores what bind passes in, without validation. The argument order must match
   * the order of the parameters.
   */
  private FragmentSprayChemicalBinding(@NonNull ScrollView rootView,
      @NonNull TextView activesTextView, @NonNull TextView addBatchNumber,
      @NonNull EditText applicationRateEditText, @NonNull TextView applicationRateUnitsTextView,
      @NonNull RecyclerView batchNumberList, @NonNull TextView chemicalNameTextView,
      @NonNull TextView estimatedAmountRequiredTextView,
      @NonNull TextView resistanceGroupTextView, @NonNull TextView totalInTankTextView) {
    this.rootView = rootView;
    this.activesTextView = activesTextView;
    this.addBatchNumber = addBatchNumber;
    this.applicationRateEditText = applicationRateEditText;
    this.applicationRateUnitsTextView = applicationRateUnitsTextView;
    this.batchNumberList = batchNumberList;
    this.chemicalNameTextView = chemicalNameTextView;
    this.estimatedAmountRequiredTextView = estimatedAmountRequiredTextView;
    this.resistanceGroupTextView = resistanceGroupTextView;
    this.totalInTankTextView = totalInTankTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSprayChemicalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSprayChemicalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false, so parent only supplies layout parameters and inflate returns the
    // layout's own ScrollView root, which bind needs.
    View root = inflater.inflate(R.layout.fragment_spray_chemical, parent, false);
    // When this flag is true, parent must not be null, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSprayChemicalBinding bind(@NonNull View rootView) {
    int id;
    // After any break, id still holds the last id tried, which is the missing one, so the throw
    // below can name it.
    missingId: {
      // Lookups stop at the first null. For example, if actives_text_view and add_batch_number are
      // found but application_rate_edit_text is not, that id is reported and the six later ids are
      // never searched.
      id = R.id.actives_text_view;
      // findChildViewById searches the views under rootView and returns null when no view has the
      // id. The result is assigned to TextView without checking its class.
      TextView activesTextView = ViewBindings.findChildViewById(rootView, id);
      if (activesTextView == null) {
        break missingId;
      }

      id = R.id.add_batch_number;
      TextView addBatchNumber = ViewBindings.findChildViewById(rootView, id);
      if (addBatchNumber == null) {
        break missingId;
      }

      id = R.id.application_rate_edit_text;
      EditText applicationRateEditText = ViewBindings.findChildViewById(rootView, id);
      if (applicationRateEditText == null) {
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

      id = R.id.estimated_amount_required_text_view;
      TextView estimatedAmountRequiredTextView = ViewBindings.findChildViewById(rootView, id);
      if (estimatedAmountRequiredTextView == null) {
        break missingId;
      }

      id = R.id.resistance_group_text_view;
      TextView resistanceGroupTextView = ViewBindings.findChildViewById(rootView, id);
      if (resistanceGroupTextView == null) {
        break missingId;
      }

      id = R.id.total_in_tank_text_view;
      TextView totalInTankTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalInTankTextView == null) {
        break missingId;
      }

      // Reached only when all nine views were found. The cast requires the given root to be a
      // ScrollView, and any other root fails here with a ClassCastException.
      return new FragmentSprayChemicalBinding((ScrollView) rootView, activesTextView,
          addBatchNumber, applicationRateEditText, applicationRateUnitsTextView, batchNumberList,
          chemicalNameTextView, estimatedAmountRequiredTextView, resistanceGroupTextView,
          totalInTankTextView);
    }
    // The message takes the form "Missing required view with ID:
    // com.milenia.farmsimple:id/batch_number_list".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException that carries only the first absent id,
    // not every one that is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
