/*
 * Gives typed access to the fragment_date_details layout: a DatePicker and a SwitchCompat under a
 * LinearLayout root. bind looks up the picker, then the switch, and builds the binding only when
 * both are present. The first one missing is named in a NullPointerException.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentDateDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DatePicker datePicker;

  @NonNull
  public final SwitchCompat noDateSwitch;

  /**
   * Only bind calls this, so neither field is null once a binding exists.
   */
  private FragmentDateDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull DatePicker datePicker, @NonNull SwitchCompat noDateSwitch) {
    this.rootView = rootView;
    this.datePicker = datePicker;
    this.noDateSwitch = noDateSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDateDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDateDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's root, which bind casts to
    // LinearLayout. Attaching, if requested, happens afterwards.
    View root = inflater.inflate(R.layout.fragment_date_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDateDetailsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.date_picker;
      DatePicker datePicker = ViewBindings.findChildViewById(rootView, id);
      if (datePicker == null) {
        break missingId;
      }

      // Reached only after the DatePicker was found, so a failure here reports no_date_switch.
      id = R.id.no_date_switch;
      SwitchCompat noDateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (noDateSwitch == null) {
        break missingId;
      }

      return new FragmentDateDetailsBinding((LinearLayout) rootView, datePicker, noDateSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
