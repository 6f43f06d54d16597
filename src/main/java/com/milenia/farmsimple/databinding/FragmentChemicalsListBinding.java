/*
 * Holds typed references to the views of the fragment_chemicals_list layout, whose root is a
 * ConstraintLayout. The inflate overloads create the layout and pass its root to bind. bind looks
 * up seven required children and builds the binding through the private constructor. Any absent
 * child stops construction with a NullPointerException naming that view's ID.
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
 * Instances come only from bind, so every public field of a binding that exists is non-null.
 */
public final class FragmentChemicalsListBinding implements ViewBinding {
  /**
   * Same object as container; bind casts the root to ConstraintLayout for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView chemicalsItemList;

  @NonNull
  public final LinearLayout chemicalsListView;

  @NonNull
  public final LinearLayout chemicalsProgress;

  @NonNull
  public final TabLayout chemicalsTabLayout;

  @NonNull
  public final LinearLayout chemicalsTabView;

  /**
   * The root itself, obtained by cast rather than by ID lookup.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final LinearLayout searchFilterHeader;

  @NonNull
  public final TextView searchFilterHeaderText;

  private FragmentChemicalsListBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView chemicalsItemList, @NonNull LinearLayout chemicalsListView,
      @NonNull LinearLayout chemicalsProgress, @NonNull TabLayout chemicalsTabLayout,
      @NonNull LinearLayout chemicalsTabView, @NonNull ConstraintLayout container,
      @NonNull LinearLayout searchFilterHeader, @NonNull TextView searchFilterHeaderText) {
    this.rootView = rootView;
    this.chemicalsItemList = chemicalsItemList;
    this.chemicalsListView = chemicalsListView;
    this.chemicalsProgress = chemicalsProgress;
    this.chemicalsTabLayout = chemicalsTabLayout;
    this.chemicalsTabView = chemicalsTabView;
    this.container = container;
    this.searchFilterHeader = searchFilterHeader;
    this.searchFilterHeaderText = searchFilterHeaderText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChemicalsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches, so the returned root is the layout's ConstraintLayout rather than
   * parent. Passing attachToParent true with a null parent throws NullPointerException at addView.
   */
  @NonNull
  public static FragmentChemicalsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_chemicals_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Order matters only for reporting: the first absent view in this sequence is the one named in
   * the exception.
   */
  @NonNull
  public static FragmentChemicalsListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so a break leaves it naming the view that was not found.
    missingId: {
      id = R.id.chemicals_item_list;
      RecyclerView chemicalsItemList = ViewBindings.findChildViewById(rootView, id);
      if (chemicalsItemList == null) {
        break missingId;
      }

      id = R.id.chemicals_list_view;
      LinearLayout chemicalsListView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalsListView == null) {
        break missingId;
      }

      id = R.id.chemicals_progress;
      LinearLayout chemicalsProgress = ViewBindings.findChildViewById(rootView, id);
      if (chemicalsProgress == null) {
        break missingId;
      }

      id = R.id.chemicals_tab_layout;
      TabLayout chemicalsTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (chemicalsTabLayout == null) {
        break missingId;
      }

      id = R.id.chemicals_tab_view;
      LinearLayout chemicalsTabView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalsTabView == null) {
        break missingId;
      }

      // A rootView that is not a ConstraintLayout fails here with ClassCastException, not with the
      // missing-view message.
      ConstraintLayout container = (ConstraintLayout) rootView;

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

      return new FragmentChemicalsListBinding((ConstraintLayout) rootView, chemicalsItemList,
          chemicalsListView, chemicalsProgress, chemicalsTabLayout, chemicalsTabView, container,
          searchFilterHeader, searchFilterHeaderText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the package-qualified resource name looked up from id, so only the
    // first missing view is reported even if several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
