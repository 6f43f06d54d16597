/*
 * Wraps the leave-detail layout in typed references. inflate builds the view tree from
 * R.layout.activity_leave_detail and hands its root to bind, which looks up twelve child views by
 * id and passes them to the private constructor. Callers use getRoot as the content view and the
 * public fields to read or fill the pickers, notes, spinner, checkbox and labels. bind either
 * returns an instance with every field set or throws; it never returns a partly filled one.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityLeaveDetailBinding implements ViewBinding {
  /**
   * Root of the inflated tree, reachable only through getRoot. It is typed ConstraintLayout
   * because bind casts the root to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final NumberPicker leaveHourPicker;

  @NonNull
  public final NumberPicker leaveMinutesPicker;

  @NonNull
  public final EditText leaveNotes;

  @NonNull
  public final Spinner leaveTypeSpinner;

  @NonNull
  public final CheckBox noTime;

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
  public final TextView workdayStatus;

  @NonNull
  public final TextView workdayStatusIndicator;

  /**
   * Called only from bind, after every lookup has succeeded, so no argument is null. All fields
   * are final and are set once here.
   */
  private ActivityLeaveDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull NumberPicker leaveHourPicker, @NonNull NumberPicker leaveMinutesPicker,
      @NonNull EditText leaveNotes, @NonNull Spinner leaveTypeSpinner, @NonNull CheckBox noTime,
      @NonNull ImageView userImage, @NonNull TextView userName, @NonNull TextView userPermissions,
      @NonNull LinearLayout userView, @NonNull TextView workdayDate,
      @NonNull TextView workdayStatus, @NonNull TextView workdayStatusIndicator) {
    this.rootView = rootView;
    this.leaveHourPicker = leaveHourPicker;
    this.leaveMinutesPicker = leaveMinutesPicker;
    this.leaveNotes = leaveNotes;
    this.leaveTypeSpinner = leaveTypeSpinner;
    this.noTime = noTime;
    this.userImage = userImage;
    this.userName = userName;
    this.userPermissions = userPermissions;
    this.userView = userView;
    this.workdayDate = workdayDate;
    this.workdayStatus = workdayStatus;
    this.workdayStatusIndicator = workdayStatusIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params from a parent.
   * This is the usual form for setContentView.
   */
  @NonNull
  public static ActivityLeaveDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes attachToRoot false, so a given parent only supplies layout params, and then attaches
   * the root itself with addView. attachToParent true needs a non-null parent, or addView throws a
   * NullPointerException.
   */
  @NonNull
  public static ActivityLeaveDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_leave_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also wraps a tree inflated elsewhere, provided it contains all twelve ids and its root is a
   * ConstraintLayout; any other root type makes the cast at the return throw ClassCastException.
   */
  @NonNull
  public static ActivityLeaveDetailBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so when several views are
      // missing only the earliest one in this sequence is reported.
      id = R.id.leave_hour_picker;
      NumberPicker leaveHourPicker = ViewBindings.findChildViewById(rootView, id);
      if (leaveHourPicker == null) {
        break missingId;
      }

      id = R.id.leave_minutes_picker;
      NumberPicker leaveMinutesPicker = ViewBindings.findChildViewById(rootView, id);
      if (leaveMinutesPicker == null) {
        break missingId;
      }

      id = R.id.leave_notes;
      EditText leaveNotes = ViewBindings.findChildViewById(rootView, id);
      if (leaveNotes == null) {
        break missingId;
      }

      id = R.id.leave_type_spinner;
      Spinner leaveTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (leaveTypeSpinner == null) {
        break missingId;
      }

      // Trace: if no_time is absent, the four lookups above succeed and id stays R.id.no_time. The
      // message then becomes "Missing required view with ID: " followed by a name of the form
      // package:id/no_time.
      id = R.id.no_time;
      CheckBox noTime = ViewBindings.findChildViewById(rootView, id);
      if (noTime == null) {
        break missingId;
      }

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

      return new ActivityLeaveDetailBinding((ConstraintLayout) rootView, leaveHourPicker,
          leaveMinutesPicker, leaveNotes, leaveTypeSpinner, noTime, userImage, userName,
          userPermissions, userView, workdayDate, workdayStatus, workdayStatusIndicator);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
