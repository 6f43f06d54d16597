/*
 * Wraps the silo-detail layout and exposes fifteen child views as typed final fields: the name,
 * capacity and notes edit texts, two switches, a map view with its placeholder text, a history
 * list with its header, progress bar and empty-state text, plus status, cultivar and
 * capacity-label text views and a scroll container. Both inflate methods build the tree and pass
 * it to bind, which checks every child in a fixed order before building an instance. A returned
 * binding therefore never has a null field, and a layout lacking any one of these views makes bind
 * throw naming it.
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

public final class ActivitySiloDetailBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; bind casts the passed view to ConstraintLayout, so this
   * field's type is also a rule on the layout's root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar historyProgressBar;

  @NonNull
  public final SwitchCompat locationEditSwitch;

  @NonNull
  public final SwitchCompat locationSwitch;

  @NonNull
  public final TextView mapNotSpecifiedTextView;

  /**
   * Typed as the project's FsMapView, so the view with id map_view must be that class or a
   * subclass or the lookup's cast fails.
   */
  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final NestedScrollView nestedScrollView3;

  @NonNull
  public final EditText siloCapacityEditText;

  @NonNull
  public final TextView siloCapacityLabelTextView;

  @NonNull
  public final TextView siloCultivarTextView;

  @NonNull
  public final LinearLayout siloJobHistoryHeader;

  @NonNull
  public final RecyclerView siloJobHistoryList;

  @NonNull
  public final EditText siloNameEditText;

  @NonNull
  public final TextView siloNoHistoryTextView;

  @NonNull
  public final EditText siloNotesEditText;

  @NonNull
  public final TextView siloStatusTextView;

  /**
   * Private; the only caller is bind, which passes arguments in the same order as the fields, so
   * adding a view means changing the fields, this constructor and the call in bind together.
   */
  private ActivitySiloDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar historyProgressBar, @NonNull SwitchCompat locationEditSwitch,
      @NonNull SwitchCompat locationSwitch, @NonNull TextView mapNotSpecifiedTextView,
      @NonNull FsMapView mapView, @NonNull NestedScrollView nestedScrollView3,
      @NonNull EditText siloCapacityEditText, @NonNull TextView siloCapacityLabelTextView,
      @NonNull TextView siloCultivarTextView, @NonNull LinearLayout siloJobHistoryHeader,
      @NonNull RecyclerView siloJobHistoryList, @NonNull EditText siloNameEditText,
      @NonNull TextView siloNoHistoryTextView, @NonNull EditText siloNotesEditText,
      @NonNull TextView siloStatusTextView) {
    this.rootView = rootView;
    this.historyProgressBar = historyProgressBar;
    this.locationEditSwitch = locationEditSwitch;
    this.locationSwitch = locationSwitch;
    this.mapNotSpecifiedTextView = mapNotSpecifiedTextView;
    this.mapView = mapView;
    this.nestedScrollView3 = nestedScrollView3;
    this.siloCapacityEditText = siloCapacityEditText;
    this.siloCapacityLabelTextView = siloCapacityLabelTextView;
    this.siloCultivarTextView = siloCultivarTextView;
    this.siloJobHistoryHeader = siloJobHistoryHeader;
    this.siloJobHistoryList = siloJobHistoryList;
    this.siloNameEditText = siloNameEditText;
    this.siloNoHistoryTextView = siloNoHistoryTextView;
    this.siloNotesEditText = siloNotesEditText;
    this.siloStatusTextView = siloStatusTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySiloDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySiloDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; attaching happens below and throws at
    // addView if parent is null while attachToParent is true.
    View root = inflater.inflate(R.layout.activity_silo_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySiloDetailBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // id tracks the lookup in progress, so the first absent view decides the message and later
    // views are never checked. If both location switches were absent, the message would name
    // location_edit_switch, since it is looked up before location_switch.
    missingId: {
      id = R.id.history_progress_bar;
      // Each lookup's result is cast to its declared local type, so a view with the right id but a
      // different class throws ClassCastException instead of breaking out.
      ProgressBar historyProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (historyProgressBar == null) {
        break missingId;
      }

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

      // Both the map view and its placeholder text are required together; removing either from the
      // layout makes bind throw.
      id = R.id.map_view;
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      // The scroll container is required like every other child even though no field besides
      // nestedScrollView3 refers to it here.
      id = R.id.nestedScrollView3;
      NestedScrollView nestedScrollView3 = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView3 == null) {
        break missingId;
      }

      id = R.id.silo_capacity_edit_text;
      EditText siloCapacityEditText = ViewBindings.findChildViewById(rootView, id);
      if (siloCapacityEditText == null) {
        break missingId;
      }

      id = R.id.silo_capacity_label_text_view;
      TextView siloCapacityLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloCapacityLabelTextView == null) {
        break missingId;
      }

      id = R.id.silo_cultivar_text_view;
      TextView siloCultivarTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloCultivarTextView == null) {
        break missingId;
      }

      id = R.id.silo_job_history_header;
      LinearLayout siloJobHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (siloJobHistoryHeader == null) {
        break missingId;
      }

      // The list, its header, its progress bar and its empty-history text are four separate
      // required views; each is checked on its own.
      id = R.id.silo_job_history_list;
      RecyclerView siloJobHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (siloJobHistoryList == null) {
        break missingId;
      }

      id = R.id.silo_name_edit_text;
      EditText siloNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (siloNameEditText == null) {
        break missingId;
      }

      id = R.id.silo_no_history_text_view;
      TextView siloNoHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloNoHistoryTextView == null) {
        break missingId;
      }

      id = R.id.silo_notes_edit_text;
      EditText siloNotesEditText = ViewBindings.findChildViewById(rootView, id);
      if (siloNotesEditText == null) {
        break missingId;
      }

      id = R.id.silo_status_text_view;
      TextView siloStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloStatusTextView == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded; the argument order must match the
      // constructor's parameter order, since several share a type and a swap would still compile.
      return new ActivitySiloDetailBinding((ConstraintLayout) rootView, historyProgressBar,
          locationEditSwitch, locationSwitch, mapNotSpecifiedTextView, mapView, nestedScrollView3,
          siloCapacityEditText, siloCapacityLabelTextView, siloCultivarTextView,
          siloJobHistoryHeader, siloJobHistoryList, siloNameEditText, siloNoHistoryTextView,
          siloNotesEditText, siloStatusTextView);
    }
    // Runs only after a break, so id holds the resource id of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
