/*
 * Binds the activity_chemicals layout: a CoordinatorLayout root, a RecyclerView and a floating
 * action button. inflate passes the new root to bind, which looks up the list and then the button.
 * It builds the binding only when both are found, and otherwise throws a NullPointerException
 * naming the absent id.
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

public final class ActivityChemicalsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView chemicalsList;

  @NonNull
  public final FloatingActionButton fab;

  private ActivityChemicalsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView chemicalsList, @NonNull FloatingActionButton fab) {
    this.rootView = rootView;
    this.chemicalsList = chemicalsList;
    this.fab = fab;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChemicalsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChemicalsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the layout root as the returned view. A true
    // attachToParent flag then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_chemicals, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChemicalsBinding bind(@NonNull View rootView) {
    int id;
    // The list is checked before the button. If both are missing, only chemicals_list appears in
    // the exception message.
    missingId: {
      id = R.id.chemicals_list;
      RecyclerView chemicalsList = ViewBindings.findChildViewById(rootView, id);
      if (chemicalsList == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      // The list is handed over with no adapter set, and the root cast requires a
      // CoordinatorLayout.
      return new ActivityChemicalsBinding((CoordinatorLayout) rootView, chemicalsList, fab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
