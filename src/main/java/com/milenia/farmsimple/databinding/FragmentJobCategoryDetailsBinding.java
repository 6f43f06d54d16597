/*
 * Wraps a ScrollView-rooted layout holding a RecyclerView and a ProgressBar, exposing both as
 * final typed fields. Either inflate overload creates the tree and hands it to bind. Bind finds
 * the two children in order and builds the binding only if both exist. Otherwise it throws a
 * NullPointerException naming the first absent id.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentJobCategoryDetailsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RecyclerView jobLinkList;

  @NonNull
  public final ProgressBar jobLinksProgressBar;

  private FragmentJobCategoryDetailsBinding(@NonNull ScrollView rootView,
      @NonNull RecyclerView jobLinkList, @NonNull ProgressBar jobLinksProgressBar) {
    this.rootView = rootView;
    this.jobLinkList = jobLinkList;
    this.jobLinksProgressBar = jobLinksProgressBar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentJobCategoryDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so nothing is attached and no container layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentJobCategoryDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so the returned root is the layout's own ScrollView; attachment, if
    // requested, happens by hand below.
    View root = inflater.inflate(R.layout.fragment_job_category_details, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentJobCategoryDetailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.job_link_list;
      // If the list view is absent, the progress bar is never looked up and the error names the
      // list id.
      RecyclerView jobLinkList = ViewBindings.findChildViewById(rootView, id);
      if (jobLinkList == null) {
        break missingId;
      }

      id = R.id.job_links_progress_bar;
      ProgressBar jobLinksProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (jobLinksProgressBar == null) {
        break missingId;
      }

      // The root cast comes after both lookups, so a non-ScrollView root fails with
      // ClassCastException only once both children exist.
      return new FragmentJobCategoryDetailsBinding((ScrollView) rootView, jobLinkList,
          jobLinksProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
