/*
 * Provides typed references into the fragment_select_outgoing_fuel_activity_category layout: a
 * RecyclerView and a Spinner beneath a LinearLayout root. inflate creates the tree and bind
 * validates it. Only bind calls the private constructor, so every holder obtained here has both
 * child references non-null.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentSelectOutgoingFuelActivityCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView fuelActivityList;

  @NonNull
  public final Spinner fuelActivitySpinner;

  private FragmentSelectOutgoingFuelActivityCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView fuelActivityList, @NonNull Spinner fuelActivitySpinner) {
    this.rootView = rootView;
    this.fuelActivityList = fuelActivityList;
    this.fuelActivitySpinner = fuelActivitySpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectOutgoingFuelActivityCategoryBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectOutgoingFuelActivityCategoryBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attachment is deferred to addView, so the inflater
    // returns the layout's root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_select_outgoing_fuel_activity_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectOutgoingFuelActivityCategoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fuel_activity_list;
      // Storing each id before its lookup is what lets the shared throw below report the right
      // view after a break.
      RecyclerView fuelActivityList = ViewBindings.findChildViewById(rootView, id);
      if (fuelActivityList == null) {
        break missingId;
      }

      id = R.id.fuel_activity_spinner;
      Spinner fuelActivitySpinner = ViewBindings.findChildViewById(rootView, id);
      if (fuelActivitySpinner == null) {
        break missingId;
      }

      return new FragmentSelectOutgoingFuelActivityCategoryBinding((LinearLayout) rootView,
          fuelActivityList, fuelActivitySpinner);
    }
    // With the list present but the spinner absent, id still holds fuel_activity_spinner here, so
    // that is the name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
