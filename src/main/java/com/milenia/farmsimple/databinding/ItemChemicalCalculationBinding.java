/*
 * Binds the item_chemical_calculation layout, a LinearLayout root with three TextViews, to final
 * fields. inflate creates the view tree, and bind walks the three ids in the order amount, name,
 * rate. The instance is constructed only when every view is present; otherwise bind throws a
 * NullPointerException with the missing resource name.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Instances do not change: the root and all three text views are final and set once by the private
 * constructor.
 */
public final class ItemChemicalCalculationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chemicalAmountTextView;

  @NonNull
  public final TextView chemicalNameTextView;

  @NonNull
  public final TextView chemicalRateTextView;

  private ItemChemicalCalculationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView chemicalAmountTextView, @NonNull TextView chemicalNameTextView,
      @NonNull TextView chemicalRateTextView) {
    this.rootView = rootView;
    this.chemicalAmountTextView = chemicalAmountTextView;
    this.chemicalNameTextView = chemicalNameTextView;
    this.chemicalRateTextView = chemicalRateTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChemicalCalculationBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new root without a parent and without parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChemicalCalculationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chemical_calculation, parent, false);
    if (attachToParent) {
      // Calling addView by hand after inflating with attach false puts the same child in parent as
      // letting the inflater attach, but keeps root pointing at the inflated view.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChemicalCalculationBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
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

      id = R.id.chemical_rate_text_view;
      TextView chemicalRateTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalRateTextView == null) {
        break missingId;
      }

      return new ItemChemicalCalculationBinding((LinearLayout) rootView, chemicalAmountTextView,
          chemicalNameTextView, chemicalRateTextView);
    }
    // Example: with chemical_amount_text_view present but chemical_name_text_view missing, id was
    // last set to R.id.chemical_name_text_view, so that name appears in the message and
    // chemical_rate_text_view is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
