/*
 * Exposes the views of the R.layout.activity_vet_product_detail layout as eight non-null fields
 * plus a ConstraintLayout root. Either inflate overload builds the tree and passes its root to
 * bind, and bind can also wrap a tree inflated elsewhere. bind checks each id in a fixed order and
 * throws with the name of the first one that is absent. Otherwise it casts the root and calls the
 * private constructor.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * The constructor is private, so every instance comes from bind and carries no null view fields.
 */
public final class ActivityVetProductDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText activesEditText;

  /**
   * Typed as TextView, so bind's cast accepts any TextView subclass found under add_barcode.
   */
  @NonNull
  public final TextView addBarcode;

  @NonNull
  public final RecyclerView barcodesList;

  @NonNull
  public final LinearLayout barcodesView;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final EditText notesEditText;

  @NonNull
  public final EditText rateEditText;

  @NonNull
  public final EditText withholdingEditText;

  /**
   * Five parameters are EditText, four of them adjacent. The order in this list, in the
   * assignments and in bind's call must agree, or fields would silently point at each other's
   * views.
   */
  private ActivityVetProductDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText activesEditText, @NonNull TextView addBarcode,
      @NonNull RecyclerView barcodesList, @NonNull LinearLayout barcodesView,
      @NonNull EditText nameEditText, @NonNull EditText notesEditText,
      @NonNull EditText rateEditText, @NonNull EditText withholdingEditText) {
    this.rootView = rootView;
    this.activesEditText = activesEditText;
    this.addBarcode = addBarcode;
    this.barcodesList = barcodesList;
    this.barcodesView = barcodesView;
    this.nameEditText = nameEditText;
    this.notesEditText = notesEditText;
    this.rateEditText = rateEditText;
    this.withholdingEditText = withholdingEditText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVetProductDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false leave the root detached, without layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false so bind gets the layout's root rather than the parent.
   * Attaching happens afterwards through parent.addView, which needs a non-null parent when
   * attachToParent is true.
   */
  @NonNull
  public static ActivityVetProductDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_vet_product_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVetProductDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one leaves the block
    // with its id so the error can name it.
    int id;
    missingId: {
      // id always holds the id being checked. For example, if rate_edit_text is absent, six
      // lookups succeed first, id holds R.id.rate_edit_text, withholding_edit_text is never
      // checked, and the message names only rate_edit_text.
      id = R.id.actives_edit_text;
      EditText activesEditText = ViewBindings.findChildViewById(rootView, id);
      if (activesEditText == null) {
        break missingId;
      }

      id = R.id.add_barcode;
      TextView addBarcode = ViewBindings.findChildViewById(rootView, id);
      if (addBarcode == null) {
        break missingId;
      }

      id = R.id.barcodes_list;
      RecyclerView barcodesList = ViewBindings.findChildViewById(rootView, id);
      if (barcodesList == null) {
        break missingId;
      }

      id = R.id.barcodes_view;
      LinearLayout barcodesView = ViewBindings.findChildViewById(rootView, id);
      if (barcodesView == null) {
        break missingId;
      }

      id = R.id.name_edit_text;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.notes_edit_text;
      EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
      if (notesEditText == null) {
        break missingId;
      }

      id = R.id.rate_edit_text;
      EditText rateEditText = ViewBindings.findChildViewById(rootView, id);
      if (rateEditText == null) {
        break missingId;
      }

      id = R.id.withholding_edit_text;
      EditText withholdingEditText = ViewBindings.findChildViewById(rootView, id);
      if (withholdingEditText == null) {
        break missingId;
      }

      // Reached only after all eight lookups pass. A root that is not a ConstraintLayout throws
      // ClassCastException at this cast.
      return new ActivityVetProductDetailBinding((ConstraintLayout) rootView, activesEditText,
          addBarcode, barcodesList, barcodesView, nameEditText, notesEditText, rateEditText,
          withholdingEditText);
    }
    // Every path to this line leaves id set to an R.id constant, so getResourceName returns its
    // full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means the caller gets either a complete binding or an exception, never a
    // partial instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
