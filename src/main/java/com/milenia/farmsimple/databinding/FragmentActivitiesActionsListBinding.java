/*
 * Binds the activities-actions-list layout to typed fields. inflate builds the view tree from
 * R.layout.fragment_activities_actions_list and hands it to bind. bind looks up a cancel button
 * and eight image views by ID under the root. It then either returns a binding holding all nine
 * views plus the LinearLayout root, or throws a NullPointerException naming the first ID it could
 * not find. The private constructor sets every field once, so a binding does not change after bind
 * returns, and callers reach the whole tree through getRoot.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentActivitiesActionsListBinding implements ViewBinding {
  /**
   * The view handed to bind, narrowed to LinearLayout, which getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView grazingImageView;

  @NonNull
  public final ImageView harvestImageView;

  @NonNull
  public final ImageView irrigationImageView;

  @NonNull
  public final ImageView paddockMaintenanceImageView;

  @NonNull
  public final ImageView plantingImageView;

  @NonNull
  public final ImageView sprayingImageView;

  @NonNull
  public final ImageView spreadingImageView;

  @NonNull
  public final ImageView vetImageView;

  /**
   * Private, so bind is the only way to create a binding, and every view it stores has already
   * passed a null check.
   */
  private FragmentActivitiesActionsListBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull ImageView grazingImageView,
      @NonNull ImageView harvestImageView, @NonNull ImageView irrigationImageView,
      @NonNull ImageView paddockMaintenanceImageView, @NonNull ImageView plantingImageView,
      @NonNull ImageView sprayingImageView, @NonNull ImageView spreadingImageView,
      @NonNull ImageView vetImageView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.grazingImageView = grazingImageView;
    this.harvestImageView = harvestImageView;
    this.irrigationImageView = irrigationImageView;
    this.paddockMaintenanceImageView = paddockMaintenanceImageView;
    this.plantingImageView = plantingImageView;
    this.sprayingImageView = sprayingImageView;
    this.spreadingImageView = spreadingImageView;
    this.vetImageView = vetImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActivitiesActionsListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActivitiesActionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater take layout params from parent
    // without adding the view, so the explicit addView below attaches it exactly once. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_activities_actions_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActivitiesActionsListBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // id is assigned before each lookup so that after a break it still holds the ID that failed.
      // For example, if harvest_image_view is absent, the cancel and grazing lookups succeed, the
      // third breaks, and the message names harvest_image_view.
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.grazing_image_view;
      ImageView grazingImageView = ViewBindings.findChildViewById(rootView, id);
      if (grazingImageView == null) {
        break missingId;
      }

      id = R.id.harvest_image_view;
      ImageView harvestImageView = ViewBindings.findChildViewById(rootView, id);
      if (harvestImageView == null) {
        break missingId;
      }

      id = R.id.irrigation_image_view;
      ImageView irrigationImageView = ViewBindings.findChildViewById(rootView, id);
      if (irrigationImageView == null) {
        break missingId;
      }

      id = R.id.paddock_maintenance_image_view;
      ImageView paddockMaintenanceImageView = ViewBindings.findChildViewById(rootView, id);
      if (paddockMaintenanceImageView == null) {
        break missingId;
      }

      id = R.id.planting_image_view;
      ImageView plantingImageView = ViewBindings.findChildViewById(rootView, id);
      if (plantingImageView == null) {
        break missingId;
      }

      id = R.id.spraying_image_view;
      ImageView sprayingImageView = ViewBindings.findChildViewById(rootView, id);
      if (sprayingImageView == null) {
        break missingId;
      }

      id = R.id.spreading_image_view;
      ImageView spreadingImageView = ViewBindings.findChildViewById(rootView, id);
      if (spreadingImageView == null) {
        break missingId;
      }

      id = R.id.vet_image_view;
      ImageView vetImageView = ViewBindings.findChildViewById(rootView, id);
      if (vetImageView == null) {
        break missingId;
      }

      // Reached only when all nine lookups found a view. The cast expects the layout root to be a
      // LinearLayout; any other root type throws ClassCastException here.
      return new FragmentActivitiesActionsListBinding((LinearLayout) rootView, cancelButton,
          grazingImageView, harvestImageView, irrigationImageView, paddockMaintenanceImageView,
          plantingImageView, sprayingImageView, spreadingImageView, vetImageView);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name for the message,
    // and throws Resources.NotFoundException if the ID is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
