/*
 * Gives typed references to the views of the fragment_spray_equipment layout, a ScrollView that
 * holds fourteen required views, including a SwitchCompat and a nested LinearLayout. Both inflate
 * overloads inflate without attaching and end in bind, and callers with an existing tree may call
 * bind directly. bind resolves the ids one by one in a fixed order and builds the binding only if
 * each one is found. Otherwise it throws with the resource name of the first id it could not find.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Construction goes only through bind, so each public view field is non-null once a binding
 * exists, and final, so it cannot later point at another view.
 */
public final class FragmentSprayEquipmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText boomHeightEditText;

  @NonNull
  public final TextView boomHeightUnitsTextView;

  @NonNull
  public final TextView dropletSizeTextView;

  @NonNull
  public final TextView equipmentNameTextView;

  @NonNull
  public final TextView nozzlesTextView;

  @NonNull
  public final EditText operatingPressureEditText;

  @NonNull
  public final TextView operatingPressureUnitsTextView;

  /**
   * This layout is bound only as a LinearLayout. Whether it is shown or hidden is left to the
   * caller.
   */
  @NonNull
  public final LinearLayout secondaryEquipmentLayout;

  @NonNull
  public final TextView secondaryEquipmentNameTextView;

  /**
   * This field is declared as the AppCompat SwitchCompat, so the view with this id in the layout
   * must be that widget or a subclass of it. A platform Switch would fail the assignment in bind.
   */
  @NonNull
  public final SwitchCompat secondaryEquipmentSwitch;

  @NonNull
  public final EditText totalWaterInTankEditText;

  @NonNull
  public final TextView totalWaterInTankUnitsTextView;

  @NonNull
  public final EditText waterRateEditText;

  @NonNull
  public final TextView waterRateUnitsTextView;

  /**
   * The constructor stores the arguments without checking them. bind passes them in declaration
   * order, and the same order must be kept if a view is added.
   */
  private FragmentSprayEquipmentBinding(@NonNull ScrollView rootView,
      @NonNull EditText boomHeightEditText, @NonNull TextView boomHeightUnitsTextView,
      @NonNull TextView dropletSizeTextView, @NonNull TextView equipmentNameTextView,
      @NonNull TextView nozzlesTextView, @NonNull EditText operatingPressureEditText,
      @NonNull TextView operatingPressureUnitsTextView,
      @NonNull LinearLayout secondaryEquipmentLayout,
      @NonNull TextView secondaryEquipmentNameTextView,
      @NonNull SwitchCompat secondaryEquipmentSwitch,
      @NonNull EditText totalWaterInTankEditText,
      @NonNull TextView totalWaterInTankUnitsTextView, @NonNull EditText waterRateEditText,
      @NonNull TextView waterRateUnitsTextView) {
    this.rootView = rootView;
    this.boomHeightEditText = boomHeightEditText;
    this.boomHeightUnitsTextView = boomHeightUnitsTextView;
    this.dropletSizeTextView = dropletSizeTextView;
    this.equipmentNameTextView = equipmentNameTextView;
    this.nozzlesTextView = nozzlesTextView;
    this.operatingPressureEditText = operatingPressureEditText;
    this.operatingPressureUnitsTextView = operatingPressureUnitsTextView;
    this.secondaryEquipmentLayout = secondaryEquipmentLayout;
    this.secondaryEquipmentNameTextView = secondaryEquipmentNameTextView;
    this.secondaryEquipmentSwitch = secondaryEquipmentSwitch;
    this.totalWaterInTankEditText = totalWaterInTankEditText;
    this.totalWaterInTankUnitsTextView = totalWaterInTankUnitsTextView;
    this.waterRateEditText = waterRateEditText;
    this.waterRateUnitsTextView = waterRateUnitsTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSprayEquipmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root has no container layout parameters and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSprayEquipmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so that inflate returns the ScrollView root, which bind casts, rather
    // than the parent it would return when attaching.
    View root = inflater.inflate(R.layout.fragment_spray_equipment, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSprayEquipmentBinding bind(@NonNull View rootView) {
    // id lives outside the labeled block so that, after a break, it still holds the id that failed
    // to resolve, for the message below.
    int id;
    // Any null lookup breaks to the throw after the block, and the return inside the block is
    // reached only when all fourteen lookups succeed.
    missingId: {
      // Lookups go in declaration order and stop at the first miss. For example, with
      // boom_height_edit_text and boom_height_units_text_view present but droplet_size_text_view
      // absent, id ends as R.id.droplet_size_text_view and the remaining eleven ids are never
      // searched.
      id = R.id.boom_height_edit_text;
      EditText boomHeightEditText = ViewBindings.findChildViewById(rootView, id);
      if (boomHeightEditText == null) {
        break missingId;
      }

      id = R.id.boom_height_units_text_view;
      TextView boomHeightUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (boomHeightUnitsTextView == null) {
        break missingId;
      }

      // Another layout's binding also looks up droplet_size_text_view and
      // operating_pressure_edit_text by name. The ids can be shared because each bind searches
      // only beneath its own rootView.
      id = R.id.droplet_size_text_view;
      TextView dropletSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropletSizeTextView == null) {
        break missingId;
      }

      id = R.id.equipment_name_text_view;
      TextView equipmentNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNameTextView == null) {
        break missingId;
      }

      id = R.id.nozzles_text_view;
      TextView nozzlesTextView = ViewBindings.findChildViewById(rootView, id);
      if (nozzlesTextView == null) {
        break missingId;
      }

      id = R.id.operating_pressure_edit_text;
      EditText operatingPressureEditText = ViewBindings.findChildViewById(rootView, id);
      if (operatingPressureEditText == null) {
        break missingId;
      }

      id = R.id.operating_pressure_units_text_view;
      TextView operatingPressureUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (operatingPressureUnitsTextView == null) {
        break missingId;
      }

      id = R.id.secondary_equipment_layout;
      LinearLayout secondaryEquipmentLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondaryEquipmentLayout == null) {
        break missingId;
      }

      id = R.id.secondary_equipment_name_text_view;
      TextView secondaryEquipmentNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryEquipmentNameTextView == null) {
        break missingId;
      }

      id = R.id.secondary_equipment_switch;
      SwitchCompat secondaryEquipmentSwitch = ViewBindings.findChildViewById(rootView, id);
      if (secondaryEquipmentSwitch == null) {
        break missingId;
      }

      id = R.id.total_water_in_tank_edit_text;
      EditText totalWaterInTankEditText = ViewBindings.findChildViewById(rootView, id);
      if (totalWaterInTankEditText == null) {
        break missingId;
      }

      id = R.id.total_water_in_tank_units_text_view;
      TextView totalWaterInTankUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalWaterInTankUnitsTextView == null) {
        break missingId;
      }

      id = R.id.water_rate_edit_text;
      EditText waterRateEditText = ViewBindings.findChildViewById(rootView, id);
      if (waterRateEditText == null) {
        break missingId;
      }

      id = R.id.water_rate_units_text_view;
      TextView waterRateUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterRateUnitsTextView == null) {
        break missingId;
      }

      // The cast requires the given root to be a ScrollView. A root of another class fails here
      // with a ClassCastException after all lookups have passed.
      return new FragmentSprayEquipmentBinding((ScrollView) rootView, boomHeightEditText,
          boomHeightUnitsTextView, dropletSizeTextView, equipmentNameTextView, nozzlesTextView,
          operatingPressureEditText, operatingPressureUnitsTextView, secondaryEquipmentLayout,
          secondaryEquipmentNameTextView, secondaryEquipmentSwitch, totalWaterInTankEditText,
          totalWaterInTankUnitsTextView, waterRateEditText, waterRateUnitsTextView);
    }
    // The name comes back as "package:type/entry". For example, a missing switch gives "Missing
    // required view with ID: com.milenia.farmsimple:id/secondary_equipment_switch".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is named, so fixing it may expose the next missing id on the
    // following attempt.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
