/*
 * Wraps the add-farm layout. inflate builds R.layout.fragment_add_farm and passes it to bind,
 * which finds four EditText views under the root in a fixed order. A complete lookup yields a
 * holder of the four text fields and the LinearLayout root that cannot be changed afterwards. The
 * first absent ID aborts with a NullPointerException that names it. The binding only holds the
 * views and reads none of their text.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentAddFarmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText farmNameEditText;

  @NonNull
  public final EditText numFuelTanksEditText;

  @NonNull
  public final EditText numPaddocksEditText;

  @NonNull
  public final EditText numSilosEditText;

  private FragmentAddFarmBinding(@NonNull LinearLayout rootView,
      @NonNull EditText farmNameEditText, @NonNull EditText numFuelTanksEditText,
      @NonNull EditText numPaddocksEditText, @NonNull EditText numSilosEditText) {
    this.rootView = rootView;
    this.farmNameEditText = farmNameEditText;
    this.numFuelTanksEditText = numFuelTanksEditText;
    this.numPaddocksEditText = numPaddocksEditText;
    this.numSilosEditText = numSilosEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddFarmBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller must add the returned root to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddFarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens through the explicit addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_add_farm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddFarmBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // Lookups run in this order, so if both farm_name_edit_text and num_silos_edit_text are
      // missing, only farm_name_edit_text is reported.
      id = R.id.farm_name_edit_text;
      EditText farmNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (farmNameEditText == null) {
        break missingId;
      }

      id = R.id.num_fuel_tanks_edit_text;
      EditText numFuelTanksEditText = ViewBindings.findChildViewById(rootView, id);
      if (numFuelTanksEditText == null) {
        break missingId;
      }

      id = R.id.num_paddocks_edit_text;
      EditText numPaddocksEditText = ViewBindings.findChildViewById(rootView, id);
      if (numPaddocksEditText == null) {
        break missingId;
      }

      id = R.id.num_silos_edit_text;
      EditText numSilosEditText = ViewBindings.findChildViewById(rootView, id);
      if (numSilosEditText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new FragmentAddFarmBinding((LinearLayout) rootView, farmNameEditText,
          numFuelTanksEditText, numPaddocksEditText, numSilosEditText);
    }
    // id still holds the failed lookup's ID, which is turned into a readable resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
