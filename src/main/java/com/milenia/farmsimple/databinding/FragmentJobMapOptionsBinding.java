/*
 * Wraps the fragment_job_map_options layout, whose five looked-up children are all SwitchCompat
 * toggles, with one typed field each. inflate inflates the layout without attaching it, adds the
 * root to the parent by hand when asked, then calls bind. bind finds each switch by id in order
 * and throws naming the first one missing. The root must be a ScrollView and is reachable only
 * through getRoot.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentJobMapOptionsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchCompat mapOptionsEditing;

  @NonNull
  public final SwitchCompat mapOptionsShowCompleted;

  @NonNull
  public final SwitchCompat mapOptionsShowLabels;

  @NonNull
  public final SwitchCompat mapOptionsShowLocation;

  @NonNull
  public final SwitchCompat mapOptionsShowPaddocks;

  /**
   * Private, and all five switch parameters share one type, so the argument order in bind must
   * match this list; a swap would compile and wire the wrong switch to a field.
   */
  private FragmentJobMapOptionsBinding(@NonNull ScrollView rootView,
      @NonNull SwitchCompat mapOptionsEditing, @NonNull SwitchCompat mapOptionsShowCompleted,
      @NonNull SwitchCompat mapOptionsShowLabels, @NonNull SwitchCompat mapOptionsShowLocation,
      @NonNull SwitchCompat mapOptionsShowPaddocks) {
    this.rootView = rootView;
    this.mapOptionsEditing = mapOptionsEditing;
    this.mapOptionsShowCompleted = mapOptionsShowCompleted;
    this.mapOptionsShowLabels = mapOptionsShowLabels;
    this.mapOptionsShowLocation = mapOptionsShowLocation;
    this.mapOptionsShowPaddocks = mapOptionsShowPaddocks;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentJobMapOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentJobMapOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind receives the ScrollView itself rather than the parent;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_job_map_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentJobMapOptionsBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves the block with id still naming the switch that was not found.
    missingId: {
      id = R.id.map_options_editing;
      SwitchCompat mapOptionsEditing = ViewBindings.findChildViewById(rootView, id);
      if (mapOptionsEditing == null) {
        break missingId;
      }

      id = R.id.map_options_show_completed;
      SwitchCompat mapOptionsShowCompleted = ViewBindings.findChildViewById(rootView, id);
      if (mapOptionsShowCompleted == null) {
        break missingId;
      }

      id = R.id.map_options_show_labels;
      SwitchCompat mapOptionsShowLabels = ViewBindings.findChildViewById(rootView, id);
      if (mapOptionsShowLabels == null) {
        break missingId;
      }

      id = R.id.map_options_show_location;
      SwitchCompat mapOptionsShowLocation = ViewBindings.findChildViewById(rootView, id);
      if (mapOptionsShowLocation == null) {
        break missingId;
      }

      id = R.id.map_options_show_paddocks;
      SwitchCompat mapOptionsShowPaddocks = ViewBindings.findChildViewById(rootView, id);
      if (mapOptionsShowPaddocks == null) {
        break missingId;
      }

      // The root's type is checked only here, after all five switches were found, so a root that
      // is not a ScrollView fails with ClassCastException rather than the missing-id error.
      return new FragmentJobMapOptionsBinding((ScrollView) rootView, mapOptionsEditing,
          mapOptionsShowCompleted, mapOptionsShowLabels, mapOptionsShowLocation,
          mapOptionsShowPaddocks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing switch is reported as an exception, never as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
