/*
 * Wraps the fragment_qualifications_list layout in a typed holder: inflate builds the view tree
 * and hands its root to bind, and bind looks up each required child by id and passes them all to
 * the private constructor. The resulting object only holds references, and its public final fields
 * point at views inside the one tree that getRoot returns. A layout lacking any of the looked-up
 * ids, or whose root is not a ConstraintLayout, makes bind throw rather than return a partial
 * holder.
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

public final class FragmentQualificationsListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, because bind casts the root itself to fill this field instead of
   * searching for a child, so callers can reach the root through a public field as well as through
   * getRoot.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView jobList;

  @NonNull
  public final LinearLayout jobsListView;

  @NonNull
  public final LinearLayout jobsProgress;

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

  private FragmentQualificationsListBinding(@NonNull ConstraintLayout rootView,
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
  public static FragmentQualificationsListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflater has no container to build the root's layout params from,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQualificationsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is left to the next lines, so this returns the inflated root itself rather than
    // the parent. Passing attachToParent true with a null parent fails at addView with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_qualifications_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQualificationsListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of another type throws ClassCastException
      // ahead of any missing-id check.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.jobList;
      // Each id is stored in id before its lookup, so a break leaves id naming the view that
      // failed. A view found under the id but of another class fails the typed assignment with
      // ClassCastException instead.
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

      // Reached only when all eight lookups succeeded. rootView is cast again because the
      // constructor takes the root and container as separate arguments.
      return new FragmentQualificationsListBinding((ConstraintLayout) rootView, container, jobList,
          jobsListView, jobsProgress, jobsTabLayout, jobsTabView, searchFilterHeader,
          searchFilterHeaderText, searchFilterList);
    }
    // getResourceName gives the full name for the message, e.g.
    // "com.milenia.farmsimple:id/jobList".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported, in the lookup order above, and its resource name is
    // appended to the fixed message text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
