/*
 * Binds the fertiliser list layout, a CoordinatorLayout root with a floating action button and a
 * fertiliser RecyclerView, to typed references. inflate loads the layout and delegates to bind,
 * which finds both children by ID and either returns the holder or throws naming the first absent
 * one.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityFertilisersBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final RecyclerView fertiliserList;

  private ActivityFertilisersBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull RecyclerView fertiliserList) {
    this.rootView = rootView;
    this.fab = fab;
    this.fertiliserList = fertiliserList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFertilisersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFertilisersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent decides attaching here rather than in the inflater call. A true value needs a
    // non-null parent for the addView below.
    View root = inflater.inflate(R.layout.activity_fertilisers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFertilisersBinding bind(@NonNull View rootView) {
    int id;
    // fab is checked before fertiliser_list, so if both are absent the message names fab, which is
    // the ID left in id when the block is broken.
    missingId: {
      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.fertiliser_list;
      RecyclerView fertiliserList = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserList == null) {
        break missingId;
      }

      // A root that is not a CoordinatorLayout fails this cast with ClassCastException, even after
      // both children were found.
      return new ActivityFertilisersBinding((CoordinatorLayout) rootView, fab, fertiliserList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
