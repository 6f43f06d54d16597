/*
 * Wraps the pump reading detail layout, rooted in a NestedScrollView, in an object holding typed
 * references to its views. inflate builds the layout and passes its root to bind, and bind finds
 * each child by id, throwing a NullPointerException naming the first id that is missing. One
 * field, pumpReadingDetailContainer, is not a child at all but the root itself, so it needs no
 * lookup and can never be reported as missing.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentPumpReadingDetailBinding implements ViewBinding {
  /**
   * Exposed through getRoot typed as NestedScrollView; it is the same object held in
   * pumpReadingDetailContainer.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView pumpDateTextView;

  @NonNull
  public final TextView pumpEquipmentTextView;

  @NonNull
  public final EditText pumpHoursEditText;

  @NonNull
  public final EditText pumpMeterEditText;

  @NonNull
  public final TextView pumpMeterUnitsTextView;

  @NonNull
  public final EditText pumpNotesEditText;

  @NonNull
  public final TextView pumpOperatorTextView;

  /**
   * Holds the root view itself rather than a child, so it and getRoot return the same object.
   */
  @NonNull
  public final NestedScrollView pumpReadingDetailContainer;

  @NonNull
  public final LinearLayout pumpReadingDetailView;

  /**
   * Reached only from bind, so each argument has been found or, for the container, is the root
   * itself.
   */
  private FragmentPumpReadingDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView pumpDateTextView, @NonNull TextView pumpEquipmentTextView,
      @NonNull EditText pumpHoursEditText, @NonNull EditText pumpMeterEditText,
      @NonNull TextView pumpMeterUnitsTextView, @NonNull EditText pumpNotesEditText,
      @NonNull TextView pumpOperatorTextView,
      @NonNull NestedScrollView pumpReadingDetailContainer,
      @NonNull LinearLayout pumpReadingDetailView) {
    this.rootView = rootView;
    this.pumpDateTextView = pumpDateTextView;
    this.pumpEquipmentTextView = pumpEquipmentTextView;
    this.pumpHoursEditText = pumpHoursEditText;
    this.pumpMeterEditText = pumpMeterEditText;
    this.pumpMeterUnitsTextView = pumpMeterUnitsTextView;
    this.pumpNotesEditText = pumpNotesEditText;
    this.pumpOperatorTextView = pumpOperatorTextView;
    this.pumpReadingDetailContainer = pumpReadingDetailContainer;
    this.pumpReadingDetailView = pumpReadingDetailView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPumpReadingDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPumpReadingDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in this call; attaching happens below with addView, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_pump_reading_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPumpReadingDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block to the throw at the end, with id still
    // set to the view that was not found.
    missingId: {
      id = R.id.pump_date_text_view;
      TextView pumpDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (pumpDateTextView == null) {
        break missingId;
      }

      id = R.id.pump_equipment_text_view;
      TextView pumpEquipmentTextView = ViewBindings.findChildViewById(rootView, id);
      if (pumpEquipmentTextView == null) {
        break missingId;
      }

      id = R.id.pump_hours_edit_text;
      EditText pumpHoursEditText = ViewBindings.findChildViewById(rootView, id);
      if (pumpHoursEditText == null) {
        break missingId;
      }

      id = R.id.pump_meter_edit_text;
      EditText pumpMeterEditText = ViewBindings.findChildViewById(rootView, id);
      if (pumpMeterEditText == null) {
        break missingId;
      }

      id = R.id.pump_meter_units_text_view;
      TextView pumpMeterUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (pumpMeterUnitsTextView == null) {
        break missingId;
      }

      id = R.id.pump_notes_edit_text;
      EditText pumpNotesEditText = ViewBindings.findChildViewById(rootView, id);
      if (pumpNotesEditText == null) {
        break missingId;
      }

      id = R.id.pump_operator_text_view;
      TextView pumpOperatorTextView = ViewBindings.findChildViewById(rootView, id);
      if (pumpOperatorTextView == null) {
        break missingId;
      }

      // No lookup or null check is needed, since the root is this view; id keeps its previous
      // value here but is reassigned before it is used again.
      NestedScrollView pumpReadingDetailContainer = (NestedScrollView) rootView;

      id = R.id.pump_reading_detail_view;
      LinearLayout pumpReadingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (pumpReadingDetailView == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as the container, so both fields refer
      // to the same NestedScrollView; the unchecked cast fails with ClassCastException on any
      // other root class.
      return new FragmentPumpReadingDetailBinding((NestedScrollView) rootView, pumpDateTextView,
          pumpEquipmentTextView, pumpHoursEditText, pumpMeterEditText, pumpMeterUnitsTextView,
          pumpNotesEditText, pumpOperatorTextView, pumpReadingDetailContainer,
          pumpReadingDetailView);
    }
    // For example, if the pump notes lookup failed, id still holds that view's id and the message
    // ends with id/pump_notes_edit_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
