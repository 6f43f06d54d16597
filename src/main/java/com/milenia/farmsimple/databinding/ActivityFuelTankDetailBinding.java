/*
 * Binds the fuel tank detail layout to typed references. Its ConstraintLayout root holds name and
 * capacity fields, status and type labels, a job history header and list with a progress bar and
 * empty-state text, two location switches, a map view and a nested scroll view. inflate loads the
 * layout and delegates to bind, which checks fourteen children by ID in declaration order. It
 * returns the holder only when every one is found, otherwise it throws with the first absent ID.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

public final class ActivityFuelTankDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText fuelTankCapacityEditText;

  @NonNull
  public final TextView fuelTankCapacityLabelTextView;

  @NonNull
  public final LinearLayout fuelTankJobHistoryHeader;

  @NonNull
  public final RecyclerView fuelTankJobHistoryList;

  @NonNull
  public final EditText fuelTankNameEditText;

  @NonNull
  public final TextView fuelTankNoHistoryTextView;

  @NonNull
  public final TextView fuelTankStatusTextView;

  @NonNull
  public final TextView fuelTankTypeTextView;

  @NonNull
  public final ProgressBar historyProgressBar;

  @NonNull
  public final SwitchCompat locationEditSwitch;

  @NonNull
  public final SwitchCompat locationSwitch;

  @NonNull
  public final TextView mapNotSpecifiedTextView;

  /**
   * Typed as FsMapView from the app's general package. The lookup's generic result is cast to it
   * on assignment, so any other view class at map_view throws ClassCastException.
   */
  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final NestedScrollView nestedScrollView2;

  /**
   * Private, and bind is its only caller, reaching it only after all fourteen lookups return
   * non-null views, so every public field is set.
   */
  private ActivityFuelTankDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText fuelTankCapacityEditText,
      @NonNull TextView fuelTankCapacityLabelTextView,
      @NonNull LinearLayout fuelTankJobHistoryHeader, @NonNull RecyclerView fuelTankJobHistoryList,
      @NonNull EditText fuelTankNameEditText, @NonNull TextView fuelTankNoHistoryTextView,
      @NonNull TextView fuelTankStatusTextView, @NonNull TextView fuelTankTypeTextView,
      @NonNull ProgressBar historyProgressBar, @NonNull SwitchCompat locationEditSwitch,
      @NonNull SwitchCompat locationSwitch, @NonNull TextView mapNotSpecifiedTextView,
      @NonNull FsMapView mapView, @NonNull NestedScrollView nestedScrollView2) {
    this.rootView = rootView;
    this.fuelTankCapacityEditText = fuelTankCapacityEditText;
    this.fuelTankCapacityLabelTextView = fuelTankCapacityLabelTextView;
    this.fuelTankJobHistoryHeader = fuelTankJobHistoryHeader;
    this.fuelTankJobHistoryList = fuelTankJobHistoryList;
    this.fuelTankNameEditText = fuelTankNameEditText;
    this.fuelTankNoHistoryTextView = fuelTankNoHistoryTextView;
    this.fuelTankStatusTextView = fuelTankStatusTextView;
    this.fuelTankTypeTextView = fuelTankTypeTextView;
    this.historyProgressBar = historyProgressBar;
    this.locationEditSwitch = locationEditSwitch;
    this.locationSwitch = locationSwitch;
    this.mapNotSpecifiedTextView = mapNotSpecifiedTextView;
    this.mapView = mapView;
    this.nestedScrollView2 = nestedScrollView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFuelTankDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFuelTankDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but is not attached to here. attachToParent triggers the
    // separate addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_fuel_tank_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFuelTankDetailBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block acts as a forward jump. id is written before each search, so a break
    // leaves it on the failing view, and the code after the block turns that ID into the error
    // message.
    missingId: {
      id = R.id.fuel_tank_capacity_edit_text;
      EditText fuelTankCapacityEditText = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankCapacityEditText == null) {
        break missingId;
      }

      id = R.id.fuel_tank_capacity_label_text_view;
      TextView fuelTankCapacityLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankCapacityLabelTextView == null) {
        break missingId;
      }

      id = R.id.fuel_tank_job_history_header;
      LinearLayout fuelTankJobHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankJobHistoryHeader == null) {
        break missingId;
      }

      id = R.id.fuel_tank_job_history_list;
      RecyclerView fuelTankJobHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankJobHistoryList == null) {
        break missingId;
      }

      id = R.id.fuel_tank_name_edit_text;
      EditText fuelTankNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankNameEditText == null) {
        break missingId;
      }

      id = R.id.fuel_tank_no_history_text_view;
      TextView fuelTankNoHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankNoHistoryTextView == null) {
        break missingId;
      }

      id = R.id.fuel_tank_status_text_view;
      TextView fuelTankStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankStatusTextView == null) {
        break missingId;
      }

      id = R.id.fuel_tank_type_text_view;
      TextView fuelTankTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankTypeTextView == null) {
        break missingId;
      }

      id = R.id.history_progress_bar;
      ProgressBar historyProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (historyProgressBar == null) {
        break missingId;
      }

      // The two switches have separate IDs and both are required, so losing either one aborts
      // binding even though they share a type.
      id = R.id.location_edit_switch;
      SwitchCompat locationEditSwitch = ViewBindings.findChildViewById(rootView, id);
      if (locationEditSwitch == null) {
        break missingId;
      }

      id = R.id.location_switch;
      SwitchCompat locationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (locationSwitch == null) {
        break missingId;
      }

      id = R.id.map_not_specified_text_view;
      TextView mapNotSpecifiedTextView = ViewBindings.findChildViewById(rootView, id);
      if (mapNotSpecifiedTextView == null) {
        break missingId;
      }

      id = R.id.map_view;
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      // This lookup is last in the order, so its absence is reported only when all thirteen
      // earlier views exist. For example, a layout lacking both map_view and nestedScrollView2
      // reports map_view.
      id = R.id.nestedScrollView2;
      NestedScrollView nestedScrollView2 = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView2 == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, and a root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new ActivityFuelTankDetailBinding((ConstraintLayout) rootView,
          fuelTankCapacityEditText, fuelTankCapacityLabelTextView, fuelTankJobHistoryHeader,
          fuelTankJobHistoryList, fuelTankNameEditText, fuelTankNoHistoryTextView,
          fuelTankStatusTextView, fuelTankTypeTextView, historyProgressBar, locationEditSwitch,
          locationSwitch, mapNotSpecifiedTextView, mapView, nestedScrollView2);
    }
    // getResourceName expands the stored int into a full name of the form package:id/entry. The
    // NullPointerException carries that name so the absent view can be identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
