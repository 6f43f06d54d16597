/*
 * Binds the activity_other_assets layout: three RecyclerViews, three text views and a floating
 * action button, exposed as public final fields. Callers get an instance from either inflate
 * overload or from bind on an existing root. bind resolves the seven views by ID in alphabetical
 * order of their fields and fails with a NullPointerException naming the first one it cannot find.
 * The binding keeps no state apart from these view references.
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

/**
 * Implements ViewBinding, so getRoot gives the layout's root to callers that only know that
 * interface.
 */
public final class ActivityOtherAssetsBinding implements ViewBinding {
  /**
   * Private and returned through getRoot. Its CoordinatorLayout type comes from the cast in bind.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView checklistTemplatesList;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TextView noChecklistTemplatesTextView;

  @NonNull
  public final TextView noNozzlesTextView;

  @NonNull
  public final TextView noWaterLicencesTextView;

  @NonNull
  public final RecyclerView nozzlesList;

  @NonNull
  public final RecyclerView waterLicencesList;

  /**
   * Private, so instances exist only after bind has found every required view.
   */
  private ActivityOtherAssetsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView checklistTemplatesList, @NonNull FloatingActionButton fab,
      @NonNull TextView noChecklistTemplatesTextView, @NonNull TextView noNozzlesTextView,
      @NonNull TextView noWaterLicencesTextView, @NonNull RecyclerView nozzlesList,
      @NonNull RecyclerView waterLicencesList) {
    this.rootView = rootView;
    this.checklistTemplatesList = checklistTemplatesList;
    this.fab = fab;
    this.noChecklistTemplatesTextView = noChecklistTemplatesTextView;
    this.noNozzlesTextView = noNozzlesTextView;
    this.noWaterLicencesTextView = noWaterLicencesTextView;
    this.nozzlesList = nozzlesList;
    this.waterLicencesList = waterLicencesList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOtherAssetsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the root is neither attached nor given parent
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOtherAssetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. The view handed to bind is always the layout
    // root, and attachment, if asked for, happens in the next step.
    View root = inflater.inflate(R.layout.activity_other_assets, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws for a missing view, a root attached in the previous step stays in the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityOtherAssetsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any check below skips the return and lands on the error code, with id holding
    // the ID that was not found.
    missingId: {
      id = R.id.checklist_templates_list;
      // findChildViewById searches within rootView's hierarchy for a view with this ID and returns
      // null when none matches, which the check below turns into a jump out of the block.
      RecyclerView checklistTemplatesList = ViewBindings.findChildViewById(rootView, id);
      if (checklistTemplatesList == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.no_checklist_templates_text_view;
      TextView noChecklistTemplatesTextView = ViewBindings.findChildViewById(rootView, id);
      if (noChecklistTemplatesTextView == null) {
        break missingId;
      }

      id = R.id.no_nozzles_text_view;
      TextView noNozzlesTextView = ViewBindings.findChildViewById(rootView, id);
      if (noNozzlesTextView == null) {
        break missingId;
      }

      id = R.id.no_water_licences_text_view;
      TextView noWaterLicencesTextView = ViewBindings.findChildViewById(rootView, id);
      if (noWaterLicencesTextView == null) {
        break missingId;
      }

      id = R.id.nozzles_list;
      RecyclerView nozzlesList = ViewBindings.findChildViewById(rootView, id);
      if (nozzlesList == null) {
        break missingId;
      }

      id = R.id.water_licences_list;
      RecyclerView waterLicencesList = ViewBindings.findChildViewById(rootView, id);
      if (waterLicencesList == null) {
        break missingId;
      }

      // Reached only when all seven views were found. The cast requires the layout root to be a
      // CoordinatorLayout and throws a ClassCastException otherwise.
      return new ActivityOtherAssetsBinding((CoordinatorLayout) rootView, checklistTemplatesList,
          fab, noChecklistTemplatesTextView, noNozzlesTextView, noWaterLicencesTextView, nozzlesList,
          waterLicencesList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If only nozzles_list is absent, the five lookups before it succeed and the message ends with
    // the resource name of R.id.nozzles_list; water_licences_list is never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
