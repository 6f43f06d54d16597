package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * A view binding class for the layout file fragment_fertiliser_inventory.xml. This class
 * has references to views defined in the layout.
 */
public final class FragmentFertiliserInventoryBinding implements ViewBinding {
  /**
   * Layout root. The same object is also exposed as fertiliserInventoryDetailContainer.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText amountEditText;

  @NonNull
  public final TextView fertiliserFormTextView;

  /**
   * Holds the same view as rootView. bind takes it from the root, never by lookup, so it cannot be
   * reported missing.
   */
  @NonNull
  public final FrameLayout fertiliserInventoryDetailContainer;

  @NonNull
  public final TextView fertiliserNameTextView;

  @NonNull
  public final TextView fertiliserNutrientsTextView;

  @NonNull
  public final RecyclerView fertiliserTicketsList;

  @NonNull
  public final TextView fertiliserUnitsTextView;

  @NonNull
  public final TextView ingoingTicketsSwitcher;

  @NonNull
  public final TextView outgoingTicketsSwitcher;

  /**
   * Private, so only bind creates instances. All child views passed in have passed their null
   * checks, and both FrameLayout arguments are the one root.
   */
  private FragmentFertiliserInventoryBinding(@NonNull FrameLayout rootView,
      @NonNull EditText amountEditText, @NonNull TextView fertiliserFormTextView,
      @NonNull FrameLayout fertiliserInventoryDetailContainer,
      @NonNull TextView fertiliserNameTextView, @NonNull TextView fertiliserNutrientsTextView,
      @NonNull RecyclerView fertiliserTicketsList, @NonNull TextView fertiliserUnitsTextView,
      @NonNull TextView ingoingTicketsSwitcher, @NonNull TextView outgoingTicketsSwitcher) {
    this.rootView = rootView;
    this.amountEditText = amountEditText;
    this.fertiliserFormTextView = fertiliserFormTextView;
    this.fertiliserInventoryDetailContainer = fertiliserInventoryDetailContainer;
    this.fertiliserNameTextView = fertiliserNameTextView;
    this.fertiliserNutrientsTextView = fertiliserNutrientsTextView;
    this.fertiliserTicketsList = fertiliserTicketsList;
    this.fertiliserUnitsTextView = fertiliserUnitsTextView;
    this.ingoingTicketsSwitcher = ingoingTicketsSwitcher;
    this.outgoingTicketsSwitcher = outgoingTicketsSwitcher;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new instance of this DataBinding class, using the given LayoutInflater.
   *
   * @param inflater LayoutInflater to use for inflation
   */
  @NonNull
  public static FragmentFertiliserInventoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into layout params. The caller's
    // later addView decides the sizing.
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new instance of this DataBinding class. For fragments, ListFragment, or
   * RecyclerView adapters, set attachToRoot to false. For non-RecyclerView item layouts, set parent
   * to null and attachToRoot to false.
   *
   * @param inflater LayoutInflater to use for inflation
   * @param parent View to link to the DataBinding as its parent
   * @param attachToRoot if true, parent is to be the parent of this DataBinding
   */
  @NonNull
  public static FragmentFertiliserInventoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Attaching is done by hand below, because an attaching inflate returns the parent rather than
    // the FrameLayout root. A true attachToRoot with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_fertiliser_inventory, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bind views of this DataBinding class. This is mostly used if the View is already inflated. You
   * probably want {@link #inflate(LayoutInflater)} instead.
   *
   * @param rootView Already inflated view
   */
  @NonNull
  public static FragmentFertiliserInventoryBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      // Lookups run in field order. The first id with no matching descendant ends the block and is
      // the one reported.
      id = R.id.amount_edit_text;
      EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
      if (amountEditText == null) {
        break missingId;
      }

      id = R.id.fertiliser_form_text_view;
      TextView fertiliserFormTextView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserFormTextView == null) {
        break missingId;
      }

      // Taken from the root with no lookup. A root that is not a FrameLayout throws
      // ClassCastException here, but only once both lookups above have succeeded.
      FrameLayout fertiliserInventoryDetailContainer = (FrameLayout) rootView;

      id = R.id.fertiliser_name_text_view;
      TextView fertiliserNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserNameTextView == null) {
        break missingId;
      }

      id = R.id.fertiliser_nutrients_text_view;
      TextView fertiliserNutrientsTextView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserNutrientsTextView == null) {
        break missingId;
      }

      id = R.id.fertiliser_tickets_list;
      RecyclerView fertiliserTicketsList = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserTicketsList == null) {
        break missingId;
      }

      id = R.id.fertiliser_units_text_view;
      TextView fertiliserUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserUnitsTextView == null) {
        break missingId;
      }

      // Both switcher views are required. A layout variant without either one fails binding rather
      // than leaving a field null.
      id = R.id.ingoingTicketsSwitcher;
      TextView ingoingTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (ingoingTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.outgoingTicketsSwitcher;
      TextView outgoingTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (outgoingTicketsSwitcher == null) {
        break missingId;
      }

      // Reached only after all eight child lookups found their views.
      return new FragmentFertiliserInventoryBinding((FrameLayout) rootView, amountEditText,
          fertiliserFormTextView, fertiliserInventoryDetailContainer, fertiliserNameTextView,
          fertiliserNutrientsTextView, fertiliserTicketsList, fertiliserUnitsTextView,
          ingoingTicketsSwitcher, outgoingTicketsSwitcher);
    }
    // The resource name carries package, type and entry, so the message points at the layout id
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
