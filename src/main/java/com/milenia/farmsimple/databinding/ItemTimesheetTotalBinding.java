/*
 * Wraps the item_timesheet_total layout, whose only required child is one TextView, held as
 * timesheetTotalHours next to the root LinearLayout. inflate builds the tree and passes its root
 * to bind. bind looks up that child and throws if it is absent, so a returned instance always has
 * both views set.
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

public final class ItemTimesheetTotalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView timesheetTotalHours;

  private ItemTimesheetTotalBinding(@NonNull LinearLayout rootView,
      @NonNull TextView timesheetTotalHours) {
    this.rootView = rootView;
    this.timesheetTotalHours = timesheetTotalHours;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimesheetTotalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimesheetTotalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned View is this layout's root; parent only supplies
    // layout params here, and attaching is done below.
    View root = inflater.inflate(R.layout.item_timesheet_total, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTimesheetTotalBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    missingId: {
      id = R.id.timesheet_total_hours;
      TextView timesheetTotalHours = ViewBindings.findChildViewById(rootView, id);
      if (timesheetTotalHours == null) {
        break missingId;
      }

      // Casting requires the inflated root to be a LinearLayout.
      return new ItemTimesheetTotalBinding((LinearLayout) rootView, timesheetTotalHours);
    }
    // With a single lookup, this path means timesheet_total_hours was not found under rootView;
    // its resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
