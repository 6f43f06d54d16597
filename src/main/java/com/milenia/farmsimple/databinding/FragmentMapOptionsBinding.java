package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

// Binding class for the fragment_map_options.xml layout file
// This class will give us access to the views in the layout
public final class FragmentMapOptionsBinding implements ViewBinding {

    /**
     * bind casts the inflated root to ScrollView, so changing the layout's root type breaks
     * binding with ClassCastException.
     */
    @NonNull
    private final ScrollView rootView; // The root view of the layout, which is a ScrollView

    @NonNull
    public final RecyclerView mapOptionsList; // RecyclerView for displaying the list of map options

    @NonNull
    public final SwitchCompat mapOptionsShowArchived; // Switch for toggling visibility of archived map items

    @NonNull
    public final SwitchCompat mapOptionsShowLabels; // Switch for toggling visibility of labels on the map

    @NonNull
    public final SwitchCompat mapOptionsShowLocation; // Switch for toggling visibility of location on the map

    // Private constructor to initialize the binding with all views
    private FragmentMapOptionsBinding(
            @NonNull ScrollView rootView,
            @NonNull RecyclerView mapOptionsList,
            @NonNull SwitchCompat mapOptionsShowArchived,
            @NonNull SwitchCompat mapOptionsShowLabels,
            @NonNull SwitchCompat mapOptionsShowLocation
    ) {
        this.rootView = rootView;
        this.mapOptionsList = mapOptionsList;
        this.mapOptionsShowArchived = mapOptionsShowArchived;
        this.mapOptionsShowLabels = mapOptionsShowLabels;
        this.mapOptionsShowLocation = mapOptionsShowLocation;
    }

    // Returns the root view of this layout (ScrollView)
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    // Static method to inflate the layout without attaching it to a parent view
    @NonNull
    public static FragmentMapOptionsBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means no LayoutParams are generated for the root, so its layout_*
        // attributes are ignored until it is attached.
        return inflate(inflater, null, false);
    }

    // Static method to inflate the layout, with the option to attach it to a parent
    @NonNull
    public static FragmentMapOptionsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false so inflate returns the layout root itself, which is what
        // bind casts and binds.
        View root = inflater.inflate(R.layout.fragment_map_options, parent, false); // Inflate the layout
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null or this throws
            // NullPointerException.
            parent.addView(root); // If attachToParent is true, add the inflated view to the parent
        }
        return bind(root); // Bind the views inside the layout
    }

    // Static method to bind the views from the inflated layout to this binding object
    @NonNull
    public static FragmentMapOptionsBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks to the throw after this block. id still holds that ID, so only
        // the first missing view in lookup order is named.
        missingId: {
            // Find the RecyclerView for the map options list by its ID
            id = R.id.map_options_list;
            // findChildViewById looks only at descendants of rootView, never at the root itself.
            RecyclerView mapOptionsList = ViewBindings.findChildViewById(rootView, id);
            if (mapOptionsList == null) break missingId; // If missing, throw an exception

            // Find the Switch for "Show Archived" by its ID
            id = R.id.map_options_show_archived;
            SwitchCompat mapOptionsShowArchived = ViewBindings.findChildViewById(rootView, id);
            if (mapOptionsShowArchived == null) break missingId; // If missing, throw an exception

            // Find the Switch for "Show Labels" by its ID
            id = R.id.map_options_show_labels;
            SwitchCompat mapOptionsShowLabels = ViewBindings.findChildViewById(rootView, id);
            if (mapOptionsShowLabels == null) break missingId; // If missing, throw an exception

            // Find the Switch for "Show Location" by its ID
            id = R.id.map_options_show_location;
            SwitchCompat mapOptionsShowLocation = ViewBindings.findChildViewById(rootView, id);
            if (mapOptionsShowLocation == null) break missingId; // If missing, throw an exception

            // Create and return a new instance of FragmentMapOptionsBinding with all the views
            return new FragmentMapOptionsBinding(
                    (ScrollView) rootView,
                    mapOptionsList,
                    mapOptionsShowArchived,
                    mapOptionsShowLabels,
                    mapOptionsShowLocation
            );
        }
        // If any required view is missing, throw a NullPointerException with the missing view's ID
        String missingId = rootView.getResources().getResourceName(id);
        // All four views are required, so a layout that omits any of them fails here at bind time.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
