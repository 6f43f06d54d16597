/*
 * Wraps the livestock screen in typed references: a CoordinatorLayout holding a floating action
 * button, two RecyclerViews and two text views. inflate builds the tree from
 * R.layout.activity_livestock, and bind resolves the five children by id. A returned instance
 * always has all five; otherwise bind throws.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityLivestockBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts the passed view to CoordinatorLayout, so any other root
   * type fails at that cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final RecyclerView livestockList;

  @NonNull
  public final TextView noLivestockTextView;

  @NonNull
  public final TextView noVetProductsTextView;

  @NonNull
  public final RecyclerView vetProductsList;

  private ActivityLivestockBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull RecyclerView livestockList,
      @NonNull TextView noLivestockTextView, @NonNull TextView noVetProductsTextView,
      @NonNull RecyclerView vetProductsList) {
    this.rootView = rootView;
    this.fab = fab;
    this.livestockList = livestockList;
    this.noLivestockTextView = noLivestockTextView;
    this.noVetProductsTextView = noVetProductsTextView;
    this.vetProductsList = vetProductsList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): no parent, and nothing is attached.
   */
  @NonNull
  public static ActivityLivestockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, if any, is used only for layout params during inflation, and addView attaches the
   * root afterwards. Requesting attachment with a null parent throws a NullPointerException.
   */
  @NonNull
  public static ActivityLivestockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_livestock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLivestockBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      // Checked first, so a layout missing both fab and a list reports fab. Each later lookup runs
      // only if every earlier one found its view.
      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.livestock_list;
      RecyclerView livestockList = ViewBindings.findChildViewById(rootView, id);
      if (livestockList == null) {
        break missingId;
      }

      id = R.id.no_livestock_text_view;
      TextView noLivestockTextView = ViewBindings.findChildViewById(rootView, id);
      if (noLivestockTextView == null) {
        break missingId;
      }

      id = R.id.no_vet_products_text_view;
      TextView noVetProductsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noVetProductsTextView == null) {
        break missingId;
      }

      id = R.id.vet_products_list;
      RecyclerView vetProductsList = ViewBindings.findChildViewById(rootView, id);
      if (vetProductsList == null) {
        break missingId;
      }

      return new ActivityLivestockBinding((CoordinatorLayout) rootView, fab, livestockList,
          noLivestockTextView, noVetProductsTextView, vetProductsList);
    }
    // id still holds the lookup that failed. For example, if only vet_products_list is absent, id
    // is R.id.vet_products_list and the message ends with package:id/vet_products_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
