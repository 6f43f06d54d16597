/*
 * Binds the activity_equipment layout to its CoordinatorLayout root, the equipmentList
 * RecyclerView and a floating action button. inflate creates the views from the layout resource
 * and passes the root to bind. bind resolves both children by ID and throws if either is missing,
 * so every field of a returned binding is set.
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

public final class ActivityEquipmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView equipmentList;

  @NonNull
  public final FloatingActionButton fab;

  private ActivityEquipmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView equipmentList, @NonNull FloatingActionButton fab) {
    this.rootView = rootView;
    this.equipmentList = equipmentList;
    this.fab = fab;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEquipmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only shapes the root's layout parameters because attachToRoot is false. The root is
   * added to parent only when attachToParent is true, which then requires parent to be non-null.
   */
  @NonNull
  public static ActivityEquipmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_equipment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEquipmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // equipment_list is checked first, so when both views are absent the reported ID is
    // equipment_list.
    missingId: {
      id = R.id.equipment_list;
      RecyclerView equipmentList = ViewBindings.findChildViewById(rootView, id);
      if (equipmentList == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      // Needs a CoordinatorLayout at the layout root; a different root type fails this cast with
      // ClassCastException.
      return new ActivityEquipmentBinding((CoordinatorLayout) rootView, equipmentList, fab);
    }
    // The ID resolves to a package:id/name string, e.g. one ending in id/fab when the button is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
