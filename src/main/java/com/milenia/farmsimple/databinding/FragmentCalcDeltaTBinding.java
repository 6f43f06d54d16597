/*
 * Binds the delta-T calculation layout: five altitude radio buttons and an atmospheric pressure
 * edit text under a LinearLayout root. Callers inflate through either inflate method, both of
 * which call bind, or call bind on a root they already hold. bind resolves the six children by id
 * in a fixed order and stops at the first absent one, throwing with its resource name. When all
 * are found, the private constructor stores them in final fields.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentCalcDeltaTBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind checks the radio buttons in the order declared here: 0m, 1500m, 200m, 500m, then na. A
   * missing 1500m button is therefore reported before a missing 200m one.
   */
  @NonNull
  public final RadioButton appxAltitude0m;

  @NonNull
  public final RadioButton appxAltitude1500m;

  @NonNull
  public final RadioButton appxAltitude200m;

  @NonNull
  public final RadioButton appxAltitude500m;

  @NonNull
  public final RadioButton appxAltitudeNa;

  @NonNull
  public final EditText atmosphericPressureEditText;

  private FragmentCalcDeltaTBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton appxAltitude0m, @NonNull RadioButton appxAltitude1500m,
      @NonNull RadioButton appxAltitude200m, @NonNull RadioButton appxAltitude500m,
      @NonNull RadioButton appxAltitudeNa, @NonNull EditText atmosphericPressureEditText) {
    this.rootView = rootView;
    this.appxAltitude0m = appxAltitude0m;
    this.appxAltitude1500m = appxAltitude1500m;
    this.appxAltitude200m = appxAltitude200m;
    this.appxAltitude500m = appxAltitude500m;
    this.appxAltitudeNa = appxAltitudeNa;
    this.atmosphericPressureEditText = atmosphericPressureEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCalcDeltaTBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate with a null parent and no attach, leaving the root detached and
    // without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCalcDeltaTBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, shapes the root's layout params. The false argument keeps the inflater
    // from attaching the root, and addView below does so only on request, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_calc_delta_t, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCalcDeltaTBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id tracks the current lookup; a null result breaks out with id still set to it, so the
    // exception after the block names exactly that view.
    missingId: {
      id = R.id.appx_altitude_0m;
      // The generic lookup casts on assignment, so a view with this id that is not a RadioButton
      // throws ClassCastException.
      RadioButton appxAltitude0m = ViewBindings.findChildViewById(rootView, id);
      if (appxAltitude0m == null) {
        break missingId;
      }

      id = R.id.appx_altitude_1500m;
      RadioButton appxAltitude1500m = ViewBindings.findChildViewById(rootView, id);
      if (appxAltitude1500m == null) {
        break missingId;
      }

      id = R.id.appx_altitude_200m;
      RadioButton appxAltitude200m = ViewBindings.findChildViewById(rootView, id);
      if (appxAltitude200m == null) {
        break missingId;
      }

      id = R.id.appx_altitude_500m;
      RadioButton appxAltitude500m = ViewBindings.findChildViewById(rootView, id);
      if (appxAltitude500m == null) {
        break missingId;
      }

      id = R.id.appx_altitude_na;
      RadioButton appxAltitudeNa = ViewBindings.findChildViewById(rootView, id);
      if (appxAltitudeNa == null) {
        break missingId;
      }

      id = R.id.atmospheric_pressure_edit_text;
      EditText atmosphericPressureEditText = ViewBindings.findChildViewById(rootView, id);
      if (atmosphericPressureEditText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new FragmentCalcDeltaTBinding((LinearLayout) rootView, appxAltitude0m,
          appxAltitude1500m, appxAltitude200m, appxAltitude500m, appxAltitudeNa,
          atmosphericPressureEditText);
    }
    // Builds a readable name from the id that stopped the lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
