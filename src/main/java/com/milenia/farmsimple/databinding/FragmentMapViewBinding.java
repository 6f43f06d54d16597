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

// Binding class for the fragment_map_view.xml layout file
// This class provides access to the views in the layout
public final class FragmentMapViewBinding implements ViewBinding {

    /**
     * bind casts the root to FrameLayout, so a different root type fails with ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView; // The root view of the layout, which is a FrameLayout

    /**
     * This view is not looked up by ID. It is the same view as the root that getRoot returns.
     */
    @NonNull
    public final FrameLayout harvestDetailContainer; // Container for displaying harvest details

    @NonNull
    public final TextView noPaddockMapsTextView; // TextView that displays a message when no paddock maps are available

    @NonNull
    public final FsMapView paddocksMapView; // Custom map view displaying paddocks

    @NonNull
    public final ProgressBar progressBar; // ProgressBar used while data is being loaded

    // Private constructor to initialize the binding with all views
    private FragmentMapViewBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout harvestDetailContainer,
            @NonNull TextView noPaddockMapsTextView,
            @NonNull FsMapView paddocksMapView,
            @NonNull ProgressBar progressBar
    ) {
        this.rootView = rootView;
        this.harvestDetailContainer = harvestDetailContainer;
        this.noPaddockMapsTextView = noPaddockMapsTextView;
        this.paddocksMapView = paddocksMapView;
        this.progressBar = progressBar;
    }

    // Returns the root view of this layout (FrameLayout)
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    // Static method to inflate the layout without attaching it to a parent view
    @NonNull
    public static FragmentMapViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root gets no LayoutParams, so its layout_* attributes are
        // ignored until it is attached.
        return inflate(inflater, null, false);
    }

    // Static method to inflate the layout, with the option to attach it to a parent
    @NonNull
    public static FragmentMapViewBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false, so inflate hands back the FrameLayout root that bind
        // needs.
        View root = inflater.inflate(R.layout.fragment_map_view, parent, false); // Inflate the layout
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or addView throws
            // NullPointerException.
            parent.addView(root); // If attachToParent is true, add the inflated view to the parent
        }
        return bind(root); // Bind the views inside the layout
    }

    // Static method to bind the views from the inflated layout to this binding object
    @NonNull
    public static FragmentMapViewBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks to the throw below. id keeps the ID that failed, so the message
        // names the first missing view.
        missingId: {
            // Cast rootView to FrameLayout
            FrameLayout rootView1 = (FrameLayout) rootView;

            // Find the TextView displaying "No Paddock Maps"
            id = R.id.no_paddock_maps_text_view;
            TextView noPaddockMapsTextView = ViewBindings.findChildViewById(rootView, id);
            if (noPaddockMapsTextView == null) break missingId; // If missing, throw an exception

            // Find the Custom Map View (FsMapView)
            id = R.id.paddocks_map_view;
            FsMapView paddocksMapView = ViewBindings.findChildViewById(rootView, id);
            if (paddocksMapView == null) break missingId; // If missing, throw an exception

            // Find the ProgressBar
            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missingId; // If missing, throw an exception

            // Create and return a new instance of FragmentMapViewBinding with all views
            return new FragmentMapViewBinding(
                    (FrameLayout) rootView,
                    rootView1, // The root FrameLayout doubles as the harvest detail container
                    noPaddockMapsTextView,
                    paddocksMapView,
                    progressBar
            );
        }
        // If any required view is missing, throw a NullPointerException
        String missingId = rootView.getResources().getResourceName(id);
        // All three looked-up views are required. A missing one fails at bind time with its
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
