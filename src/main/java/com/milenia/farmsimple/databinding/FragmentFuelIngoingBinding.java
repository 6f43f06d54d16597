/*
 * Wraps the layout R.layout.fragment_fuel_ingoing and hands callers typed references to its root
 * ScrollView and nine child views, so no caller has to cast or search for them again. Either
 * inflate overload builds the view tree and passes it to bind, which looks up each required child
 * by id and either returns a filled binding or throws naming the first id it could not find. The
 * constructor stores the references as they are, and each field is final, so a binding always
 * points at the one tree it was built from.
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
 * A binding is valid only for the view tree passed to bind; inflating the layout again gives a new
 * tree that needs a new binding.
 */
public final class FragmentFuelIngoingBinding implements ViewBinding {
  /**
   * The same object as fuelIngoingDetailContainer, because bind takes both from the root view it
   * was given.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText amountEditText;

  @NonNull
  public final EditText editTextNotes;

  /**
   * Not found by id: bind casts the root itself into this field, so it and getRoot return one
   * object.
   */
  @NonNull
  public final ScrollView fuelIngoingDetailContainer;

  @NonNull
  public final LinearLayout fuelIngoingDetailView;

  @NonNull
  public final TextView fuelTypeTextView;

  @NonNull
  public final TextView fuelUnitsTextView;

  @NonNull
  public final EditText supplierEditText;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewFuelTank;

  @NonNull
  public final TextView textViewOperator;

  private FragmentFuelIngoingBinding(@NonNull ScrollView rootView, @NonNull EditText amountEditText,
      @NonNull EditText editTextNotes, @NonNull ScrollView fuelIngoingDetailContainer,
      @NonNull LinearLayout fuelIngoingDetailView, @NonNull TextView fuelTypeTextView,
      @NonNull TextView fuelUnitsTextView, @NonNull EditText supplierEditText,
      @NonNull TextView textViewDate, @NonNull TextView textViewFuelTank,
      @NonNull TextView textViewOperator) {
    this.rootView = rootView;
    this.amountEditText = amountEditText;
    this.editTextNotes = editTextNotes;
    this.fuelIngoingDetailContainer = fuelIngoingDetailContainer;
    this.fuelIngoingDetailView = fuelIngoingDetailView;
    this.fuelTypeTextView = fuelTypeTextView;
    this.fuelUnitsTextView = fuelUnitsTextView;
    this.supplierEditText = supplierEditText;
    this.textViewDate = textViewDate;
    this.textViewFuelTank = textViewFuelTank;
    this.textViewOperator = textViewOperator;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFuelIngoingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is not attached and gets no layout
    // params from a parent; the caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFuelIngoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it, and false
    // keeps it from attaching; attaching happens on the next lines. When attachToParent is true,
    // parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.fragment_fuel_ingoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFuelIngoingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup first stores its id in id and breaks out of this block when it finds nothing,
    // so after the block id names the view that was missing; lookups stop at the first missing
    // view.
    missingId: {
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

      // Not a lookup: the root is cast directly, which throws ClassCastException if the layout's
      // root is not a ScrollView.
      ScrollView fuelIngoingDetailContainer = (ScrollView) rootView;

      id = R.id.fuel_ingoing_detail_view;
      LinearLayout fuelIngoingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (fuelIngoingDetailView == null) {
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

      id = R.id.supplier_edit_text;
      EditText supplierEditText = ViewBindings.findChildViewById(rootView, id);
      if (supplierEditText == null) {
        break missingId;
      }

      id = R.id.textViewDate;
      TextView textViewDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewDate == null) {
        break missingId;
      }

      id = R.id.textViewFuelTank;
      TextView textViewFuelTank = ViewBindings.findChildViewById(rootView, id);
      if (textViewFuelTank == null) {
        break missingId;
      }

      id = R.id.textViewOperator;
      TextView textViewOperator = ViewBindings.findChildViewById(rootView, id);
      if (textViewOperator == null) {
        break missingId;
      }

      // Reached only when all nine lookups found their views.
      return new FragmentFuelIngoingBinding((ScrollView) rootView, amountEditText, editTextNotes,
          fuelIngoingDetailContainer, fuelIngoingDetailView, fuelTypeTextView, fuelUnitsTextView,
          supplierEditText, textViewDate, textViewFuelTank, textViewOperator);
    }
    // Turns the numeric id into its full resource name so the exception message names the view,
    // not just a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
