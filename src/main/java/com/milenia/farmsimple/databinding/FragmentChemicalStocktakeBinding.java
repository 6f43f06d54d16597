/*
 * Binds the views of the chemical stocktake layout, rooted in a ScrollView, to typed final fields.
 * Callers go through inflate, which inflates the layout resource and hands the root to bind, or
 * call bind on an existing root. bind runs ten id lookups in a fixed order and fails with a
 * NullPointerException naming the first view missing. With every view found, it passes them all to
 * the private constructor, and the binding holds nothing else.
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
 * Fields are final and set once, so one binding serves exactly one inflated tree.
 */
public final class FragmentChemicalStocktakeBinding implements ViewBinding {
  /**
   * The same object as chemicalStocktakeDetailContainer, since bind uses the cast root for both.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView addChemical;

  @NonNull
  public final LinearLayout addChemicalView;

  @NonNull
  public final TextView chemicalDepotTextView;

  @NonNull
  public final LinearLayout chemicalDepotView;

  /**
   * Not found by id: the root view itself is stored here, so getRoot and this field always give
   * the same ScrollView.
   */
  @NonNull
  public final ScrollView chemicalStocktakeDetailContainer;

  @NonNull
  public final LinearLayout chemicalStocktakeDetailView;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final LinearLayout noChemicalsView;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewOperator;

  @NonNull
  public final RecyclerView ticketChemicalsList;

  /**
   * Private so instances are built only by bind, after its checks.
   */
  private FragmentChemicalStocktakeBinding(@NonNull ScrollView rootView,
      @NonNull TextView addChemical, @NonNull LinearLayout addChemicalView,
      @NonNull TextView chemicalDepotTextView, @NonNull LinearLayout chemicalDepotView,
      @NonNull ScrollView chemicalStocktakeDetailContainer,
      @NonNull LinearLayout chemicalStocktakeDetailView, @NonNull EditText editTextNotes,
      @NonNull LinearLayout noChemicalsView, @NonNull TextView textViewDate,
      @NonNull TextView textViewOperator, @NonNull RecyclerView ticketChemicalsList) {
    this.rootView = rootView;
    this.addChemical = addChemical;
    this.addChemicalView = addChemicalView;
    this.chemicalDepotTextView = chemicalDepotTextView;
    this.chemicalDepotView = chemicalDepotView;
    this.chemicalStocktakeDetailContainer = chemicalStocktakeDetailContainer;
    this.chemicalStocktakeDetailView = chemicalStocktakeDetailView;
    this.editTextNotes = editTextNotes;
    this.noChemicalsView = noChemicalsView;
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
  public static FragmentChemicalStocktakeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root's layout attributes are not turned into params and it stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChemicalStocktakeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so the root itself comes back, using the parent only for layout
    // params; addView then attaches it, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_chemical_stocktake, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be this layout's ScrollView root, or the casts throw ClassCastException; the ten
   * other views are searched for under it.
   */
  @NonNull
  public static FragmentChemicalStocktakeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Example: with addChemical found but add_chemical_view absent, id still equals
    // R.id.add_chemical_view at the break, and that is the id named in the exception.
    missingId: {
      id = R.id.addChemical;
      TextView addChemical = ViewBindings.findChildViewById(rootView, id);
      if (addChemical == null) {
        break missingId;
      }

      id = R.id.add_chemical_view;
      LinearLayout addChemicalView = ViewBindings.findChildViewById(rootView, id);
      if (addChemicalView == null) {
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

      // Runs after four lookups, so a root of the wrong type is only caught once those four views
      // are present.
      ScrollView chemicalStocktakeDetailContainer = (ScrollView) rootView;

      id = R.id.chemical_stocktake_detail_view;
      LinearLayout chemicalStocktakeDetailView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalStocktakeDetailView == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.no_chemicals_view;
      LinearLayout noChemicalsView = ViewBindings.findChildViewById(rootView, id);
      if (noChemicalsView == null) {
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

      return new FragmentChemicalStocktakeBinding((ScrollView) rootView, addChemical, addChemicalView,
          chemicalDepotTextView, chemicalDepotView, chemicalStocktakeDetailContainer,
          chemicalStocktakeDetailView, editTextNotes, noChemicalsView, textViewDate,
          textViewOperator, ticketChemicalsList);
    }
    // Converts the int id left by the failed step into its full package, type and entry name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
