package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

// Binding class for the fragment_map_item_detail.xml layout file
// This class will give us access to the views in the layout
public final class FragmentMapItemDetailBinding implements ViewBinding {

    /**
     * bind casts the inflated root to ScrollView, so the layout's root must stay a ScrollView or
     * binding throws ClassCastException.
     */
    @NonNull
    private final ScrollView rootView; // The root view of the layout, which is a ScrollView

    @NonNull
    public final TextView deleteMapMarkerView; // TextView for the "Delete Map Marker" action

    @NonNull
    public final EditText editTextNotes; // EditText for the notes input field

    @NonNull
    public final TextView locationTextView; // TextView to display the location of the marker

    @NonNull
    public final TextView markerStatusTextView; // TextView to display the status of the marker

    @NonNull
    public final TextView markerTypeTextView; // TextView to display the type of the marker

    // Private constructor to initialize the binding with all views
    private FragmentMapItemDetailBinding(
            @NonNull ScrollView rootView,
            @NonNull TextView deleteMapMarkerView,
            @NonNull EditText editTextNotes,
            @NonNull TextView locationTextView,
            @NonNull TextView markerStatusTextView,
            @NonNull TextView markerTypeTextView
    ) {
        this.rootView = rootView;
        this.deleteMapMarkerView = deleteMapMarkerView;
        this.editTextNotes = editTextNotes;
        this.locationTextView = locationTextView;
        this.markerStatusTextView = markerStatusTextView;
        this.markerTypeTextView = markerTypeTextView;
    }

    // Returns the root view of this layout (ScrollView)
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    // Static method to inflate the layout without attaching it to a parent view
    @NonNull
    public static FragmentMapItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no LayoutParams, so its layout_* attributes are ignored
        // until it is added to a container.
        return inflate(inflater, null, false);
    }

    // Static method to inflate the layout, with the option to attach it to a parent
    @NonNull
    public static FragmentMapItemDetailBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false so that the returned view is the ScrollView root needed by
        // bind. Attaching happens below if requested.
        View root = inflater.inflate(R.layout.fragment_map_item_detail, parent, false); // Inflate the layout
        if (attachToParent) {
            // attachToParent true with a null parent throws NullPointerException here.
            parent.addView(root); // If attachToParent is true, add the inflated view to the parent
        }
        return bind(root); // Bind the views inside the layout
    }

    // Static method to bind the views from the inflated layout to this binding object
    @NonNull
    public static FragmentMapItemDetailBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out to the throw below with id still holding that lookup, so the
        // first missing view in this order is reported.
        missingId: {
            // Find the "Delete Map Marker" TextView by its ID
            id = R.id.delete_map_marker_view;
            // findChildViewById searches below rootView only, so none of these IDs may be on the
            // root itself.
            TextView deleteMapMarkerView = ViewBindings.findChildViewById(rootView, id);
            if (deleteMapMarkerView == null) break missingId; // If missing, throw an exception

            // Find the "Notes" EditText by its ID
            id = R.id.editTextNotes;
            EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
            if (editTextNotes == null) break missingId; // If missing, throw an exception

            // Find the "Location" TextView by its ID
            id = R.id.location_text_view;
            TextView locationTextView = ViewBindings.findChildViewById(rootView, id);
            if (locationTextView == null) break missingId; // If missing, throw an exception

            // Find the "Marker Status" TextView by its ID
            id = R.id.marker_status_text_view;
            TextView markerStatusTextView = ViewBindings.findChildViewById(rootView, id);
            if (markerStatusTextView == null) break missingId; // If missing, throw an exception

            // Find the "Marker Type" TextView by its ID
            id = R.id.marker_type_text_view;
            TextView markerTypeTextView = ViewBindings.findChildViewById(rootView, id);
            if (markerTypeTextView == null) break missingId; // If missing, throw an exception

            // Create and return a new instance of FragmentMapItemDetailBinding with all the views
            return new FragmentMapItemDetailBinding(
                    (ScrollView) rootView,
                    deleteMapMarkerView,
                    editTextNotes,
                    locationTextView,
                    markerStatusTextView,
                    markerTypeTextView
            );
        }
        // If any required view is missing, throw a NullPointerException with the missing view's ID
        String missingId = rootView.getResources().getResourceName(id);
        // All five views are required. A missing one fails at bind time with its resource name
        // rather than leaving a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
