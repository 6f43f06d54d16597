/*
 * Binds the views of the spray-log list layout. inflate builds the hierarchy from
 * R.layout.fragment_spraylog_list and hands its root to bind, which looks up each required child
 * by ID and stores it in a final field. The root must be a ConstraintLayout, and it is exposed
 * both through getRoot() and as the container field. Lookups run in a fixed order and stop at the
 * first missing view, which is reported by resource name in a NullPointerException, so an instance
 * exists only when every field is non-null.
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
 * Every field is final and set once in the constructor, so each instance stays tied to the one
 * view hierarchy it was built from.
 */
public final class FragmentSpraylogListBinding implements ViewBinding {
  /**
   * Same object as container; it is kept private so callers reach it through getRoot(), which the
   * ViewBinding interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final LinearLayout searchFilterHeader;

  @NonNull
  public final TextView searchFilterHeaderText;

  @NonNull
  public final RecyclerView searchFilterList;

  @NonNull
  public final RecyclerView sprayLogList;

  @NonNull
  public final LinearLayout sprayLogsListView;

  @NonNull
  public final LinearLayout sprayLogsProgress;

  @NonNull
  public final LinearLayout sprayLogsTabView;

  @NonNull
  public final TabLayout spraylogsTabLayout;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FragmentSpraylogListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull LinearLayout searchFilterHeader,
      @NonNull TextView searchFilterHeaderText, @NonNull RecyclerView searchFilterList,
      @NonNull RecyclerView sprayLogList, @NonNull LinearLayout sprayLogsListView,
      @NonNull LinearLayout sprayLogsProgress, @NonNull LinearLayout sprayLogsTabView,
      @NonNull TabLayout spraylogsTabLayout) {
    this.rootView = rootView;
    this.container = container;
    this.searchFilterHeader = searchFilterHeader;
    this.searchFilterHeaderText = searchFilterHeaderText;
    this.searchFilterList = searchFilterList;
    this.sprayLogList = sprayLogList;
    this.sprayLogsListView = sprayLogsListView;
    this.sprayLogsProgress = sprayLogsProgress;
    this.sprayLogsTabView = sprayLogsTabView;
    this.spraylogsTabLayout = spraylogsTabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSpraylogListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root's
    // layout_ attributes are not applied until a caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpraylogListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. false keeps
    // the root detached, and attaching is done by hand below, so bind always receives the layout's
    // own root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_spraylog_list, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpraylogListBinding bind(@NonNull View rootView) {
    // The root is itself the container view. This cast runs before any lookup and throws
    // ClassCastException if the layout's root is not a ConstraintLayout.
    ConstraintLayout container = (ConstraintLayout) rootView;

    int id;
    // Each step writes its ID to id before searching, so when a null result breaks out of the
    // block, id still names the view that was missing. For example, if search_filter_header_text
    // is absent, searchFilterList is never looked up and the error names
    // search_filter_header_text.
    missingId: {
      id = R.id.search_filter_header;
      // findChildViewById searches the hierarchy under rootView, and its result is cast to the
      // declared type. A view with this ID but an unrelated class therefore fails with
      // ClassCastException instead of taking the missing-view path.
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

      id = R.id.sprayLogList;
      RecyclerView sprayLogList = ViewBindings.findChildViewById(rootView, id);
      if (sprayLogList == null) {
        break missingId;
      }

      id = R.id.spray_logs_list_view;
      LinearLayout sprayLogsListView = ViewBindings.findChildViewById(rootView, id);
      if (sprayLogsListView == null) {
        break missingId;
      }

      id = R.id.spray_logs_progress;
      LinearLayout sprayLogsProgress = ViewBindings.findChildViewById(rootView, id);
      if (sprayLogsProgress == null) {
        break missingId;
      }

      id = R.id.spray_logs_tab_view;
      LinearLayout sprayLogsTabView = ViewBindings.findChildViewById(rootView, id);
      if (sprayLogsTabView == null) {
        break missingId;
      }

      id = R.id.spraylogsTabLayout;
      TabLayout spraylogsTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (spraylogsTabLayout == null) {
        break missingId;
      }

      return new FragmentSpraylogListBinding((ConstraintLayout) rootView, container,
          searchFilterHeader, searchFilterHeaderText, searchFilterList, sprayLogList,
          sprayLogsListView, sprayLogsProgress, sprayLogsTabView, spraylogsTabLayout);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/entry name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
