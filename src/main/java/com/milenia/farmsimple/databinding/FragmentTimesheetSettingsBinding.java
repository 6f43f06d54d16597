/*
 * Binds the timesheet-settings layout, a ConstraintLayout root with two editable fields for a
 * payroll email and a disclaimer and two labels for duration and start day. Both inflate methods
 * hand the new tree to bind, which finds the four children in order and throws a
 * NullPointerException naming the first one it cannot find. The binding only stores references;
 * reading and writing the settings is left to its caller.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentTimesheetSettingsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * EditText so the entered address can be read from the field; bind adds no validation to it.
     */
    @NonNull
    public final EditText payrollEmailEditText;

    @NonNull
    public final EditText timesheetDisclaimerEditText;

    @NonNull
    public final TextView timesheetDurationTextView;

    @NonNull
    public final TextView timesheetStartDayTextView;

    private FragmentTimesheetSettingsBinding(@NonNull ConstraintLayout rootView,
                                             @NonNull EditText payrollEmailEditText,
                                             @NonNull EditText timesheetDisclaimerEditText,
                                             @NonNull TextView timesheetDurationTextView,
                                             @NonNull TextView timesheetStartDayTextView) {
        this.rootView = rootView;
        this.payrollEmailEditText = payrollEmailEditText;
        this.timesheetDisclaimerEditText = timesheetDisclaimerEditText;
        this.timesheetDurationTextView = timesheetDurationTextView;
        this.timesheetStartDayTextView = timesheetStartDayTextView;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTimesheetSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root stays detached and gets no layout parameters from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTimesheetSettingsBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches, so root is the ConstraintLayout bind expects; when
        // attachToParent is true, parent must be non-null for the addView that follows.
        View root = inflater.inflate(R.layout.fragment_timesheet_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTimesheetSettingsBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its id first, so a break leaves id naming the view whose lookup
        // returned null, and the lookup order decides which one is reported.
        missingId: {
            id = R.id.payroll_email_edit_text;
            EditText payrollEmailEditText = ViewBindings.findChildViewById(rootView, id);
            if (payrollEmailEditText == null) {
                break missingId;
            }

            id = R.id.timesheet_disclaimer_edit_text;
            EditText timesheetDisclaimerEditText = ViewBindings.findChildViewById(rootView, id);
            if (timesheetDisclaimerEditText == null) {
                break missingId;
            }

            id = R.id.timesheet_duration_text_view;
            TextView timesheetDurationTextView = ViewBindings.findChildViewById(rootView, id);
            if (timesheetDurationTextView == null) {
                break missingId;
            }

            id = R.id.timesheet_start_day_text_view;
            TextView timesheetStartDayTextView = ViewBindings.findChildViewById(rootView, id);
            if (timesheetStartDayTextView == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if bind is called on a tree whose top view
            // is not a ConstraintLayout.
            return new FragmentTimesheetSettingsBinding((ConstraintLayout) rootView,
                    payrollEmailEditText, timesheetDisclaimerEditText, timesheetDurationTextView,
                    timesheetStartDayTextView);
        }
        // Reached only through a break; the resource name, for example
        // com.milenia.farmsimple:id/timesheet_start_day_text_view, goes into the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
