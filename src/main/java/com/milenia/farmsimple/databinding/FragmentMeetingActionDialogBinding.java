package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Binding for fragment_meeting_action_dialog.xml. bind requires a LinearLayout root, and all four
 * IDs must be present below it.
 */
public final class FragmentMeetingActionDialogBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;  // Root layout of the dialog

    @NonNull
    public final EditText actionEditText;  // EditText for entering the action description

    @NonNull
    public final TextView assignedTextView;  // TextView for displaying who is assigned the action

    @NonNull
    public final TextView dueDateTextView;  // TextView for displaying the due date of the action

    @NonNull
    public final EditText issueEditText;  // EditText for entering details of the issue

    // Constructor to bind the layout views
    private FragmentMeetingActionDialogBinding(
            @NonNull LinearLayout rootView,
            @NonNull EditText actionEditText,
            @NonNull TextView assignedTextView,
            @NonNull TextView dueDateTextView,
            @NonNull EditText issueEditText
    ) {
        this.rootView = rootView;
        this.actionEditText = actionEditText;
        this.assignedTextView = assignedTextView;
        this.dueDateTextView = dueDateTextView;
        this.issueEditText = issueEditText;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {  // Method to return the root layout of the dialog
        return rootView;
    }

    // Static method to inflate the layout of the dialog
    @NonNull
    public static FragmentMeetingActionDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, no LayoutParams are generated for the root, so its layout_*
        // attributes are ignored until it is attached.
        return inflate(inflater, null, false);
    }

    // Static method to inflate the layout of the dialog with optional parent and attachToParent flag
    @NonNull
    public static FragmentMeetingActionDialogBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false so the returned view is the LinearLayout root that bind
        // casts.
        View root = inflater.inflate(R.layout.fragment_meeting_action_dialog, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    // Method to bind the views in the layout to their corresponding fields
    @NonNull
    public static FragmentMeetingActionDialogBinding bind(@NonNull View rootView) {
        int id;
        // Any failed lookup breaks to the throw below with id still set to that ID, so the first
        // missing view in this order is reported.
        missingId: {
            // Bind the action EditText
            id = R.id.action_edit_text;
            EditText actionEditText = ViewBindings.findChildViewById(rootView, id);
            if (actionEditText == null) {
                break missingId;
            }

            // Bind the assigned TextView
            id = R.id.assigned_text_view;
            TextView assignedTextView = ViewBindings.findChildViewById(rootView, id);
            if (assignedTextView == null) {
                break missingId;
            }

            // Bind the due date TextView
            id = R.id.due_date_text_view;
            TextView dueDateTextView = ViewBindings.findChildViewById(rootView, id);
            if (dueDateTextView == null) {
                break missingId;
            }

            // Bind the issue EditText
            id = R.id.issue_edit_text;
            EditText issueEditText = ViewBindings.findChildViewById(rootView, id);
            if (issueEditText == null) {
                break missingId;
            }

            // Return a new instance of the binding class with all views bound
            return new FragmentMeetingActionDialogBinding(
                    (LinearLayout) rootView,
                    actionEditText,
                    assignedTextView,
                    dueDateTextView,
                    issueEditText
            );
        }
        // If any view is missing, throw an exception
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view fails here at bind time rather than leaving a null field. The cast below
        // runs only after every lookup succeeds.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
