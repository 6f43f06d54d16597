/*
 * Gives typed access to the twelve child views of the activity_water_licence_detail layout under a
 * ConstraintLayout root: edit texts, text views, a RecyclerView, a ProgressBar, a ScrollView and a
 * LinearLayout. Views flow one way. An inflate method builds the tree and hands its root to bind,
 * or a caller passes an existing root to bind directly. bind looks up each child by ID in a fixed
 * order. It either returns a binding with every field set or throws, naming the first ID it could
 * not find.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityWaterLicenceDetailBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView addFile;

    @NonNull
    public final ProgressBar addFileProgressBar;

    @NonNull
    public final EditText catchmentEditText;

    @NonNull
    public final EditText entitlementEditText;

    @NonNull
    public final TextView entitlementUnitsTextView;

    /**
     * The binding only finds this RecyclerView and sets no adapter or LayoutManager. Without them
     * the list shows no rows.
     */
    @NonNull
    public final RecyclerView filesList;

    @NonNull
    public final EditText licenceClassEditText;

    @NonNull
    public final EditText licenceNoEditText;

    /**
     * Typed as ScrollView, so the view with ID linearLayout must be a ScrollView or bind fails.
     */
    @NonNull
    public final ScrollView linearLayout;

    @NonNull
    public final EditText nameEditText;

    @NonNull
    public final EditText notesEditText;

    @NonNull
    public final LinearLayout waterLicenceFilesView;

    /**
     * Reachable only through bind, which calls it after every view has been found, so no field is
     * ever null.
     */
    private ActivityWaterLicenceDetailBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView addFile, @NonNull ProgressBar addFileProgressBar,
            @NonNull EditText catchmentEditText, @NonNull EditText entitlementEditText,
            @NonNull TextView entitlementUnitsTextView, @NonNull RecyclerView filesList,
            @NonNull EditText licenceClassEditText, @NonNull EditText licenceNoEditText,
            @NonNull ScrollView linearLayout, @NonNull EditText nameEditText,
            @NonNull EditText notesEditText, @NonNull LinearLayout waterLicenceFilesView) {
        this.rootView = rootView;
        this.addFile = addFile;
        this.addFileProgressBar = addFileProgressBar;
        this.catchmentEditText = catchmentEditText;
        this.entitlementEditText = entitlementEditText;
        this.entitlementUnitsTextView = entitlementUnitsTextView;
        this.filesList = filesList;
        this.licenceClassEditText = licenceClassEditText;
        this.licenceNoEditText = licenceNoEditText;
        this.linearLayout = linearLayout;
        this.nameEditText = nameEditText;
        this.notesEditText = notesEditText;
        this.waterLicenceFilesView = waterLicenceFilesView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the same view bind received, now typed as ConstraintLayout.
        return rootView;
    }

    @NonNull
    public static ActivityWaterLicenceDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching, so the caller adds getRoot() to a
        // window or container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWaterLicenceDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so LayoutInflater returns the layout root, which bind
        // needs. The parent only shapes the root's layout params, and addView below attaches the
        // root when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_water_licence_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWaterLicenceDetailBinding bind(@NonNull View rootView) {
        // Look up each required child view; the first missing one is reported by its ID.
        int id;
        // A lookup that returns null breaks to the code after this block, where id still holds the
        // last ID tried. When all twelve views are found the block returns, and that code never
        // runs.
        missingId: {
            id = R.id.addFile;
            // findChildViewById searches below rootView and returns its result cast to the local's
            // type. A view with the right ID but another class therefore throws ClassCastException
            // here, not the missing-view error.
            TextView addFile = ViewBindings.findChildViewById(rootView, id);
            if (addFile == null) {
                break missingId;
            }

            id = R.id.add_file_progress_bar;
            ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (addFileProgressBar == null) {
                break missingId;
            }

            id = R.id.catchment_edit_text;
            EditText catchmentEditText = ViewBindings.findChildViewById(rootView, id);
            if (catchmentEditText == null) {
                break missingId;
            }

            id = R.id.entitlement_edit_text;
            EditText entitlementEditText = ViewBindings.findChildViewById(rootView, id);
            if (entitlementEditText == null) {
                break missingId;
            }

            id = R.id.entitlement_units_text_view;
            TextView entitlementUnitsTextView = ViewBindings.findChildViewById(rootView, id);
            if (entitlementUnitsTextView == null) {
                break missingId;
            }

            id = R.id.files_list;
            RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
            if (filesList == null) {
                break missingId;
            }

            id = R.id.licence_class_edit_text;
            EditText licenceClassEditText = ViewBindings.findChildViewById(rootView, id);
            if (licenceClassEditText == null) {
                break missingId;
            }

            id = R.id.licence_no_edit_text;
            EditText licenceNoEditText = ViewBindings.findChildViewById(rootView, id);
            if (licenceNoEditText == null) {
                break missingId;
            }

            id = R.id.linearLayout;
            ScrollView linearLayout = ViewBindings.findChildViewById(rootView, id);
            if (linearLayout == null) {
                break missingId;
            }

            id = R.id.name_edit_text;
            EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
            if (nameEditText == null) {
                break missingId;
            }

            id = R.id.notes_edit_text;
            EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
            if (notesEditText == null) {
                break missingId;
            }

            id = R.id.water_licence_files_view;
            LinearLayout waterLicenceFilesView = ViewBindings.findChildViewById(rootView, id);
            if (waterLicenceFilesView == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout, so this binding only fits a layout whose top
            // view is one.
            return new ActivityWaterLicenceDetailBinding((ConstraintLayout) rootView, addFile,
                    addFileProgressBar, catchmentEditText, entitlementEditText,
                    entitlementUnitsTextView, filesList, licenceClassEditText, licenceNoEditText,
                    linearLayout, nameEditText, notesEditText, waterLicenceFilesView);
        }
        // For example, if files_list is absent, the lookups stop there and id is R.id.files_list.
        // The message then ends with that ID's full resource name, such as one ending in
        // id/files_list.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
