/*
 * Binds the human resources assets layout: a floating action button, two RecyclerViews and two
 * TextViews beneath a CoordinatorLayout root. Each inflate overload ends in bind, which finds each
 * child by id in field order. It builds the holder if all are present, or throws with the name of
 * the first absent id. The private constructor sets the final fields once.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityHumanResourcesAssetsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final RecyclerView inductionTemplatesList;

  @NonNull
  public final TextView noInductionTemplatesTextView;

  @NonNull
  public final TextView noWorkTypesTextView;

  @NonNull
  public final RecyclerView workTypesList;

  /**
   * Only bind calls this, after confirming each of the five views is non-null.
   */
  private ActivityHumanResourcesAssetsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull RecyclerView inductionTemplatesList,
      @NonNull TextView noInductionTemplatesTextView, @NonNull TextView noWorkTypesTextView,
      @NonNull RecyclerView workTypesList) {
    this.rootView = rootView;
    this.fab = fab;
    this.inductionTemplatesList = inductionTemplatesList;
    this.noInductionTemplatesTextView = noInductionTemplatesTextView;
    this.noWorkTypesTextView = noWorkTypesTextView;
    this.workTypesList = workTypesList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHumanResourcesAssetsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHumanResourcesAssetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the layout root, not the parent. attachToParent
    // is handled by the addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_human_resources_assets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Called after any attach, so a failed lookup leaves the root already added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityHumanResourcesAssetsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it for the error.
    int id;
    missingId: {
      id = R.id.fab;
      // The lookup covers only the root's descendants, and each result is cast to the declared
      // type, so a view of another type under this id throws a ClassCastException.
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      // When fab is present but this list is missing, id is R.id.induction_templates_list at the
      // break, and that name appears in the exception.
      id = R.id.induction_templates_list;
      RecyclerView inductionTemplatesList = ViewBindings.findChildViewById(rootView, id);
      if (inductionTemplatesList == null) {
        break missingId;
      }

      id = R.id.no_induction_templates_text_view;
      TextView noInductionTemplatesTextView = ViewBindings.findChildViewById(rootView, id);
      if (noInductionTemplatesTextView == null) {
        break missingId;
      }

      id = R.id.no_work_types_text_view;
      TextView noWorkTypesTextView = ViewBindings.findChildViewById(rootView, id);
      if (noWorkTypesTextView == null) {
        break missingId;
      }

      id = R.id.work_types_list;
      RecyclerView workTypesList = ViewBindings.findChildViewById(rootView, id);
      if (workTypesList == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a CoordinatorLayout.
      return new ActivityHumanResourcesAssetsBinding((CoordinatorLayout) rootView, fab,
          inductionTemplatesList, noInductionTemplatesTextView, noWorkTypesTextView, workTypesList);
    }
    // Only a break reaches this line; getResourceName gives the package-qualified name of the last
    // id tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
