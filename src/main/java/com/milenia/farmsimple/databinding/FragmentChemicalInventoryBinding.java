/*
 * Binds the views of the chemical inventory layout to typed final fields, so callers reach them
 * without their own id lookups. A caller either calls inflate, which inflates the layout resource
 * and hands the new root to bind, or calls bind on a root it already has. bind looks up each
 * required child in a fixed order and stops at the first one absent with a NullPointerException
 * naming its resource. Otherwise it passes every view to the private constructor, and the binding
 * then only holds those references.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Every field is final and set once, so a binding stays tied to the one view tree it was built
 * from; a fresh inflation needs a fresh instance.
 */
public final class FragmentChemicalInventoryBinding implements ViewBinding {
  /**
   * Returned by getRoot and the same object as contractDetailContainer, because bind uses the cast
   * root for both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView activesTextView;

  @NonNull
  public final EditText amountEditText;

  @NonNull
  public final LinearLayout chemicalDepotsView;

  @NonNull
  public final TextView chemicalNameTextView;

  @NonNull
  public final RecyclerView chemicalTicketsList;

  @NonNull
  public final TextView chemicalUnitsTextView;

  /**
   * Not found by id: bind assigns the root view itself here, so no missing-view check is ever made
   * for it.
   */
  @NonNull
  public final FrameLayout contractDetailContainer;

  @NonNull
  public final RecyclerView depotsList;

  @NonNull
  public final View depotsListSeparator;

  @NonNull
  public final TextView ingoingTicketsSwitcher;

  @NonNull
  public final TextView noChemicalDepotsTextView;

  @NonNull
  public final TextView outgoingTicketsSwitcher;

  /**
   * Private so instances come only from bind, which has already rejected every missing view.
   */
  private FragmentChemicalInventoryBinding(@NonNull FrameLayout rootView,
      @NonNull TextView activesTextView, @NonNull EditText amountEditText,
      @NonNull LinearLayout chemicalDepotsView, @NonNull TextView chemicalNameTextView,
      @NonNull RecyclerView chemicalTicketsList, @NonNull TextView chemicalUnitsTextView,
      @NonNull FrameLayout contractDetailContainer, @NonNull RecyclerView depotsList,
      @NonNull View depotsListSeparator, @NonNull TextView ingoingTicketsSwitcher,
      @NonNull TextView noChemicalDepotsTextView, @NonNull TextView outgoingTicketsSwitcher) {
    this.rootView = rootView;
    this.activesTextView = activesTextView;
    this.amountEditText = amountEditText;
    this.chemicalDepotsView = chemicalDepotsView;
    this.chemicalNameTextView = chemicalNameTextView;
    this.chemicalTicketsList = chemicalTicketsList;
    this.chemicalUnitsTextView = chemicalUnitsTextView;
    this.contractDetailContainer = contractDetailContainer;
    this.depotsList = depotsList;
    this.depotsListSeparator = depotsListSeparator;
    this.ingoingTicketsSwitcher = ingoingTicketsSwitcher;
    this.noChemicalDepotsTextView = noChemicalDepotsTextView;
    this.outgoingTicketsSwitcher = outgoingTicketsSwitcher;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChemicalInventoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChemicalInventoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout params are built for it, but attaching is always
    // left to addView so the inflater returns the root and not the parent. attachToParent true
    // requires a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_chemical_inventory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be this layout's FrameLayout root, or the casts throw ClassCastException; the
   * eleven other views are searched for under it.
   */
  @NonNull
  public static FragmentChemicalInventoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Example: if actives_text_view is found but amount_edit_text is not, id still holds
    // R.id.amount_edit_text at the break, so the error names that view and no later lookup runs.
    missingId: {
      id = R.id.actives_text_view;
      TextView activesTextView = ViewBindings.findChildViewById(rootView, id);
      if (activesTextView == null) {
        break missingId;
      }

      id = R.id.amount_edit_text;
      EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
      if (amountEditText == null) {
        break missingId;
      }

      id = R.id.chemical_depots_view;
      LinearLayout chemicalDepotsView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotsView == null) {
        break missingId;
      }

      id = R.id.chemical_name_text_view;
      TextView chemicalNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalNameTextView == null) {
        break missingId;
      }

      id = R.id.chemical_tickets_list;
      RecyclerView chemicalTicketsList = ViewBindings.findChildViewById(rootView, id);
      if (chemicalTicketsList == null) {
        break missingId;
      }

      id = R.id.chemical_units_text_view;
      TextView chemicalUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalUnitsTextView == null) {
        break missingId;
      }

      // This cast runs only after six lookups succeed, so a root of the wrong type surfaces as
      // ClassCastException only once those views are found.
      FrameLayout contractDetailContainer = (FrameLayout) rootView;

      id = R.id.depots_list;
      RecyclerView depotsList = ViewBindings.findChildViewById(rootView, id);
      if (depotsList == null) {
        break missingId;
      }

      id = R.id.depots_list_separator;
      View depotsListSeparator = ViewBindings.findChildViewById(rootView, id);
      if (depotsListSeparator == null) {
        break missingId;
      }

      id = R.id.ingoingTicketsSwitcher;
      TextView ingoingTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (ingoingTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.no_chemical_depots_text_view;
      TextView noChemicalDepotsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noChemicalDepotsTextView == null) {
        break missingId;
      }

      id = R.id.outgoingTicketsSwitcher;
      TextView outgoingTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (outgoingTicketsSwitcher == null) {
        break missingId;
      }

      return new FragmentChemicalInventoryBinding((FrameLayout) rootView, activesTextView,
          amountEditText, chemicalDepotsView, chemicalNameTextView, chemicalTicketsList,
          chemicalUnitsTextView, contractDetailContainer, depotsList, depotsListSeparator,
          ingoingTicketsSwitcher, noChemicalDepotsTextView, outgoingTicketsSwitcher);
    }
    // getResourceName turns the int id into its full package, type and entry name, which reads
    // better in the error than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
