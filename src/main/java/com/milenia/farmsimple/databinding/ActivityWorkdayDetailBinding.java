/*
 * Maps the fifteen views of the workday detail layout to final fields: two NumberPickers, two
 * TimePickers, three CheckBoxes, a user section with image, name, permissions and its
 * LinearLayout, and date, notes, status and status indicator views. The inflate methods create the
 * tree from R.layout.activity_workday_detail and forward its root to bind. bind searches each id
 * in declaration order and throws on the first absent view, so the private constructor is only
 * reached with fifteen non-null views. The binding holds references and keeps no state of its own;
 * reading or setting picker and checkbox values is left to the code using the fields.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityWorkdayDetailBinding implements ViewBinding {
  /**
   * Root of the tree; getRoot returns it, and every public field below is a view inside it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final NumberPicker breaksHourPicker;

  @NonNull
  public final NumberPicker breaksMinutesPicker;

  @NonNull
  public final TimePicker endTimePicker;

  @NonNull
  public final CheckBox nextDay;

  @NonNull
  public final CheckBox noBreaks;

  @NonNull
  public final CheckBox prevDay;

  @NonNull
  public final TimePicker startTimePicker;

  @NonNull
  public final ImageView userImage;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userPermissions;

  @NonNull
  public final LinearLayout userView;

  @NonNull
  public final TextView workdayDate;

  @NonNull
  public final EditText workdayNotes;

  @NonNull
  public final TextView workdayStatus;

  @NonNull
  public final TextView workdayStatusIndicator;

  /**
   * Stores the fifteen views exactly in the order bind passes them; several parameters share a
   * type, so swapping two NumberPickers, TimePickers or CheckBoxes here would compile and quietly
   * bind the wrong widget.
   */
  private ActivityWorkdayDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull NumberPicker breaksHourPicker, @NonNull NumberPicker breaksMinutesPicker,
      @NonNull TimePicker endTimePicker, @NonNull CheckBox nextDay, @NonNull CheckBox noBreaks,
      @NonNull CheckBox prevDay, @NonNull TimePicker startTimePicker, @NonNull ImageView userImage,
      @NonNull TextView userName, @NonNull TextView userPermissions,
      @NonNull LinearLayout userView, @NonNull TextView workdayDate,
      @NonNull EditText workdayNotes, @NonNull TextView workdayStatus,
      @NonNull TextView workdayStatusIndicator) {
    this.rootView = rootView;
    this.breaksHourPicker = breaksHourPicker;
    this.breaksMinutesPicker = breaksMinutesPicker;
    this.endTimePicker = endTimePicker;
    this.nextDay = nextDay;
    this.noBreaks = noBreaks;
    this.prevDay = prevDay;
    this.startTimePicker = startTimePicker;
    this.userImage = userImage;
    this.userName = userName;
    this.userPermissions = userPermissions;
    this.userView = userView;
    this.workdayDate = workdayDate;
    this.workdayNotes = workdayNotes;
    this.workdayStatus = workdayStatus;
    this.workdayStatusIndicator = workdayStatusIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWorkdayDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, leaving the returned tree unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWorkdayDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps root as the layout root rather than parent, which
    // bind needs for its lookups and its cast.
    View root = inflater.inflate(R.layout.activity_workday_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWorkdayDetailBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow the field order from breaks_hour_picker to workday_status_indicator; each
    // null breaks out with id still naming the view being searched for.
    missingId: {
      id = R.id.breaks_hour_picker;
      NumberPicker breaksHourPicker = ViewBindings.findChildViewById(rootView, id);
      if (breaksHourPicker == null) {
        break missingId;
      }

      id = R.id.breaks_minutes_picker;
      NumberPicker breaksMinutesPicker = ViewBindings.findChildViewById(rootView, id);
      if (breaksMinutesPicker == null) {
        break missingId;
      }

      id = R.id.end_time_picker;
      TimePicker endTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (endTimePicker == null) {
        break missingId;
      }

      id = R.id.next_day;
      CheckBox nextDay = ViewBindings.findChildViewById(rootView, id);
      if (nextDay == null) {
        break missingId;
      }

      id = R.id.no_breaks;
      CheckBox noBreaks = ViewBindings.findChildViewById(rootView, id);
      if (noBreaks == null) {
        break missingId;
      }

      id = R.id.prev_day;
      CheckBox prevDay = ViewBindings.findChildViewById(rootView, id);
      if (prevDay == null) {
        break missingId;
      }

      id = R.id.start_time_picker;
      TimePicker startTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (startTimePicker == null) {
        break missingId;
      }

      // The ids mix naming styles, with userImage, userName and userPermissions beside user_view,
      // and each must match the layout's id exactly or bind throws for it.
      id = R.id.userImage;
      ImageView userImage = ViewBindings.findChildViewById(rootView, id);
      if (userImage == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.userPermissions;
      TextView userPermissions = ViewBindings.findChildViewById(rootView, id);
      if (userPermissions == null) {
        break missingId;
      }

      id = R.id.user_view;
      LinearLayout userView = ViewBindings.findChildViewById(rootView, id);
      if (userView == null) {
        break missingId;
      }

      id = R.id.workday_date;
      TextView workdayDate = ViewBindings.findChildViewById(rootView, id);
      if (workdayDate == null) {
        break missingId;
      }

      id = R.id.workday_notes;
      EditText workdayNotes = ViewBindings.findChildViewById(rootView, id);
      if (workdayNotes == null) {
        break missingId;
      }

      id = R.id.workday_status;
      TextView workdayStatus = ViewBindings.findChildViewById(rootView, id);
      if (workdayStatus == null) {
        break missingId;
      }

      id = R.id.workday_status_indicator;
      TextView workdayStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (workdayStatusIndicator == null) {
        break missingId;
      }

      // Only reached when all fifteen lookups succeeded; the cast to ConstraintLayout throws
      // ClassCastException for any other root type.
      return new ActivityWorkdayDetailBinding((ConstraintLayout) rootView, breaksHourPicker,
          breaksMinutesPicker, endTimePicker, nextDay, noBreaks, prevDay, startTimePicker, userImage,
          userName, userPermissions, userView, workdayDate, workdayNotes, workdayStatus,
          workdayStatusIndicator);
    }
    // Example: a layout lacking prev_day fails after the two NumberPickers, end_time_picker,
    // next_day and no_breaks were found; the message carries prev_day's resource name, and the
    // remaining nine views are not searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
