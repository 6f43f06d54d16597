/*
 * Gives typed access to the views of the activity_water_ticket_detail layout, which has a
 * CoordinatorLayout root with an AppBarLayout, a Toolbar, a FloatingActionButton and a
 * NestedScrollView under it. A caller either inflates the layout, in which case inflate passes the
 * new root to bind, or calls bind on an existing root. bind finds those four views once and stores
 * them for direct field access.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityWaterTicketDetailBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final Toolbar detailToolbar;

    @NonNull
    public final FloatingActionButton fab;

    @NonNull
    public final NestedScrollView itemDetailContainer;

    /**
     * Private, so bind is the only way in, and it calls this only after all four lookups have
     * succeeded.
     */
    private ActivityWaterTicketDetailBinding(@NonNull CoordinatorLayout rootView,
            @NonNull AppBarLayout appBar, @NonNull Toolbar detailToolbar,
            @NonNull FloatingActionButton fab, @NonNull NestedScrollView itemDetailContainer) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.detailToolbar = detailToolbar;
        this.fab = fab;
        this.itemDetailContainer = itemDetailContainer;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWaterTicketDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, leaving the root unattached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWaterTicketDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches, so the returned view is the layout root. The parent only
        // influences its layout params, and if attachToParent is true the parent must be non-null
        // for addView below.
        View root = inflater.inflate(R.layout.activity_water_ticket_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWaterTicketDetailBinding bind(@NonNull View rootView) {
        // Look up each required child view; the first missing one is reported by its ID.
        int id;
        // A null lookup breaks out with id set to the ID that failed. Only a full set of four
        // views reaches the return, so the throw after the block runs only on a miss.
        missingId: {
            id = R.id.app_bar;
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.detail_toolbar;
            Toolbar detailToolbar = ViewBindings.findChildViewById(rootView, id);
            if (detailToolbar == null) {
                break missingId;
            }

            id = R.id.fab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = R.id.item_detail_container;
            NestedScrollView itemDetailContainer = ViewBindings.findChildViewById(rootView, id);
            if (itemDetailContainer == null) {
                break missingId;
            }

            // The layout's top view must be a CoordinatorLayout, or this cast throws
            // ClassCastException.
            return new ActivityWaterTicketDetailBinding((CoordinatorLayout) rootView, appBar,
                    detailToolbar, fab, itemDetailContainer);
        }
        // getResourceName turns id into its package:type/entry name. If the toolbar is missing,
        // the message ends with id/detail_toolbar.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
