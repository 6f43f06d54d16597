/*
 * Binds the activity_farm layout: a CoordinatorLayout root holding a FloatingActionButton, a name
 * TextView, a general LinearLayout with its TextView, and six sections (chemical depots, fuel
 * tanks, paddocks, silos, water storage, weather stations), each made of a LinearLayout header, a
 * RecyclerView and a TextView. Each inflate overload builds the view tree and passes it to bind.
 * bind fetches all twenty-two child views by id, one after another, and hands them to the private
 * constructor only when none is missing. The fields are public and final, so callers read views
 * directly from the binding and cannot replace them after construction.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityFarmBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as CoordinatorLayout
   * rather than the plain View declared by the ViewBinding interface.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The constructor assigns each public field below exactly once, from a lookup that bind has
   * already checked for null, so no field is null on a constructed binding.
   */
  @NonNull
  public final RecyclerView chemicalDepotsList;

  @NonNull
  public final TextView chemicalDepotsTextView;

  @NonNull
  public final LinearLayout farmChemicalDepotsHeader;

  @NonNull
  public final FloatingActionButton farmFab;

  @NonNull
  public final LinearLayout farmFuelTanksHeader;

  @NonNull
  public final LinearLayout farmGeneralLayout;

  @NonNull
  public final TextView farmGeneralTextView;

  @NonNull
  public final TextView farmNameTextView;

  @NonNull
  public final LinearLayout farmPaddocksHeader;

  @NonNull
  public final LinearLayout farmSilosHeader;

  @NonNull
  public final LinearLayout farmWaterStorageHeader;

  @NonNull
  public final LinearLayout farmWeatherStationsHeader;

  @NonNull
  public final TextView fuelTanksTotalSizeTextView;

  /**
   * This field and paddockslist and siloslist take their ids exactly as written in the layout
   * (R.id.fuelTankslist and so on). Renaming an id therefore changes the field name too.
   */
  @NonNull
  public final RecyclerView fuelTankslist;

  @NonNull
  public final TextView paddocksTotalSizeTextView;

  @NonNull
  public final RecyclerView paddockslist;

  @NonNull
  public final TextView silosTotalSizeTextView;

  @NonNull
  public final RecyclerView siloslist;

  @NonNull
  public final RecyclerView waterStorageList;

  @NonNull
  public final TextView waterStorageTotalSizeTextView;

  @NonNull
  public final RecyclerView weatherStationsList;

  @NonNull
  public final TextView weatherStationsTextView;

  /**
   * Private, so bind is the only way to obtain an instance. Many parameters share a type, which
   * means a swapped argument in bind's return would still compile, so both argument lists must
   * stay in the same order.
   */
  private ActivityFarmBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView chemicalDepotsList, @NonNull TextView chemicalDepotsTextView,
      @NonNull LinearLayout farmChemicalDepotsHeader, @NonNull FloatingActionButton farmFab,
      @NonNull LinearLayout farmFuelTanksHeader, @NonNull LinearLayout farmGeneralLayout,
      @NonNull TextView farmGeneralTextView, @NonNull TextView farmNameTextView,
      @NonNull LinearLayout farmPaddocksHeader, @NonNull LinearLayout farmSilosHeader,
      @NonNull LinearLayout farmWaterStorageHeader,
      @NonNull LinearLayout farmWeatherStationsHeader,
      @NonNull TextView fuelTanksTotalSizeTextView, @NonNull RecyclerView fuelTankslist,
      @NonNull TextView paddocksTotalSizeTextView, @NonNull RecyclerView paddockslist,
      @NonNull TextView silosTotalSizeTextView, @NonNull RecyclerView siloslist,
      @NonNull RecyclerView waterStorageList, @NonNull TextView waterStorageTotalSizeTextView,
      @NonNull RecyclerView weatherStationsList, @NonNull TextView weatherStationsTextView) {
    this.rootView = rootView;
    this.chemicalDepotsList = chemicalDepotsList;
    this.chemicalDepotsTextView = chemicalDepotsTextView;
    this.farmChemicalDepotsHeader = farmChemicalDepotsHeader;
    this.farmFab = farmFab;
    this.farmFuelTanksHeader = farmFuelTanksHeader;
    this.farmGeneralLayout = farmGeneralLayout;
    this.farmGeneralTextView = farmGeneralTextView;
    this.farmNameTextView = farmNameTextView;
    this.farmPaddocksHeader = farmPaddocksHeader;
    this.farmSilosHeader = farmSilosHeader;
    this.farmWaterStorageHeader = farmWaterStorageHeader;
    this.farmWeatherStationsHeader = farmWeatherStationsHeader;
    this.fuelTanksTotalSizeTextView = fuelTanksTotalSizeTextView;
    this.fuelTankslist = fuelTankslist;
    this.paddocksTotalSizeTextView = paddocksTotalSizeTextView;
    this.paddockslist = paddockslist;
    this.silosTotalSizeTextView = silosTotalSizeTextView;
    this.siloslist = siloslist;
    this.waterStorageList = waterStorageList;
    this.waterStorageTotalSizeTextView = waterStorageTotalSizeTextView;
    this.weatherStationsList = weatherStationsList;
    this.weatherStationsTextView = weatherStationsTextView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFarmBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, giving a detached tree that the caller must
    // place itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes the inflater return the layout's own root rather than parent, while
    // parent, if given, still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_farm, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; parent must then be non-null, or this call
      // throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFarmBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // The labeled block routes twenty-two null checks into a single failure path. Any break skips
    // the constructor call and falls through to the throw below, with id left naming the lookup
    // that failed.
    missingId: {
      // The lookup order fixes which id is reported when several views are absent: the first one
      // in this sequence wins.
      id = R.id.chemical_depots_list;
      RecyclerView chemicalDepotsList = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotsList == null) {
        break missingId;
      }

      id = R.id.chemical_depots_text_view;
      TextView chemicalDepotsTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotsTextView == null) {
        break missingId;
      }

      id = R.id.farm_chemical_depots_header;
      LinearLayout farmChemicalDepotsHeader = ViewBindings.findChildViewById(rootView, id);
      if (farmChemicalDepotsHeader == null) {
        break missingId;
      }

      id = R.id.farm_fab;
      FloatingActionButton farmFab = ViewBindings.findChildViewById(rootView, id);
      if (farmFab == null) {
        break missingId;
      }

      id = R.id.farm_fuel_tanks_header;
      LinearLayout farmFuelTanksHeader = ViewBindings.findChildViewById(rootView, id);
      if (farmFuelTanksHeader == null) {
        break missingId;
      }

      id = R.id.farm_general_layout;
      LinearLayout farmGeneralLayout = ViewBindings.findChildViewById(rootView, id);
      if (farmGeneralLayout == null) {
        break missingId;
      }

      id = R.id.farm_general_text_view;
      TextView farmGeneralTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmGeneralTextView == null) {
        break missingId;
      }

      id = R.id.farm_name_text_view;
      TextView farmNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmNameTextView == null) {
        break missingId;
      }

      id = R.id.farm_paddocks_header;
      LinearLayout farmPaddocksHeader = ViewBindings.findChildViewById(rootView, id);
      if (farmPaddocksHeader == null) {
        break missingId;
      }

      id = R.id.farm_silos_header;
      LinearLayout farmSilosHeader = ViewBindings.findChildViewById(rootView, id);
      if (farmSilosHeader == null) {
        break missingId;
      }

      id = R.id.farm_water_storage_header;
      LinearLayout farmWaterStorageHeader = ViewBindings.findChildViewById(rootView, id);
      if (farmWaterStorageHeader == null) {
        break missingId;
      }

      id = R.id.farm_weather_stations_header;
      LinearLayout farmWeatherStationsHeader = ViewBindings.findChildViewById(rootView, id);
      if (farmWeatherStationsHeader == null) {
        break missingId;
      }

      id = R.id.fuel_tanks_total_size_text_view;
      TextView fuelTanksTotalSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTanksTotalSizeTextView == null) {
        break missingId;
      }

      // Example: if every view up to fuel_tanks_total_size_text_view is found but no view carries
      // R.id.fuelTankslist, the break leaves id at that value, and the eight remaining lookups,
      // from paddocks_total_size_text_view to weather_stations_text_view, never run.
      id = R.id.fuelTankslist;
      RecyclerView fuelTankslist = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankslist == null) {
        break missingId;
      }

      id = R.id.paddocks_total_size_text_view;
      TextView paddocksTotalSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddocksTotalSizeTextView == null) {
        break missingId;
      }

      id = R.id.paddockslist;
      RecyclerView paddockslist = ViewBindings.findChildViewById(rootView, id);
      if (paddockslist == null) {
        break missingId;
      }

      id = R.id.silos_total_size_text_view;
      TextView silosTotalSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (silosTotalSizeTextView == null) {
        break missingId;
      }

      id = R.id.siloslist;
      RecyclerView siloslist = ViewBindings.findChildViewById(rootView, id);
      if (siloslist == null) {
        break missingId;
      }

      id = R.id.water_storage_list;
      RecyclerView waterStorageList = ViewBindings.findChildViewById(rootView, id);
      if (waterStorageList == null) {
        break missingId;
      }

      id = R.id.water_storage_total_size_text_view;
      TextView waterStorageTotalSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterStorageTotalSizeTextView == null) {
        break missingId;
      }

      id = R.id.weather_stations_list;
      RecyclerView weatherStationsList = ViewBindings.findChildViewById(rootView, id);
      if (weatherStationsList == null) {
        break missingId;
      }

      id = R.id.weather_stations_text_view;
      TextView weatherStationsTextView = ViewBindings.findChildViewById(rootView, id);
      if (weatherStationsTextView == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order exactly. The cast throws
      // ClassCastException if the layout root is not a CoordinatorLayout.
      return new ActivityFarmBinding((CoordinatorLayout) rootView, chemicalDepotsList,
          chemicalDepotsTextView, farmChemicalDepotsHeader, farmFab, farmFuelTanksHeader,
          farmGeneralLayout, farmGeneralTextView, farmNameTextView, farmPaddocksHeader,
          farmSilosHeader, farmWaterStorageHeader, farmWeatherStationsHeader,
          fuelTanksTotalSizeTextView, fuelTankslist, paddocksTotalSizeTextView, paddockslist,
          silosTotalSizeTextView, siloslist, waterStorageList, waterStorageTotalSizeTextView,
          weatherStationsList, weatherStationsTextView);
    }
    // Reached only through a break. getResourceName maps the stored id to a package:type/entry
    // string, so the message names the view; for the case above it ends in id/fuelTankslist.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown from bind itself, so both inflate overloads pass it on to their
    // callers and return no binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
