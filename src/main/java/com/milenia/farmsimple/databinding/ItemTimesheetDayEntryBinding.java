/*
 * Wraps the item_timesheet_day_entry layout so its three TextView children can be reached as typed
 * fields instead of by repeated id lookups. The inflate overloads build the view tree from the
 * layout and hand its root to bind. bind finds each child by id and, only if all three exist,
 * creates the instance holding them beside the root LinearLayout. Every field is final, so an
 * instance stays tied to the one view tree it was bound to.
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

public final class ItemTimesheetDayEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dayHoursTextView;

  @NonNull
  public final TextView daySelectItem;

  @NonNull
  public final TextView dayTimeRangeTextView;

  private ItemTimesheetDayEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dayHoursTextView, @NonNull TextView daySelectItem,
      @NonNull TextView dayTimeRangeTextView) {
    this.rootView = rootView;
    this.dayHoursTextView = dayHoursTextView;
    this.daySelectItem = daySelectItem;
    this.dayTimeRangeTextView = dayTimeRangeTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimesheetDayEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimesheetDayEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the call returns the layout's own root, not parent;
    // parent is still passed so the root gets layout params suited to that container.
    View root = inflater.inflate(R.layout.item_timesheet_day_entry, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is then called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere, as long as it came from this layout.
   */
  @NonNull
  public static ItemTimesheetDayEntryBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    missingId: {
      id = R.id.day_hours_text_view;
      TextView dayHoursTextView = ViewBindings.findChildViewById(rootView, id);
      if (dayHoursTextView == null) {
        break missingId;
      }

      id = R.id.day_select_item;
      TextView daySelectItem = ViewBindings.findChildViewById(rootView, id);
      if (daySelectItem == null) {
        break missingId;
      }

      id = R.id.day_time_range_text_view;
      TextView dayTimeRangeTextView = ViewBindings.findChildViewById(rootView, id);
      if (dayTimeRangeTextView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new ItemTimesheetDayEntryBinding((LinearLayout) rootView, dayHoursTextView,
          daySelectItem, dayTimeRangeTextView);
    }
    // Only reached through a break, so id still holds the lookup that returned null; for example,
    // if day_select_item is absent, its resource name is reported even though day_hours_text_view
    // was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
