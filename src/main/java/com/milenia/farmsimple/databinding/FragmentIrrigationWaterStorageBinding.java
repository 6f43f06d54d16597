/*
 * Binds a ScrollView-rooted layout to twelve typed view references: three editable fields, two
 * LinearLayout containers and seven text views. An instance comes only from bind, which either of
 * the inflate overloads also reaches. Bind walks the required ids in a fixed order, stores each
 * match in a local, and passes them all to the private constructor once every lookup has
 * succeeded. A missing view instead ends the walk and raises a NullPointerException carrying that
 * view's resource name. No field changes after construction.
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

public final class FragmentIrrigationWaterStorageBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView calculateEstimatedTotalTextView;

  @NonNull
  public final EditText estimatedTotalEditText;

  @NonNull
  public final TextView estimatedTotalUnitsTextView;

  @NonNull
  public final EditText finishHeightEditText;

  @NonNull
  public final TextView finishHeightUnitsTextView;

  /**
   * Typed as LinearLayout, so the layout must declare a LinearLayout under this id, and the height
   * edit text and units text can be reached both through this field and through their own fields.
   */
  @NonNull
  public final LinearLayout finishHeightView;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final TextView slopeFactorTextView;

  @NonNull
  public final EditText startHeightEditText;

  @NonNull
  public final TextView startHeightUnitsTextView;

  /**
   * Same container rule as the finish height view; toggling visibility on one of these containers
   * affects everything nested inside it.
   */
  @NonNull
  public final LinearLayout startHeightView;

  @NonNull
  public final TextView surfaceAreaTextView;

  /**
   * Takes all twelve children plus the root in the same order bind finds them. Adding a view means
   * changing the fields, this signature, the assignments and bind together.
   */
  private FragmentIrrigationWaterStorageBinding(@NonNull ScrollView rootView,
      @NonNull TextView calculateEstimatedTotalTextView,
      @NonNull EditText estimatedTotalEditText, @NonNull TextView estimatedTotalUnitsTextView,
      @NonNull EditText finishHeightEditText, @NonNull TextView finishHeightUnitsTextView,
      @NonNull LinearLayout finishHeightView, @NonNull TextView nameTextView,
      @NonNull TextView slopeFactorTextView, @NonNull EditText startHeightEditText,
      @NonNull TextView startHeightUnitsTextView, @NonNull LinearLayout startHeightView,
      @NonNull TextView surfaceAreaTextView) {
    this.rootView = rootView;
    this.calculateEstimatedTotalTextView = calculateEstimatedTotalTextView;
    this.estimatedTotalEditText = estimatedTotalEditText;
    this.estimatedTotalUnitsTextView = estimatedTotalUnitsTextView;
    this.finishHeightEditText = finishHeightEditText;
    this.finishHeightUnitsTextView = finishHeightUnitsTextView;
    this.finishHeightView = finishHeightView;
    this.nameTextView = nameTextView;
    this.slopeFactorTextView = slopeFactorTextView;
    this.startHeightEditText = startHeightEditText;
    this.startHeightUnitsTextView = startHeightUnitsTextView;
    this.startHeightView = startHeightView;
    this.surfaceAreaTextView = surfaceAreaTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView, not any inner container, so attaching it displays the whole form.
    return rootView;
  }

  @NonNull
  public static FragmentIrrigationWaterStorageBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a parent. The root's own layout params from the layout file
    // are then not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIrrigationWaterStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false yields layout params sized for that parent while still
    // returning the ScrollView itself for bind to cast.
    View root = inflater.inflate(R.layout.fragment_irrigation_water_storage, parent, false);
    if (attachToParent) {
      // The view is added only on request, and only after full inflation, so bind always works on
      // the finished tree.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIrrigationWaterStorageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each step overwrites id before its lookup. After a break, id is exactly the lookup that
      // failed, and lookups after it are never tried.
      id = R.id.calculate_estimated_total_text_view;
      TextView calculateEstimatedTotalTextView = ViewBindings.findChildViewById(rootView, id);
      if (calculateEstimatedTotalTextView == null) {
        break missingId;
      }

      id = R.id.estimated_total_edit_text;
      EditText estimatedTotalEditText = ViewBindings.findChildViewById(rootView, id);
      if (estimatedTotalEditText == null) {
        break missingId;
      }

      id = R.id.estimated_total_units_text_view;
      TextView estimatedTotalUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (estimatedTotalUnitsTextView == null) {
        break missingId;
      }

      id = R.id.finish_height_edit_text;
      EditText finishHeightEditText = ViewBindings.findChildViewById(rootView, id);
      if (finishHeightEditText == null) {
        break missingId;
      }

      id = R.id.finish_height_units_text_view;
      TextView finishHeightUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (finishHeightUnitsTextView == null) {
        break missingId;
      }

      id = R.id.finish_height_view;
      // If this id exists on a view that is not a LinearLayout, the generic return is cast on
      // assignment and throws ClassCastException instead of reaching the null check.
      LinearLayout finishHeightView = ViewBindings.findChildViewById(rootView, id);
      if (finishHeightView == null) {
        break missingId;
      }

      id = R.id.name_text_view;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.slope_factor_text_view;
      TextView slopeFactorTextView = ViewBindings.findChildViewById(rootView, id);
      if (slopeFactorTextView == null) {
        break missingId;
      }

      id = R.id.start_height_edit_text;
      EditText startHeightEditText = ViewBindings.findChildViewById(rootView, id);
      if (startHeightEditText == null) {
        break missingId;
      }

      id = R.id.start_height_units_text_view;
      TextView startHeightUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (startHeightUnitsTextView == null) {
        break missingId;
      }

      id = R.id.start_height_view;
      LinearLayout startHeightView = ViewBindings.findChildViewById(rootView, id);
      if (startHeightView == null) {
        break missingId;
      }

      id = R.id.surface_area_text_view;
      TextView surfaceAreaTextView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceAreaTextView == null) {
        break missingId;
      }

      // Only reached after all twelve lookups succeeded. The ScrollView cast is the last check and
      // can still fail if the layout root is another type.
      return new FragmentIrrigationWaterStorageBinding((ScrollView) rootView,
          calculateEstimatedTotalTextView, estimatedTotalEditText, estimatedTotalUnitsTextView,
          finishHeightEditText, finishHeightUnitsTextView, finishHeightView, nameTextView,
          slopeFactorTextView, startHeightEditText, startHeightUnitsTextView, startHeightView,
          surfaceAreaTextView);
    }
    // For example, with only the slope factor text view missing, the first seven lookups pass and
    // id holds R.id.slope_factor_text_view. The exception then names that resource, and the
    // lookups from start height onward are never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
