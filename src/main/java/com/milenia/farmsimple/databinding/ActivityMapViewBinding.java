/*
 * Wraps the map screen in typed references: a LinearLayout holding an FsMapView and a ProgressBar.
 * inflate builds the tree from R.layout.activity_map_view, and bind finds both children by id,
 * returning a binding only if both exist.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

public final class ActivityMapViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind requires the view under the map_view id to be assignable to FsMapView; any other class
   * throws ClassCastException during the lookup.
   */
  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityMapViewBinding(@NonNull LinearLayout rootView, @NonNull FsMapView mapView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.mapView = mapView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params. addView attaches the root when attachToParent is true,
   * which then needs a non-null parent.
   */
  @NonNull
  public static ActivityMapViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_map_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapViewBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.map_view;
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new ActivityMapViewBinding((LinearLayout) rootView, mapView, progressBar);
    }
    // If only progress_bar is absent, id is R.id.progress_bar and the message names
    // package:id/progress_bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
