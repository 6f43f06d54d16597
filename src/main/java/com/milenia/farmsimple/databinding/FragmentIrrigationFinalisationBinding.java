/*
 * Binds the fragment_irrigation_finalisation layout to thirty-one typed, final child-view
 * references plus its ScrollView root. Both inflate overloads end in bind. bind looks up each id
 * once in a fixed order and either returns a fully populated instance or throws with the name of
 * the first absent id. Recycler lists, the seek bar, switches and edit fields arrive as their
 * concrete widget types, so callers can configure them directly. The object keeps only references
 * and no other state.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Immutable: all fields are final and assigned once in the private constructor, which only bind
 * calls.
 */
public final class FragmentIrrigationFinalisationBinding implements ViewBinding {
  /**
   * Private and returned through getRoot, whose ScrollView return type narrows the interface's
   * View, so the scroll container needs no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The three RecyclerView fields (this one, activityWaterStorageList and inputUsageList) are only
   * looked up. bind attaches no adapter or layout manager to any of them.
   */
  @NonNull
  public final RecyclerView activityEquipmentList;

  @NonNull
  public final RecyclerView activityWaterStorageList;

  @NonNull
  public final TextView areaCoveredAutomaticHeadingTextView;

  @NonNull
  public final LinearLayout areaCoveredAutomaticModeView;

  @NonNull
  public final EditText areaCoveredEditText;

  @NonNull
  public final TextView areaCoveredManualHeadingTextView;

  @NonNull
  public final LinearLayout areaCoveredManualModeView;

  @NonNull
  public final TextView areaInAppActualTextView;

  @NonNull
  public final ImageButton areaInAppAddButton;

  /**
   * Typed only as View because bind asks for a plain View at this id, so callers get the View API
   * alone unless they cast.
   */
  @NonNull
  public final View areaInAppButtonDivider;

  @NonNull
  public final TextView areaInAppMaxTextView;

  @NonNull
  public final TextView areaInAppMinTextView;

  @NonNull
  public final ImageButton areaInAppMinusButton;

  /**
   * Held as a SeekBar, so a seek-change listener can be attached without casting.
   */
  @NonNull
  public final SeekBar areaInAppSeekBar;

  @NonNull
  public final TextView automaticModeSwitcher;

  @NonNull
  public final TextView chemicalDepotTextView;

  @NonNull
  public final LinearLayout chemicalDepotView;

  /**
   * Both switch fields are AppCompat SwitchCompat widgets. The layout must declare that class, or
   * a subclass, at these ids, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final SwitchCompat createUsageTicketsSwitchView;

  @NonNull
  public final LinearLayout equipmentView;

  @NonNull
  public final RecyclerView inputUsageList;

  @NonNull
  public final LinearLayout inputsView;

  @NonNull
  public final TextView manualModeSwitcher;

  @NonNull
  public final TextView meteringTextView;

  @NonNull
  public final SwitchCompat rainEquivalentAutoSwitchView;

  @NonNull
  public final TextView rainEquivalentTextView;

  @NonNull
  public final LinearLayout rainEquivalentView;

  @NonNull
  public final EditText totalWaterEditText;

  /**
   * Like areaInAppButtonDivider, typed as a plain View, yet still required: bind throws if the id
   * is absent even though nothing here reads it.
   */
  @NonNull
  public final View totalWaterSeparator;

  @NonNull
  public final TextView totalWaterUnitsTextView;

  @NonNull
  public final TextView waterSourceTextView;

  @NonNull
  public final LinearLayout waterStorageView;

