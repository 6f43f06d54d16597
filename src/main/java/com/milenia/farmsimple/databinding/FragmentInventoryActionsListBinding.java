/*
 * Turns the inventory actions layout into a holder of typed view references. Either inflate
 * overload builds the view tree and passes its root to bind, which finds one button and five image
 * views by id and returns them, with the root, in final fields. Bind either returns a holder with
 * every field set or throws NullPointerException naming the first view it could not find, so a
 * caller is never handed a holder with a null field.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentInventoryActionsListBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the given root to that type; a root of any other type
   * makes that cast throw ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView grainImageView;

  @NonNull
  public final ImageView inventoryChemicalsImageView;

  @NonNull
  public final ImageView inventoryFertiliserImageView;

  @NonNull
  public final ImageView inventoryFuelImageView;

  @NonNull
  public final ImageView inventoryWaterImageView;

  /**
   * Private, so the only way to get an instance is through bind, which has already null-checked
   * every argument.
   */
  private FragmentInventoryActionsListBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull ImageView grainImageView,
      @NonNull ImageView inventoryChemicalsImageView,
      @NonNull ImageView inventoryFertiliserImageView, @NonNull ImageView inventoryFuelImageView,
      @NonNull ImageView inventoryWaterImageView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.grainImageView = grainImageView;
    this.inventoryChemicalsImageView = inventoryChemicalsImageView;
    this.inventoryFertiliserImageView = inventoryFertiliserImageView;
    this.inventoryFuelImageView = inventoryFuelImageView;
    this.inventoryWaterImageView = inventoryWaterImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInventoryActionsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInventoryActionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the parent only supplies the root's layout parameters;
    // the addView below does the attaching, and bind runs on the root either way.
    View root = inflater.inflate(R.layout.fragment_inventory_actions_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInventoryActionsListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Views are checked in this fixed order, so when several are absent the message names the
      // earliest, for example cancel_button before grain_image_view.
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.grain_image_view;
      ImageView grainImageView = ViewBindings.findChildViewById(rootView, id);
      if (grainImageView == null) {
        break missingId;
      }

      id = R.id.inventory_chemicals_image_view;
      ImageView inventoryChemicalsImageView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryChemicalsImageView == null) {
        break missingId;
      }

      id = R.id.inventory_fertiliser_image_view;
      ImageView inventoryFertiliserImageView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryFertiliserImageView == null) {
        break missingId;
      }

      id = R.id.inventory_fuel_image_view;
      ImageView inventoryFuelImageView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryFuelImageView == null) {
        break missingId;
      }

      id = R.id.inventory_water_image_view;
      ImageView inventoryWaterImageView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryWaterImageView == null) {
        break missingId;
      }

      return new FragmentInventoryActionsListBinding((LinearLayout) rootView, cancelButton,
          grainImageView, inventoryChemicalsImageView, inventoryFertiliserImageView,
          inventoryFuelImageView, inventoryWaterImageView);
    }
    // Reached only through a break, while id still holds the id of the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
