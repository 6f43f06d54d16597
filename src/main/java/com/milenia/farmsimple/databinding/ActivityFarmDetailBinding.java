/*
 * Binds the activity_farm_detail layout under a ConstraintLayout root. It gives typed access to
 * seven EditText fields for the farm name and address parts, ten TextViews for per-category counts
 * and total sizes, and a NestedScrollView. Both inflate overloads end in bind, which checks every
 * id in a fixed order before the private constructor runs, so a returned binding never holds a
 * null view. The EditText and TextView split comes from the field types alone; bind neither reads
 * nor sets any text.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityFarmDetailBinding implements ViewBinding {
  /**
   * Unlike the other activity bindings, this root is a ConstraintLayout, and getRoot returns it
   * with that type so callers can use it without a cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * EditText extends TextView, so the narrower field type gives callers editing access, such as
   * getText returning Editable, without casting.
   */
  @NonNull
  public final EditText farmCountryEditText;

  @NonNull
  public final TextView farmFuelTanksTotalSizeTextView;

  @NonNull
  public final EditText farmNameEditText;

  @NonNull
  public final TextView farmNumChemicalDepotsTextView;

  @NonNull
  public final TextView farmNumFuelTanksTextView;

  @NonNull
  public final TextView farmNumPaddocksTextView;

  @NonNull
  public final TextView farmNumSilosTextView;

  @NonNull
  public final TextView farmNumWaterStorageTextView;

  @NonNull
  public final TextView farmNumWeatherStationsTextView;

  @NonNull
  public final TextView farmPaddocksTotalSizeTextView;

  @NonNull
  public final EditText farmPostcodeEditText;

  @NonNull
  public final TextView farmSilosTotalSizeTextView;

  @NonNull
  public final EditText farmStateEditText;

  @NonNull
  public final EditText farmStreetLine1EditText;

  @NonNull
  public final EditText farmStreetLine2EditText;

  @NonNull
  public final EditText farmSuburbEditText;

  @NonNull
  public final TextView farmWaterStorageTotalSizeTextView;

  /**
   * This scroll view is a child of the root, not the root itself: the root is cast to
   * ConstraintLayout, and bind finds this view by id under rootView like every other view.
   */
  @NonNull
  public final NestedScrollView nestedScrollView;

  /**
   * Only bind calls this constructor, after all eighteen lookups succeed. Twelve parameters share
   * the TextView or EditText type, so the argument order in bind must match this parameter order
   * or views would silently land in the wrong fields.
   */
  private ActivityFarmDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText farmCountryEditText, @NonNull TextView farmFuelTanksTotalSizeTextView,
      @NonNull EditText farmNameEditText, @NonNull TextView farmNumChemicalDepotsTextView,
      @NonNull TextView farmNumFuelTanksTextView, @NonNull TextView farmNumPaddocksTextView,
      @NonNull TextView farmNumSilosTextView, @NonNull TextView farmNumWaterStorageTextView,
      @NonNull TextView farmNumWeatherStationsTextView,
      @NonNull TextView farmPaddocksTotalSizeTextView, @NonNull EditText farmPostcodeEditText,
      @NonNull TextView farmSilosTotalSizeTextView, @NonNull EditText farmStateEditText,
      @NonNull EditText farmStreetLine1EditText, @NonNull EditText farmStreetLine2EditText,
      @NonNull EditText farmSuburbEditText, @NonNull TextView farmWaterStorageTotalSizeTextView,
      @NonNull NestedScrollView nestedScrollView) {
    this.rootView = rootView;
    this.farmCountryEditText = farmCountryEditText;
    this.farmFuelTanksTotalSizeTextView = farmFuelTanksTotalSizeTextView;
    this.farmNameEditText = farmNameEditText;
    this.farmNumChemicalDepotsTextView = farmNumChemicalDepotsTextView;
    this.farmNumFuelTanksTextView = farmNumFuelTanksTextView;
    this.farmNumPaddocksTextView = farmNumPaddocksTextView;
    this.farmNumSilosTextView = farmNumSilosTextView;
    this.farmNumWaterStorageTextView = farmNumWaterStorageTextView;
    this.farmNumWeatherStationsTextView = farmNumWeatherStationsTextView;
    this.farmPaddocksTotalSizeTextView = farmPaddocksTotalSizeTextView;
    this.farmPostcodeEditText = farmPostcodeEditText;
    this.farmSilosTotalSizeTextView = farmSilosTotalSizeTextView;
    this.farmStateEditText = farmStateEditText;
    this.farmStreetLine1EditText = farmStreetLine1EditText;
    this.farmStreetLine2EditText = farmStreetLine2EditText;
    this.farmSuburbEditText = farmSuburbEditText;
    this.farmWaterStorageTotalSizeTextView = farmWaterStorageTotalSizeTextView;
    this.nestedScrollView = nestedScrollView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFarmDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the returned root has no layout params from a
    // container until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFarmDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the ConstraintLayout root itself, which bind needs for its
    // cast, while a non-null parent still provides layout params.
    View root = inflater.inflate(R.layout.activity_farm_detail, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation keeps the returned view equal to the layout root. It
      // needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFarmDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // Each null lookup breaks out of this block, skipping the constructor and reaching the throw
    // with id still set to the view that was not found.
    missingId: {
      // Views are searched in field order, so when several are absent, the one earliest in this
      // sequence is the one reported.
      id = R.id.farm_country_edit_text;
      EditText farmCountryEditText = ViewBindings.findChildViewById(rootView, id);
      if (farmCountryEditText == null) {
        break missingId;
      }

      id = R.id.farm_fuel_tanks_total_size_text_view;
      TextView farmFuelTanksTotalSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmFuelTanksTotalSizeTextView == null) {
        break missingId;
      }

      id = R.id.farm_name_edit_text;
      EditText farmNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (farmNameEditText == null) {
        break missingId;
      }

      id = R.id.farm_num_chemical_depots_text_view;
      TextView farmNumChemicalDepotsTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmNumChemicalDepotsTextView == null) {
        break missingId;
      }

      id = R.id.farm_num_fuel_tanks_text_view;
      TextView farmNumFuelTanksTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmNumFuelTanksTextView == null) {
        break missingId;
      }

      id = R.id.farm_num_paddocks_text_view;
      TextView farmNumPaddocksTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmNumPaddocksTextView == null) {
        break missingId;
      }

      id = R.id.farm_num_silos_text_view;
      TextView farmNumSilosTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmNumSilosTextView == null) {
        break missingId;
      }

      id = R.id.farm_num_water_storage_text_view;
      TextView farmNumWaterStorageTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmNumWaterStorageTextView == null) {
        break missingId;
      }

      id = R.id.farm_num_weather_stations_text_view;
      TextView farmNumWeatherStationsTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmNumWeatherStationsTextView == null) {
        break missingId;
      }

      id = R.id.farm_paddocks_total_size_text_view;
      TextView farmPaddocksTotalSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmPaddocksTotalSizeTextView == null) {
        break missingId;
      }

      // Example: if the ten lookups before this one succeed and no view has
      // R.id.farm_postcode_edit_text, the block exits with id at that value, and the seven lookups
      // from farm_silos_total_size_text_view to nestedScrollView are skipped.
      id = R.id.farm_postcode_edit_text;
      EditText farmPostcodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (farmPostcodeEditText == null) {
        break missingId;
      }

      id = R.id.farm_silos_total_size_text_view;
      TextView farmSilosTotalSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmSilosTotalSizeTextView == null) {
        break missingId;
      }

      id = R.id.farm_state_edit_text;
      EditText farmStateEditText = ViewBindings.findChildViewById(rootView, id);
      if (farmStateEditText == null) {
        break missingId;
      }

      id = R.id.farm_street_line1_edit_text;
      EditText farmStreetLine1EditText = ViewBindings.findChildViewById(rootView, id);
      if (farmStreetLine1EditText == null) {
        break missingId;
      }

      id = R.id.farm_street_line2_edit_text;
      EditText farmStreetLine2EditText = ViewBindings.findChildViewById(rootView, id);
      if (farmStreetLine2EditText == null) {
        break missingId;
      }

      id = R.id.farm_suburb_edit_text;
      EditText farmSuburbEditText = ViewBindings.findChildViewById(rootView, id);
      if (farmSuburbEditText == null) {
        break missingId;
      }

      id = R.id.farm_water_storage_total_size_text_view;
      TextView farmWaterStorageTotalSizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmWaterStorageTotalSizeTextView == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      // Runs only after all eighteen checks pass. The cast throws ClassCastException if the layout
      // root is not a ConstraintLayout, even though every child view was found.
      return new ActivityFarmDetailBinding((ConstraintLayout) rootView, farmCountryEditText,
          farmFuelTanksTotalSizeTextView, farmNameEditText, farmNumChemicalDepotsTextView,
          farmNumFuelTanksTextView, farmNumPaddocksTextView, farmNumSilosTextView,
          farmNumWaterStorageTextView, farmNumWeatherStationsTextView,
          farmPaddocksTotalSizeTextView, farmPostcodeEditText, farmSilosTotalSizeTextView,
          farmStateEditText, farmStreetLine1EditText, farmStreetLine2EditText, farmSuburbEditText,
          farmWaterStorageTotalSizeTextView, nestedScrollView);
    }
    // getResourceName turns the stored id into a package:type/entry name, so in the example above
    // the message ends in id/farm_postcode_edit_text.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure leaves bind, so either inflate overload passes it on to its caller and no
    // partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
