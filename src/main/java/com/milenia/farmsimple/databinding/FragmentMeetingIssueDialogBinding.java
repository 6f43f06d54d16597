package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

// Binding class for the fragment_meeting_issue_dialog.xml layout file
// This class provides access to the views in the layout
public final class FragmentMeetingIssueDialogBinding implements ViewBinding {

    /**
     * bind casts the inflated root to LinearLayout, so changing the layout's root type breaks
     * binding with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView; // The root view of the layout, which is a LinearLayout

    @NonNull
    public final EditText descriptionEditText; // EditText for the issue description

    @NonNull
    public final EditText nameEditText; // EditText for the issue name

    // Private constructor to initialize the binding with all views
    private FragmentMeetingIssueDialogBinding(
            @NonNull LinearLayout rootView,
            @NonNull EditText descriptionEditText,
            @NonNull EditText nameEditText
    ) {
        this.rootView = rootView;
        this.descriptionEditText = descriptionEditText;
        this.nameEditText = nameEditText;
    }

    // Returns the root view of this layout (LinearLayout)
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    // Static method to inflate the layout without attaching it to a parent view
    @NonNull
    public static FragmentMeetingIssueDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root gets no LayoutParams, so its layout_* attributes are
        // ignored until it is added to a container.
        return inflate(inflater, null, false);
    }

    // Static method to inflate the layout, with the option to attach it to a parent
    @NonNull
    public static FragmentMeetingIssueDialogBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false so inflate returns the layout root itself for bind.
        View root = inflater.inflate(R.layout.fragment_meeting_issue_dialog, parent, false); // Inflate the layout
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this throws
            // NullPointerException.
            parent.addView(root); // If attachToParent is true, add the inflated view to the parent
        }
        return bind(root); // Bind the views inside the layout
    }

    // Static method to bind the views from the inflated layout to this binding object
    @NonNull
    public static FragmentMeetingIssueDialogBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks to the throw below. id still holds that ID, so the description
        // field is reported first if both are missing.
        missingId: {
            // Find the issue description EditText by its ID
            id = R.id.description_edit_text;
            EditText descriptionEditText = ViewBindings.findChildViewById(rootView, id);
            if (descriptionEditText == null) break missingId; // If missing, throw an exception

            // Find the issue name EditText by its ID
            id = R.id.name_edit_text;
            EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
            if (nameEditText == null) break missingId; // If missing, throw an exception

            // Create and return a new instance of FragmentMeetingIssueDialogBinding with all the views
            return new FragmentMeetingIssueDialogBinding(
                    (LinearLayout) rootView,
                    descriptionEditText,
                    nameEditText
            );
        }
        // If any required view is missing, throw a NullPointerException with the missing view's ID
        String missingId = rootView.getResources().getResourceName(id);
        // Both fields are required. A layout missing either one fails at bind time with its
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
