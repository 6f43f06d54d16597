/*
 * Binds the views of the chemical transfer layout, rooted in a ScrollView, to typed final fields.
 * inflate inflates the layout resource and passes the root to bind, and bind can also be called on
 * a root inflated elsewhere. bind performs nine id lookups in a fixed order and throws a
 * NullPointerException naming the first view absent. When all are found it builds the binding
 * through the private constructor, and the binding keeps only these references.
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
 * Each field is final and set once, so a binding is bound for life to a single view tree.
 */
public final class FragmentChemicalTransferBinding implements ViewBinding {
  /**
   * The same object as chemicalStocktakeDetailContainer, because bind uses the one cast root for
   * both.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView addChemical;

  @NonNull
  public final LinearLayout addChemicalView;

  /**
   * Not found by id: bind stores the root view itself in this field, so it always matches getRoot.
   */
  @NonNull
  public final ScrollView chemicalStocktakeDetailContainer;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final TextView fromChemicalDepotTextView;

  @NonNull
  public final LinearLayout noChemicalsView;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewOperator;

  @NonNull
  public final RecyclerView ticketChemicalsList;

  @NonNull
  public final TextView toChemicalDepotTextView;

  /**
   * Private so construction goes through bind, which rejects any missing view first.
   */
  private FragmentChemicalTransferBinding(@NonNull ScrollView rootView, @NonNull TextView addChemical,
      @NonNull LinearLayout addChemicalView,
      @NonNull ScrollView chemicalStocktakeDetailContainer, @NonNull EditText editTextNotes,
      @NonNull TextView fromChemicalDepotTextView, @NonNull LinearLayout noChemicalsView,
      @NonNull TextView textViewDate, @NonNull TextView textViewOperator,
      @NonNull RecyclerView ticketChemicalsList, @NonNull TextView toChemicalDepotTextView) {
    this.rootView = rootView;
    this.addChemical = addChemical;
    this.addChemicalView = addChemicalView;
    this.chemicalStocktakeDetailContainer = chemicalStocktakeDetailContainer;
    this.editTextNotes = editTextNotes;
    this.fromChemicalDepotTextView = fromChemicalDepotTextView;
    this.noChemicalsView = noChemicalsView;
    this.textViewDate = textViewDate;
    this.textViewOperator = textViewOperator;
    this.ticketChemicalsList = ticketChemicalsList;
    this.toChemicalDepotTextView = toChemicalDepotTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChemicalTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root receives no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChemicalTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so the return value is the root itself; the parent only shapes its
    // layout params. attachToParent true needs a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_chemical_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be this layout's ScrollView root, or the casts throw ClassCastException; the
   * nine other views are looked up beneath it.
   */
  @NonNull
  public static FragmentChemicalTransferBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Example: if every view up to ticket_chemicals_list is found but to_chemical_depot_text_view
    // is not, id holds R.id.to_chemical_depot_text_view when the block exits and that name is
    // reported.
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

      // Cast after only two lookups, so a wrong root type is reported early, before most views are
      // checked.
      ScrollView chemicalStocktakeDetailContainer = (ScrollView) rootView;

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.from_chemical_depot_text_view;
      TextView fromChemicalDepotTextView = ViewBindings.findChildViewById(rootView, id);
      if (fromChemicalDepotTextView == null) {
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

      id = R.id.to_chemical_depot_text_view;
      TextView toChemicalDepotTextView = ViewBindings.findChildViewById(rootView, id);
      if (toChemicalDepotTextView == null) {
        break missingId;
      }

      return new FragmentChemicalTransferBinding((ScrollView) rootView, addChemical, addChemicalView,
          chemicalStocktakeDetailContainer, editTextNotes, fromChemicalDepotTextView,
          noChemicalsView, textViewDate, textViewOperator, ticketChemicalsList,
          toChemicalDepotTextView);
    }
    // getResourceName turns the failing int id into its full package, type and entry name for the
    // error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
