/*
 * Binds the rain record detail layout to typed, non-null fields for a scroll container, an
 * editable rain amount, and text views for the amount's units, the date and the gauge. The inflate
 * methods create the tree and hand its root to bind. bind finds the five views by id, casts the
 * root to ConstraintLayout and stores everything in a new instance through the private
 * constructor.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityRainRecordDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final NestedScrollView nestedScrollView3;

  /**
   * The only input among the bound views; the units, date and gauge fields are plain TextViews.
   */
  @NonNull
  public final EditText rainAmountEditText;

  @NonNull
  public final TextView rainAmountUnitsTextView;

  @NonNull
  public final TextView rainDateTextView;

  @NonNull
  public final TextView rainGaugeTextView;

  private ActivityRainRecordDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull NestedScrollView nestedScrollView3, @NonNull EditText rainAmountEditText,
      @NonNull TextView rainAmountUnitsTextView, @NonNull TextView rainDateTextView,
      @NonNull TextView rainGaugeTextView) {
    this.rootView = rootView;
    this.nestedScrollView3 = nestedScrollView3;
    this.rainAmountEditText = rainAmountEditText;
    this.rainAmountUnitsTextView = rainAmountUnitsTextView;
    this.rainDateTextView = rainDateTextView;
    this.rainGaugeTextView = rainGaugeTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRainRecordDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRainRecordDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only contributes layout parameters here. Attaching follows below when requested,
    // and that needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_rain_record_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks nestedScrollView3, rain_amount_edit_text, rain_amount_units_text_view,
   * rain_date_text_view and rain_gauge_text_view in that order. The first one absent under the
   * root stops the search, and no instance is created.
   */
  @NonNull
  public static ActivityRainRecordDetailBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.nestedScrollView3;
      NestedScrollView nestedScrollView3 = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView3 == null) {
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

      id = R.id.rain_date_text_view;
      TextView rainDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (rainDateTextView == null) {
        break missingId;
      }

      id = R.id.rain_gauge_text_view;
      TextView rainGaugeTextView = ViewBindings.findChildViewById(rootView, id);
      if (rainGaugeTextView == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new ActivityRainRecordDetailBinding((ConstraintLayout) rootView, nestedScrollView3,
          rainAmountEditText, rainAmountUnitsTextView, rainDateTextView, rainGaugeTextView);
    }
    // The id from the last lookup, the one that failed, is turned into its resource name for the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
