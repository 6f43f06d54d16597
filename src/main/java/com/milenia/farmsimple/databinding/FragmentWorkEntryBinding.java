/*
 * Wraps the work entry layout, whose root is a LinearLayout, exposing two time pickers,
 * previous-day and next-day checkboxes, a date, status labels, notes, and containers for farms and
 * work type. The inflate overloads create the layout and pass its root to bind. bind must find all
 * twelve children by id in a fixed order, or it throws naming the first that is missing. Unlike
 * some bindings, no field is filled from the root itself, so the root is reachable only through
 * getRoot.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentWorkEntryBinding implements ViewBinding {
  /**
   * Root of the layout; it has no public alias, so callers reach it only via getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * startTimePicker and endTimePicker are separate views; the binding imposes no ordering between
   * their times.
   */
  @NonNull
  public final TimePicker endTimePicker;

  @NonNull
  public final LinearLayout farmsContainer;

  @NonNull
  public final TextView farmsTextView;

  /**
   * nextDay and prevDay are independent CheckBoxes, so nothing here prevents both being checked at
   * once.
   */
  @NonNull
  public final CheckBox nextDay;

  @NonNull
  public final CheckBox prevDay;

  @NonNull
  public final TimePicker startTimePicker;

  @NonNull
  public final LinearLayout workTypeContainer;

  @NonNull
  public final TextView workTypeTextView;

  @NonNull
  public final TextView workdayDate;

  /**
   * Editable notes field; reading it returns the current user text, not the text at bind time.
   */
  @NonNull
  public final EditText workdayNotes;

  @NonNull
  public final TextView workdayStatus;

  @NonNull
  public final TextView workdayStatusIndicator;

  /**
   * bind is the only caller, and it passes views it has already checked for null.
   */
  private FragmentWorkEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TimePicker endTimePicker, @NonNull LinearLayout farmsContainer,
      @NonNull TextView farmsTextView, @NonNull CheckBox nextDay, @NonNull CheckBox prevDay,
      @NonNull TimePicker startTimePicker, @NonNull LinearLayout workTypeContainer,
      @NonNull TextView workTypeTextView, @NonNull TextView workdayDate,
      @NonNull EditText workdayNotes, @NonNull TextView workdayStatus,
      @NonNull TextView workdayStatusIndicator) {
    this.rootView = rootView;
    this.endTimePicker = endTimePicker;
    this.farmsContainer = farmsContainer;
    this.farmsTextView = farmsTextView;
    this.nextDay = nextDay;
    this.prevDay = prevDay;
    this.startTimePicker = startTimePicker;
    this.workTypeContainer = workTypeContainer;
    this.workTypeTextView = workTypeTextView;
    this.workdayDate = workdayDate;
    this.workdayNotes = workdayNotes;
    this.workdayStatus = workdayStatus;
    this.workdayStatusIndicator = workdayStatusIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's XML layout_ attributes yield no layout params until
    // the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attaching happens by addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_work_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkEntryBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // Every lookup sets id first, so after a break id identifies the missing view exactly.
    missingId: {
      id = R.id.end_time_picker;
      // findChildViewById looks among descendants of rootView, not rootView itself, and returns
      // null if nothing has the id.
      TimePicker endTimePicker = ViewBindings.findChildViewById(rootView, id);
      if (endTimePicker == null) {
        break missingId;
      }

      id = R.id.farms_container;
      LinearLayout farmsContainer = ViewBindings.findChildViewById(rootView, id);
      if (farmsContainer == null) {
        break missingId;
      }

      id = R.id.farms_text_view;
      TextView farmsTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmsTextView == null) {
        break missingId;
      }

      id = R.id.next_day;
      CheckBox nextDay = ViewBindings.findChildViewById(rootView, id);
      if (nextDay == null) {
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

      id = R.id.work_type_container;
      LinearLayout workTypeContainer = ViewBindings.findChildViewById(rootView, id);
      if (workTypeContainer == null) {
        break missingId;
      }

      id = R.id.work_type_text_view;
      TextView workTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (workTypeTextView == null) {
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

      // The only cast of the root in this method. A root that is not a LinearLayout throws
      // ClassCastException only after all twelve lookups have succeeded.
      return new FragmentWorkEntryBinding((LinearLayout) rootView, endTimePicker, farmsContainer,
          farmsTextView, nextDay, prevDay, startTimePicker, workTypeContainer, workTypeTextView,
          workdayDate, workdayNotes, workdayStatus, workdayStatusIndicator);
    }
    // Converts the id into a name of the form package:id/workday_notes for the exception,
    // reporting only the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
