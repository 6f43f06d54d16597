/*
 * Gives typed access to the four TextViews of the item_activity_shifts layout, whose root must be
 * a LinearLayout. inflate builds the view tree and hands it to bind, which finds every child by id
 * in a fixed order and fails on the first one absent, so a returned instance always has all four
 * fields set. The fields are final, so one instance stays tied to one inflated view tree, and
 * binding a different tree means calling bind again.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemActivityShiftsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activitySelectShift;

  @NonNull
  public final TextView activityShiftSubtitle1;

  @NonNull
  public final TextView activityShiftSubtitle2;

  @NonNull
  public final TextView activityShiftTitle;

  private ItemActivityShiftsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activitySelectShift, @NonNull TextView activityShiftSubtitle1,
      @NonNull TextView activityShiftSubtitle2, @NonNull TextView activityShiftTitle) {
    this.rootView = rootView;
    this.activitySelectShift = activitySelectShift;
    this.activityShiftSubtitle1 = activityShiftSubtitle1;
    this.activityShiftSubtitle2 = activityShiftSubtitle2;
    this.activityShiftTitle = activityShiftTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActivityShiftsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActivityShiftsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the new layout root itself rather than parent, which is
    // what bind needs.
    View root = inflater.inflate(R.layout.item_activity_shifts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActivityShiftsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      // Lookups run in this order; if activity_select_shift and activity_shift_title were both
      // absent, only activity_select_shift would be named, because the first break skips the rest.
      id = R.id.activity_select_shift;
      TextView activitySelectShift = ViewBindings.findChildViewById(rootView, id);
      if (activitySelectShift == null) {
        break missingId;
      }

      id = R.id.activity_shift_subtitle1;
      TextView activityShiftSubtitle1 = ViewBindings.findChildViewById(rootView, id);
      if (activityShiftSubtitle1 == null) {
        break missingId;
      }

      id = R.id.activity_shift_subtitle2;
      TextView activityShiftSubtitle2 = ViewBindings.findChildViewById(rootView, id);
      if (activityShiftSubtitle2 == null) {
        break missingId;
      }

      id = R.id.activity_shift_title;
      TextView activityShiftTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityShiftTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ItemActivityShiftsBinding((LinearLayout) rootView, activitySelectShift,
          activityShiftSubtitle1, activityShiftSubtitle2, activityShiftTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