  /**
   * Parameter order matches the field order one for one. Adding or removing a view means editing
   * the field, this signature, the assignments and the call in bind together.
   */
  private FragmentIrrigationFinalisationBinding(@NonNull ScrollView rootView,
      @NonNull RecyclerView activityEquipmentList,
      @NonNull RecyclerView activityWaterStorageList,
      @NonNull TextView areaCoveredAutomaticHeadingTextView,
      @NonNull LinearLayout areaCoveredAutomaticModeView,
      @NonNull EditText areaCoveredEditText,
      @NonNull TextView areaCoveredManualHeadingTextView,
      @NonNull LinearLayout areaCoveredManualModeView,
      @NonNull TextView areaInAppActualTextView, @NonNull ImageButton areaInAppAddButton,
      @NonNull View areaInAppButtonDivider, @NonNull TextView areaInAppMaxTextView,
      @NonNull TextView areaInAppMinTextView, @NonNull ImageButton areaInAppMinusButton,
      @NonNull SeekBar areaInAppSeekBar, @NonNull TextView automaticModeSwitcher,
      @NonNull TextView chemicalDepotTextView, @NonNull LinearLayout chemicalDepotView,
      @NonNull SwitchCompat createUsageTicketsSwitchView, @NonNull LinearLayout equipmentView,
      @NonNull RecyclerView inputUsageList, @NonNull LinearLayout inputsView,
      @NonNull TextView manualModeSwitcher, @NonNull TextView meteringTextView,
      @NonNull SwitchCompat rainEquivalentAutoSwitchView,
      @NonNull TextView rainEquivalentTextView, @NonNull LinearLayout rainEquivalentView,
      @NonNull EditText totalWaterEditText, @NonNull View totalWaterSeparator,
      @NonNull TextView totalWaterUnitsTextView, @NonNull TextView waterSourceTextView,
      @NonNull LinearLayout waterStorageView) {
    this.rootView = rootView;
    this.activityEquipmentList = activityEquipmentList;
    this.activityWaterStorageList = activityWaterStorageList;
    this.areaCoveredAutomaticHeadingTextView = areaCoveredAutomaticHeadingTextView;
    this.areaCoveredAutomaticModeView = areaCoveredAutomaticModeView;
    this.areaCoveredEditText = areaCoveredEditText;
    this.areaCoveredManualHeadingTextView = areaCoveredManualHeadingTextView;
    this.areaCoveredManualModeView = areaCoveredManualModeView;
    this.areaInAppActualTextView = areaInAppActualTextView;
    this.areaInAppAddButton = areaInAppAddButton;
    this.areaInAppButtonDivider = areaInAppButtonDivider;
    this.areaInAppMaxTextView = areaInAppMaxTextView;
    this.areaInAppMinTextView = areaInAppMinTextView;
    this.areaInAppMinusButton = areaInAppMinusButton;
    this.areaInAppSeekBar = areaInAppSeekBar;
    this.automaticModeSwitcher = automaticModeSwitcher;
    this.chemicalDepotTextView = chemicalDepotTextView;
    this.chemicalDepotView = chemicalDepotView;
    this.createUsageTicketsSwitchView = createUsageTicketsSwitchView;
    this.equipmentView = equipmentView;
    this.inputUsageList = inputUsageList;
    this.inputsView = inputsView;
    this.manualModeSwitcher = manualModeSwitcher;
    this.meteringTextView = meteringTextView;
    this.rainEquivalentAutoSwitchView = rainEquivalentAutoSwitchView;
    this.rainEquivalentTextView = rainEquivalentTextView;
    this.rainEquivalentView = rainEquivalentView;
    this.totalWaterEditText = totalWaterEditText;
    this.totalWaterSeparator = totalWaterSeparator;
    this.totalWaterUnitsTextView = totalWaterUnitsTextView;
    this.waterSourceTextView = waterSourceTextView;
    this.waterStorageView = waterStorageView;
  }

