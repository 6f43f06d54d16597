/*
 * Gives typed access to the fuel-tank selection layout: a header TextView and a RecyclerView under
 * a LinearLayout root. inflate builds the view tree, and bind checks that both children exist
 * before constructing the holder, whose private constructor only stores the references it is
 * handed.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentSelectFuelTankBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fuelHeaderTextView;

  @NonNull
  public final RecyclerView fuelTanksSectionedList;

  private FragmentSelectFuelTankBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fuelHeaderTextView, @NonNull RecyclerView fuelTanksSectionedList) {
    this.rootView = rootView;
    this.fuelHeaderTextView = fuelHeaderTextView;
    this.fuelTanksSectionedList = fuelTanksSectionedList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectFuelTankBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is built with no container for layout
    // params and returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectFuelTankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_select_fuel_tank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectFuelTankBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fuel_header_text_view;
      // The header is looked up first, so when both views are absent the exception names
      // fuel_header_text_view.
      TextView fuelHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelHeaderTextView == null) {
        break missingId;
      }

      id = R.id.fuel_tanks_sectioned_list;
      RecyclerView fuelTanksSectionedList = ViewBindings.findChildViewById(rootView, id);
      if (fuelTanksSectionedList == null) {
        break missingId;
      }

      return new FragmentSelectFuelTankBinding((LinearLayout) rootView, fuelHeaderTextView,
          fuelTanksSectionedList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the numeric id left in id into a readable name, such as
    // "com.milenia.farmsimple:id/fuel_tanks_sectioned_list", for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
