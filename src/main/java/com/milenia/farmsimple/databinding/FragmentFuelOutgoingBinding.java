/*
 * Wraps the layout R.layout.fragment_fuel_outgoing: a ScrollView root and sixteen child views,
 * five of them EditTexts, ten TextViews and one LinearLayout. Both inflate overloads build the
 * tree and pass it to bind, which finds each child by id, one after another, under the given root.
 * If every lookup succeeds, the private constructor stores the references in final public fields.
 * The first lookup that fails stops the search and throws a NullPointerException naming the
 * missing resource. Unlike the other layouts' bindings here, no public field holds the root;
 * callers reach it only through getRoot.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Each field points into the tree passed to bind, so a binding must be rebuilt whenever the layout
 * is inflated again.
 */
public final class FragmentFuelOutgoingBinding implements ViewBinding {
  /**
   * Kept private; getRoot is the only way callers reach the root ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout activityDetails;

  @NonNull
  public final TextView activityNameTextView;

  @NonNull
  public final TextView activityTypeTextView;

  /**
   * Ids such as amount_edit_text and fuel_type_text_view also appear in the ingoing and tank
   * layouts; the search only looks under this binding's root, so views from those layouts are
   * never picked up here.
   */
  @NonNull
  public final EditText amountEditText;

  @NonNull
  public final TextView amountUnitsTextView;

  @NonNull
  public final TextView dateAndTimeTextView;

  @NonNull
  public final EditText equipmentHrsEditView;

  @NonNull
  public final EditText equipmentMileageEditView;

  @NonNull
  public final TextView equipmentMileageUnitsTextView;

  @NonNull
  public final TextView equipmentNameTextView;

  @NonNull
  public final EditText finishedMeterReadingEditText;

  @NonNull
  public final TextView finishedMeterReadingUnitsTextView;

  @NonNull
  public final TextView fuelTankNameTextView;

  @NonNull
  public final EditText fuelTicketNotesEditText;

  @NonNull
  public final TextView fuelTypeTextView;

  @NonNull
  public final TextView operatorNameTextView;

  /**
   * Private so that only bind, after checking every lookup, can create an instance; fields are
   * stored as given, with no copying or checks.
   */
  private FragmentFuelOutgoingBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout activityDetails, @NonNull TextView activityNameTextView,
      @NonNull TextView activityTypeTextView, @NonNull EditText amountEditText,
      @NonNull TextView amountUnitsTextView, @NonNull TextView dateAndTimeTextView,
      @NonNull EditText equipmentHrsEditView, @NonNull EditText equipmentMileageEditView,
      @NonNull TextView equipmentMileageUnitsTextView, @NonNull TextView equipmentNameTextView,
      @NonNull EditText finishedMeterReadingEditText,
      @NonNull TextView finishedMeterReadingUnitsTextView, @NonNull TextView fuelTankNameTextView,
      @NonNull EditText fuelTicketNotesEditText, @NonNull TextView fuelTypeTextView,
      @NonNull TextView operatorNameTextView) {
    this.rootView = rootView;
    this.activityDetails = activityDetails;
    this.activityNameTextView = activityNameTextView;
    this.activityTypeTextView = activityTypeTextView;
    this.amountEditText = amountEditText;
    this.amountUnitsTextView = amountUnitsTextView;
    this.dateAndTimeTextView = dateAndTimeTextView;
    this.equipmentHrsEditView = equipmentHrsEditView;
    this.equipmentMileageEditView = equipmentMileageEditView;
    this.equipmentMileageUnitsTextView = equipmentMileageUnitsTextView;
    this.equipmentNameTextView = equipmentNameTextView;
    this.finishedMeterReadingEditText = finishedMeterReadingEditText;
    this.finishedMeterReadingUnitsTextView = finishedMeterReadingUnitsTextView;
    this.fuelTankNameTextView = fuelTankNameTextView;
    this.fuelTicketNotesEditText = fuelTicketNotesEditText;
    this.fuelTypeTextView = fuelTypeTextView;
    this.operatorNameTextView = operatorNameTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFuelOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // The root comes back detached and without parent layout params; the caller must add getRoot
    // to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFuelOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only to shape the root's layout params; attaching is left to the addView
    // below. Setting attachToParent to true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_fuel_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFuelOutgoingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block works as a single error exit: each lookup sets id, and a null result
    // breaks here, leaving id on the view that was not found.
    missingId: {
      // Lookups run in this fixed order, so if several views are absent only the first in this
      // order is reported.
      id = R.id.activity_details;
      // Searches beneath rootView, not the root itself, and the result is assigned to the declared
      // widget type; a view with this id of another type would fail on that assignment, not on the
      // null check.
      LinearLayout activityDetails = ViewBindings.findChildViewById(rootView, id);
      if (activityDetails == null) {
        break missingId;
      }

      id = R.id.activity_name_text_view;
      TextView activityNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (activityNameTextView == null) {
        break missingId;
      }

      id = R.id.activity_type_text_view;
      TextView activityTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (activityTypeTextView == null) {
        break missingId;
      }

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

      id = R.id.date_and_time_text_view;
      TextView dateAndTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateAndTimeTextView == null) {
        break missingId;
      }

      id = R.id.equipment_hrs_edit_view;
      EditText equipmentHrsEditView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentHrsEditView == null) {
        break missingId;
      }

      id = R.id.equipment_mileage_edit_view;
      EditText equipmentMileageEditView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentMileageEditView == null) {
        break missingId;
      }

      id = R.id.equipment_mileage_units_text_view;
      TextView equipmentMileageUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentMileageUnitsTextView == null) {
        break missingId;
      }

      id = R.id.equipment_name_text_view;
      TextView equipmentNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNameTextView == null) {
        break missingId;
      }

      id = R.id.finished_meter_reading_edit_text;
      EditText finishedMeterReadingEditText = ViewBindings.findChildViewById(rootView, id);
      if (finishedMeterReadingEditText == null) {
        break missingId;
      }

      id = R.id.finished_meter_reading_units_text_view;
      TextView finishedMeterReadingUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (finishedMeterReadingUnitsTextView == null) {
        break missingId;
      }

      id = R.id.fuel_tank_name_text_view;
      TextView fuelTankNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankNameTextView == null) {
        break missingId;
      }

      id = R.id.fuel_ticket_notes_edit_text;
      EditText fuelTicketNotesEditText = ViewBindings.findChildViewById(rootView, id);
      if (fuelTicketNotesEditText == null) {
        break missingId;
      }

      id = R.id.fuel_type_text_view;
      TextView fuelTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTypeTextView == null) {
        break missingId;
      }

      id = R.id.operator_name_text_view;
      TextView operatorNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (operatorNameTextView == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups have returned views; the root is cast here, so a
      // root that is not a ScrollView throws ClassCastException at this point, after the children
      // were found.
      return new FragmentFuelOutgoingBinding((ScrollView) rootView, activityDetails,
          activityNameTextView, activityTypeTextView, amountEditText, amountUnitsTextView,
          dateAndTimeTextView, equipmentHrsEditView, equipmentMileageEditView,
          equipmentMileageUnitsTextView, equipmentNameTextView, finishedMeterReadingEditText,
          finishedMeterReadingUnitsTextView, fuelTankNameTextView, fuelTicketNotesEditText,
          fuelTypeTextView, operatorNameTextView);
    }
    // getResourceName gives the package-qualified name of the failing id, so the message points at
    // the right view in the layout file.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though nothing was dereferenced; it carries the name
    // of the missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
