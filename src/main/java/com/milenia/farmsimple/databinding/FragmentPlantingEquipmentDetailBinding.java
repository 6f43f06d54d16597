/*
 * Wraps the planting equipment detail layout, whose root is a ScrollView, in an object that holds
 * typed references to its eighteen named child views, so callers can reach them without repeated
 * lookups. Callers get an instance from inflate, which builds the layout and passes its root to
 * bind, or they call bind directly on a view that is already built. bind looks up each child by
 * id, stops at the first one that is absent, and reports that view's resource name in a
 * NullPointerException. The private constructor only stores what bind found, so every public field
 * of a returned object is non-null and fixed for its lifetime.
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

public final class FragmentPlantingEquipmentDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ScrollView rather
   * than plain View; it is the same object that was passed to bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final View equipmentNameSeparatorView;

  @NonNull
  public final TextView equipmentNameTextView;

  @NonNull
  public final EditText finishHoursEditText;

  @NonNull
  public final EditText finishMilageEditText;

  @NonNull
  public final TextView finishMilageUnitsTextView;

  @NonNull
  public final TextView finishMileageTitle;

  @NonNull
  public final EditText rotorFinishHoursEditText;

  /**
   * Typed as LinearLayout; the lookup result is cast to this type on assignment, so a layout where
   * this id names another view class fails with ClassCastException instead of the missing-id
   * error.
   */
  @NonNull
  public final LinearLayout rotorHoursView;

  @NonNull
  public final EditText rotorStartHoursEditText;

  @NonNull
  public final LinearLayout rotorTotalHoursView;

  @NonNull
  public final EditText startHoursEditText;

  @NonNull
  public final EditText startMilageEditText;

  @NonNull
  public final TextView startMilageUnitsTextView;

  @NonNull
  public final TextView startMileageTitle;

  @NonNull
  public final TextView totalRotorHoursTextView;

  @NonNull
  public final TextView totalWorkHoursTextView;

  @NonNull
  public final TextView totalWorkMileageTextView;

  @NonNull
  public final TextView totalWorkMileageTitle;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked every
   * argument against null; it stores references and does no lookups itself.
   */
  private FragmentPlantingEquipmentDetailBinding(@NonNull ScrollView rootView,
      @NonNull View equipmentNameSeparatorView, @NonNull TextView equipmentNameTextView,
      @NonNull EditText finishHoursEditText, @NonNull EditText finishMilageEditText,
      @NonNull TextView finishMilageUnitsTextView, @NonNull TextView finishMileageTitle,
      @NonNull EditText rotorFinishHoursEditText, @NonNull LinearLayout rotorHoursView,
      @NonNull EditText rotorStartHoursEditText, @NonNull LinearLayout rotorTotalHoursView,
      @NonNull EditText startHoursEditText, @NonNull EditText startMilageEditText,
      @NonNull TextView startMilageUnitsTextView, @NonNull TextView startMileageTitle,
      @NonNull TextView totalRotorHoursTextView, @NonNull TextView totalWorkHoursTextView,
      @NonNull TextView totalWorkMileageTextView, @NonNull TextView totalWorkMileageTitle) {
    this.rootView = rootView;
    this.equipmentNameSeparatorView = equipmentNameSeparatorView;
    this.equipmentNameTextView = equipmentNameTextView;
    this.finishHoursEditText = finishHoursEditText;
    this.finishMilageEditText = finishMilageEditText;
    this.finishMilageUnitsTextView = finishMilageUnitsTextView;
    this.finishMileageTitle = finishMileageTitle;
    this.rotorFinishHoursEditText = rotorFinishHoursEditText;
    this.rotorHoursView = rotorHoursView;
    this.rotorStartHoursEditText = rotorStartHoursEditText;
    this.rotorTotalHoursView = rotorTotalHoursView;
    this.startHoursEditText = startHoursEditText;
    this.startMilageEditText = startMilageEditText;
    this.startMilageUnitsTextView = startMilageUnitsTextView;
    this.startMileageTitle = startMileageTitle;
    this.totalRotorHoursTextView = totalRotorHoursTextView;
    this.totalWorkHoursTextView = totalWorkHoursTextView;
    this.totalWorkMileageTextView = totalWorkMileageTextView;
    this.totalWorkMileageTitle = totalWorkMileageTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root that the child fields were found under, not a copy.
    return rootView;
  }

  @NonNull
  public static FragmentPlantingEquipmentDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has no container to resolve the root's layout attributes
    // against, so those attributes are dropped; use the three-argument form when they matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlantingEquipmentDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout attributes are resolved against it, but attaching
    // is always false here and is done separately below with addView.
    View root = inflater.inflate(R.layout.fragment_planting_equipment_detail, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly; a null parent with true throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // The binding is built from the same root whether or not it was attached, so both paths return
    // an equivalent object.
    return bind(root);
  }

  @NonNull
  public static FragmentPlantingEquipmentDetailBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; it is set before every lookup so that, after a
    // break, it still names the view that was not found.
    int id;
    // Any failed lookup breaks out of this labeled block to the error path below; the only normal
    // exit is the return at its end. Lookups run in field order, so if several views are absent
    // only the first one is reported.
    missingId: {
      id = R.id.equipment_name_separator_view;
      View equipmentNameSeparatorView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNameSeparatorView == null) {
        break missingId;
      }

      id = R.id.equipment_name_text_view;
      TextView equipmentNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNameTextView == null) {
        break missingId;
      }

      id = R.id.finish_hours_edit_text;
      EditText finishHoursEditText = ViewBindings.findChildViewById(rootView, id);
      if (finishHoursEditText == null) {
        break missingId;
      }

      id = R.id.finish_milage_edit_text;
      EditText finishMilageEditText = ViewBindings.findChildViewById(rootView, id);
      if (finishMilageEditText == null) {
        break missingId;
      }

      id = R.id.finish_milage_units_text_view;
      TextView finishMilageUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (finishMilageUnitsTextView == null) {
        break missingId;
      }

      id = R.id.finish_mileage_title;
      TextView finishMileageTitle = ViewBindings.findChildViewById(rootView, id);
      if (finishMileageTitle == null) {
        break missingId;
      }

      id = R.id.rotor_finish_hours_edit_text;
      EditText rotorFinishHoursEditText = ViewBindings.findChildViewById(rootView, id);
      if (rotorFinishHoursEditText == null) {
        break missingId;
      }

      id = R.id.rotor_hours_view;
      LinearLayout rotorHoursView = ViewBindings.findChildViewById(rootView, id);
      if (rotorHoursView == null) {
        break missingId;
      }

      id = R.id.rotor_start_hours_edit_text;
      EditText rotorStartHoursEditText = ViewBindings.findChildViewById(rootView, id);
      if (rotorStartHoursEditText == null) {
        break missingId;
      }

      id = R.id.rotor_total_hours_view;
      LinearLayout rotorTotalHoursView = ViewBindings.findChildViewById(rootView, id);
      if (rotorTotalHoursView == null) {
        break missingId;
      }

      id = R.id.start_hours_edit_text;
      EditText startHoursEditText = ViewBindings.findChildViewById(rootView, id);
      if (startHoursEditText == null) {
        break missingId;
      }

      id = R.id.start_milage_edit_text;
      EditText startMilageEditText = ViewBindings.findChildViewById(rootView, id);
      if (startMilageEditText == null) {
        break missingId;
      }

      id = R.id.start_milage_units_text_view;
      TextView startMilageUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (startMilageUnitsTextView == null) {
        break missingId;
      }

      id = R.id.start_mileage_title;
      TextView startMileageTitle = ViewBindings.findChildViewById(rootView, id);
      if (startMileageTitle == null) {
        break missingId;
      }

      id = R.id.total_rotor_hours_text_view;
      TextView totalRotorHoursTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalRotorHoursTextView == null) {
        break missingId;
      }

      id = R.id.total_work_hours_text_view;
      TextView totalWorkHoursTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalWorkHoursTextView == null) {
        break missingId;
      }

      id = R.id.total_work_mileage_text_view;
      TextView totalWorkMileageTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalWorkMileageTextView == null) {
        break missingId;
      }

      id = R.id.total_work_mileage_title;
      TextView totalWorkMileageTitle = ViewBindings.findChildViewById(rootView, id);
      if (totalWorkMileageTitle == null) {
        break missingId;
      }

      // The root is cast to ScrollView without a check, so calling bind on a view of another class
      // throws ClassCastException here, and only after every child was found.
      return new FragmentPlantingEquipmentDetailBinding((ScrollView) rootView,
          equipmentNameSeparatorView, equipmentNameTextView, finishHoursEditText,
          finishMilageEditText, finishMilageUnitsTextView, finishMileageTitle,
          rotorFinishHoursEditText, rotorHoursView, rotorStartHoursEditText, rotorTotalHoursView,
          startHoursEditText, startMilageEditText, startMilageUnitsTextView, startMileageTitle,
          totalRotorHoursTextView, totalWorkHoursTextView, totalWorkMileageTextView,
          totalWorkMileageTitle);
    }
    // Reached only through a break. getResourceName turns the numeric id into a package:type/entry
    // name; for example, if the finish hours lookup failed, the message ends in
    // id/finish_hours_edit_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
