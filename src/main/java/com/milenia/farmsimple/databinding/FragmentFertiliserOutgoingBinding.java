/*
 * Holds direct references to the views of the fertiliser outgoing layout, so a screen can read and
 * fill them without repeated lookups. Callers get an instance from one of the inflate methods or
 * by calling bind on a tree they already have. The inflate methods build the tree from
 * R.layout.fragment_fertiliser_outgoing and hand its root to bind. bind looks up each required
 * view by id, in field order. It either returns a binding with every field set or throws, naming
 * the first id it could not find. Every field is final and set once in the private constructor, so
 * a returned binding never holds a null view.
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

public final class FragmentFertiliserOutgoingBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. It is the same object as
   * fertiliserOutgoingDetailContainer.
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
  public final TextView addFertiliser;

  @NonNull
  public final EditText docketNoEditText;

  @NonNull
  public final EditText editTextNotes;

  /**
   * Not looked up by id: bind casts the root to ScrollView and stores it here, so this field and
   * getRoot() refer to one view.
   */
  @NonNull
  public final ScrollView fertiliserOutgoingDetailContainer;

  @NonNull
  public final LinearLayout fertiliserOutgoingDetailView;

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

  /**
   * Only the reference is held; bind sets no adapter or layout manager on this RecyclerView.
   */
  @NonNull
  public final RecyclerView ticketFertilisersList;

  /**
   * Private, so instances come only from bind, which has already null-checked every looked-up
   * argument.
   */
  private FragmentFertiliserOutgoingBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout activityDetails, @NonNull TextView activityNameTextView,
      @NonNull TextView activityTypeTextView, @NonNull TextView addFertiliser,
      @NonNull EditText docketNoEditText, @NonNull EditText editTextNotes,
      @NonNull ScrollView fertiliserOutgoingDetailContainer,
      @NonNull LinearLayout fertiliserOutgoingDetailView,
      @NonNull LinearLayout returnedDetailsLayout, @NonNull LinearLayout subTypeLayout,
      @NonNull TextView subTypeTextView, @NonNull EditText supplierEditText,
      @NonNull TextView textViewDate, @NonNull TextView textViewOperator,
      @NonNull RecyclerView ticketFertilisersList) {
    this.rootView = rootView;
    this.activityDetails = activityDetails;
    this.activityNameTextView = activityNameTextView;
    this.activityTypeTextView = activityTypeTextView;
    this.addFertiliser = addFertiliser;
    this.docketNoEditText = docketNoEditText;
    this.editTextNotes = editTextNotes;
    this.fertiliserOutgoingDetailContainer = fertiliserOutgoingDetailContainer;
    this.fertiliserOutgoingDetailView = fertiliserOutgoingDetailView;
    this.returnedDetailsLayout = returnedDetailsLayout;
    this.subTypeLayout = subTypeLayout;
    this.subTypeTextView = subTypeTextView;
    this.supplierEditText = supplierEditText;
    this.textViewDate = textViewDate;
    this.textViewOperator = textViewOperator;
    this.ticketFertilisersList = ticketFertilisersList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Narrows the ViewBinding return type to ScrollView, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static FragmentFertiliserOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means the root gets no parent layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFertiliserOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false here and attachment is done by hand below. The parent is
    // still passed so the root gets layout params generated from it, while the inflater returns
    // the layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_fertiliser_outgoing, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, since addView is called on it
      // directly.
      parent.addView(root);
    }
    // bind runs after any attachment, so a missing view throws with the root already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentFertiliserOutgoingBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first miss. If both editTextNotes and
      // supplierEditText were absent, the error would name editTextNotes only.
      id = R.id.activity_details;
      // findChildViewById searches the root's children and their descendants, not the root itself.
      // The result is cast to the declared variable type, so a view of another class under this id
      // fails with ClassCastException, not the missing-view error.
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

      id = R.id.addFertiliser;
      TextView addFertiliser = ViewBindings.findChildViewById(rootView, id);
      if (addFertiliser == null) {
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

      // Assumes the root is a ScrollView; a root of another type throws ClassCastException here,
      // after the first six lookups have passed.
      ScrollView fertiliserOutgoingDetailContainer = (ScrollView) rootView;

      id = R.id.fertiliser_outgoing_detail_view;
      LinearLayout fertiliserOutgoingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserOutgoingDetailView == null) {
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

      id = R.id.ticket_fertilisers_list;
      RecyclerView ticketFertilisersList = ViewBindings.findChildViewById(rootView, id);
      if (ticketFertilisersList == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed. The root is passed twice, once as rootView
      // and once as the container.
      return new FragmentFertiliserOutgoingBinding((ScrollView) rootView, activityDetails,
          activityNameTextView, activityTypeTextView, addFertiliser, docketNoEditText,
          editTextNotes, fertiliserOutgoingDetailContainer, fertiliserOutgoingDetailView,
          returnedDetailsLayout, subTypeLayout, subTypeTextView, supplierEditText, textViewDate,
          textViewOperator, ticketFertilisersList);
    }
    // id still holds the lookup that failed. For example, a missing R.id.editTextNotes gives a
    // message ending in com.milenia.farmsimple:id/editTextNotes.
    String missingId = rootView.getResources().getResourceName(id);
    // Surfaces a mismatch between layout and binding at bind time, instead of as a null field
    // later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
