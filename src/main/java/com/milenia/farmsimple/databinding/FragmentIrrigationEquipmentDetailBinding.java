/*
 * Binds the fragment_irrigation_equipment_detail layout to typed, final references, so callers
 * reach its twenty child views and its ScrollView root without repeated lookups. Both inflate
 * overloads end in bind. bind resolves every view once, in a fixed order, and either builds the
 * object or throws with the name of the first absent id. The instance holds only those references,
 * all pointing into the one hierarchy given to bind, so each new inflate yields a separate set of
 * views.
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
 * Immutable holder: every field is final and set once in the private constructor, so an instance
 * can only come from inflate or bind.
 */
public final class FragmentIrrigationEquipmentDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose ScrollView return type narrows the interface's
   * View so callers can scroll without casting.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public view field can be marked non-null because bind refuses to construct the object
   * when any lookup returns null.
   */
  @NonNull
  public final LinearLayout equipTypeLayout;

  @NonNull
  public final TextView equipmentNameTextView;

  @NonNull
  public final TextView equipmentTypeTextView;

  @NonNull
  public final EditText finishHoursEditText;

  @NonNull
  public final EditText finishMeterReadingEditText;

  @NonNull
  public final TextView finishMeterReadingUnitsTextView;

  @NonNull
  public final EditText finishMilageEditText;

  @NonNull
  public final TextView finishMilageUnitsTextView;

  @NonNull
  public final LinearLayout meterReadingsView;

  @NonNull
  public final LinearLayout mileageView;

  @NonNull
  public final EditText startHoursEditText;

  @NonNull
  public final EditText startMeterReadingEditText;

  @NonNull
  public final TextView startMeterReadingUnitsTextView;

  @NonNull
  public final EditText startMilageEditText;

  @NonNull
  public final TextView startMilageUnitsTextView;

  @NonNull
  public final TextView totalHoursTextView;

  @NonNull
  public final TextView totalMileageTextView;

  @NonNull
  public final LinearLayout totalMileageView;

  @NonNull
  public final TextView totalWaterTextView;

  @NonNull
  public final LinearLayout totalWaterView;

  /**
   * Parameters follow the field order one for one, and bind is the only caller, so adding a view
   * means changing the field, this signature and the call in bind together.
   */
  private FragmentIrrigationEquipmentDetailBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout equipTypeLayout, @NonNull TextView equipmentNameTextView,
      @NonNull TextView equipmentTypeTextView, @NonNull EditText finishHoursEditText,
      @NonNull EditText finishMeterReadingEditText,
      @NonNull TextView finishMeterReadingUnitsTextView, @NonNull EditText finishMilageEditText,
      @NonNull TextView finishMilageUnitsTextView, @NonNull LinearLayout meterReadingsView,
      @NonNull LinearLayout mileageView, @NonNull EditText startHoursEditText,
      @NonNull EditText startMeterReadingEditText,
      @NonNull TextView startMeterReadingUnitsTextView, @NonNull EditText startMilageEditText,
      @NonNull TextView startMilageUnitsTextView, @NonNull TextView totalHoursTextView,
      @NonNull TextView totalMileageTextView, @NonNull LinearLayout totalMileageView,
      @NonNull TextView totalWaterTextView, @NonNull LinearLayout totalWaterView) {
    this.rootView = rootView;
    this.equipTypeLayout = equipTypeLayout;
    this.equipmentNameTextView = equipmentNameTextView;
    this.equipmentTypeTextView = equipmentTypeTextView;
    this.finishHoursEditText = finishHoursEditText;
    this.finishMeterReadingEditText = finishMeterReadingEditText;
    this.finishMeterReadingUnitsTextView = finishMeterReadingUnitsTextView;
    this.finishMilageEditText = finishMilageEditText;
    this.finishMilageUnitsTextView = finishMilageUnitsTextView;
    this.meterReadingsView = meterReadingsView;
    this.mileageView = mileageView;
    this.startHoursEditText = startHoursEditText;
    this.startMeterReadingEditText = startMeterReadingEditText;
    this.startMeterReadingUnitsTextView = startMeterReadingUnitsTextView;
    this.startMilageEditText = startMilageEditText;
    this.startMilageUnitsTextView = startMilageUnitsTextView;
    this.totalHoursTextView = totalHoursTextView;
    this.totalMileageTextView = totalMileageTextView;
    this.totalMileageView = totalMileageView;
    this.totalWaterTextView = totalWaterTextView;
    this.totalWaterView = totalWaterView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflater builds no layout params from a container; the root gets
   * them only when a caller adds it somewhere.
   */
  @NonNull
  public static FragmentIrrigationEquipmentDetailBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIrrigationEquipmentDetailBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params while attachment is always false here. Attaching
    // inside inflate would return the parent instead of the layout's root, and bind would then
    // cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_irrigation_equipment_detail, parent, false);
    // A true flag with a null parent throws NullPointerException on this line; the parent is
    // optional only when not attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already-inflated view, not only one from inflate. The view must be a ScrollView
   * holding all twenty ids, or this throws.
   */
  @NonNull
  public static FragmentIrrigationEquipmentDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Ids are tried in alphabetical order of their names, and the first missing one stops the
      // search. For example, with both finish_hours_edit_text and total_water_view absent, the
      // message names only finish_hours_edit_text.
      id = R.id.equip_type_layout;
      // findChildViewById is generic, so the layout must declare a LinearLayout (or subclass) at
      // this id. Any other widget type fails here with ClassCastException, not with the
      // missing-view message.
      LinearLayout equipTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (equipTypeLayout == null) {
        break missingId;
      }

      id = R.id.equipment_name_text_view;
      TextView equipmentNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNameTextView == null) {
        break missingId;
      }

      id = R.id.equipment_type_text_view;
      TextView equipmentTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentTypeTextView == null) {
        break missingId;
      }

      id = R.id.finish_hours_edit_text;
      EditText finishHoursEditText = ViewBindings.findChildViewById(rootView, id);
      if (finishHoursEditText == null) {
        break missingId;
      }

      id = R.id.finish_meter_reading_edit_text;
      EditText finishMeterReadingEditText = ViewBindings.findChildViewById(rootView, id);
      if (finishMeterReadingEditText == null) {
        break missingId;
      }

      id = R.id.finish_meter_reading_units_text_view;
      TextView finishMeterReadingUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (finishMeterReadingUnitsTextView == null) {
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

      id = R.id.meter_readings_view;
      LinearLayout meterReadingsView = ViewBindings.findChildViewById(rootView, id);
      if (meterReadingsView == null) {
        break missingId;
      }

      id = R.id.mileage_view;
      LinearLayout mileageView = ViewBindings.findChildViewById(rootView, id);
      if (mileageView == null) {
        break missingId;
      }

      id = R.id.start_hours_edit_text;
      EditText startHoursEditText = ViewBindings.findChildViewById(rootView, id);
      if (startHoursEditText == null) {
        break missingId;
      }

      id = R.id.start_meter_reading_edit_text;
      EditText startMeterReadingEditText = ViewBindings.findChildViewById(rootView, id);
      if (startMeterReadingEditText == null) {
        break missingId;
      }

      id = R.id.start_meter_reading_units_text_view;
      TextView startMeterReadingUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (startMeterReadingUnitsTextView == null) {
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

      id = R.id.total_hours_text_view;
      TextView totalHoursTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalHoursTextView == null) {
        break missingId;
      }

      id = R.id.total_mileage_text_view;
      TextView totalMileageTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalMileageTextView == null) {
        break missingId;
      }

      id = R.id.total_mileage_view;
      LinearLayout totalMileageView = ViewBindings.findChildViewById(rootView, id);
      if (totalMileageView == null) {
        break missingId;
      }

      id = R.id.total_water_text_view;
      TextView totalWaterTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalWaterTextView == null) {
        break missingId;
      }

      id = R.id.total_water_view;
      LinearLayout totalWaterView = ViewBindings.findChildViewById(rootView, id);
      if (totalWaterView == null) {
        break missingId;
      }

      // The root is cast only after all twenty lookups succeed. A root of another type therefore
      // passes every lookup and then fails with ClassCastException.
      return new FragmentIrrigationEquipmentDetailBinding((ScrollView) rootView, equipTypeLayout,
          equipmentNameTextView, equipmentTypeTextView, finishHoursEditText,
          finishMeterReadingEditText, finishMeterReadingUnitsTextView, finishMilageEditText,
          finishMilageUnitsTextView, meterReadingsView, mileageView, startHoursEditText,
          startMeterReadingEditText, startMeterReadingUnitsTextView, startMilageEditText,
          startMilageUnitsTextView, totalHoursTextView, totalMileageTextView, totalMileageView,
          totalWaterTextView, totalWaterView);
    }
    // getResourceName returns the package:type/entry form, so the message reads like "Missing
    // required view with ID: com.milenia.farmsimple:id/equip_type_layout".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
