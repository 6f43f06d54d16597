/*
 * Binds the spreading input form layout R.layout.fragment_spreading_input, whose root is a
 * ScrollView. inflate builds the hierarchy, and bind finds each of its ten child views by ID,
 * stores them in final fields and returns the binding. Lookups run in field order, and the first
 * missing ID aborts with a NullPointerException naming it, so a returned binding never has a null
 * field. Four of the fields are EditText and six are TextView.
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

/**
 * No public field refers to the ScrollView root; it is reachable only through getRoot().
 */
public final class FragmentSpreadingInputBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText applicationRateEditText;

  @NonNull
  public final TextView applicationRateUnitsTextView;

  /**
   * Typed EditText, so the view with ID batch_no_edit_view must be an EditText or a subclass, or
   * bind throws ClassCastException.
   */
  @NonNull
  public final EditText batchNoEditView;

  @NonNull
  public final TextView estimatedAmountRequiredTextView;

  @NonNull
  public final TextView fertiliserNameTextView;

  @NonNull
  public final TextView formTextView;

  @NonNull
  public final EditText tankBinCapacityEditText;

  @NonNull
  public final TextView tankBinCapacityUnitsTextView;

  @NonNull
  public final EditText tankBinNameEditText;

  @NonNull
  public final TextView totalInTankTextView;

  /**
   * Positional parameters with repeated EditText and TextView types. A swapped pair still compiles
   * but binds each field to the other's view, so bind must pass arguments in this order.
   */
  private FragmentSpreadingInputBinding(@NonNull ScrollView rootView,
      @NonNull EditText applicationRateEditText, @NonNull TextView applicationRateUnitsTextView,
      @NonNull EditText batchNoEditView, @NonNull TextView estimatedAmountRequiredTextView,
      @NonNull TextView fertiliserNameTextView, @NonNull TextView formTextView,
      @NonNull EditText tankBinCapacityEditText, @NonNull TextView tankBinCapacityUnitsTextView,
      @NonNull EditText tankBinNameEditText, @NonNull TextView totalInTankTextView) {
    this.rootView = rootView;
    this.applicationRateEditText = applicationRateEditText;
    this.applicationRateUnitsTextView = applicationRateUnitsTextView;
    this.batchNoEditView = batchNoEditView;
    this.estimatedAmountRequiredTextView = estimatedAmountRequiredTextView;
    this.fertiliserNameTextView = fertiliserNameTextView;
    this.formTextView = formTextView;
    this.tankBinCapacityEditText = tankBinCapacityEditText;
    this.tankBinCapacityUnitsTextView = tankBinCapacityUnitsTextView;
    this.tankBinNameEditText = tankBinNameEditText;
    this.totalInTankTextView = totalInTankTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSpreadingInputBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root with no parent layout params applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpreadingInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so the returned view is the ScrollView root that bind casts in
    // its final return.
    View root = inflater.inflate(R.layout.fragment_spreading_input, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpreadingInputBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so the throw after the block can name the view that
    // was missing.
    int id;
    missingId: {
      // Lookups go in field order. With both application_rate_edit_text and
      // total_in_tank_text_view missing, the error names application_rate_edit_text.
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

      id = R.id.batch_no_edit_view;
      EditText batchNoEditView = ViewBindings.findChildViewById(rootView, id);
      if (batchNoEditView == null) {
        break missingId;
      }

      id = R.id.estimated_amount_required_text_view;
      TextView estimatedAmountRequiredTextView = ViewBindings.findChildViewById(rootView, id);
      if (estimatedAmountRequiredTextView == null) {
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

      id = R.id.tank_bin_capacity_edit_text;
      EditText tankBinCapacityEditText = ViewBindings.findChildViewById(rootView, id);
      if (tankBinCapacityEditText == null) {
        break missingId;
      }

      id = R.id.tank_bin_capacity_units_text_view;
      TextView tankBinCapacityUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (tankBinCapacityUnitsTextView == null) {
        break missingId;
      }

      id = R.id.tank_bin_name_edit_text;
      EditText tankBinNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (tankBinNameEditText == null) {
        break missingId;
      }

      id = R.id.total_in_tank_text_view;
      TextView totalInTankTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalInTankTextView == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, after all ten lookups. A wrong root class therefore
      // shows up as ClassCastException only when every child was found.
      return new FragmentSpreadingInputBinding((ScrollView) rootView, applicationRateEditText,
          applicationRateUnitsTextView, batchNoEditView, estimatedAmountRequiredTextView,
          fertiliserNameTextView, formTextView, tankBinCapacityEditText, tankBinCapacityUnitsTextView,
          tankBinNameEditText, totalInTankTextView);
    }
    // Reached only by a break. getResourceName converts the ID left in id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
