/*
 * Binds the views of the fertilisers list layout, whose root is a ConstraintLayout, to final
 * fields. inflate builds R.layout.fragment_fertilisers_list and passes its root to bind, which
 * also works on an existing tree. bind takes the root by cast as container, then resolves seven
 * child views by id in field order. It either returns a complete binding or throws with the first
 * id it could not find.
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

public final class FragmentFertilisersListBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as container.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Cast from the root instead of found by id, so it can never trigger the missing-view error.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView fertilisersItemList;

  @NonNull
  public final LinearLayout fertilisersListView;

  @NonNull
  public final LinearLayout fertilisersProgress;

  /**
   * A Material TabLayout; bind adds no tabs or listeners to it.
   */
  @NonNull
  public final TabLayout fertilisersTabLayout;

  @NonNull
  public final LinearLayout fertilisersTabView;

  @NonNull
  public final LinearLayout searchFilterHeader;

  @NonNull
  public final TextView searchFilterHeaderText;

  /**
   * Private, so a binding can only come from bind, with every looked-up argument already checked.
   */
  private FragmentFertilisersListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull RecyclerView fertilisersItemList,
      @NonNull LinearLayout fertilisersListView, @NonNull LinearLayout fertilisersProgress,
      @NonNull TabLayout fertilisersTabLayout, @NonNull LinearLayout fertilisersTabView,
      @NonNull LinearLayout searchFilterHeader, @NonNull TextView searchFilterHeaderText) {
    this.rootView = rootView;
    this.container = container;
    this.fertilisersItemList = fertilisersItemList;
    this.fertilisersListView = fertilisersListView;
    this.fertilisersProgress = fertilisersProgress;
    this.fertilisersTabLayout = fertilisersTabLayout;
    this.fertilisersTabView = fertilisersTabView;
    this.searchFilterHeader = searchFilterHeader;
    this.searchFilterHeaderText = searchFilterHeaderText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFertilisersListBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFertilisersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's root. With true the inflater would return
    // the parent, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_fertilisers_list, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFertilisersListBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Runs before any lookup and unconditionally, because the root itself is the container. A
      // root that is not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // First lookup: if this id and a later one are both missing, this one is reported.
      id = R.id.fertilisers_item_list;
      RecyclerView fertilisersItemList = ViewBindings.findChildViewById(rootView, id);
      if (fertilisersItemList == null) {
        break missingId;
      }

      id = R.id.fertilisers_list_view;
      LinearLayout fertilisersListView = ViewBindings.findChildViewById(rootView, id);
      if (fertilisersListView == null) {
        break missingId;
      }

      id = R.id.fertilisers_progress;
      LinearLayout fertilisersProgress = ViewBindings.findChildViewById(rootView, id);
      if (fertilisersProgress == null) {
        break missingId;
      }

      id = R.id.fertilisers_tab_layout;
      TabLayout fertilisersTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (fertilisersTabLayout == null) {
        break missingId;
      }

      id = R.id.fertilisers_tab_view;
      LinearLayout fertilisersTabView = ViewBindings.findChildViewById(rootView, id);
      if (fertilisersTabView == null) {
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

      // The root is passed twice, as rootView and as container.
      return new FragmentFertilisersListBinding((ConstraintLayout) rootView, container,
          fertilisersItemList, fertilisersListView, fertilisersProgress, fertilisersTabLayout,
          fertilisersTabView, searchFilterHeader, searchFilterHeaderText);
    }
    // id holds the first lookup that came back null. getResourceName turns it into a readable name
    // such as com.milenia.farmsimple:id/fertilisers_progress.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning a partial binding, so every public field is non-null on a
    // returned instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
