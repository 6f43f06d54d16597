/*
 * Wraps the water list layout so callers get typed references to its views instead of looking them
 * up by id. Both inflate overloads create the layout and pass its root to bind, and a caller
 * holding an already inflated root can call bind directly. bind resolves each required child in
 * turn and either builds the binding or throws, naming the first id it could not find.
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

public final class FragmentWaterListBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot to satisfy ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up by id: bind fills it by casting the root, so container and rootView refer to the
   * same view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final LinearLayout searchFilterHeader;

  @NonNull
  public final TextView searchFilterHeaderText;

  @NonNull
  public final RecyclerView waterItemList;

  @NonNull
  public final LinearLayout waterListView;

  @NonNull
  public final LinearLayout waterProgress;

  @NonNull
  public final TabLayout waterTabLayout;

  @NonNull
  public final LinearLayout waterTabView;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument is null here.
   */
  private FragmentWaterListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull LinearLayout searchFilterHeader,
      @NonNull TextView searchFilterHeaderText, @NonNull RecyclerView waterItemList,
      @NonNull LinearLayout waterListView, @NonNull LinearLayout waterProgress,
      @NonNull TabLayout waterTabLayout, @NonNull LinearLayout waterTabView) {
    this.rootView = rootView;
    this.container = container;
    this.searchFilterHeader = searchFilterHeader;
    this.searchFilterHeaderText = searchFilterHeaderText;
    this.waterItemList = waterItemList;
    this.waterListView = waterListView;
    this.waterProgress = waterProgress;
    this.waterTabLayout = waterTabLayout;
    this.waterTabView = waterTabView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaterListBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's XML layout_ attributes produce no layout params until the
    // caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so parent only supplies layout params;
    // addView then attaches the view, which means parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.fragment_water_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaterListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // id is set before every lookup, so after a break it still holds the id of the view that was
    // missing.
    missingId: {
      // Casting first means a root that is not a ConstraintLayout fails with ClassCastException
      // before any id is checked.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.search_filter_header;
      // findChildViewById searches below rootView, not rootView itself, and returns null when no
      // descendant carries the id.
      LinearLayout searchFilterHeader = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterHeader == null) {
        break missingId;
      }

      id = R.id.search_filter_header_text;
      TextView searchFilterHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterHeaderText == null) {
        break missingId;
      }

      id = R.id.water_item_list;
      RecyclerView waterItemList = ViewBindings.findChildViewById(rootView, id);
      if (waterItemList == null) {
        break missingId;
      }

      id = R.id.water_list_view;
      LinearLayout waterListView = ViewBindings.findChildViewById(rootView, id);
      if (waterListView == null) {
        break missingId;
      }

      id = R.id.water_progress;
      LinearLayout waterProgress = ViewBindings.findChildViewById(rootView, id);
      if (waterProgress == null) {
        break missingId;
      }

      id = R.id.waterTabLayout;
      TabLayout waterTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (waterTabLayout == null) {
        break missingId;
      }

      id = R.id.water_tab_view;
      LinearLayout waterTabView = ViewBindings.findChildViewById(rootView, id);
      if (waterTabView == null) {
        break missingId;
      }

      return new FragmentWaterListBinding((ConstraintLayout) rootView, container,
          searchFilterHeader, searchFilterHeaderText, waterItemList, waterListView, waterProgress,
          waterTabLayout, waterTabView);
    }
    // Converts the numeric id to its resource name, of the form package:id/water_progress, so the
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
