/*
 * Binds the views of the fragment_fuel_transfer layout to typed fields: three editable inputs,
 * several text labels, a LinearLayout and the scrolling root. inflate builds the view tree and
 * hands its root to bind. bind also works on a root that is already inflated. It finds each
 * required child by id and only then calls the private constructor, so a finished binding holds a
 * view for every field. The root must be a ScrollView, because bind casts it and also stores it as
 * fuelIngoingDetailContainer.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * The constructor sets every field once, and the fields are never reassigned, so each one keeps
 * the view found at bind time.
 */
public final class FragmentFuelTransferBinding implements ViewBinding {
  /**
   * The root of the inflated tree, returned by getRoot; it is the same object as
   * fuelIngoingDetailContainer.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText amountEditText;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final EditText finishedMeterReadingEditText;

  @NonNull
  public final TextView finishedMeterReadingUnitsTextView;

  /**
   * Not found by id but taken from the root, so this field and rootView are one ScrollView.
   */
  @NonNull
  public final ScrollView fuelIngoingDetailContainer;

  @NonNull
  public final LinearLayout fuelTransferDetailView;

  @NonNull
  public final TextView fuelTypeTextView;

  @NonNull
  public final TextView fuelUnitsTextView;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewFromFuelTank;

  @NonNull
  public final TextView textViewOperator;

  @NonNull
  public final TextView textViewToFuelTank;

  /**
   * Private, so the only path to an instance is bind, after every lookup has succeeded.
   */
  private FragmentFuelTransferBinding(@NonNull ScrollView rootView,
      @NonNull EditText amountEditText, @NonNull EditText editTextNotes,
      @NonNull EditText finishedMeterReadingEditText,
      @NonNull TextView finishedMeterReadingUnitsTextView,
      @NonNull ScrollView fuelIngoingDetailContainer,
      @NonNull LinearLayout fuelTransferDetailView, @NonNull TextView fuelTypeTextView,
      @NonNull TextView fuelUnitsTextView, @NonNull TextView textViewDate,
      @NonNull TextView textViewFromFuelTank, @NonNull TextView textViewOperator,
      @NonNull TextView textViewToFuelTank) {
    this.rootView = rootView;
    this.amountEditText = amountEditText;
    this.editTextNotes = editTextNotes;
    this.finishedMeterReadingEditText = finishedMeterReadingEditText;
    this.finishedMeterReadingUnitsTextView = finishedMeterReadingUnitsTextView;
    this.fuelIngoingDetailContainer = fuelIngoingDetailContainer;
    this.fuelTransferDetailView = fuelTransferDetailView;
    this.fuelTypeTextView = fuelTypeTextView;
    this.fuelUnitsTextView = fuelUnitsTextView;
    this.textViewDate = textViewDate;
    this.textViewFromFuelTank = textViewFromFuelTank;
    this.textViewOperator = textViewOperator;
    this.textViewToFuelTank = textViewToFuelTank;
  }

  /**
   * Narrows the return type to ScrollView, so callers can use scrolling methods without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFuelTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the returned tree is detached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFuelTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always asked not to attach; attaching is done below only on request. With
    // attachToParent true and parent null, addView throws a NullPointerException before bind runs.
    View root = inflater.inflate(R.layout.fragment_fuel_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFuelTransferBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below, with its id kept in `id`.
    int id;
    missingId: {
      // Views are checked in the order written, and the search stops at the first one absent. For
      // example, if only textViewOperator is missing, the lookups through textViewFromFuelTank
      // succeed and id stays R.id.textViewOperator. textViewToFuelTank is then never checked, so
      // at most one missing id is reported per call.
      id = R.id.amount_edit_text;
      EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
      if (amountEditText == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.finished_meter_reading_edit_text;
      EditText finishedMeterReadingEditText = ViewBindings.findChildViewById(rootView, id);
      if (finishedMeterReadingEditText == null) {
        break missingId;
      }

      id = R.id.finished_meter_reading_units_text_view;
      TextView finishedMeterReadingUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (finishedMeterReadingUnitsTextView == null) {
        break missingId;
      }

      // The root stands in for this view without a lookup. A root of any other type fails here
      // with a ClassCastException rather than the missing-view error.
      ScrollView fuelIngoingDetailContainer = (ScrollView) rootView;

      id = R.id.fuel_transfer_detail_view;
      LinearLayout fuelTransferDetailView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTransferDetailView == null) {
        break missingId;
      }

      id = R.id.fuel_type_text_view;
      TextView fuelTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTypeTextView == null) {
        break missingId;
      }

      id = R.id.fuel_units_text_view;
      TextView fuelUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelUnitsTextView == null) {
        break missingId;
      }

      id = R.id.textViewDate;
      TextView textViewDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewDate == null) {
        break missingId;
      }

      id = R.id.textViewFromFuelTank;
      TextView textViewFromFuelTank = ViewBindings.findChildViewById(rootView, id);
      if (textViewFromFuelTank == null) {
        break missingId;
      }

      id = R.id.textViewOperator;
      TextView textViewOperator = ViewBindings.findChildViewById(rootView, id);
      if (textViewOperator == null) {
        break missingId;
      }

      id = R.id.textViewToFuelTank;
      TextView textViewToFuelTank = ViewBindings.findChildViewById(rootView, id);
      if (textViewToFuelTank == null) {
        break missingId;
      }

      // The first argument and fuelIngoingDetailContainer are both the cast root, so the binding
      // holds that object twice.
      return new FragmentFuelTransferBinding((ScrollView) rootView, amountEditText, editTextNotes,
          finishedMeterReadingEditText, finishedMeterReadingUnitsTextView,
          fuelIngoingDetailContainer, fuelTransferDetailView, fuelTypeTextView, fuelUnitsTextView,
          textViewDate, textViewFromFuelTank, textViewOperator, textViewToFuelTank);
    }
    // getResourceName maps the int id to its package:type/entry name, so the exception text shows
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
