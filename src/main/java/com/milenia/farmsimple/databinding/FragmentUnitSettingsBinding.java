/*
 * Binds the six TextViews of the fragment_unit_settings layout, under a ConstraintLayout root, to
 * public fields. inflate builds the view tree and defers to bind, which finds each TextView by id
 * and throws, naming the id, as soon as one is absent. bind can also wrap a tree inflated
 * elsewhere.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentUnitSettingsBinding implements ViewBinding {
  /**
   * The layout root; unlike the TextViews it is not looked up, but cast from the view given to
   * bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView fuelUnitsTextView;

  @NonNull
  public final TextView paddockNomenclatureTextView;

  @NonNull
  public final TextView paddockUnitsTextView;

  @NonNull
  public final TextView siloUnitsTextView;

  @NonNull
  public final TextView unitsTextView;

  @NonNull
  public final TextView waterUnitsTextView;

  private FragmentUnitSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fuelUnitsTextView, @NonNull TextView paddockNomenclatureTextView,
      @NonNull TextView paddockUnitsTextView, @NonNull TextView siloUnitsTextView,
      @NonNull TextView unitsTextView, @NonNull TextView waterUnitsTextView) {
    this.rootView = rootView;
    this.fuelUnitsTextView = fuelUnitsTextView;
    this.paddockNomenclatureTextView = paddockNomenclatureTextView;
    this.paddockUnitsTextView = paddockUnitsTextView;
    this.siloUnitsTextView = siloUnitsTextView;
    this.unitsTextView = unitsTextView;
    this.waterUnitsTextView = waterUnitsTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnitSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is neither attached nor given a parent's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnitSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater; parent only supplies layout params here, and
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_unit_settings, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, since addView is called
    // on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnitSettingsBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so after a break it holds the id that failed and the throw
    // below can name it.
    int id;
    missingId: {
      id = R.id.fuel_units_text_view;
      // A view of another type under this id fails the generic cast with ClassCastException
      // instead of reaching the missing-view path.
      TextView fuelUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelUnitsTextView == null) {
        break missingId;
      }

      id = R.id.paddock_nomenclature_text_view;
      TextView paddockNomenclatureTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockNomenclatureTextView == null) {
        break missingId;
      }

      id = R.id.paddock_units_text_view;
      TextView paddockUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddockUnitsTextView == null) {
        break missingId;
      }

      id = R.id.silo_units_text_view;
      TextView siloUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (siloUnitsTextView == null) {
        break missingId;
      }

      id = R.id.units_text_view;
      TextView unitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (unitsTextView == null) {
        break missingId;
      }

      id = R.id.water_units_text_view;
      TextView waterUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterUnitsTextView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, after all six lookups succeed; a root of
      // another type fails with ClassCastException at this point rather than earlier.
      return new FragmentUnitSettingsBinding((ConstraintLayout) rootView, fuelUnitsTextView,
          paddockNomenclatureTextView, paddockUnitsTextView, siloUnitsTextView, unitsTextView,
          waterUnitsTextView);
    }
    // Reached only via break. Because lookups run in this order, a layout missing both
    // silo_units_text_view and water_units_text_view reports silo_units_text_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