  /**
   * Covariant override of ViewBinding.getRoot: callers through the interface get a View, and
   * callers through this class get the ScrollView.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root receives no container layout params until it is added
   * somewhere.
   */
  @NonNull
  public static FragmentIrrigationFinalisationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIrrigationFinalisationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is supplied for layout params while attachment stays false. Attaching here would
    // make inflate return the parent rather than the layout root, and the cast in bind would then
    // target the wrong view.
    View root = inflater.inflate(R.layout.fragment_irrigation_finalisation, parent, false);
    // Attaching requires a non-null parent; true with null throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    // All view resolution is delegated to bind, so both inflate paths share the same checks and
    // failures.
    return bind(root);
  }

  /**
   * Works on any existing view, not only one just inflated, provided it is a ScrollView containing
   * all thirty-one ids.
   */
  @NonNull
  public static FragmentIrrigationFinalisationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Ids are checked in alphabetical order of their names, and the first missing one ends the
      // search. For example, if area_covered_edit_text (fifth) and metering_text_view are both
      // absent, only area_covered_edit_text is reported and the remaining twenty-six lookups never
      // run.
      id = R.id.activity_equipment_list;
      RecyclerView activityEquipmentList = ViewBindings.findChildViewById(rootView, id);
      if (activityEquipmentList == null) {
        break missingId;
      }

      id = R.id.activity_water_storage_list;
      RecyclerView activityWaterStorageList = ViewBindings.findChildViewById(rootView, id);
      if (activityWaterStorageList == null) {
        break missingId;
      }

      id = R.id.area_covered_automatic_heading_text_view;
      TextView areaCoveredAutomaticHeadingTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredAutomaticHeadingTextView == null) {
        break missingId;
      }

      id = R.id.area_covered_automatic_mode_view;
      LinearLayout areaCoveredAutomaticModeView = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredAutomaticModeView == null) {
        break missingId;
      }

      id = R.id.area_covered_edit_text;
      EditText areaCoveredEditText = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredEditText == null) {
        break missingId;
      }

      id = R.id.area_covered_manual_heading_text_view;
      TextView areaCoveredManualHeadingTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredManualHeadingTextView == null) {
        break missingId;
      }

      id = R.id.area_covered_manual_mode_view;
      LinearLayout areaCoveredManualModeView = ViewBindings.findChildViewById(rootView, id);
      if (areaCoveredManualModeView == null) {
        break missingId;
      }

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

      // Even a plain divider is mandatory here. Removing it from the layout makes bind throw even
      // though no other lookup depends on it.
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

      id = R.id.automatic_mode_switcher;
      TextView automaticModeSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (automaticModeSwitcher == null) {
        break missingId;
      }

      id = R.id.chemical_depot_text_view;
      TextView chemicalDepotTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotTextView == null) {
        break missingId;
      }

      id = R.id.chemical_depot_view;
      LinearLayout chemicalDepotView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotView == null) {
        break missingId;
      }

      id = R.id.create_usage_tickets_switch_view;
      SwitchCompat createUsageTicketsSwitchView = ViewBindings.findChildViewById(rootView, id);
      if (createUsageTicketsSwitchView == null) {
        break missingId;
      }

      id = R.id.equipment_view;
      LinearLayout equipmentView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentView == null) {
        break missingId;
      }

      id = R.id.input_usage_list;
      RecyclerView inputUsageList = ViewBindings.findChildViewById(rootView, id);
      if (inputUsageList == null) {
        break missingId;
      }

      id = R.id.inputs_view;
      LinearLayout inputsView = ViewBindings.findChildViewById(rootView, id);
      if (inputsView == null) {
        break missingId;
      }

      id = R.id.manual_mode_switcher;
      TextView manualModeSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (manualModeSwitcher == null) {
        break missingId;
      }

      id = R.id.metering_text_view;
      TextView meteringTextView = ViewBindings.findChildViewById(rootView, id);
      if (meteringTextView == null) {
        break missingId;
      }

      id = R.id.rain_equivalent_auto_switch_view;
      SwitchCompat rainEquivalentAutoSwitchView = ViewBindings.findChildViewById(rootView, id);
      if (rainEquivalentAutoSwitchView == null) {
        break missingId;
      }

      id = R.id.rain_equivalent_text_view;
      TextView rainEquivalentTextView = ViewBindings.findChildViewById(rootView, id);
      if (rainEquivalentTextView == null) {
        break missingId;
      }

      id = R.id.rain_equivalent_view;
      LinearLayout rainEquivalentView = ViewBindings.findChildViewById(rootView, id);
      if (rainEquivalentView == null) {
        break missingId;
      }

      id = R.id.total_water_edit_text;
      EditText totalWaterEditText = ViewBindings.findChildViewById(rootView, id);
      if (totalWaterEditText == null) {
        break missingId;
      }

      id = R.id.total_water_separator;
      View totalWaterSeparator = ViewBindings.findChildViewById(rootView, id);
      if (totalWaterSeparator == null) {
        break missingId;
      }

      id = R.id.total_water_units_text_view;
      TextView totalWaterUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalWaterUnitsTextView == null) {
        break missingId;
      }

      id = R.id.water_source_text_view;
      TextView waterSourceTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterSourceTextView == null) {
        break missingId;
      }

      // This is the last lookup. The root is cast and the object built only after it succeeds, so
      // one missing view rejects the whole binding.
      id = R.id.water_storage_view;
      LinearLayout waterStorageView = ViewBindings.findChildViewById(rootView, id);
      if (waterStorageView == null) {
        break missingId;
      }

      // The ScrollView cast happens only after every lookup passes. A root of another type clears
      // all thirty-one checks and then fails with ClassCastException.
      return new FragmentIrrigationFinalisationBinding((ScrollView) rootView,
          activityEquipmentList, activityWaterStorageList, areaCoveredAutomaticHeadingTextView,
          areaCoveredAutomaticModeView, areaCoveredEditText, areaCoveredManualHeadingTextView,
          areaCoveredManualModeView, areaInAppActualTextView, areaInAppAddButton,
          areaInAppButtonDivider, areaInAppMaxTextView, areaInAppMinTextView, areaInAppMinusButton,
          areaInAppSeekBar, automaticModeSwitcher, chemicalDepotTextView, chemicalDepotView,
          createUsageTicketsSwitchView, equipmentView, inputUsageList, inputsView,
          manualModeSwitcher, meteringTextView, rainEquivalentAutoSwitchView, rainEquivalentTextView,
          rainEquivalentView, totalWaterEditText, totalWaterSeparator, totalWaterUnitsTextView,
          waterSourceTextView, waterStorageView);
    }
    // getResourceName returns the package:type/entry form, giving messages like "Missing required
    // view with ID: com.milenia.farmsimple:id/water_storage_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
