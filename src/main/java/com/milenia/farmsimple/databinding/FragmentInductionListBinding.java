/*
 * Binds the views of the induction list layout to typed fields under a ConstraintLayout root: two
 * RecyclerViews, a TabLayout, several LinearLayouts and a header TextView. inflate creates the
 * layout from its resource and passes the root to bind. bind checks each required child by id in a
 * fixed order and throws a NullPointerException naming the first one absent. The root is stored
 * both as rootView and as container.
 */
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

public final class FragmentInductionListBinding implements ViewBinding {
    /**
     * Returned by getRoot; container points at the same object.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Filled from the root cast in bind, not from an id lookup.
     */
    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final RecyclerView jobList;

    @NonNull
    public final LinearLayout jobsListView;

    @NonNull
    public final LinearLayout jobsProgress;

    @NonNull
    public final TabLayout jobsTabLayout;

    @NonNull
    public final LinearLayout jobsTabView;

    @NonNull
    public final LinearLayout searchFilterHeader;

    @NonNull
    public final TextView searchFilterHeaderText;

    @NonNull
    public final RecyclerView searchFilterList;

    /**
     * Reached only from bind, after all eight child lookups have produced non-null views.
     */
    private FragmentInductionListBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout container,
            @NonNull RecyclerView jobList, @NonNull LinearLayout jobsListView, @NonNull LinearLayout jobsProgress,
            @NonNull TabLayout jobsTabLayout, @NonNull LinearLayout jobsTabView,
            @NonNull LinearLayout searchFilterHeader, @NonNull TextView searchFilterHeaderText,
            @NonNull RecyclerView searchFilterList) {
        this.rootView = rootView;
        this.container = container;
        this.jobList = jobList;
        this.jobsListView = jobsListView;
        this.jobsProgress = jobsProgress;
        this.jobsTabLayout = jobsTabLayout;
        this.jobsTabView = jobsTabView;
        this.searchFilterHeader = searchFilterHeader;
        this.searchFilterHeaderText = searchFilterHeaderText;
        this.searchFilterList = searchFilterList;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentInductionListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attach is forced off during inflation so bind receives the layout root, then the root is
     * attached by hand; parent must be non-null whenever attachToParent is true.
     */
    @NonNull
    public static FragmentInductionListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_induction_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup searches the root's descendants, and a view of the wrong class for its field
     * throws ClassCastException on assignment rather than being treated as missing.
     */
    @NonNull
    public static FragmentInductionListBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // A break leaves this block with id naming the view that was not found; falling through to
        // the return means all were found.
        missingId: {
            // The root cast comes before any lookup, so a root that is not a ConstraintLayout
            // fails with ClassCastException even when children are also missing.
            ConstraintLayout container = (ConstraintLayout) rootView;

            // Ids mix camelCase and snake_case as they stand in the layout; each must match
            // exactly, or the lookup returns null and the block is left with this id.
            id = R.id.jobList;
            RecyclerView jobList = ViewBindings.findChildViewById(rootView, id);
            if (jobList == null) {
                break missingId;
            }

            id = R.id.jobs_list_view;
            LinearLayout jobsListView = ViewBindings.findChildViewById(rootView, id);
            if (jobsListView == null) {
                break missingId;
            }

            id = R.id.jobs_progress;
            LinearLayout jobsProgress = ViewBindings.findChildViewById(rootView, id);
            if (jobsProgress == null) {
                break missingId;
            }

            id = R.id.jobsTabLayout;
            TabLayout jobsTabLayout = ViewBindings.findChildViewById(rootView, id);
            if (jobsTabLayout == null) {
                break missingId;
            }

            id = R.id.jobs_tab_view;
            LinearLayout jobsTabView = ViewBindings.findChildViewById(rootView, id);
            if (jobsTabView == null) {
                break missingId;
            }

            id = R.id.search_filter_header;
            LinearLayout searchFilterHeader = ViewBindings.findChildViewById(rootView, id);
            if (searchFilterHeader == null) {
                break missingId;
            }

            id = R.id.search_filter_header_text;
            TextView searchFilterHeaderText = ViewBindings.findChildViewById(rootView, id);
            if (searchFilterHeaderText == null) {
                break missingId;
            }

            id = R.id.searchFilterList;
            RecyclerView searchFilterList = ViewBindings.findChildViewById(rootView, id);
            if (searchFilterList == null) {
                break missingId;
            }

            // rootView is cast again and ends up as the same object already held by container.
            return new FragmentInductionListBinding((ConstraintLayout) rootView, container, jobList, jobsListView,
                    jobsProgress, jobsTabLayout, jobsTabView, searchFilterHeader, searchFilterHeaderText,
                    searchFilterList);
        }
        // Converts the failing id to its resource name, package:type/entry, for the exception
        // message; no binding is created on this path.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
