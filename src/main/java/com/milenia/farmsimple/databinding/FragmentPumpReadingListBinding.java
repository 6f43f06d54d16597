/*
 * Binds the pump reading list layout to typed fields. inflate builds the view tree from
 * R.layout.fragment_pump_reading_list and hands it to bind. bind looks up each required child by
 * ID and passes them all to the private constructor. Every field is final and set once, so an
 * instance holds views from a single root, a ConstraintLayout that is also exposed as container.
 * If any required child is absent, bind throws rather than returning a partly filled binding.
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

public final class FragmentPumpReadingListBinding implements ViewBinding {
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

  private FragmentPumpReadingListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull RecyclerView jobList,
      @NonNull LinearLayout jobsListView, @NonNull LinearLayout jobsProgress,
      @NonNull TabLayout jobsTabLayout, @NonNull LinearLayout jobsTabView,
      @NonNull LinearLayout searchFilterHeader, @NonNull TextView searchFilterHeaderText,
      @NonNull RecyclerView searchFilterList) {
    // Reached only from bind, which has already confirmed that every view argument was found.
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
  public static FragmentPumpReadingListBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPumpReadingListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, although parent still lets it build layout params
    // for the root; attaching happens through addView only when requested. When attachToParent is
    // true, parent must be non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_pump_reading_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPumpReadingListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the first view
    // that was not found, and the later views are never searched.
    missingId: {
      // This cast runs before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException even when every child exists.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.jobList;
      // findChildViewById searches the views under the root for the ID and returns null when none
      // matches, which is what triggers the break.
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

      return new FragmentPumpReadingListBinding((ConstraintLayout) rootView, container, jobList,
          jobsListView, jobsProgress, jobsTabLayout, jobsTabView, searchFilterHeader,
          searchFilterHeaderText, searchFilterList);
    }
    // Example: if jobList exists but jobs_list_view does not, id holds R.id.jobs_list_view, and
    // the message ends with its resource name in package:type/entry form,
    // com.milenia.farmsimple:id/jobs_list_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
