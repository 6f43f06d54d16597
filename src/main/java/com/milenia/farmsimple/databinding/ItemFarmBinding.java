package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/** A view binding used to display a given farm in a list. */
public final class ItemFarmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /** The icon used to represent this item. */
  @NonNull
  public final ImageView farmIcon;

  /** The number of fuel tanks that exist on this farm. */
  @NonNull
  public final TextView farmNumFuelTanksTextView;

  /** The number of paddocks that exist on this farm. */
  @NonNull
  public final TextView farmNumPaddocksTextView;

  /** The number of silos that exist on this farm. */
  @NonNull
  public final TextView farmNumSilosTextView;

  /** The number of water storage sites that exist on this farm. */
  @NonNull
  public final TextView farmNumWaterStorageSitesTextView;

  /**
   * The four count TextViews share a type, so their argument order must match the fields or counts
   * land in the wrong view silently.
   */
  private ItemFarmBinding(@NonNull LinearLayout rootView, @NonNull ImageView farmIcon,
      @NonNull TextView farmNumFuelTanksTextView, @NonNull TextView farmNumPaddocksTextView,
      @NonNull TextView farmNumSilosTextView,
      @NonNull TextView farmNumWaterStorageSitesTextView) {
    this.rootView = rootView;
    this.farmIcon = farmIcon;
    this.farmNumFuelTanksTextView = farmNumFuelTanksTextView;
    this.farmNumPaddocksTextView = farmNumPaddocksTextView;
    this.farmNumSilosTextView = farmNumSilosTextView;
    this.farmNumWaterStorageSitesTextView = farmNumWaterStorageSitesTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFarmBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so layout_width, layout_height and other layout_ attributes on the root
    // are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only to build layout params. The view is attached by addView afterwards, and
    // a null parent with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.item_farm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFarmBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    // Views are looked up in a fixed order. A break leaves id at the first one missing, and that
    // is the only one reported.
    missingId: {
      // If the view with this ID is not an ImageView, the assignment throws ClassCastException
      // rather than reporting a missing view.
      id = R.id.farm_icon;
      ImageView farmIcon = ViewBindings.findChildViewById(rootView, id);
      if (farmIcon == null) {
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

      id = R.id.farm_num_water_storage_sites_text_view;
      TextView farmNumWaterStorageSitesTextView = ViewBindings.findChildViewById(rootView, id);
      if (farmNumWaterStorageSitesTextView == null) {
        break missingId;
      }

      // This requires the item_farm root to be a LinearLayout, or it throws ClassCastException.
      return new ItemFarmBinding((LinearLayout) rootView, farmIcon, farmNumFuelTanksTextView,
          farmNumPaddocksTextView, farmNumSilosTextView, farmNumWaterStorageSitesTextView);
    }
    // The resource name is resolved only on failure, keeping the successful path to ID lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
