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
 * A view binding class for the layout file fragment_equipment_inspection_list.xml. This class
 * has references to views defined in the layout.
 */
public final class FragmentEquipmentInspectionListBinding implements ViewBinding {
  /**
   * Layout root. The same object is also exposed as container.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same view as rootView. bind takes it from the root, so it has no id check of its
   * own.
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

  /**
   * Private, so only bind creates instances. All child views passed in have passed their null
   * checks, and rootView and container are the same object.
   */
  private FragmentEquipmentInspectionListBinding(@NonNull ConstraintLayout rootView,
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

  /**
   * Inflate a new instance of this DataBinding class, using the given LayoutInflater.
   *
   * @param inflater LayoutInflater to use for inflation
   */
  @NonNull
  public static FragmentEquipmentInspectionListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into layout params. The caller's
    // later addView decides the sizing.
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new instance of this DataBinding class. For fragments, ListFragment, or
   * RecyclerView adapters, set attachToRoot to false. For non-RecyclerView item layouts, set parent
   * to null and attachToRoot to false.
   *
   * @param inflater LayoutInflater to use for inflation
   * @param parent View to link to the DataBinding as its parent
   * @param attachToRoot if true, parent is to be the parent of this DataBinding
   */
  @NonNull
  public static FragmentEquipmentInspectionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Attaching is done by hand below, because an attaching inflate returns the parent rather than
    // the ConstraintLayout root. A true attachToRoot with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_equipment_inspection_list, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bind views of this DataBinding class. This is mostly used if the View is already inflated. You
   * probably want {@link #inflate(LayoutInflater)} instead.
   *
   * @param rootView Already inflated view
   */
  @NonNull
  public static FragmentEquipmentInspectionListBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      // This cast runs before any lookup. A root that is not a ConstraintLayout throws
      // ClassCastException without ever reaching the missing-id message.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // Child lookups run in field order, and the first id with no matching descendant is the one
      // reported.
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

      // Reached only after all eight child lookups found their views.
      return new FragmentEquipmentInspectionListBinding((ConstraintLayout) rootView, container,
          jobList, jobsListView, jobsProgress, jobsTabLayout, jobsTabView, searchFilterHeader,
          searchFilterHeaderText, searchFilterList);
    }
    // The resource name carries package, type and entry, so the message points at the layout id
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
