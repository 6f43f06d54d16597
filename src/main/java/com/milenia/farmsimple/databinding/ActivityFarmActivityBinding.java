/*
 * Binds the activity_farm_activity layout, exposing its RecyclerView, ProgressBar and LinearLayout
 * as final fields next to a CoordinatorLayout root. Both inflate overloads funnel into bind, so
 * the id checks in bind are the one gate every instance passes through. The private constructor
 * keeps any other path from creating a binding.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityFarmActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView farmActivitiesList;

  @NonNull
  public final ProgressBar farmActivityProgressBar;

  @NonNull
  public final LinearLayout farmActivityView;

  private ActivityFarmActivityBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView farmActivitiesList, @NonNull ProgressBar farmActivityProgressBar,
      @NonNull LinearLayout farmActivityView) {
    this.rootView = rootView;
    this.farmActivitiesList = farmActivitiesList;
    this.farmActivityProgressBar = farmActivityProgressBar;
    this.farmActivityView = farmActivityView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFarmActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater creates no layout params for the root, so a caller that
    // attaches it later gets whatever defaults the container's addView applies.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFarmActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the returned view equal to the layout root even when parent is given;
    // attaching is done by hand below, and that step needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_farm_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFarmActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // Lookups run in field order, and the break at the first absent view means only that id is
    // reported. Example: if farm_activities_list exists but farm_activity_progress_bar does not,
    // the block exits with id holding R.id.farm_activity_progress_bar, and farm_activity_view is
    // never searched.
    missingId: {
      id = R.id.farm_activities_list;
      RecyclerView farmActivitiesList = ViewBindings.findChildViewById(rootView, id);
      if (farmActivitiesList == null) {
        break missingId;
      }

      id = R.id.farm_activity_progress_bar;
      ProgressBar farmActivityProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (farmActivityProgressBar == null) {
        break missingId;
      }

      id = R.id.farm_activity_view;
      LinearLayout farmActivityView = ViewBindings.findChildViewById(rootView, id);
      if (farmActivityView == null) {
        break missingId;
      }

      return new ActivityFarmActivityBinding((CoordinatorLayout) rootView, farmActivitiesList,
          farmActivityProgressBar, farmActivityView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so in the example
    // above the message ends in id/farm_activity_progress_bar rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
