/*
 * Holds typed references to the soil test list layout, whose root is a ConstraintLayout: two
 * RecyclerViews, a TabLayout, several LinearLayout sections and a header label. inflate builds
 * R.layout.fragment_soil_test_list and passes the root to bind. bind resolves eight child IDs in
 * order and throws a NullPointerException naming the first missing one. The field container is the
 * root itself, so no lookup can fail for it.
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

public final class FragmentSoilTestListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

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

  /**
   * Receives container and rootView as the same object, since bind passes the root for both.
   */
  private FragmentSoilTestListBinding(@NonNull ConstraintLayout rootView,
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
  public static FragmentSoilTestListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSoilTestListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching means the returned view is the ConstraintLayout rather than the
    // parent, which bind needs for its cast; the parent still sets the root's layout parameters.
    View root = inflater.inflate(R.layout.fragment_soil_test_list, parent, false);
    // Attaching needs a non-null parent; with parent null, this line throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSoilTestListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Taken by casting before any lookup, so a root that is not a ConstraintLayout fails at once
      // with a ClassCastException, before any ID is checked.
      ConstraintLayout container = (ConstraintLayout) rootView;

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
      // The assignment fixes the expected type, so a view with this ID of another class surfaces
      // as a ClassCastException, not as the missing-ID error below.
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

      return new FragmentSoilTestListBinding((ConstraintLayout) rootView, container, jobList,
          jobsListView, jobsProgress, jobsTabLayout, jobsTabView, searchFilterHeader,
          searchFilterHeaderText, searchFilterList);
    }
    // Reached only by a break, with id naming the first absent view. For example, if jobList and
    // jobs_list_view exist but jobs_progress does not, the message ends with the resource name of
    // R.id.jobs_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
