/*
 * Wraps the water storage inventory layout, whose root is a FrameLayout, in typed fields: name,
 * amount and capacity views, a capacity progress bar, two ticket switchers, an add action and a
 * ticket list. The inflate overloads build the layout and delegate to bind. bind resolves nine
 * children by id in a fixed order, casts the root for the remaining field, and throws on the first
 * child it cannot find. The binding holds only view references and never changes them after
 * construction.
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

public final class FragmentWaterStorageInventoryBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind also stores this same view in contractDetailContainer.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addTicket;

  @NonNull
  public final TextView amountTextView;

  @NonNull
  public final TextView capacityPercentageTextView;

  /**
   * ProgressBar paired with the capacity text views; the binding only exposes it, and its value is
   * set elsewhere.
   */
  @NonNull
  public final ProgressBar capacityProgressBar;

  @NonNull
  public final TextView capacityTextView;

  /**
   * Not found by id, because the child search never matches the root; bind obtains it by casting
   * the root instead.
   */
  @NonNull
  public final FrameLayout contractDetailContainer;

  @NonNull
  public final TextView ingoingTicketsSwitcher;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final TextView outgoingTicketsSwitcher;

  @NonNull
  public final RecyclerView ticketsList;

  /**
   * Private, so bind is the only way to obtain an instance, and it passes a non-null value for
   * every parameter.
   */
  private FragmentWaterStorageInventoryBinding(@NonNull FrameLayout rootView,
      @NonNull TextView addTicket, @NonNull TextView amountTextView,
      @NonNull TextView capacityPercentageTextView, @NonNull ProgressBar capacityProgressBar,
      @NonNull TextView capacityTextView, @NonNull FrameLayout contractDetailContainer,
      @NonNull TextView ingoingTicketsSwitcher, @NonNull TextView nameTextView,
      @NonNull TextView outgoingTicketsSwitcher, @NonNull RecyclerView ticketsList) {
    this.rootView = rootView;
    this.addTicket = addTicket;
    this.amountTextView = amountTextView;
    this.capacityPercentageTextView = capacityPercentageTextView;
    this.capacityProgressBar = capacityProgressBar;
    this.capacityTextView = capacityTextView;
    this.contractDetailContainer = contractDetailContainer;
    this.ingoingTicketsSwitcher = ingoingTicketsSwitcher;
    this.nameTextView = nameTextView;
    this.outgoingTicketsSwitcher = outgoingTicketsSwitcher;
    this.ticketsList = ticketsList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaterStorageInventoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ XML attributes are not turned into layout params
    // and the caller must place the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaterStorageInventoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; parent only supplies layout params, and the addView that
    // follows requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_water_storage_inventory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaterStorageInventoryBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // The label marks the block that bind leaves early; code after it runs only when a lookup
    // returned null.
    missingId: {
      id = R.id.addTicket;
      // findChildViewById looks only among descendants of rootView and yields null when none has
      // the id.
      TextView addTicket = ViewBindings.findChildViewById(rootView, id);
      if (addTicket == null) {
        break missingId;
      }

      id = R.id.amount_text_view;
      TextView amountTextView = ViewBindings.findChildViewById(rootView, id);
      if (amountTextView == null) {
        break missingId;
      }

      id = R.id.capacity_percentage_text_view;
      TextView capacityPercentageTextView = ViewBindings.findChildViewById(rootView, id);
      if (capacityPercentageTextView == null) {
        break missingId;
      }

      id = R.id.capacity_progress_bar;
      ProgressBar capacityProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (capacityProgressBar == null) {
        break missingId;
      }

      id = R.id.capacity_text_view;
      TextView capacityTextView = ViewBindings.findChildViewById(rootView, id);
      if (capacityTextView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, but only after the five
      // lookups above have succeeded.
      FrameLayout contractDetailContainer = (FrameLayout) rootView;

      id = R.id.ingoing_tickets_switcher;
      TextView ingoingTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (ingoingTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.name_text_view;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.outgoing_tickets_switcher;
      TextView outgoingTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (outgoingTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.tickets_list;
      RecyclerView ticketsList = ViewBindings.findChildViewById(rootView, id);
      if (ticketsList == null) {
        break missingId;
      }

      // Every lookup succeeded at this point; the cast gives the same FrameLayout already held in
      // contractDetailContainer.
      return new FragmentWaterStorageInventoryBinding((FrameLayout) rootView, addTicket,
          amountTextView, capacityPercentageTextView, capacityProgressBar, capacityTextView,
          contractDetailContainer, ingoingTicketsSwitcher, nameTextView, outgoingTicketsSwitcher,
          ticketsList);
    }
    // Produces a name like package:id/tickets_list for the message; only the first missing id is
    // reported, because bind stops there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
