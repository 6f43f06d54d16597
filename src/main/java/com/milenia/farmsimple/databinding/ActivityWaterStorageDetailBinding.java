/*
 * Gives typed access to the fourteen child views of the activity_water_storage_detail layout under
 * a ConstraintLayout root: two SwitchCompat views, an FsMapView, a NestedScrollView, and several
 * edit texts and text views. An inflate method builds the tree and gives its root to bind, or a
 * caller hands bind a root it already has. bind finds every child by ID once, in the order the
 * fields are declared, and the binding keeps them in final fields. It attaches no listeners and
 * sets no values.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

public final class ActivityWaterStorageDetailBinding implements ViewBinding {
    /**
     * The single root that every other field was found under. getRoot returns it unchanged.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final SwitchCompat locationEditSwitch;

    @NonNull
    public final SwitchCompat locationSwitch;

    @NonNull
    public final TextView mapNotSpecifiedTextView;

    /**
     * The binding calls nothing on this view and only stores the reference found under the root.
     */
    @NonNull
    public final FsMapView mapView;

    @NonNull
    public final EditText nameEditText;

    @NonNull
    public final NestedScrollView nestedScrollView3;

    @NonNull
    public final EditText notesEditText;

    @NonNull
    public final EditText waterStorageAreaEditText;

    @NonNull
    public final TextView waterStorageAreaUnitsTextView;

    @NonNull
    public final EditText waterStorageCapacityEditText;

    @NonNull
    public final TextView waterStorageDepthUnitsTextView;

    @NonNull
    public final EditText waterStorageMaxDepthEditText;

    @NonNull
    public final EditText waterStorageSlopeFactorEditText;

    @NonNull
    public final TextView waterStorageUnitsTextView;

    private ActivityWaterStorageDetailBinding(@NonNull ConstraintLayout rootView,
            @NonNull SwitchCompat locationEditSwitch, @NonNull SwitchCompat locationSwitch,
            @NonNull TextView mapNotSpecifiedTextView, @NonNull FsMapView mapView,
            @NonNull EditText nameEditText, @NonNull NestedScrollView nestedScrollView3,
            @NonNull EditText notesEditText, @NonNull EditText waterStorageAreaEditText,
            @NonNull TextView waterStorageAreaUnitsTextView,
            @NonNull EditText waterStorageCapacityEditText,
            @NonNull TextView waterStorageDepthUnitsTextView,
            @NonNull EditText waterStorageMaxDepthEditText,
            @NonNull EditText waterStorageSlopeFactorEditText,
            @NonNull TextView waterStorageUnitsTextView) {
        this.rootView = rootView;
        this.locationEditSwitch = locationEditSwitch;
        this.locationSwitch = locationSwitch;
        this.mapNotSpecifiedTextView = mapNotSpecifiedTextView;
        this.mapView = mapView;
        this.nameEditText = nameEditText;
        this.nestedScrollView3 = nestedScrollView3;
        this.notesEditText = notesEditText;
        this.waterStorageAreaEditText = waterStorageAreaEditText;
        this.waterStorageAreaUnitsTextView = waterStorageAreaUnitsTextView;
        this.waterStorageCapacityEditText = waterStorageCapacityEditText;
        this.waterStorageDepthUnitsTextView = waterStorageDepthUnitsTextView;
        this.waterStorageMaxDepthEditText = waterStorageMaxDepthEditText;
        this.waterStorageSlopeFactorEditText = waterStorageSlopeFactorEditText;
        this.waterStorageUnitsTextView = waterStorageUnitsTextView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the root passed to bind, typed as ConstraintLayout to match the cast made there.
        return rootView;
    }

    @NonNull
    public static ActivityWaterStorageDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach, so the returned binding's root is detached until the caller
        // places it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWaterStorageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflate's return value as the layout root rather than the parent.
        // The parent still provides layout params, and the addView call below does the attach, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_water_storage_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWaterStorageDetailBinding bind(@NonNull View rootView) {
        // Look up each required child view; the first missing one is reported by its ID.
        int id;
        // Every failed check breaks out of this block with id left at the ID that was not found.
        // Reaching the return means all fourteen views exist, so the code after the block runs
        // only on a miss.
        missingId: {
            id = R.id.location_edit_switch;
            // findChildViewById looks under rootView and casts its result to the declared local
            // type. A view with the right ID but the wrong class throws ClassCastException here,
            // not the missing-view error.
            SwitchCompat locationEditSwitch = ViewBindings.findChildViewById(rootView, id);
            if (locationEditSwitch == null) {
                break missingId;
            }

            id = R.id.location_switch;
            SwitchCompat locationSwitch = ViewBindings.findChildViewById(rootView, id);
            if (locationSwitch == null) {
                break missingId;
            }

            id = R.id.map_not_specified_text_view;
            TextView mapNotSpecifiedTextView = ViewBindings.findChildViewById(rootView, id);
            if (mapNotSpecifiedTextView == null) {
                break missingId;
            }

            // The lookup order decides which ID is reported. If map_view and notes_edit_text are
            // both missing, the lookups stop here and map_view is named, since notes_edit_text is
            // checked later.
            id = R.id.map_view;
            FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
            if (mapView == null) {
                break missingId;
            }

            // name_edit_text and notes_edit_text are also used by
            // ActivityWaterLicenceDetailBinding. Each bind searches only under its own root, so
            // the shared IDs never pick up views from the other layout.
            id = R.id.name_edit_text;
            EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
            if (nameEditText == null) {
                break missingId;
            }

            id = R.id.nestedScrollView3;
            NestedScrollView nestedScrollView3 = ViewBindings.findChildViewById(rootView, id);
            if (nestedScrollView3 == null) {
                break missingId;
            }

            id = R.id.notes_edit_text;
            EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
            if (notesEditText == null) {
                break missingId;
            }

            id = R.id.water_storage_area_edit_text;
            EditText waterStorageAreaEditText = ViewBindings.findChildViewById(rootView, id);
            if (waterStorageAreaEditText == null) {
                break missingId;
            }

            id = R.id.water_storage_area_units_text_view;
            TextView waterStorageAreaUnitsTextView = ViewBindings.findChildViewById(rootView, id);
            if (waterStorageAreaUnitsTextView == null) {
                break missingId;
            }

            id = R.id.water_storage_capacity_edit_text;
            EditText waterStorageCapacityEditText = ViewBindings.findChildViewById(rootView, id);
            if (waterStorageCapacityEditText == null) {
                break missingId;
            }

            id = R.id.water_storage_depth_units_text_view;
            TextView waterStorageDepthUnitsTextView = ViewBindings.findChildViewById(rootView, id);
            if (waterStorageDepthUnitsTextView == null) {
                break missingId;
            }

            id = R.id.water_storage_max_depth_edit_text;
            EditText waterStorageMaxDepthEditText = ViewBindings.findChildViewById(rootView, id);
            if (waterStorageMaxDepthEditText == null) {
                break missingId;
            }

            id = R.id.water_storage_slope_factor_edit_text;
            EditText waterStorageSlopeFactorEditText = ViewBindings.findChildViewById(rootView, id);
            if (waterStorageSlopeFactorEditText == null) {
                break missingId;
            }

            id = R.id.water_storage_units_text_view;
            TextView waterStorageUnitsTextView = ViewBindings.findChildViewById(rootView, id);
            if (waterStorageUnitsTextView == null) {
                break missingId;
            }

            // Casting rootView requires the layout's top view to be a ConstraintLayout, or this
            // throws ClassCastException.
            return new ActivityWaterStorageDetailBinding((ConstraintLayout) rootView,
                    locationEditSwitch, locationSwitch, mapNotSpecifiedTextView, mapView,
                    nameEditText, nestedScrollView3, notesEditText, waterStorageAreaEditText,
                    waterStorageAreaUnitsTextView, waterStorageCapacityEditText,
                    waterStorageDepthUnitsTextView, waterStorageMaxDepthEditText,
                    waterStorageSlopeFactorEditText, waterStorageUnitsTextView);
        }
        // The message carries the full resource name of id, for example one ending in id/map_view,
        // rather than its raw integer value.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
