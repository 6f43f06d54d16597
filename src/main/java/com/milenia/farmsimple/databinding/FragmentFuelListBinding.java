/*
 * Wraps the layout R.layout.fragment_fuel_list, whose root is a ConstraintLayout, and exposes it
 * with nine child views: three RecyclerViews, a TabLayout, four LinearLayouts and a TextView. The
 * inflate overloads build the tree from the layout and hand it to bind. bind searches the root for
 * each child id in a fixed order and builds the binding only when all are found. If any is
 * missing, it throws a NullPointerException naming that view's resource. The container field and
 * getRoot both return the root itself.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Fields are final and set once in the private constructor, so a binding stays tied to the tree
 * given to bind and must be rebuilt if the layout is inflated again.
 */
public final class FragmentFuelListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The root view again, not a child found by id: bind casts the root into this field and into
   * rootView.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView fuelItemList;

  @NonNull
  public final LinearLayout fuelListView;

  @NonNull
  public final LinearLayout fuelProgress;

  @NonNull
  public final TabLayout fuelTabLayout;

  @NonNull
  public final LinearLayout fuelTabView;

  @NonNull
  public final LinearLayout searchFilterHeader;

  @NonNull
  public final TextView searchFilterHeaderText;

  @NonNull
  public final RecyclerView searchFilterList;

  @NonNull
  public final RecyclerView totalsList;

  private FragmentFuelListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull RecyclerView fuelItemList,
      @NonNull LinearLayout fuelListView, @NonNull LinearLayout fuelProgress,
      @NonNull TabLayout fuelTabLayout, @NonNull LinearLayout fuelTabView,
      @NonNull LinearLayout searchFilterHeader, @NonNull TextView searchFilterHeaderText,
      @NonNull RecyclerView searchFilterList, @NonNull RecyclerView totalsList) {
    this.rootView = rootView;
    this.container = container;
    this.fuelItemList = fuelItemList;
    this.fuelListView = fuelListView;
    this.fuelProgress = fuelProgress;
    this.fuelTabLayout = fuelTabLayout;
    this.fuelTabView = fuelTabView;
    this.searchFilterHeader = searchFilterHeader;
    this.searchFilterHeaderText = searchFilterHeaderText;
    this.searchFilterList = searchFilterList;
    this.totalsList = totalsList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFuelListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFuelListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent while passing false gives the root layout params fitted to parent without
    // adding it; the explicit addView below does the attaching. A null parent with attachToParent
    // set to true makes addView throw.
    View root = inflater.inflate(R.layout.fragment_fuel_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFuelListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup leaves its id in id and breaks out to the error path below, so only the
    // first missing view is reported even if several are absent.
    missingId: {
      // Cast, not looked up; a root of any other type throws ClassCastException here, before any
      // child lookup.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // The id is stored before the lookup so the error path can report which view was absent.
      id = R.id.fuel_item_list;
      RecyclerView fuelItemList = ViewBindings.findChildViewById(rootView, id);
      if (fuelItemList == null) {
        break missingId;
      }

      id = R.id.fuel_list_view;
      LinearLayout fuelListView = ViewBindings.findChildViewById(rootView, id);
      if (fuelListView == null) {
        break missingId;
      }

      id = R.id.fuel_progress;
      LinearLayout fuelProgress = ViewBindings.findChildViewById(rootView, id);
      if (fuelProgress == null) {
        break missingId;
      }

      id = R.id.fuelTabLayout;
      TabLayout fuelTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (fuelTabLayout == null) {
        break missingId;
      }

      id = R.id.fuel_tab_view;
      LinearLayout fuelTabView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTabView == null) {
        break missingId;
      }

      id = R.id.search_filter_header;
      LinearLayout searchFilterHeader = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterHeader == null) {
        break missingId;
      }

      id = R.id.search_filter_header_text;
      TextView searchFilterHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterHeaderText == null) {
        break missingId;
      }

      id = R.id.searchFilterList;
      RecyclerView searchFilterList = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterList == null) {
        break missingId;
      }

      id = R.id.totals_list;
      RecyclerView totalsList = ViewBindings.findChildViewById(rootView, id);
      if (totalsList == null) {
        break missingId;
      }

      // Reached only once every lookup has found a view, so every field is non-null.
      return new FragmentFuelListBinding((ConstraintLayout) rootView, container, fuelItemList,
          fuelListView, fuelProgress, fuelTabLayout, fuelTabView, searchFilterHeader,
          searchFilterHeaderText, searchFilterList, totalsList);
    }
    // Resolves the numeric id to its package-qualified resource name for a readable exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
