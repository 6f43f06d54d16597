/*
 * Binds the views of the outgoing chemical layout, whose root is a ScrollView, to typed final
 * fields. inflate inflates the layout resource and passes the root to bind, while a caller holding
 * an inflated root can call bind directly. bind runs sixteen id lookups in a fixed order and
 * throws a NullPointerException naming the first view it cannot find. When all of them are found
 * it builds the binding through the private constructor. The object keeps nothing but these view
 * references.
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

/**
 * The fields are final and filled once from bind, so a binding belongs to one view tree for its
 * whole life.
 */
public final class FragmentChemicalOutgoingBinding implements ViewBinding {
  /**
   * The same object as chemicalIngoingDetailContainer; both come from the one cast of the root in
   * bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout activityDetails;

  @NonNull
  public final TextView activityNameTextView;

  @NonNull
  public final TextView activityTypeTextView;

  @NonNull
  public final TextView addChemical;

  @NonNull
  public final TextView chemicalDepotTextView;

  @NonNull
  public final LinearLayout chemicalDepotView;

  /**
   * Not looked up by id: bind stores the root view itself here, so getRoot and this field always
   * return the same ScrollView.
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
  public final LinearLayout returnedDetailsLayout;

  @NonNull
  public final LinearLayout subTypeLayout;

  @NonNull
  public final TextView subTypeTextView;

  @NonNull
  public final EditText supplierEditText;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewOperator;

  @NonNull
  public final RecyclerView ticketChemicalsList;

  /**
   * Private so the only way in is bind, which checks every view before calling this.
   */
  private FragmentChemicalOutgoingBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout activityDetails, @NonNull TextView activityNameTextView,
      @NonNull TextView activityTypeTextView, @NonNull TextView addChemical,
      @NonNull TextView chemicalDepotTextView, @NonNull LinearLayout chemicalDepotView,
      @NonNull ScrollView chemicalIngoingDetailContainer,
      @NonNull LinearLayout chemicalIngoingDetailView, @NonNull EditText docketNoEditText,
      @NonNull EditText editTextNotes, @NonNull LinearLayout returnedDetailsLayout,
      @NonNull LinearLayout subTypeLayout, @NonNull TextView subTypeTextView,
      @NonNull EditText supplierEditText, @NonNull TextView textViewDate,
      @NonNull TextView textViewOperator, @NonNull RecyclerView ticketChemicalsList) {
    this.rootView = rootView;
    this.activityDetails = activityDetails;
    this.activityNameTextView = activityNameTextView;
    this.activityTypeTextView = activityTypeTextView;
    this.addChemical = addChemical;
    this.chemicalDepotTextView = chemicalDepotTextView;
    this.chemicalDepotView = chemicalDepotView;
    this.chemicalIngoingDetailContainer = chemicalIngoingDetailContainer;
    this.chemicalIngoingDetailView = chemicalIngoingDetailView;
    this.docketNoEditText = docketNoEditText;
    this.editTextNotes = editTextNotes;
    this.returnedDetailsLayout = returnedDetailsLayout;
    this.subTypeLayout = subTypeLayout;
    this.subTypeTextView = subTypeTextView;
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
  public static FragmentChemicalOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root's layout attributes get no container to produce
    // params for, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChemicalOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the call returns the new root itself; the parent still shapes
    // its layout params. When attachToParent is true the parent must be non-null, because addView
    // is then called on it.
    View root = inflater.inflate(R.layout.fragment_chemical_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the ScrollView root of this layout, or the casts throw ClassCastException;
   * the other sixteen views are looked for beneath it.
   */
  @NonNull
  public static FragmentChemicalOutgoingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Example: if the first five views are found and chemical_depot_view is not, id is left at
    // R.id.chemical_depot_view when the block is left, so that id is the one reported.
    missingId: {
      id = R.id.activity_details;
      LinearLayout activityDetails = ViewBindings.findChildViewById(rootView, id);
      if (activityDetails == null) {
        break missingId;
      }

      id = R.id.activity_name_text_view;
      TextView activityNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (activityNameTextView == null) {
        break missingId;
      }

      id = R.id.activity_type_text_view;
      TextView activityTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (activityTypeTextView == null) {
        break missingId;
      }

      // R.id values are shared across layouts, so this id, editTextNotes, textViewDate,
      // textViewOperator and ticket_chemicals_list are also used by the other chemical bindings;
      // which view is found depends only on the root passed in.
      id = R.id.addChemical;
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

      // Cast after the first six lookups pass, so a wrong root type is reported only once those
      // six views exist.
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

      id = R.id.returned_details_layout;
      LinearLayout returnedDetailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (returnedDetailsLayout == null) {
        break missingId;
      }

      id = R.id.sub_type_layout;
      LinearLayout subTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (subTypeLayout == null) {
        break missingId;
      }

      id = R.id.sub_type_text_view;
      TextView subTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (subTypeTextView == null) {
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

      // Reached only when all sixteen lookups found a view, so every constructor argument is
      // non-null.
      return new FragmentChemicalOutgoingBinding((ScrollView) rootView, activityDetails,
          activityNameTextView, activityTypeTextView, addChemical, chemicalDepotTextView,
          chemicalDepotView, chemicalIngoingDetailContainer, chemicalIngoingDetailView,
          docketNoEditText, editTextNotes, returnedDetailsLayout, subTypeLayout, subTypeTextView,
          supplierEditText, textViewDate, textViewOperator, ticketChemicalsList);
    }
    // getResourceName gives the full package, type and entry name for the id left by the failed
    // step.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
