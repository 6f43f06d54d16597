/*
 * Connects the fragment_select_job_category layout to code through a holder with its sectioned
 * RecyclerView and a Spinner. The path is inflate, then bind. bind either returns a holder with
 * both fields set or throws, naming the first id it could not find.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentSelectJobCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView jobCategorySectionedList;

  @NonNull
  public final Spinner jobCategorySpinner;

  private FragmentSelectJobCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView jobCategorySectionedList, @NonNull Spinner jobCategorySpinner) {
    this.rootView = rootView;
    this.jobCategorySectionedList = jobCategorySectionedList;
    this.jobCategorySpinner = jobCategorySpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectJobCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned unattached and without layout params derived
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectJobCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_select_job_category, parent, false);
    if (attachToParent) {
      // This runs only after inflating with attachToRoot false, so the root is added exactly once.
      // parent must be non-null on this path.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectJobCategoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.job_category_sectioned_list;
      RecyclerView jobCategorySectionedList = ViewBindings.findChildViewById(rootView, id);
      if (jobCategorySectionedList == null) {
        break missingId;
      }

      id = R.id.jobCategorySpinner;
      // The Spinner is checked second, so a missing list is reported first even when both are
      // absent.
      Spinner jobCategorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (jobCategorySpinner == null) {
        break missingId;
      }

      // The root type is unchecked until here, so a layout whose root is not a LinearLayout throws
      // ClassCastException only after both children were found.
      return new FragmentSelectJobCategoryBinding((LinearLayout) rootView, jobCategorySectionedList,
          jobCategorySpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
