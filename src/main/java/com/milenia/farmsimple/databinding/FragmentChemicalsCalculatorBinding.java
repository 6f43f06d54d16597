/*
 * Holds typed references to the views of the fragment_chemicals_calculator layout so callers can
 * reach them without repeated lookups. Either inflate overload creates the layout and hands its
 * root to bind. bind finds every required child by ID and passes them all to the private
 * constructor. bind can also be called directly on a view tree inflated elsewhere. Each reference
 * is final and fixed at construction, and container is the same LinearLayout that getRoot returns.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * The constructor is private, so instances come only from bind, and any binding a caller holds had
 * all 19 child lookups succeed.
 */
public final class FragmentChemicalsCalculatorBinding implements ViewBinding {
  /**
   * Layout root, kept private and exposed through getRoot; it is the same object as the public
   * container field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView areaInAppActualTextView;

  @NonNull
  public final ImageButton areaInAppAddButton;

  @NonNull
  public final View areaInAppButtonDivider;

  @NonNull
  public final TextView areaInAppMaxTextView;

  @NonNull
  public final TextView areaInAppMinTextView;

  @NonNull
  public final ImageButton areaInAppMinusButton;

  @NonNull
  public final SeekBar areaInAppSeekBar;

  @NonNull
  public final TextView chemicalAmountTextView;

  @NonNull
  public final RecyclerView chemicalCalcList;

  @NonNull
  public final TextView chemicalNameTextView;

  @NonNull
  public final TextView chemicalRateTextView;

  /**
   * Not a looked-up child: bind fills this by casting the root itself, so it always aliases
   * rootView.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView waterInTankActualTextView;

  @NonNull
  public final ImageButton waterInTankAddButton;

  @NonNull
  public final View waterInTankButtonDivider;

  @NonNull
  public final TextView waterInTankMaxTextView;

  @NonNull
  public final TextView waterInTankMinTextView;

  @NonNull
  public final ImageButton waterInTankMinusButton;

  @NonNull
  public final SeekBar waterInTankSeekBar;

  @NonNull
  public final TextView waterRateTextView;

  private FragmentChemicalsCalculatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView areaInAppActualTextView, @NonNull ImageButton areaInAppAddButton,
      @NonNull View areaInAppButtonDivider, @NonNull TextView areaInAppMaxTextView,
      @NonNull TextView areaInAppMinTextView, @NonNull ImageButton areaInAppMinusButton,
      @NonNull SeekBar areaInAppSeekBar, @NonNull TextView chemicalAmountTextView,
      @NonNull RecyclerView chemicalCalcList, @NonNull TextView chemicalNameTextView,
      @NonNull TextView chemicalRateTextView, @NonNull LinearLayout container,
      @NonNull TextView waterInTankActualTextView, @NonNull ImageButton waterInTankAddButton,
      @NonNull View waterInTankButtonDivider, @NonNull TextView waterInTankMaxTextView,
      @NonNull TextView waterInTankMinTextView, @NonNull ImageButton waterInTankMinusButton,
      @NonNull SeekBar waterInTankSeekBar, @NonNull TextView waterRateTextView) {
    this.rootView = rootView;
    this.areaInAppActualTextView = areaInAppActualTextView;
    this.areaInAppAddButton = areaInAppAddButton;
    this.areaInAppButtonDivider = areaInAppButtonDivider;
    this.areaInAppMaxTextView = areaInAppMaxTextView;
    this.areaInAppMinTextView = areaInAppMinTextView;
    this.areaInAppMinusButton = areaInAppMinusButton;
    this.areaInAppSeekBar = areaInAppSeekBar;
    this.chemicalAmountTextView = chemicalAmountTextView;
    this.chemicalCalcList = chemicalCalcList;
    this.chemicalNameTextView = chemicalNameTextView;
    this.chemicalRateTextView = chemicalRateTextView;
    this.container = container;
    this.waterInTankActualTextView = waterInTankActualTextView;
    this.waterInTankAddButton = waterInTankAddButton;
    this.waterInTankButtonDivider = waterInTankButtonDivider;
    this.waterInTankMaxTextView = waterInTankMaxTextView;
    this.waterInTankMinTextView = waterInTankMinTextView;
    this.waterInTankMinusButton = waterInTankMinusButton;
    this.waterInTankSeekBar = waterInTankSeekBar;
    this.waterRateTextView = waterRateTextView;
  }

  /**
   * Returns the layout's own root LinearLayout, never the parent passed to inflate, even when
   * attachToParent was true.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root gets no parent-derived layout params and stays detached from any view
   * tree.
   */
  @NonNull
  public static FragmentChemicalsCalculatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to build layout params for the root. The inflater is always told not to
   * attach, so it returns the layout root rather than parent, which is the view bind needs.
   * Attaching is done afterwards with addView. attachToParent true therefore requires a non-null
   * parent, or addView is called on null and throws NullPointerException.
   */
  @NonNull
  public static FragmentChemicalsCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_chemicals_calculator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any addView, so the same child lookups apply whether or not the root was
    // attached.
    return bind(root);
  }

  /**
   * Checks the required children in a fixed order and stops at the first one that is absent. Each
   * lookup searches only beneath rootView, so IDs of the same name in other layouts do not
   * interfere.
   */
  @NonNull
  public static FragmentChemicalsCalculatorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup, so after a break, id still holds the ID that failed.
    // The block is left normally only through the return. For example, if area_in_app_add_button
    // is absent, id equals R.id.area_in_app_add_button at the break, and none of the later lookups
    // run.
    missingId: {
      id = R.id.area_in_app_actual_text_view;
      TextView areaInAppActualTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaInAppActualTextView == null) {
        break missingId;
      }

      id = R.id.area_in_app_add_button;
      ImageButton areaInAppAddButton = ViewBindings.findChildViewById(rootView, id);
      if (areaInAppAddButton == null) {
        break missingId;
      }

      id = R.id.area_in_app_button_divider;
      View areaInAppButtonDivider = ViewBindings.findChildViewById(rootView, id);
      if (areaInAppButtonDivider == null) {
        break missingId;
      }

      id = R.id.area_in_app_max_text_view;
      TextView areaInAppMaxTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaInAppMaxTextView == null) {
        break missingId;
      }

      id = R.id.area_in_app_min_text_view;
      TextView areaInAppMinTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaInAppMinTextView == null) {
        break missingId;
      }

      id = R.id.area_in_app_minus_button;
      ImageButton areaInAppMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (areaInAppMinusButton == null) {
        break missingId;
      }

      id = R.id.area_in_app_seek_bar;
      SeekBar areaInAppSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (areaInAppSeekBar == null) {
        break missingId;
      }

      id = R.id.chemical_amount_text_view;
      TextView chemicalAmountTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalAmountTextView == null) {
        break missingId;
      }

      id = R.id.chemicalCalcList;
      RecyclerView chemicalCalcList = ViewBindings.findChildViewById(rootView, id);
      if (chemicalCalcList == null) {
        break missingId;
      }

      id = R.id.chemical_name_text_view;
      TextView chemicalNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalNameTextView == null) {
        break missingId;
      }

      id = R.id.chemical_rate_text_view;
      TextView chemicalRateTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalRateTextView == null) {
        break missingId;
      }

      // The root itself serves as container. If rootView is not a LinearLayout, this fails with
      // ClassCastException instead of the missing-view message.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.water_in_tank_actual_text_view;
      TextView waterInTankActualTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterInTankActualTextView == null) {
        break missingId;
      }

      id = R.id.water_in_tank_add_button;
      ImageButton waterInTankAddButton = ViewBindings.findChildViewById(rootView, id);
      if (waterInTankAddButton == null) {
        break missingId;
      }

      id = R.id.water_in_tank_button_divider;
      View waterInTankButtonDivider = ViewBindings.findChildViewById(rootView, id);
      if (waterInTankButtonDivider == null) {
        break missingId;
      }

      id = R.id.water_in_tank_max_text_view;
      TextView waterInTankMaxTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterInTankMaxTextView == null) {
        break missingId;
      }

      id = R.id.water_in_tank_min_text_view;
      TextView waterInTankMinTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterInTankMinTextView == null) {
        break missingId;
      }

      id = R.id.water_in_tank_minus_button;
      ImageButton waterInTankMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (waterInTankMinusButton == null) {
        break missingId;
      }

      id = R.id.water_in_tank_seek_bar;
      SeekBar waterInTankSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (waterInTankSeekBar == null) {
        break missingId;
      }

      id = R.id.water_rate_text_view;
      TextView waterRateTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterRateTextView == null) {
        break missingId;
      }

      // rootView is cast again here, so getRoot and container end up referring to the same view.
      return new FragmentChemicalsCalculatorBinding((LinearLayout) rootView, areaInAppActualTextView,
          areaInAppAddButton, areaInAppButtonDivider, areaInAppMaxTextView, areaInAppMinTextView,
          areaInAppMinusButton, areaInAppSeekBar, chemicalAmountTextView, chemicalCalcList,
          chemicalNameTextView, chemicalRateTextView, container, waterInTankActualTextView,
          waterInTankAddButton, waterInTankButtonDivider, waterInTankMaxTextView,
          waterInTankMinTextView, waterInTankMinusButton, waterInTankSeekBar, waterRateTextView);
    }
    // getResourceName gives the package-qualified form, so the message reads like "Missing
    // required view with ID: com.milenia.farmsimple:id/area_in_app_seek_bar".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means a caller can never receive a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
