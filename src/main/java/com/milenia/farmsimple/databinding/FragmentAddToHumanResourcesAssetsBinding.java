/*
 * Binds the human-resources assets layout. inflate builds
 * R.layout.fragment_add_to_human_resources_assets, and bind looks up two buttons and two
 * LinearLayout containers by ID beneath the root. A binding is returned only when all four are
 * present, and it keeps them in final fields next to the LinearLayout root. If any is missing,
 * bind throws a NullPointerException naming the first missing ID in lookup order.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentAddToHumanResourcesAssetsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addInductionTemplateButton;

  /**
   * A LinearLayout; the lookup result is cast on assignment in bind, so a view of a different type
   * under this ID throws ClassCastException there.
   */
  @NonNull
  public final LinearLayout addInductionTemplateLayout;

  @NonNull
  public final Button addWorkTypeButton;

  @NonNull
  public final LinearLayout addWorkTypeLayout;

  private FragmentAddToHumanResourcesAssetsBinding(@NonNull LinearLayout rootView,
      @NonNull Button addInductionTemplateButton,
      @NonNull LinearLayout addInductionTemplateLayout, @NonNull Button addWorkTypeButton,
      @NonNull LinearLayout addWorkTypeLayout) {
    this.rootView = rootView;
    this.addInductionTemplateButton = addInductionTemplateButton;
    this.addInductionTemplateLayout = addInductionTemplateLayout;
    this.addWorkTypeButton = addWorkTypeButton;
    this.addWorkTypeLayout = addWorkTypeLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddToHumanResourcesAssetsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is unattached and the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddToHumanResourcesAssetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent provides layout params without attaching; the explicit addView does the attaching and
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_add_to_human_resources_assets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddToHumanResourcesAssetsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // id is set before each lookup so the failing one is reported. For example, a missing
      // add_work_type_button passes the first two checks and breaks on the third.
      id = R.id.add_induction_template_button;
      Button addInductionTemplateButton = ViewBindings.findChildViewById(rootView, id);
      if (addInductionTemplateButton == null) {
        break missingId;
      }

      id = R.id.add_induction_template_layout;
      LinearLayout addInductionTemplateLayout = ViewBindings.findChildViewById(rootView, id);
      if (addInductionTemplateLayout == null) {
        break missingId;
      }

      id = R.id.add_work_type_button;
      Button addWorkTypeButton = ViewBindings.findChildViewById(rootView, id);
      if (addWorkTypeButton == null) {
        break missingId;
      }

      id = R.id.add_work_type_layout;
      LinearLayout addWorkTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (addWorkTypeLayout == null) {
        break missingId;
      }

      // The cast expects a LinearLayout root; any other root type throws ClassCastException.
      return new FragmentAddToHumanResourcesAssetsBinding((LinearLayout) rootView,
          addInductionTemplateButton, addInductionTemplateLayout, addWorkTypeButton,
          addWorkTypeLayout);
    }
    // Converts the last attempted ID to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
