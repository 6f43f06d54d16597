package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

// Binding class for the fragment_jobs_actions_list.xml layout file
// This class will give us access to all the views in the layout
public final class FragmentJobsActionsListBinding implements ViewBinding {

    /**
     * bind casts the inflated root to LinearLayout, so changing the layout's root type breaks
     * binding with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView; // The root view of the layout, representing the LinearLayout that contains all other views

    @NonNull
    public final Button cancelButton; // The cancel button

    @NonNull
    public final ImageView equipmentInspectionImageView; // ImageView for the "Equipment Inspection" action

    @NonNull
    public final ImageView jobsImageView; // ImageView for the "Jobs" action

    @NonNull
    public final ImageView pumpReadingImageView; // ImageView for the "Pump Reading" action

    @NonNull
    public final ImageView purchaseOrdersImageView; // ImageView for the "Purchase Orders" action

    // Constructor for the binding class, which initializes all the views
    private FragmentJobsActionsListBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button cancelButton,
            @NonNull ImageView equipmentInspectionImageView,
            @NonNull ImageView jobsImageView,
            @NonNull ImageView pumpReadingImageView,
            @NonNull ImageView purchaseOrdersImageView
    ) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.equipmentInspectionImageView = equipmentInspectionImageView;
        this.jobsImageView = jobsImageView;
        this.pumpReadingImageView = pumpReadingImageView;
        this.purchaseOrdersImageView = purchaseOrdersImageView;
    }

    // Returns the root view of this layout (LinearLayout)
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    // Static method to inflate the layout without attaching it to a parent view
    @NonNull
    public static FragmentJobsActionsListBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root gets no LayoutParams, so its layout_* attributes are
        // ignored until it is attached.
        return inflate(inflater, null, false);
    }

    // Static method to inflate the layout, with the option to attach it to a parent
    @NonNull
    public static FragmentJobsActionsListBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false so that the returned view is the inflated root, which bind
        // requires. Attaching is done separately below.
        View root = inflater.inflate(R.layout.fragment_jobs_actions_list, parent, false); // Inflate the layout
        // When attachToParent is true, parent must not be null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root); // If attachToParent is true, add the inflated view to the parent
        }
        return bind(root); // Bind the views inside the layout to this object
    }

    // Static method to bind the views from the inflated layout to this binding object
    @NonNull
    public static FragmentJobsActionsListBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks to the throw after this block with id still set to that
        // lookup. Only the first missing view in this order is named.
        missingId: {
            // Find the "Cancel" button by its ID
            id = R.id.cancel_button;
            // findChildViewById looks only below rootView and never matches the root itself.
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) break missingId; // If missing, throw an exception

            // Find the "Equipment Inspection" ImageView by its ID
            id = R.id.equipment_inspection_image_view;
            ImageView equipmentInspectionImageView = ViewBindings.findChildViewById(rootView, id);
            if (equipmentInspectionImageView == null) break missingId; // If missing, throw an exception

            // Find the "Jobs" ImageView by its ID
            id = R.id.jobs_image_view;
            ImageView jobsImageView = ViewBindings.findChildViewById(rootView, id);
            if (jobsImageView == null) break missingId; // If missing, throw an exception

            // Find the "Pump Reading" ImageView by its ID
            id = R.id.pump_reading_image_view;
            ImageView pumpReadingImageView = ViewBindings.findChildViewById(rootView, id);
            if (pumpReadingImageView == null) break missingId; // If missing, throw an exception

            // Find the "Purchase Orders" ImageView by its ID
            id = R.id.purchase_orders_image_view;
            ImageView purchaseOrdersImageView = ViewBindings.findChildViewById(rootView, id);
            if (purchaseOrdersImageView == null) break missingId; // If missing, throw an exception

            // Create and return a new instance of FragmentJobsActionsListBinding with all the views
            return new FragmentJobsActionsListBinding((LinearLayout) rootView, cancelButton, equipmentInspectionImageView, jobsImageView, pumpReadingImageView, purchaseOrdersImageView);
        }
        // If any required view is missing, throw a NullPointerException with the missing view's ID
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view fails here at bind time rather than on first use. Removing or renaming
        // any of these IDs in the layout shows up as this exception.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
