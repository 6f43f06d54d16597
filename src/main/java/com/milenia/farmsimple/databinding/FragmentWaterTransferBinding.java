/*
 * Wraps the water transfer layout, a ScrollView form with source and destination storage labels,
 * amount and notes inputs, and an equipment list. Either inflate overload creates the layout and
 * forwards its root to bind. bind runs the eleven child lookups in a fixed order, and the root
 * fills the remaining field. It returns a binding only if every lookup succeeded; otherwise it
 * throws a NullPointerException naming the first missing id.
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

public final class FragmentWaterTransferBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; chemicalIngoingDetailContainer refers to the same ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView addEquipment;

  /**
   * amountEditText and notesEditText are the editable inputs; reading them later gives the current
   * text, not the text present when bind ran.
   */
  @NonNull
  public final EditText amountEditText;

  @NonNull
  public final ScrollView chemicalIngoingDetailContainer;

  @NonNull
  public final TextView dateTextView;

  /**
   * fromWaterStorageTextView and toWaterStorageTextView are distinct views, looked up by different
   * ids, so swapping them in code swaps what the form shows for each side.
   */
  @NonNull
  public final TextView fromWaterStorageTextView;

  @NonNull
  public final EditText notesEditText;

  @NonNull
  public final TextView operatorTextView;

  /**
   * RecyclerView with no adapter set by this class; a caller must supply an adapter and layout
   * manager before it shows items.
   */
  @NonNull
  public final RecyclerView ticketEquipmentList;

  @NonNull
  public final TextView toWaterStorageTextView;

  @NonNull
  public final TextView waterMeteringTypeTextView;

  @NonNull
  public final LinearLayout waterTransferDetailView;

  @NonNull
  public final TextView waterUnitsTextView;

  /**
   * Only bind constructs this, and it does so only after all eleven lookups found a view.
   */
  private FragmentWaterTransferBinding(@NonNull ScrollView rootView,
      @NonNull TextView addEquipment, @NonNull EditText amountEditText,
      @NonNull ScrollView chemicalIngoingDetailContainer, @NonNull TextView dateTextView,
      @NonNull TextView fromWaterStorageTextView, @NonNull EditText notesEditText,
      @NonNull TextView operatorTextView, @NonNull RecyclerView ticketEquipmentList,
      @NonNull TextView toWaterStorageTextView, @NonNull TextView waterMeteringTypeTextView,
      @NonNull LinearLayout waterTransferDetailView, @NonNull TextView waterUnitsTextView) {
    this.rootView = rootView;
    this.addEquipment = addEquipment;
    this.amountEditText = amountEditText;
    this.chemicalIngoingDetailContainer = chemicalIngoingDetailContainer;
    this.dateTextView = dateTextView;
    this.fromWaterStorageTextView = fromWaterStorageTextView;
    this.notesEditText = notesEditText;
    this.operatorTextView = operatorTextView;
    this.ticketEquipmentList = ticketEquipmentList;
    this.toWaterStorageTextView = toWaterStorageTextView;
    this.waterMeteringTypeTextView = waterMeteringTypeTextView;
    this.waterTransferDetailView = waterTransferDetailView;
    this.waterUnitsTextView = waterUnitsTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaterTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so no layout params are derived from the root's XML layout_
    // attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaterTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached in every case so that parent only contributes layout params; attaching is
    // done by hand below, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_water_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaterTransferBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below when a required view is missing.
    int id;
    // id always holds the id most recently searched for, which is the one reported if the block is
    // left by break.
    missingId: {
      id = R.id.add_equipment;
      // findChildViewById searches below rootView and returns null if no descendant matches; it
      // never matches rootView itself.
      TextView addEquipment = ViewBindings.findChildViewById(rootView, id);
      if (addEquipment == null) {
        break missingId;
      }

      id = R.id.amount_edit_text;
      EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
      if (amountEditText == null) {
        break missingId;
      }

      // Filled from the root rather than by id. Because the cast follows two lookups, a missing
      // add_equipment is reported before a root of the wrong type is detected.
      ScrollView chemicalIngoingDetailContainer = (ScrollView) rootView;

      id = R.id.date_text_view;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.from_water_storage_text_view;
      TextView fromWaterStorageTextView = ViewBindings.findChildViewById(rootView, id);
      if (fromWaterStorageTextView == null) {
        break missingId;
      }

      id = R.id.notes_edit_text;
      EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
      if (notesEditText == null) {
        break missingId;
      }

      id = R.id.operator_text_view;
      TextView operatorTextView = ViewBindings.findChildViewById(rootView, id);
      if (operatorTextView == null) {
        break missingId;
      }

      id = R.id.ticket_equipment_list;
      RecyclerView ticketEquipmentList = ViewBindings.findChildViewById(rootView, id);
      if (ticketEquipmentList == null) {
        break missingId;
      }

      id = R.id.to_water_storage_text_view;
      TextView toWaterStorageTextView = ViewBindings.findChildViewById(rootView, id);
      if (toWaterStorageTextView == null) {
        break missingId;
      }

      id = R.id.water_metering_type_text_view;
      TextView waterMeteringTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterMeteringTypeTextView == null) {
        break missingId;
      }

      id = R.id.water_transfer_detail_view;
      LinearLayout waterTransferDetailView = ViewBindings.findChildViewById(rootView, id);
      if (waterTransferDetailView == null) {
        break missingId;
      }

      id = R.id.water_units_text_view;
      TextView waterUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterUnitsTextView == null) {
        break missingId;
      }

      // Reached only if no lookup broke out; the cast returns the same object stored in
      // chemicalIngoingDetailContainer.
      return new FragmentWaterTransferBinding((ScrollView) rootView, addEquipment, amountEditText,
          chemicalIngoingDetailContainer, dateTextView, fromWaterStorageTextView, notesEditText,
          operatorTextView, ticketEquipmentList, toWaterStorageTextView, waterMeteringTypeTextView,
          waterTransferDetailView, waterUnitsTextView);
    }
    // Builds a message naming the first missing view, for example package:id/water_units_text_view
    // if only that one is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
