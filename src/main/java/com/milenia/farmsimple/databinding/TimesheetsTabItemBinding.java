/*
 * Gives typed access to the date, indicator and status TextViews of the timesheets_tab_item
 * layout. inflate builds the tree, and bind resolves the three children by ID, in that order,
 * before the private constructor stores them with the LinearLayout root. If any is absent, bind
 * throws instead of returning, so no instance has a null field.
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

public final class TimesheetsTabItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView timesheetTabDate;

  @NonNull
  public final TextView timesheetTabIndicator;

  @NonNull
  public final TextView timesheetTabStatus;

  private TimesheetsTabItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView timesheetTabDate, @NonNull TextView timesheetTabIndicator,
      @NonNull TextView timesheetTabStatus) {
    this.rootView = rootView;
    this.timesheetTabDate = timesheetTabDate;
    this.timesheetTabIndicator = timesheetTabIndicator;
    this.timesheetTabStatus = timesheetTabStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimesheetsTabItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimesheetsTabItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.timesheets_tab_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimesheetsTabItemBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so the failure path after the block can name the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.timesheet_tab_date;
      TextView timesheetTabDate = ViewBindings.findChildViewById(rootView, id);
      if (timesheetTabDate == null) {
        break missingId;
      }

      id = R.id.timesheet_tab_indicator;
      TextView timesheetTabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (timesheetTabIndicator == null) {
        break missingId;
      }

      id = R.id.timesheet_tab_status;
      TextView timesheetTabStatus = ViewBindings.findChildViewById(rootView, id);
      if (timesheetTabStatus == null) {
        break missingId;
      }

      return new TimesheetsTabItemBinding((LinearLayout) rootView, timesheetTabDate,
          timesheetTabIndicator, timesheetTabStatus);
    }
    // For example, if the date and indicator are found but timesheet_tab_status is not, id is
    // R.id.timesheet_tab_status here and its resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
