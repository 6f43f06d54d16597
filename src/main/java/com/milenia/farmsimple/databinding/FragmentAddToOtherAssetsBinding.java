/*
 * Binds the other-assets layout's three buttons. inflate builds
 * R.layout.fragment_add_to_other_assets and hands the root to bind. bind resolves the buttons by
 * ID in a fixed order and returns a binding that holds them with the LinearLayout root. The first
 * missing ID stops the lookup and is reported in a NullPointerException, so no binding with a null
 * button is created.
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

public final class FragmentAddToOtherAssetsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addChecklistTemplateButton;

  @NonNull
  public final Button addNozzleButton;

  @NonNull
  public final Button addWaterLicenceButton;

  private FragmentAddToOtherAssetsBinding(@NonNull LinearLayout rootView,
      @NonNull Button addChecklistTemplateButton, @NonNull Button addNozzleButton,
      @NonNull Button addWaterLicenceButton) {
    this.rootView = rootView;
    this.addChecklistTemplateButton = addChecklistTemplateButton;
    this.addNozzleButton = addNozzleButton;
    this.addWaterLicenceButton = addWaterLicenceButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddToOtherAssetsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no container layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddToOtherAssetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the view is added at most once, by the addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_add_to_other_assets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddToOtherAssetsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // id tracks the current lookup. If add_nozzle_button is missing, the checklist lookup
      // passes, the nozzle lookup breaks, and the message names add_nozzle_button.
      id = R.id.add_checklist_template_button;
      Button addChecklistTemplateButton = ViewBindings.findChildViewById(rootView, id);
      if (addChecklistTemplateButton == null) {
        break missingId;
      }

      id = R.id.add_nozzle_button;
      Button addNozzleButton = ViewBindings.findChildViewById(rootView, id);
      if (addNozzleButton == null) {
        break missingId;
      }

      id = R.id.add_water_licence_button;
      Button addWaterLicenceButton = ViewBindings.findChildViewById(rootView, id);
      if (addWaterLicenceButton == null) {
        break missingId;
      }

      // Reached only when all three buttons were found. The cast requires a LinearLayout root,
      // otherwise ClassCastException.
      return new FragmentAddToOtherAssetsBinding((LinearLayout) rootView,
          addChecklistTemplateButton, addNozzleButton, addWaterLicenceButton);
    }
    // id still holds the failed lookup's ID here, and it is turned into a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
