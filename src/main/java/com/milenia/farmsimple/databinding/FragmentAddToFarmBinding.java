/*
 * Binds the add-to-farm layout, which holds six buttons and three LinearLayout containers. inflate
 * builds R.layout.fragment_add_to_farm and passes the result to bind. bind resolves the nine views
 * by ID in a fixed order and stops at the first one missing. On success it returns an unchangeable
 * holder of those views and the LinearLayout root. On failure it throws a NullPointerException
 * naming the missing ID, so no partly filled binding can exist.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentAddToFarmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addChemicalDepotButton;

  /**
   * Typed as LinearLayout rather than Button. The lookup's generic result is cast on assignment,
   * so a view of another type under this ID fails with ClassCastException in bind.
   */
  @NonNull
  public final LinearLayout addChemicalDepotView;

  @NonNull
  public final Button addFuelTankButton;

  @NonNull
  public final Button addPaddockButton;

  @NonNull
  public final Button addSiloButton;

  @NonNull
  public final Button addWaterStorageButton;

  @NonNull
  public final LinearLayout addWaterStorageView;

  @NonNull
  public final Button addWeatherStationButton;

  @NonNull
  public final LinearLayout addWeatherStationView;

  /**
   * Private, so bind is the only way to create a binding, and every view it stores has already
   * passed a null check.
   */
  private FragmentAddToFarmBinding(@NonNull LinearLayout rootView,
      @NonNull Button addChemicalDepotButton, @NonNull LinearLayout addChemicalDepotView,
      @NonNull Button addFuelTankButton, @NonNull Button addPaddockButton,
      @NonNull Button addSiloButton, @NonNull Button addWaterStorageButton,
      @NonNull LinearLayout addWaterStorageView, @NonNull Button addWeatherStationButton,
      @NonNull LinearLayout addWeatherStationView) {
    this.rootView = rootView;
    this.addChemicalDepotButton = addChemicalDepotButton;
    this.addChemicalDepotView = addChemicalDepotView;
    this.addFuelTankButton = addFuelTankButton;
    this.addPaddockButton = addPaddockButton;
    this.addSiloButton = addSiloButton;
    this.addWaterStorageButton = addWaterStorageButton;
    this.addWaterStorageView = addWaterStorageView;
    this.addWeatherStationButton = addWeatherStationButton;
    this.addWeatherStationView = addWeatherStationView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddToFarmBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is detached and has no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddToFarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that parent only lends layout params; when attachToParent is true
    // the addView below attaches the view, and a null parent then throws.
    View root = inflater.inflate(R.layout.fragment_add_to_farm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddToFarmBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // id is updated before each lookup so that a break leaves it pointing at the failing view.
      // If add_fuel_tank_button is missing, the first two lookups pass, the third breaks, and the
      // message names add_fuel_tank_button.
      id = R.id.add_chemical_depot_button;
      Button addChemicalDepotButton = ViewBindings.findChildViewById(rootView, id);
      if (addChemicalDepotButton == null) {
        break missingId;
      }

      id = R.id.add_chemical_depot_view;
      LinearLayout addChemicalDepotView = ViewBindings.findChildViewById(rootView, id);
      if (addChemicalDepotView == null) {
        break missingId;
      }

      id = R.id.add_fuel_tank_button;
      Button addFuelTankButton = ViewBindings.findChildViewById(rootView, id);
      if (addFuelTankButton == null) {
        break missingId;
      }

      id = R.id.add_paddock_button;
      Button addPaddockButton = ViewBindings.findChildViewById(rootView, id);
      if (addPaddockButton == null) {
        break missingId;
      }

      id = R.id.add_silo_button;
      Button addSiloButton = ViewBindings.findChildViewById(rootView, id);
      if (addSiloButton == null) {
        break missingId;
      }

      id = R.id.add_water_storage_button;
      Button addWaterStorageButton = ViewBindings.findChildViewById(rootView, id);
      if (addWaterStorageButton == null) {
        break missingId;
      }

      id = R.id.add_water_storage_view;
      LinearLayout addWaterStorageView = ViewBindings.findChildViewById(rootView, id);
      if (addWaterStorageView == null) {
        break missingId;
      }

      id = R.id.add_weather_station_button;
      Button addWeatherStationButton = ViewBindings.findChildViewById(rootView, id);
      if (addWeatherStationButton == null) {
        break missingId;
      }

      id = R.id.add_weather_station_view;
      LinearLayout addWeatherStationView = ViewBindings.findChildViewById(rootView, id);
      if (addWeatherStationView == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. Casting rootView to LinearLayout fails with
      // ClassCastException if the layout root is another type.
      return new FragmentAddToFarmBinding((LinearLayout) rootView, addChemicalDepotButton,
          addChemicalDepotView, addFuelTankButton, addPaddockButton, addSiloButton,
          addWaterStorageButton, addWaterStorageView, addWeatherStationButton,
          addWeatherStationView);
    }
    // getResourceName gives the full package:type/entry name of the failed ID, and throws
    // Resources.NotFoundException if the ID is unknown to rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
