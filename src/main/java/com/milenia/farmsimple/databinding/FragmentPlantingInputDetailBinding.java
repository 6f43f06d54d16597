/*
 * Wraps the planting input detail layout, rooted in a ScrollView, in an object with typed
 * references to its twelve named child views: four EditTexts, seven TextViews and one
 * LinearLayout. inflate builds the layout and hands its root to bind, while bind can also be
 * called on a view that already exists. bind looks up each child in turn and, at the first one
 * absent, throws a NullPointerException naming that id. An instance exists only after every lookup
 * has succeeded, so its public fields are never null.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentPlantingInputDetailBinding implements ViewBinding {
  /**
   * Private; getRoot exposes it with the ScrollView type so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText applicationRateEditText;

  @NonNull
  public final TextView applicationRateUnitsTextView;

  @NonNull
  public final TextView estimatedTankCoverageTextView;

  @NonNull
  public final TextView estimatedTotalRequiredTextView;

  @NonNull
  public final TextView inputCategory;

  @NonNull
  public final TextView inputCategoryType;

  @NonNull
  public final LinearLayout seedConversionLayout;

  @NonNull
  public final EditText seedConversionRateEditText;

  @NonNull
  public final TextView seedConversionRateUnitsTextView;

  @NonNull
  public final EditText tankBinCapacityEditText;

  @NonNull
  public final TextView tankBinCapacityUnitsTextView;

  @NonNull
  public final EditText tankBinNameEditText;

  /**
   * Only bind calls this, after checking each view, so the non-null annotations hold for every
   * object created.
   */
  private FragmentPlantingInputDetailBinding(@NonNull ScrollView rootView,
      @NonNull EditText applicationRateEditText, @NonNull TextView applicationRateUnitsTextView,
      @NonNull TextView estimatedTankCoverageTextView,
      @NonNull TextView estimatedTotalRequiredTextView, @NonNull TextView inputCategory,
      @NonNull TextView inputCategoryType, @NonNull LinearLayout seedConversionLayout,
      @NonNull EditText seedConversionRateEditText,
      @NonNull TextView seedConversionRateUnitsTextView, @NonNull EditText tankBinCapacityEditText,
      @NonNull TextView tankBinCapacityUnitsTextView, @NonNull EditText tankBinNameEditText) {
    this.rootView = rootView;
    this.applicationRateEditText = applicationRateEditText;
    this.applicationRateUnitsTextView = applicationRateUnitsTextView;
    this.estimatedTankCoverageTextView = estimatedTankCoverageTextView;
    this.estimatedTotalRequiredTextView = estimatedTotalRequiredTextView;
    this.inputCategory = inputCategory;
    this.inputCategoryType = inputCategoryType;
    this.seedConversionLayout = seedConversionLayout;
    this.seedConversionRateEditText = seedConversionRateEditText;
    this.seedConversionRateUnitsTextView = seedConversionRateUnitsTextView;
    this.tankBinCapacityEditText = tankBinCapacityEditText;
    this.tankBinCapacityUnitsTextView = tankBinCapacityUnitsTextView;
    this.tankBinNameEditText = tankBinNameEditText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlantingInputDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so root layout attributes
    // have no container to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlantingInputDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false in the inflater call; attaching, if asked for, happens through
    // addView below so the root can be handed to bind in either case.
    View root = inflater.inflate(R.layout.fragment_planting_input_detail, parent, false);
    // A true flag needs a non-null parent; otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlantingInputDetailBinding bind(@NonNull View rootView) {
    // Always assigned before each lookup, so when a lookup fails and control breaks out, it
    // identifies exactly that view for the message below.
    int id;
    // Each null result jumps out of this block to the throw at the end; if every lookup succeeds,
    // the return inside it is reached instead.
    missingId: {
      id = R.id.application_rate_edit_text;
      EditText applicationRateEditText = ViewBindings.findChildViewById(rootView, id);
      if (applicationRateEditText == null) {
        break missingId;
      }

      id = R.id.application_rate_units_text_view;
      TextView applicationRateUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (applicationRateUnitsTextView == null) {
        break missingId;
      }

      id = R.id.estimated_tank_coverage_text_view;
      TextView estimatedTankCoverageTextView = ViewBindings.findChildViewById(rootView, id);
      if (estimatedTankCoverageTextView == null) {
        break missingId;
      }

      id = R.id.estimated_total_required_text_view;
      TextView estimatedTotalRequiredTextView = ViewBindings.findChildViewById(rootView, id);
      if (estimatedTotalRequiredTextView == null) {
        break missingId;
      }

      id = R.id.input_category;
      TextView inputCategory = ViewBindings.findChildViewById(rootView, id);
      if (inputCategory == null) {
        break missingId;
      }

      id = R.id.input_category_type;
      TextView inputCategoryType = ViewBindings.findChildViewById(rootView, id);
      if (inputCategoryType == null) {
        break missingId;
      }

      id = R.id.seed_conversion_layout;
      // The found view must really be a LinearLayout; the assignment casts it, so another class
      // under this id throws ClassCastException rather than breaking out.
      LinearLayout seedConversionLayout = ViewBindings.findChildViewById(rootView, id);
      if (seedConversionLayout == null) {
        break missingId;
      }

      id = R.id.seed_conversion_rate_edit_text;
      EditText seedConversionRateEditText = ViewBindings.findChildViewById(rootView, id);
      if (seedConversionRateEditText == null) {
        break missingId;
      }

      id = R.id.seed_conversion_rate_units_text_view;
      TextView seedConversionRateUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (seedConversionRateUnitsTextView == null) {
        break missingId;
      }

      id = R.id.tank_bin_capacity_edit_text;
      EditText tankBinCapacityEditText = ViewBindings.findChildViewById(rootView, id);
      if (tankBinCapacityEditText == null) {
        break missingId;
      }

      id = R.id.tank_bin_capacity_units_text_view;
      TextView tankBinCapacityUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (tankBinCapacityUnitsTextView == null) {
        break missingId;
      }

      id = R.id.tank_bin_name_edit_text;
      EditText tankBinNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (tankBinNameEditText == null) {
        break missingId;
      }

      // The unchecked ScrollView cast means bind accepts only a ScrollView root; any other root
      // fails here after all twelve children were found.
      return new FragmentPlantingInputDetailBinding((ScrollView) rootView,
          applicationRateEditText, applicationRateUnitsTextView, estimatedTankCoverageTextView,
          estimatedTotalRequiredTextView, inputCategory, inputCategoryType, seedConversionLayout,
          seedConversionRateEditText, seedConversionRateUnitsTextView, tankBinCapacityEditText,
          tankBinCapacityUnitsTextView, tankBinNameEditText);
    }
    // For example, if the tank bin name lookup was the one that failed, id still holds that view's
    // id and the message ends with its entry name, id/tank_bin_name_edit_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
