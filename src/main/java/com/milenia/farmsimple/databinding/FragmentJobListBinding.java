/*
 * Wraps the fragment_job_list layout with one typed field per child view. The inflate overloads
 * inflate the layout without attaching it, add it to the parent by hand if asked, and pass the
 * root to bind. bind checks each required id in turn and throws naming the first missing one. The
 * root must be a ConstraintLayout and is exposed both by getRoot and as container.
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

public final class FragmentJobListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; it is the cast root rather than a looked-up child, so no id check
   * guards it.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView jobList;

  @NonNull
  public final LinearLayout jobsListView;

  /**
   * Typed as LinearLayout rather than a progress widget, so it is shown or hidden through plain
   * View calls.
   */
  @NonNull
  public final LinearLayout jobsProgress;

  /**
   * A Material TabLayout; a view of a different class under jobsTabLayout fails with
   * ClassCastException, not with the missing-id error.
   */
  @NonNull
  public final TabLayout jobsTabLayout;

  @NonNull
  public final LinearLayout jobsTabView;

  @NonNull
  public final LinearLayout searchFilterHeader;

  @NonNull
  public final TextView searchFilterHeaderText;

  @NonNull
  public final RecyclerView searchFilterList;

  private FragmentJobListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull RecyclerView jobList,
      @NonNull LinearLayout jobsListView, @NonNull LinearLayout jobsProgress,
      @NonNull TabLayout jobsTabLayout, @NonNull LinearLayout jobsTabView,
      @NonNull LinearLayout searchFilterHeader, @NonNull TextView searchFilterHeaderText,
      @NonNull RecyclerView searchFilterList) {
    this.rootView = rootView;
    this.container = container;
    this.jobList = jobList;
    this.jobsListView = jobsListView;
    this.jobsProgress = jobsProgress;
    this.jobsTabLayout = jobsTabLayout;
    this.jobsTabView = jobsTabView;
    this.searchFilterHeader = searchFilterHeader;
    this.searchFilterHeaderText = searchFilterHeaderText;
    this.searchFilterList = searchFilterList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentJobListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentJobListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, because attaching through inflate would return the parent
    // instead of the layout root that bind needs; attachToParent true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.fragment_job_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentJobListBinding bind(@NonNull View rootView) {
    // Cast before any lookup, so a root that is not a ConstraintLayout fails with
    // ClassCastException at once, before any missing-id check runs.
    ConstraintLayout container = (ConstraintLayout) rootView;

    int id;
    missingId: {
      // Lookups run in this order and stop at the first absent id; id keeps that value for the
      // message built after the block.
      id = R.id.jobList;
      RecyclerView jobList = ViewBindings.findChildViewById(rootView, id);
      if (jobList == null) {
        break missingId;
      }

      id = R.id.jobs_list_view;
      LinearLayout jobsListView = ViewBindings.findChildViewById(rootView, id);
      if (jobsListView == null) {
        break missingId;
      }

      id = R.id.jobs_progress;
      LinearLayout jobsProgress = ViewBindings.findChildViewById(rootView, id);
      if (jobsProgress == null) {
        break missingId;
      }

      id = R.id.jobsTabLayout;
      TabLayout jobsTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (jobsTabLayout == null) {
        break missingId;
      }

      id = R.id.jobs_tab_view;
      LinearLayout jobsTabView = ViewBindings.findChildViewById(rootView, id);
      if (jobsTabView == null) {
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

      // Reached only when all eight lookups found their view; the root is cast again for the
      // rootView field.
      return new FragmentJobListBinding((ConstraintLayout) rootView, container, jobList,
          jobsListView, jobsProgress, jobsTabLayout, jobsTabView, searchFilterHeader,
          searchFilterHeaderText, searchFilterList);
    }
    // The numeric id is converted to its resource name so the thrown message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
