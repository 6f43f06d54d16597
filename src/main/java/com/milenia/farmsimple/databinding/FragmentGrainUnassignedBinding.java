/*
 * Binds the views of the unassigned grain layout to typed fields, with the same flow as the other
 * binding: inflate creates the root and passes it to bind. bind either returns an object with
 * every child set or throws, naming the first id it could not find. The root FrameLayout is stored
 * both as rootView and as contractDetailContainer.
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
 * Fields are final and set only by the private constructor, which bind calls once all lookups
 * succeed.
 */
public final class FragmentGrainUnassignedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addTicket;

  /**
   * Same object as the root; bind assigns it from a cast rather than a lookup.
   */
  @NonNull
  public final FrameLayout contractDetailContainer;

  @NonNull
  public final TextView ingoingSiloTicketsSwitcher;

  @NonNull
  public final TextView outgoingSiloTicketsSwitcher;

  @NonNull
  public final RecyclerView siloTicketsList;

  @NonNull
  public final ProgressBar ticketsProgressBar;

  @NonNull
  public final TextView transferSiloTicketsSwitcher;

  @NonNull
  public final TextView unassignedNameTextView;

  private FragmentGrainUnassignedBinding(@NonNull FrameLayout rootView,
      @NonNull TextView addTicket, @NonNull FrameLayout contractDetailContainer,
      @NonNull TextView ingoingSiloTicketsSwitcher, @NonNull TextView outgoingSiloTicketsSwitcher,
      @NonNull RecyclerView siloTicketsList, @NonNull ProgressBar ticketsProgressBar,
      @NonNull TextView transferSiloTicketsSwitcher, @NonNull TextView unassignedNameTextView) {
    this.rootView = rootView;
    this.addTicket = addTicket;
    this.contractDetailContainer = contractDetailContainer;
    this.ingoingSiloTicketsSwitcher = ingoingSiloTicketsSwitcher;
    this.outgoingSiloTicketsSwitcher = outgoingSiloTicketsSwitcher;
    this.siloTicketsList = siloTicketsList;
    this.ticketsProgressBar = ticketsProgressBar;
    this.transferSiloTicketsSwitcher = transferSiloTicketsSwitcher;
    this.unassignedNameTextView = unassignedNameTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGrainUnassignedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGrainUnassignedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; when attachToParent is true, the view is added just
    // below, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_grain_unassigned, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout. The cast to FrameLayout runs after addTicket is found, so a
   * missing addTicket is reported before a wrong root type.
   */
  @NonNull
  public static FragmentGrainUnassignedBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.addTicket;
      TextView addTicket = ViewBindings.findChildViewById(rootView, id);
      if (addTicket == null) {
        break missingId;
      }

      // Needs no null check because it is the root itself.
      FrameLayout contractDetailContainer = (FrameLayout) rootView;

      id = R.id.ingoingSiloTicketsSwitcher;
      TextView ingoingSiloTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (ingoingSiloTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.outgoingSiloTicketsSwitcher;
      TextView outgoingSiloTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (outgoingSiloTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.silo_tickets_list;
      RecyclerView siloTicketsList = ViewBindings.findChildViewById(rootView, id);
      if (siloTicketsList == null) {
        break missingId;
      }

      id = R.id.tickets_progress_bar;
      ProgressBar ticketsProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (ticketsProgressBar == null) {
        break missingId;
      }

      id = R.id.transferSiloTicketsSwitcher;
      TextView transferSiloTicketsSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (transferSiloTicketsSwitcher == null) {
        break missingId;
      }

      id = R.id.unassigned_name_text_view;
      TextView unassignedNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (unassignedNameTextView == null) {
        break missingId;
      }

      // Built only when every required view was found, so no field of the result is null.
      return new FragmentGrainUnassignedBinding((FrameLayout) rootView, addTicket,
          contractDetailContainer, ingoingSiloTicketsSwitcher, outgoingSiloTicketsSwitcher,
          siloTicketsList, ticketsProgressBar, transferSiloTicketsSwitcher, unassignedNameTextView);
    }
    // id holds the id of the lookup that returned null. If silo_tickets_list is absent, for
    // example, the message names that id and the remaining ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
