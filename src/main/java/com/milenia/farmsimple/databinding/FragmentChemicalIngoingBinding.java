/*
 * Binds the chemical ingoing layout, whose ScrollView root holds text and edit fields, a depot row
 * and a RecyclerView list. Both inflate methods create the tree and delegate to bind. bind
 * resolves ten children by id in a fixed order and throws naming the first absent one. The
 * eleventh field, chemicalIngoingDetailContainer, is the root itself and is never looked up. When
 * all lookups succeed, the private constructor stores the views in final fields.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentChemicalIngoingBinding implements ViewBinding {
  /**
   * Same object as chemicalIngoingDetailContainer; both come from the view passed to bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView addChemical;

  @NonNull
  public final TextView chemicalDepotTextView;

  @NonNull
  public final LinearLayout chemicalDepotView;

  /**
   * Holds the root, not a child, so it is always the same ScrollView that getRoot returns.
   */
  @NonNull
  public final ScrollView chemicalIngoingDetailContainer;

  @NonNull
  public final LinearLayout chemicalIngoingDetailView;

  @NonNull
  public final EditText docketNoEditText;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final EditText supplierEditText;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewOperator;

  /**
   * Found by id like the other views; this class only holds the list and does not configure it.
   */
  @NonNull
  public final RecyclerView ticketChemicalsList;

  private FragmentChemicalIngoingBinding(@NonNull ScrollView rootView,
      @NonNull TextView addChemical, @NonNull TextView chemicalDepotTextView,
      @NonNull LinearLayout chemicalDepotView,
      @NonNull ScrollView chemicalIngoingDetailContainer,
      @NonNull LinearLayout chemicalIngoingDetailView, @NonNull EditText docketNoEditText,
      @NonNull EditText editTextNotes, @NonNull EditText supplierEditText,
      @NonNull TextView textViewDate, @NonNull TextView textViewOperator,
      @NonNull RecyclerView ticketChemicalsList) {
    this.rootView = rootView;
    this.addChemical = addChemical;
    this.chemicalDepotTextView = chemicalDepotTextView;
    this.chemicalDepotView = chemicalDepotView;
    this.chemicalIngoingDetailContainer = chemicalIngoingDetailContainer;
    this.chemicalIngoingDetailView = chemicalIngoingDetailView;
    this.docketNoEditText = docketNoEditText;
    this.editTextNotes = editTextNotes;
    this.supplierEditText = supplierEditText;
    this.textViewDate = textViewDate;
    this.textViewOperator = textViewOperator;
    this.ticketChemicalsList = ticketChemicalsList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChemicalIngoingBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChemicalIngoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent only for layout params; addView attaches the root only when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_chemical_ingoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChemicalIngoingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before each lookup and a null result breaks out with it unchanged. If
    // editTextNotes, the sixth lookup, is missing, the five before it succeed, the block ends
    // there, and the message names editTextNotes even if later views are missing too.
    missingId: {
      id = R.id.addChemical;
      // The generic lookup casts on assignment; a view with this id that is not a TextView throws
      // ClassCastException.
      TextView addChemical = ViewBindings.findChildViewById(rootView, id);
      if (addChemical == null) {
        break missingId;
      }

      id = R.id.chemical_depot_text_view;
      TextView chemicalDepotTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotTextView == null) {
        break missingId;
      }

      id = R.id.chemical_depot_view;
      LinearLayout chemicalDepotView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotView == null) {
        break missingId;
      }

      // Taken from the root by cast rather than by lookup, so it can never trigger the
      // missing-view path. If the root is not a ScrollView, the ClassCastException here comes
      // before the remaining lookups run, hiding any later missing ids.
      ScrollView chemicalIngoingDetailContainer = (ScrollView) rootView;

      id = R.id.chemical_ingoing_detail_view;
      LinearLayout chemicalIngoingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalIngoingDetailView == null) {
        break missingId;
      }

      id = R.id.docket_no_edit_text;
      EditText docketNoEditText = ViewBindings.findChildViewById(rootView, id);
      if (docketNoEditText == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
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

      id = R.id.textViewOperator;
      TextView textViewOperator = ViewBindings.findChildViewById(rootView, id);
      if (textViewOperator == null) {
        break missingId;
      }

      id = R.id.ticket_chemicals_list;
      RecyclerView ticketChemicalsList = ViewBindings.findChildViewById(rootView, id);
      if (ticketChemicalsList == null) {
        break missingId;
      }

      // Casts the same root again; this cast cannot fail, because the one before the detail-view
      // lookup already succeeded.
      return new FragmentChemicalIngoingBinding((ScrollView) rootView, addChemical,
          chemicalDepotTextView, chemicalDepotView, chemicalIngoingDetailContainer,
          chemicalIngoingDetailView, docketNoEditText, editTextNotes, supplierEditText, textViewDate,
          textViewOperator, ticketChemicalsList);
    }
    // Converts the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
