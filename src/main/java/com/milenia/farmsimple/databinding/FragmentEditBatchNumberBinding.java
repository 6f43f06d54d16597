/*
 * Holds references to a form read from fragment_edit_batch_number: two EditText fields and a
 * SwitchCompat inside a ScrollView root. inflate creates the tree and hands it to bind. bind
 * checks the batch number field, the switch and the date of manufacture field, in that order. A
 * binding is built only when all three are present; otherwise the first missing one is named in a
 * NullPointerException.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentEditBatchNumberBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText batchNumberEditText;

  @NonNull
  public final SwitchCompat currentSwitch;

  @NonNull
  public final EditText dateOfManufactureEditText;

  /**
   * Both EditText parameters share a type, so batchNumberEditText and dateOfManufactureEditText
   * must stay in the same positions as in the call from bind.
   */
  private FragmentEditBatchNumberBinding(@NonNull ScrollView rootView,
      @NonNull EditText batchNumberEditText, @NonNull SwitchCompat currentSwitch,
      @NonNull EditText dateOfManufactureEditText) {
    this.rootView = rootView;
    this.batchNumberEditText = batchNumberEditText;
    this.currentSwitch = currentSwitch;
    this.dateOfManufactureEditText = dateOfManufactureEditText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditBatchNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditBatchNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, because addView is called on it after
    // inflation.
    View root = inflater.inflate(R.layout.fragment_edit_batch_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditBatchNumberBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.batch_number_edit_text;
      EditText batchNumberEditText = ViewBindings.findChildViewById(rootView, id);
      if (batchNumberEditText == null) {
        break missingId;
      }

      id = R.id.current_switch;
      SwitchCompat currentSwitch = ViewBindings.findChildViewById(rootView, id);
      if (currentSwitch == null) {
        break missingId;
      }

      id = R.id.date_of_manufacture_edit_text;
      EditText dateOfManufactureEditText = ViewBindings.findChildViewById(rootView, id);
      if (dateOfManufactureEditText == null) {
        break missingId;
      }

      // The root is cast to ScrollView; a layout with any other root type would throw
      // ClassCastException here.
      return new FragmentEditBatchNumberBinding((ScrollView) rootView, batchNumberEditText,
          currentSwitch, dateOfManufactureEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
