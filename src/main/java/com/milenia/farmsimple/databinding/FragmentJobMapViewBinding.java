package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

// View binding class for the fragment_job_map_view.xml layout file
public final class FragmentJobMapViewBinding implements ViewBinding {

    /**
     * bind only accepts a FrameLayout root. getRoot returns that same instance for as long as the
     * binding lives.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FloatingActionButton addMapMarkerFab;  // Button to add a map marker

    /**
     * This view is not looked up by ID. bind passes in the root FrameLayout, so this field and
     * getRoot() are the same view.
     */
    @NonNull
    public final FrameLayout harvestDetailContainer;    // Container for displaying harvest details

    @NonNull
    public final TextView noPaddockMapsTextView;        // TextView to display a message if no paddock maps are available

    @NonNull
    public final FsMapView paddocksMapView;             // Custom view to display paddock maps or other harvest-related maps

    @NonNull
    public final ProgressBar progressBar;               // Progress bar indicating loading or processing

    // Private constructor to initialize the binding class with all views
    private FragmentJobMapViewBinding(
            @NonNull FrameLayout rootView,
            @NonNull FloatingActionButton addMapMarkerFab,
            @NonNull FrameLayout harvestDetailContainer,
            @NonNull TextView noPaddockMapsTextView,
            @NonNull FsMapView paddocksMapView,
            @NonNull ProgressBar progressBar) {

        this.rootView = rootView;
        this.addMapMarkerFab = addMapMarkerFab;
        this.harvestDetailContainer = harvestDetailContainer;
        this.noPaddockMapsTextView = noPaddockMapsTextView;
        this.paddocksMapView = paddocksMapView;
        this.progressBar = progressBar;
    }

    // Method to return the root view of the binding
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    // Inflate layout using LayoutInflater without attaching to a parent
    @NonNull
    public static FragmentJobMapViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, no LayoutParams are generated for the root, so its layout_*
        // attributes have no effect until it is added somewhere.
        return inflate(inflater, null, false);
    }

    // Inflate layout using LayoutInflater and attach to parent if specified
    @NonNull
    public static FragmentJobMapViewBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {

        // attachToRoot is always false. That way the inflated root itself comes back to be passed
        // to bind, while the parent still supplies LayoutParams.
        View root = inflater.inflate(R.layout.fragment_job_map_view, parent, false);

        // Attach to parent if the flag is true
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    // Bind the views in the layout and return a new instance of FragmentJobMapViewBinding
    @NonNull
    public static FragmentJobMapViewBinding bind(@NonNull View rootView) {
        int id;
        // Any failed lookup breaks to the throw after this block. Because id still holds the ID
        // that failed, only the first missing view in lookup order is reported.
        missingId:
        {
            // Find the FloatingActionButton for adding a map marker
            id = R.id.add_map_marker_fab;
            // findChildViewById searches only below rootView, so the root's own ID can never match
            // here.
            FloatingActionButton addMapMarkerFab = ViewBindings.findChildViewById(rootView, id);
            if (addMapMarkerFab == null) {
                break missingId;
            }

            // The cast comes after the FAB lookup, so a missing FAB is reported first. Past that
            // point, a root that is not a FrameLayout throws ClassCastException.
            FrameLayout rootView1 = (FrameLayout) rootView;

            // Find the TextView for displaying a message when no paddock maps are available
            id = R.id.no_paddock_maps_text_view;
            TextView noPaddockMapsTextView = ViewBindings.findChildViewById(rootView, id);
            if (noPaddockMapsTextView == null) {
                break missingId;
            }

            // Find the custom FsMapView for displaying paddock maps
            id = R.id.paddocks_map_view;
            FsMapView paddocksMapView = ViewBindings.findChildViewById(rootView, id);
            if (paddocksMapView == null) {
                break missingId;
            }

            // Find the ProgressBar for indicating loading or processing
            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // Return a new instance of the binding with all views found
            return new FragmentJobMapViewBinding(
                    rootView1,
                    addMapMarkerFab,
                    rootView1,
                    noPaddockMapsTextView,
                    paddocksMapView,
                    progressBar
            );
        }
        // Throw an exception if a required view is missing
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
