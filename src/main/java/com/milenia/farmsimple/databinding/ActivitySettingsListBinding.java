/*
 * Wraps the settings-list layout so callers reach its four image views through typed final fields
 * instead of repeated id lookups. Both inflate methods build the view tree and end in bind, and
 * bind can also take a view tree inflated elsewhere. bind checks every required child before any
 * instance is built, so a returned object always has all four fields set.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivitySettingsListBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; bind casts the given view to LinearLayout, so a root of
   * any other type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView generalSettingsImageView;

  @NonNull
  public final ImageView grainSettingsImageView;

  @NonNull
  public final ImageView timesheetSettingsImageView;

  @NonNull
  public final ImageView unitsSettingsImageView;

  private ActivitySettingsListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView generalSettingsImageView, @NonNull ImageView grainSettingsImageView,
      @NonNull ImageView timesheetSettingsImageView, @NonNull ImageView unitsSettingsImageView) {
    this.rootView = rootView;
    this.generalSettingsImageView = generalSettingsImageView;
    this.grainSettingsImageView = grainSettingsImageView;
    this.timesheetSettingsImageView = timesheetSettingsImageView;
    this.unitsSettingsImageView = unitsSettingsImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the root comes back detached and without layout params taken
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params; attaching is
    // always left false here and done by hand below, so parent must be non-null whenever
    // attachToParent is true or addView throws.
    View root = inflater.inflate(R.layout.activity_settings_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // id is set before each lookup, so after a break it holds the first id not found. For example,
    // if the general view exists but the grain view does not, id equals
    // R.id.grain_settings_image_view and the last two lookups never run.
    missingId: {
      id = R.id.general_settings_image_view;
      ImageView generalSettingsImageView = ViewBindings.findChildViewById(rootView, id);
      if (generalSettingsImageView == null) {
        break missingId;
      }

      id = R.id.grain_settings_image_view;
      ImageView grainSettingsImageView = ViewBindings.findChildViewById(rootView, id);
      if (grainSettingsImageView == null) {
        break missingId;
      }

      id = R.id.timesheet_settings_image_view;
      ImageView timesheetSettingsImageView = ViewBindings.findChildViewById(rootView, id);
      if (timesheetSettingsImageView == null) {
        break missingId;
      }

      id = R.id.units_settings_image_view;
      ImageView unitsSettingsImageView = ViewBindings.findChildViewById(rootView, id);
      if (unitsSettingsImageView == null) {
        break missingId;
      }

      // Reached only when all four lookups found a view.
      return new ActivitySettingsListBinding((LinearLayout) rootView, generalSettingsImageView,
          grainSettingsImageView, timesheetSettingsImageView, unitsSettingsImageView);
    }
    // Turns the numeric id into its full resource name, in the package:type/entry form, so the
    // exception message names the view instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
