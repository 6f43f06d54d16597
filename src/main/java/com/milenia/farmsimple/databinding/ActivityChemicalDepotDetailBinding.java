/*
 * Binds the views of the activity_chemical_depot_detail layout to typed final fields, so callers
 * reach them without their own id lookups. Both inflate overloads end in bind, and bind is the
 * only caller of the private constructor. Every instance therefore holds all seven child views. If
 * any view is absent, bind throws a NullPointerException that names the first missing id, so no
 * partial binding is ever returned.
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

public final class ActivityChemicalDepotDetailBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which returns it typed as ConstraintLayout rather
   * than as a plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchCompat locationEditSwitch;

  @NonNull
  public final SwitchCompat locationSwitch;

  @NonNull
  public final TextView mapNotSpecifiedTextView;

  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final NestedScrollView nestedScrollView3;

  @NonNull
  public final EditText notesEditText;

  private ActivityChemicalDepotDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchCompat locationEditSwitch, @NonNull SwitchCompat locationSwitch,
      @NonNull TextView mapNotSpecifiedTextView, @NonNull FsMapView mapView,
      @NonNull EditText nameEditText, @NonNull NestedScrollView nestedScrollView3,
      @NonNull EditText notesEditText) {
    this.rootView = rootView;
    this.locationEditSwitch = locationEditSwitch;
    this.locationSwitch = locationSwitch;
    this.mapNotSpecifiedTextView = mapNotSpecifiedTextView;
    this.mapView = mapView;
    this.nameEditText = nameEditText;
    this.nestedScrollView3 = nestedScrollView3;
    this.notesEditText = notesEditText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChemicalDepotDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout parameters from a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChemicalDepotDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToRoot false even when a parent is given, so the parent only
    // supplies layout parameters. Inflating with true would return the parent instead of the
    // layout root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_chemical_depot_detail, parent, false);
    // Passing true requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChemicalDepotDetailBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path. Because id always
    // holds the last id tried, the message names the missing view. For example, if
    // location_edit_switch is found but location_switch is not, the break leaves id at
    // R.id.location_switch.
    missingId: {
      id = R.id.location_edit_switch;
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

      id = R.id.map_view;
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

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

      // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ActivityChemicalDepotDetailBinding((ConstraintLayout) rootView, locationEditSwitch,
          locationSwitch, mapNotSpecifiedTextView, mapView, nameEditText, nestedScrollView3,
          notesEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
