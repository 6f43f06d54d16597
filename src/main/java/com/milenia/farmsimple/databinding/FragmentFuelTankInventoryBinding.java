/*
 * Wraps the layout R.layout.fragment_fuel_tank_inventory: a FrameLayout root and eleven child
 * views, among them a ProgressBar, a RecyclerView and nine TextViews. The inflate overloads build
 * the tree and pass it to bind. bind fills the contractDetailContainer field with the root itself
 * and looks up every other child by id under that root. It builds the binding only when all eleven
 * lookups succeed; otherwise it throws a NullPointerException that names the first missing
 * resource.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Each field is final and tied to the tree passed to bind; a newly inflated layout needs a new
 * binding.
 */
public final class FragmentFuelTankInventoryBinding implements ViewBinding {
  /**
   * The same object as contractDetailContainer, since bind fills both from the root it was given.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addTicket;

  /**
   * Filled by casting the root itself, not by an id lookup, so it always equals getRoot.
   */
  @NonNull
  public final FrameLayout contractDetailContainer;

  /**
   * Stored with the ProgressBar type; a view with this id of another widget type would fail when
   * the lookup result is assigned.
   */
  @NonNull
  public final ProgressBar fuelTankCapacityProgressBar;

  @NonNull
  public final TextView fuelTankCapacityTextView;

  @NonNull
  public final TextView fuelTankNameTextView;

  @NonNull
  public final RecyclerView fuelTankTicketsList;

  @NonNull
  public final TextView fuelTypeTextView;

  @NonNull
  public final TextView ingoingFuelTicketsSwitcher;

  @NonNull
  public final TextView outgoingFuelTicketsSwitcher;

  @NonNull
  public final TextView textViewFuelAmount;

  @NonNull
  public final TextView textViewFuelCapacityPercentage;

  @NonNull
  public final TextView transferFuelTicketsSwitcher;

  private FragmentFuelTankInventoryBinding(@NonNull FrameLayout rootView,
      @NonNull TextView addTicket, @NonNull FrameLayout contractDetailContainer,
      @NonNull ProgressBar fuelTankCapacityProgressBar, @NonNull TextView fuelTankCapacityTextView,
      @NonNull TextView fuelTankNameTextView, @NonNull RecyclerView fuelTankTicketsList,
      @NonNull TextView fuelTypeTextView, @NonNull TextView ingoingFuelTicketsSwitcher,
      @NonNull TextView outgoingFuelTicketsSwitcher, @NonNull TextView textViewFuelAmount,
      @NonNull TextView textViewFuelCapacityPercentage,
      @NonNull TextView transferFuelTicketsSwitcher) {
    this.rootView = rootView;
    this.addTicket = addTicket;
    this.contractDetailContainer = contractDetailContainer;
    this.fuelTankCapacityProgressBar = fuelTankCapacityProgressBar;
    this.fuelTankCapacityTextView = fuelTankCapacityTextView;
    this.fuelTankNameTextView = fuelTankNameTextView;
    this.fuelTankTicketsList = fuelTankTicketsList;
    this.fuelTypeTextView = fuelTypeTextView;
    this.ingoingFuelTicketsSwitcher = ingoingFuelTicketsSwitcher;
    this.outgoingFuelTicketsSwitcher = outgoingFuelTicketsSwitcher;
    this.textViewFuelAmount = textViewFuelAmount;
    this.textViewFuelCapacityPercentage = textViewFuelCapacityPercentage;
    this.transferFuelTicketsSwitcher = transferFuelTicketsSwitcher;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFuelTankInventoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and with no parent layout params; the caller is responsible for attaching
    // getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFuelTankInventoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent shapes the root's layout params even though false is passed; attaching happens only
    // through the addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_fuel_tank_inventory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFuelTankInventoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup records its id before searching, and a null result breaks out of this block, so
    // the error path below always knows which view was absent and reports only the first one.
    missingId: {
      // addTicket is looked up before the root cast below, so a missing addTicket is reported even
      // when the root has the wrong type.
      id = R.id.addTicket;
      TextView addTicket = ViewBindings.findChildViewById(rootView, id);
      if (addTicket == null) {
        break missingId;
      }

      // A direct cast of the root; a layout whose root is not a FrameLayout throws
      // ClassCastException here rather than the missing-view exception.
      FrameLayout contractDetailContainer = (FrameLayout) rootView;

      id = R.id.fuel_tank_capacity_progress_bar;
      ProgressBar fuelTankCapacityProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankCapacityProgressBar == null) {
        break missingId;
      }

      id = R.id.fuel_tank_capacity_text_view;
      TextView fuelTankCapacityTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankCapacityTextView == null) {
        break missingId;
      }

      id = R.id.fuel_tank_name_text_view;
      TextView fuelTankNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankNameTextView == null) {
        break missingId;
      }

      id = R.id.fuel_tank_tickets_list;
      // Found like the other children and stored as a RecyclerView; bind sets no adapter or layout
      // manager on it.
      RecyclerView fuelTankTicketsList = ViewBindings.findChildViewById(rootView, id);
      if (fuelTankTicketsList == null) {
        break missingId;
      }

      id = R.id.fuel_type_text_view;
      TextView fuelTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (fuelTypeTextView == null) {
        break missingId;
      }

      id = R.id.ingoingFuelTicketsSwitcher;
      TextView ingoingFuelTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (ingoingFuelTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.outgoingFuelTicketsSwitcher;
      TextView outgoingFuelTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (outgoingFuelTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.textViewFuelAmount;
      TextView textViewFuelAmount = ViewBindings.findChildViewById(rootView, id);
      if (textViewFuelAmount == null) {
        break missingId;
      }

      id = R.id.textViewFuelCapacityPercentage;
      TextView textViewFuelCapacityPercentage = ViewBindings.findChildViewById(rootView, id);
      if (textViewFuelCapacityPercentage == null) {
        break missingId;
      }

      id = R.id.transferFuelTicketsSwitcher;
      TextView transferFuelTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (transferFuelTicketsSwitcher == null) {
        break missingId;
      }

      // Reached only after all eleven lookups return views; the root is cast to FrameLayout again
      // for the private rootView field.
      return new FragmentFuelTankInventoryBinding((FrameLayout) rootView, addTicket,
          contractDetailContainer, fuelTankCapacityProgressBar, fuelTankCapacityTextView,
          fuelTankNameTextView, fuelTankTicketsList, fuelTypeTextView, ingoingFuelTicketsSwitcher,
          outgoingFuelTicketsSwitcher, textViewFuelAmount, textViewFuelCapacityPercentage,
          transferFuelTicketsSwitcher);
    }
    // Turns the failing numeric id into its resource name, so the exception message names the view
    // that was expected in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
