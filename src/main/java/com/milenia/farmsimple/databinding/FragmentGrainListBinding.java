/*
 * Binds the fragment_grain_list layout to typed references to its views, with the ConstraintLayout
 * root standing in as container. The inflate methods inflate the layout and pass it to bind. bind
 * looks up the nine child ids in a fixed order and throws, naming the first one it cannot find;
 * only a full set reaches the private constructor.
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

public final class FragmentGrainListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as the private rootView: bind casts the root for both rather than finding a child,
   * so this can never be reported missing.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView grainItemList;

  @NonNull
  public final LinearLayout grainListView;

  @NonNull
  public final LinearLayout grainProgress;

  /**
   * A Material Components TabLayout; bind casts the found view to it, so a view of another type
   * under this id throws ClassCastException.
   */
  @NonNull
  public final TabLayout grainTabLayout;

  @NonNull
  public final LinearLayout grainTabView;

  @NonNull
  public final LinearLayout searchFilterHeader;

  @NonNull
  public final TextView searchFilterHeaderText;

  @NonNull
  public final RecyclerView searchFilterList;

  @NonNull
  public final RecyclerView totalsList;

  /**
   * Private and created only by bind, whose final argument list must keep this parameter order.
   */
  private FragmentGrainListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull RecyclerView grainItemList,
      @NonNull LinearLayout grainListView, @NonNull LinearLayout grainProgress,
      @NonNull TabLayout grainTabLayout, @NonNull LinearLayout grainTabView,
      @NonNull LinearLayout searchFilterHeader, @NonNull TextView searchFilterHeaderText,
      @NonNull RecyclerView searchFilterList, @NonNull RecyclerView totalsList) {
    this.rootView = rootView;
    this.container = container;
    this.grainItemList = grainItemList;
    this.grainListView = grainListView;
    this.grainProgress = grainProgress;
    this.grainTabLayout = grainTabLayout;
    this.grainTabView = grainTabView;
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
  public static FragmentGrainListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrainListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the returned view is the layout root, which bind requires to
    // be a ConstraintLayout. Attaching, when asked, is done by the next lines and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_grain_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrainListBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // Cast first, before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException rather than a missing-view error.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // Lookups run in the order below, so when several ids are absent the exception names only
      // the first, for example grainItemList before totals_list.
      id = R.id.grainItemList;
      RecyclerView grainItemList = ViewBindings.findChildViewById(rootView, id);
      if (grainItemList == null) {
        break missingId;
      }

      id = R.id.grain_list_view;
      LinearLayout grainListView = ViewBindings.findChildViewById(rootView, id);
      if (grainListView == null) {
        break missingId;
      }

      id = R.id.grain_progress;
      LinearLayout grainProgress = ViewBindings.findChildViewById(rootView, id);
      if (grainProgress == null) {
        break missingId;
      }

      id = R.id.grainTabLayout;
      TabLayout grainTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (grainTabLayout == null) {
        break missingId;
      }

      id = R.id.grain_tab_view;
      LinearLayout grainTabView = ViewBindings.findChildViewById(rootView, id);
      if (grainTabView == null) {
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

      // Reached only after all nine lookups succeeded; the root appears twice, as rootView and as
      // container.
      return new FragmentGrainListBinding((ConstraintLayout) rootView, container, grainItemList,
          grainListView, grainProgress, grainTabLayout, grainTabView, searchFilterHeader,
          searchFilterHeaderText, searchFilterList, totalsList);
    }
    // id still holds the last id assigned before the break, so the message names exactly the view
    // that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
