/*
 * Binds the item_timesheet_day layout to typed fields: a LinearLayout row with three text views
 * for an activity, a day and hours. inflate builds the tree and bind resolves the children by ID.
 * bind throws a NullPointerException naming the first one that is missing.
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

public final class ItemTimesheetDayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activitySelectItem;

  @NonNull
  public final TextView timesheetDay;

  @NonNull
  public final TextView timesheetHours;

  private ItemTimesheetDayBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activitySelectItem, @NonNull TextView timesheetDay,
      @NonNull TextView timesheetHours) {
    this.rootView = rootView;
    this.activitySelectItem = activitySelectItem;
    this.timesheetDay = timesheetDay;
    this.timesheetHours = timesheetHours;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimesheetDayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimesheetDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this layout's root, not the parent.
    View root = inflater.inflate(R.layout.item_timesheet_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTimesheetDayBinding bind(@NonNull View rootView) {
    // Tracks which ID is being looked up, so the failure path after the block can name it.
    int id;
    missingId: {
      id = R.id.activity_select_item;
      TextView activitySelectItem = ViewBindings.findChildViewById(rootView, id);
      if (activitySelectItem == null) {
        break missingId;
      }

      id = R.id.timesheet_day;
      TextView timesheetDay = ViewBindings.findChildViewById(rootView, id);
      if (timesheetDay == null) {
        break missingId;
      }

      // Checked last, so the message names timesheet_hours only when the other two were found.
      id = R.id.timesheet_hours;
      TextView timesheetHours = ViewBindings.findChildViewById(rootView, id);
      if (timesheetHours == null) {
        break missingId;
      }

      // Reached only when all three children exist; the root must be a LinearLayout for the cast.
      return new ItemTimesheetDayBinding((LinearLayout) rootView, activitySelectItem, timesheetDay,
          timesheetHours);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Uses the ID from the lookup that broke out, such as activity_select_item if the first lookup
    // fails.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
