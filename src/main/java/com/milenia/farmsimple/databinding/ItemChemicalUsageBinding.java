package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/** A view binding that represents one chemical and the amount of the chemical that will be used. */
public final class ItemChemicalUsageBinding implements ViewBinding {
  /**
   * Every field except rootView is a descendant of rootView found by bind(), and none of them is
   * ever null.
   */
  @NonNull
  private final LinearLayout rootView;

  /** The units of the chemical that will be used. */
  @NonNull
  public final TextView amountUnitsTextView;

  /** A button to increase the amount of chemical that will be used. */
  @NonNull
  public final ImageButton chemicalAmountAddButton;

  /** A divider for the buttons to change the amount of chemical that will be used. */
  @NonNull
  public final View chemicalAmountButtonDivider;

  /** The amount of the chemical that will be used, displayed in an editable text field. */
  @NonNull
  public final EditText chemicalAmountEditView;

  /** A button to reduce the amount of chemical that will be used. */
  @NonNull
  public final ImageButton chemicalAmountMinusButton;

  /** The label for the amount of chemical. */
  @NonNull
  public final TextView chemicalAmountTextView;

  /** The name of the chemical that will be applied. */
  @NonNull
  public final TextView chemicalNameTextView;

  /**
   * Only bind() calls this, and only after every lookup succeeds, so a binding never holds a
   * missing view.
   */
  private ItemChemicalUsageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView amountUnitsTextView, @NonNull ImageButton chemicalAmountAddButton,
      @NonNull View chemicalAmountButtonDivider, @NonNull EditText chemicalAmountEditView,
      @NonNull ImageButton chemicalAmountMinusButton, @NonNull TextView chemicalAmountTextView,
      @NonNull TextView chemicalNameTextView) {
    this.rootView = rootView;
    this.amountUnitsTextView = amountUnitsTextView;
    this.chemicalAmountAddButton = chemicalAmountAddButton;
    this.chemicalAmountButtonDivider = chemicalAmountButtonDivider;
    this.chemicalAmountEditView = chemicalAmountEditView;
    this.chemicalAmountMinusButton = chemicalAmountMinusButton;
    this.chemicalAmountTextView = chemicalAmountTextView;
    this.chemicalNameTextView = chemicalNameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChemicalUsageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the XML root are not applied and the view stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChemicalUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false lets parent supply layout params without attaching. The view is then
    // added separately so that root is always the inflated layout, not parent. If attachToParent
    // is true and parent is null, this throws NullPointerException.
    View root = inflater.inflate(R.layout.item_chemical_usage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChemicalUsageBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    // Lookups run in a fixed order and stop at the first missing view, so only that ID is reported
    // even if several are absent.
    missingId: {
      id = R.id.amount_units_text_view;
      TextView amountUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (amountUnitsTextView == null) {
        break missingId;
      }

      id = R.id.chemical_amount_add_button;
      ImageButton chemicalAmountAddButton = ViewBindings.findChildViewById(rootView, id);
      if (chemicalAmountAddButton == null) {
        break missingId;
      }

      id = R.id.chemical_amount_button_divider;
      View chemicalAmountButtonDivider = ViewBindings.findChildViewById(rootView, id);
      if (chemicalAmountButtonDivider == null) {
        break missingId;
      }

      id = R.id.chemical_amount_edit_view;
      // If the view with this ID is not an EditText, the assignment throws ClassCastException
      // instead of reaching the missing-view report.
      EditText chemicalAmountEditView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalAmountEditView == null) {
        break missingId;
      }

      id = R.id.chemical_amount_minus_button;
      ImageButton chemicalAmountMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (chemicalAmountMinusButton == null) {
        break missingId;
      }

      id = R.id.chemical_amount_text_view;
      TextView chemicalAmountTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalAmountTextView == null) {
        break missingId;
      }

      id = R.id.chemical_name_text_view;
      TextView chemicalNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalNameTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      return new ItemChemicalUsageBinding((LinearLayout) rootView, amountUnitsTextView,
          chemicalAmountAddButton, chemicalAmountButtonDivider, chemicalAmountEditView,
          chemicalAmountMinusButton, chemicalAmountTextView, chemicalNameTextView);
    }
    // Converts the numeric ID into its package:type/name form so the error names the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
