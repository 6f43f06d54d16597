/*
 * Binds the fragment_date_range_details layout, which holds two SingleDateAndTimePicker views and
 * a TabLayout under a LinearLayout root. Callers inflate through either overload or pass an
 * existing tree to bind. bind resolves the end picker, the start picker and the tab layout, in
 * that order. All three must exist; otherwise the first absent id is named in a
 * NullPointerException and no binding is returned.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.tabs.TabLayout;

public final class FragmentDateRangeDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * endDatePicker and startDatePicker share a type, so the constructor relies on argument position
   * alone to tell them apart.
   */
  @NonNull
  public final SingleDateAndTimePicker endDatePicker;

  @NonNull
  public final SingleDateAndTimePicker startDatePicker;

  @NonNull
  public final TabLayout tabLayoutDateRange;

  /**
   * The parameter order is end picker, start picker, tab layout, and bind passes them in the same
   * order. Swapping the two pickers would compile without error.
   */
  private FragmentDateRangeDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull SingleDateAndTimePicker endDatePicker,
      @NonNull SingleDateAndTimePicker startDatePicker, @NonNull TabLayout tabLayoutDateRange) {
    this.rootView = rootView;
    this.endDatePicker = endDatePicker;
    this.startDatePicker = startDatePicker;
    this.tabLayoutDateRange = tabLayoutDateRange;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDateRangeDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDateRangeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_date_range_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDateRangeDetailsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The end picker is checked before the start picker, so if both are missing the message
      // names end_date_picker.
      id = R.id.end_date_picker;
      SingleDateAndTimePicker endDatePicker = ViewBindings.findChildViewById(rootView, id);
      if (endDatePicker == null) {
        break missingId;
      }

      id = R.id.start_date_picker;
      SingleDateAndTimePicker startDatePicker = ViewBindings.findChildViewById(rootView, id);
      if (startDatePicker == null) {
        break missingId;
      }

      id = R.id.tab_layout_date_range;
      TabLayout tabLayoutDateRange = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutDateRange == null) {
        break missingId;
      }

      return new FragmentDateRangeDetailsBinding((LinearLayout) rootView, endDatePicker,
          startDatePicker, tabLayoutDateRange);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
