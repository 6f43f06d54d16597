package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.tabs.TabLayout;

// Binding class for the fragment_livestock_activity_list.xml layout file
// This class will give us access to all the views in the layout
public final class FragmentLivestockActivityListBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView; // The root view of the layout

    /**
     * This view is not looked up by ID. bind casts the root to ConstraintLayout and passes it in,
     * so container and getRoot() are the same view.
     */
    @NonNull
    public final ConstraintLayout container; // The main container of the layout

    @NonNull
    public final LinearLayout searchFilterHeader; // Layout for the search and filter header

    @NonNull
    public final TextView searchFilterHeaderText; // Text view for the header of search filter

    @NonNull
    public final RecyclerView searchFilterList; // RecyclerView for displaying filter options

    @NonNull
    public final RecyclerView sprayLogList; // RecyclerView for displaying the spray log list

    @NonNull
    public final LinearLayout sprayLogsListView; // Linear layout for the spray logs list view

    @NonNull
    public final LinearLayout sprayLogsProgress; // Progress layout for spray logs

    @NonNull
    public final LinearLayout sprayLogsTabView; // Layout for the tab view of spray logs

    @NonNull
    public final TabLayout spraylogsTabLayout; // Tab layout for switching between different spray log views

    // Private constructor to initialize the binding with all views
    private FragmentLivestockActivityListBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout container,
            @NonNull LinearLayout searchFilterHeader,
            @NonNull TextView searchFilterHeaderText,
            @NonNull RecyclerView searchFilterList,
            @NonNull RecyclerView sprayLogList,
            @NonNull LinearLayout sprayLogsListView,
            @NonNull LinearLayout sprayLogsProgress,
            @NonNull LinearLayout sprayLogsTabView,
            @NonNull TabLayout spraylogsTabLayout
    ) {
        this.rootView = rootView;
        this.container = container;
        this.searchFilterHeader = searchFilterHeader;
        this.searchFilterHeaderText = searchFilterHeaderText;
        this.searchFilterList = searchFilterList;
        this.sprayLogList = sprayLogList;
        this.sprayLogsListView = sprayLogsListView;
        this.sprayLogsProgress = sprayLogsProgress;
        this.sprayLogsTabView = sprayLogsTabView;
        this.spraylogsTabLayout = spraylogsTabLayout;
    }

    // Returns the root view of this layout (ConstraintLayout)
    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    // Static method to inflate the layout without attaching it to a parent view
    @NonNull
    public static FragmentLivestockActivityListBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, no LayoutParams are generated for the root, so its layout_*
        // attributes are ignored until it is attached.
        return inflate(inflater, null, false);
    }

    // Static method to inflate the layout, with the option to attach it to a parent
    @NonNull
    public static FragmentLivestockActivityListBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false, so inflate returns the layout root that bind expects, not
        // the parent.
        View root = inflater.inflate(R.layout.fragment_livestock_activity_list, parent, false);
        if (attachToParent) {
            // parent must be non-null here, otherwise this throws NullPointerException.
            parent.addView(root);
        }
        return bind(root); // Bind the views inside the layout
    }

    // Static method to bind the views from the inflated layout to this binding object
    @NonNull
    public static FragmentLivestockActivityListBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out to the throw below. id keeps the ID that failed, so the
        // message names the first missing view in this lookup order.
        missingId: {
            // This cast runs before any lookup. A root that is not a ConstraintLayout throws
            // ClassCastException even if every child ID is present.
            ConstraintLayout container = (ConstraintLayout) rootView;

            // Find the search filter header view
            id = R.id.search_filter_header;
            // findChildViewById searches only the root's descendants, which is why the root itself
            // is taken by cast rather than by ID.
            LinearLayout searchFilterHeader = ViewBindings.findChildViewById(rootView, id);
            if (searchFilterHeader == null) break missingId;

            // Find the search filter header text view
            id = R.id.search_filter_header_text;
            TextView searchFilterHeaderText = ViewBindings.findChildViewById(rootView, id);
            if (searchFilterHeaderText == null) break missingId;

            // Find the RecyclerView for the search filter list
            id = R.id.searchFilterList;
            RecyclerView searchFilterList = ViewBindings.findChildViewById(rootView, id);
            if (searchFilterList == null) break missingId;

            // Find the RecyclerView for the spray log list
            id = R.id.sprayLogList;
            RecyclerView sprayLogList = ViewBindings.findChildViewById(rootView, id);
            if (sprayLogList == null) break missingId;

            // Find the spray logs list view layout
            id = R.id.spray_logs_list_view;
            LinearLayout sprayLogsListView = ViewBindings.findChildViewById(rootView, id);
            if (sprayLogsListView == null) break missingId;

            // Find the spray logs progress layout
            id = R.id.spray_logs_progress;
            LinearLayout sprayLogsProgress = ViewBindings.findChildViewById(rootView, id);
            if (sprayLogsProgress == null) break missingId;

            // Find the tab view for the spray logs
            id = R.id.spray_logs_tab_view;
            LinearLayout sprayLogsTabView = ViewBindings.findChildViewById(rootView, id);
            if (sprayLogsTabView == null) break missingId;

            // Find the tab layout for switching between views
            id = R.id.spraylogsTabLayout;
            TabLayout spraylogsTabLayout = ViewBindings.findChildViewById(rootView, id);
            if (spraylogsTabLayout == null) break missingId;

            // Create and return a new instance of FragmentLivestockActivityListBinding with all the views
            return new FragmentLivestockActivityListBinding(
                    (ConstraintLayout) rootView,
                    container,
                    searchFilterHeader,
                    searchFilterHeaderText,
                    searchFilterList,
                    sprayLogList,
                    sprayLogsListView,
                    sprayLogsProgress,
                    sprayLogsTabView,
                    spraylogsTabLayout
            );
        }
        // If any required view is missing, throw a NullPointerException with the missing view's ID
        String missingId = rootView.getResources().getResourceName(id);
        // All eight IDs are required. Dropping any one of them from the layout makes bind throw
        // here instead of leaving a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
