/*
 * Gives typed access to six views in a ScrollView-rooted layout: two editable fields and four text
 * views. Callers get an instance through inflate or bind. Inflate creates the view tree and
 * optionally adds it to a parent before handing the root to bind. Bind finds each child in a fixed
 * order and throws a NullPointerException for the first one that is absent. The binding keeps no
 * state beyond these final references, and getRoot returns the same root object that bind
 * received.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentIrrigationRainEquivalentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView calculateEstimatedTotalTextView;

  @NonNull
  public final EditText estimatedTotalEditText;

  @NonNull
  public final TextView estimatedTotalUnitsTextView;

  @NonNull
  public final EditText rainAmountEditText;

  @NonNull
  public final TextView rainAmountUnitsTextView;

  @NonNull
  public final TextView totalAreaTextView;

  private FragmentIrrigationRainEquivalentBinding(@NonNull ScrollView rootView,
      @NonNull TextView calculateEstimatedTotalTextView,
      @NonNull EditText estimatedTotalEditText, @NonNull TextView estimatedTotalUnitsTextView,
      @NonNull EditText rainAmountEditText, @NonNull TextView rainAmountUnitsTextView,
      @NonNull TextView totalAreaTextView) {
    this.rootView = rootView;
    this.calculateEstimatedTotalTextView = calculateEstimatedTotalTextView;
    this.estimatedTotalEditText = estimatedTotalEditText;
    this.estimatedTotalUnitsTextView = estimatedTotalUnitsTextView;
    this.rainAmountEditText = rainAmountEditText;
    this.rainAmountUnitsTextView = rainAmountUnitsTextView;
    this.totalAreaTextView = totalAreaTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // The object returned here is the view passed to bind, so it is the tree a fragment or
    // activity should display for these field references to stay live.
    return rootView;
  }

  @NonNull
  public static FragmentIrrigationRainEquivalentBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no container and not attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIrrigationRainEquivalentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false whatever attachToParent says. This keeps the returned view
    // equal to the layout's ScrollView root, which bind casts later.
    View root = inflater.inflate(R.layout.fragment_irrigation_rain_equivalent, parent, false);
    if (attachToParent) {
      // A true flag requires a non-null parent, otherwise this call throws before any binding is
      // made.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIrrigationRainEquivalentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The lookups run in this fixed sequence and stop at the first failure. When several views
      // are missing, only the earliest one in this sequence is named.
      id = R.id.calculate_estimated_total_text_view;
      // findChildViewById searches the root's descendants. A view with this id but a type other
      // than TextView would throw ClassCastException on assignment rather than take the null
      // branch.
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

      id = R.id.rain_amount_edit_text;
      EditText rainAmountEditText = ViewBindings.findChildViewById(rootView, id);
      if (rainAmountEditText == null) {
        break missingId;
      }

      id = R.id.rain_amount_units_text_view;
      TextView rainAmountUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (rainAmountUnitsTextView == null) {
        break missingId;
      }

      id = R.id.total_area_text_view;
      TextView totalAreaTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalAreaTextView == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null, which upholds the NonNull contract on
      // every field.
      return new FragmentIrrigationRainEquivalentBinding((ScrollView) rootView,
          calculateEstimatedTotalTextView, estimatedTotalEditText, estimatedTotalUnitsTextView,
          rainAmountEditText, rainAmountUnitsTextView, totalAreaTextView);
    }
    // getResourceName turns the numeric id into its package:type/entry form. If the rain amount
    // field is missing, the message names the rain amount edit text id rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
