/*
 * Binds the fragment_water_ingoing layout, a ScrollView root, to typed fields: two EditTexts, two
 * RecyclerViews, a LinearLayout and six TextViews. inflate builds the tree and passes its root to
 * bind, which looks up eleven child ids in order and throws on the first one that is absent.
 * chemicalIngoingDetailContainer is filled with the root itself. Only bind calls the private
 * constructor, so every field of a returned binding is a non-null view.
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

public final class FragmentWaterIngoingBinding implements ViewBinding {
  /**
   * The same object as chemicalIngoingDetailContainer; getRoot returns it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView addEquipment;

  @NonNull
  public final TextView addLicence;

  @NonNull
  public final EditText amountEditText;

  /**
   * Not looked up by id: bind assigns the root ScrollView to it.
   */
  @NonNull
  public final ScrollView chemicalIngoingDetailContainer;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final EditText notesEditText;

  @NonNull
  public final TextView operatorTextView;

  @NonNull
  public final RecyclerView ticketEquipmentList;

  @NonNull
  public final RecyclerView ticketLicencesList;

  @NonNull
  public final LinearLayout waterIngoingDetailView;

  @NonNull
  public final TextView waterStorageTextView;

  @NonNull
  public final TextView waterUnitsTextView;

  private FragmentWaterIngoingBinding(@NonNull ScrollView rootView, @NonNull TextView addEquipment,
      @NonNull TextView addLicence, @NonNull EditText amountEditText,
      @NonNull ScrollView chemicalIngoingDetailContainer, @NonNull TextView dateTextView,
      @NonNull EditText notesEditText, @NonNull TextView operatorTextView,
      @NonNull RecyclerView ticketEquipmentList, @NonNull RecyclerView ticketLicencesList,
      @NonNull LinearLayout waterIngoingDetailView, @NonNull TextView waterStorageTextView,
      @NonNull TextView waterUnitsTextView) {
    this.rootView = rootView;
    this.addEquipment = addEquipment;
    this.addLicence = addLicence;
    this.amountEditText = amountEditText;
    this.chemicalIngoingDetailContainer = chemicalIngoingDetailContainer;
    this.dateTextView = dateTextView;
    this.notesEditText = notesEditText;
    this.operatorTextView = operatorTextView;
    this.ticketEquipmentList = ticketEquipmentList;
    this.ticketLicencesList = ticketLicencesList;
    this.waterIngoingDetailView = waterIngoingDetailView;
    this.waterStorageTextView = waterStorageTextView;
    this.waterUnitsTextView = waterUnitsTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaterIngoingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is neither attached nor given a parent's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaterIngoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach argument is literally false; parent only shapes the root's layout params, and
    // attaching is done by addView below.
    View root = inflater.inflate(R.layout.fragment_water_ingoing, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, since addView is called
    // on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaterIngoingBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so after a break it holds the id that was not found.
    int id;
    // Each failed lookup leaves this labelled block for the throw; only a run where all eleven
    // lookups succeed reaches the return.
    missingId: {
      id = R.id.add_equipment;
      // findChildViewById searches the root's descendants and yields null when the id is absent; a
      // view of the wrong class fails the generic cast instead.
      TextView addEquipment = ViewBindings.findChildViewById(rootView, id);
      if (addEquipment == null) {
        break missingId;
      }

      id = R.id.add_licence;
      TextView addLicence = ViewBindings.findChildViewById(rootView, id);
      if (addLicence == null) {
        break missingId;
      }

      id = R.id.amount_edit_text;
      EditText amountEditText = ViewBindings.findChildViewById(rootView, id);
      if (amountEditText == null) {
        break missingId;
      }

      // The root is cast after the first three lookups, so a root that is not a ScrollView fails
      // here with ClassCastException only if those three succeed.
      ScrollView chemicalIngoingDetailContainer = (ScrollView) rootView;

      id = R.id.date_text_view;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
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

      id = R.id.ticket_licences_list;
      RecyclerView ticketLicencesList = ViewBindings.findChildViewById(rootView, id);
      if (ticketLicencesList == null) {
        break missingId;
      }

      id = R.id.water_ingoing_detail_view;
      LinearLayout waterIngoingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (waterIngoingDetailView == null) {
        break missingId;
      }

      id = R.id.water_storage_text_view;
      TextView waterStorageTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterStorageTextView == null) {
        break missingId;
      }

      id = R.id.water_units_text_view;
      TextView waterUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterUnitsTextView == null) {
        break missingId;
      }

      // A second cast of the same root, for the private rootView field.
      return new FragmentWaterIngoingBinding((ScrollView) rootView, addEquipment, addLicence,
          amountEditText, chemicalIngoingDetailContainer, dateTextView, notesEditText,
          operatorTextView, ticketEquipmentList, ticketLicencesList, waterIngoingDetailView,
          waterStorageTextView, waterUnitsTextView);
    }
    // Reached only by break. For example, water_units_text_view is checked last, so a layout
    // lacking only that view passes ten lookups and then reports it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
