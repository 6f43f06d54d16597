/*
 * Ties the activity_cultivars layout to typed references to its CoordinatorLayout root, its
 * RecyclerView list and its floating action button. inflate builds the view tree from the layout
 * resource and passes the root to bind, which finds each child by ID. bind either returns a
 * binding with every field set or throws, so a binding never holds a null view.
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

public final class ActivityCultivarsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView cultivarsList;

  @NonNull
  public final FloatingActionButton fab;

  private ActivityCultivarsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView cultivarsList, @NonNull FloatingActionButton fab) {
    this.rootView = rootView;
    this.cultivarsList = cultivarsList;
    this.fab = fab;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCultivarsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets parent only so it can build layout parameters from the root's layout_
   * attributes, and attachToRoot stays false. The view is added by hand only when attachToParent
   * is true, so a true flag needs a non-null parent.
   */
  @NonNull
  public static ActivityCultivarsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_cultivars, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCultivarsBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // cultivars_list is looked up before fab, so if both are absent the error names
    // cultivars_list.
    missingId: {
      id = R.id.cultivars_list;
      RecyclerView cultivarsList = ViewBindings.findChildViewById(rootView, id);
      if (cultivarsList == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a CoordinatorLayout; any other root type
      // throws ClassCastException here, after both lookups have passed.
      return new ActivityCultivarsBinding((CoordinatorLayout) rootView, cultivarsList, fab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the full package:id/name form, so a missing fab yields a message
    // ending in "id/fab".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
