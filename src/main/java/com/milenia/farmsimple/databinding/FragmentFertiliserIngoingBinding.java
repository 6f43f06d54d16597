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
 * A view binding class for the layout file fragment_fertiliser_ingoing.xml. This class
 * has references to views defined in the layout.
 */
public final class FragmentFertiliserIngoingBinding implements ViewBinding {
  /**
   * Layout root. The same object is also exposed as fertiliserIngoingDetailContainer.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView addFertiliser;

  @NonNull
  public final EditText docketNoEditText;

  @NonNull
  public final EditText editTextNotes;

  /**
   * Holds the same view as rootView. bind takes it from the root, never by lookup, so it cannot be
   * reported missing.
   */
  @NonNull
  public final ScrollView fertiliserIngoingDetailContainer;

  @NonNull
  public final LinearLayout fertiliserIngoingDetailView;

  @NonNull
  public final EditText supplierEditText;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewOperator;

  @NonNull
  public final RecyclerView ticketFertilisersList;

  /**
   * Private, so only bind creates instances. All child views passed in have passed their null
   * checks, and both ScrollView arguments are the one root.
   */
  private FragmentFertiliserIngoingBinding(@NonNull ScrollView rootView,
      @NonNull TextView addFertiliser, @NonNull EditText docketNoEditText,
      @NonNull EditText editTextNotes, @NonNull ScrollView fertiliserIngoingDetailContainer,
      @NonNull LinearLayout fertiliserIngoingDetailView, @NonNull EditText supplierEditText,
      @NonNull TextView textViewDate, @NonNull TextView textViewOperator,
      @NonNull RecyclerView ticketFertilisersList) {
    this.rootView = rootView;
    this.addFertiliser = addFertiliser;
    this.docketNoEditText = docketNoEditText;
    this.editTextNotes = editTextNotes;
    this.fertiliserIngoingDetailContainer = fertiliserIngoingDetailContainer;
    this.fertiliserIngoingDetailView = fertiliserIngoingDetailView;
    this.supplierEditText = supplierEditText;
    this.textViewDate = textViewDate;
    this.textViewOperator = textViewOperator;
    this.ticketFertilisersList = ticketFertilisersList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflate a new instance of this DataBinding class, using the given LayoutInflater.
   *
   * @param inflater LayoutInflater to use for inflation
   */
  @NonNull
  public static FragmentFertiliserIngoingBinding inflate(@NonNull LayoutInflater inflater) {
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
  public static FragmentFertiliserIngoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Attaching is done by hand below, because an attaching inflate returns the parent rather than
    // the ScrollView root. A true attachToRoot with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_fertiliser_ingoing, parent, false);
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
  public static FragmentFertiliserIngoingBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      // Lookups run in field order. The first id with no matching descendant ends the block and is
      // the one reported.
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

      // Taken from the root with no lookup. A root that is not a ScrollView throws
      // ClassCastException here, but only if the three lookups above succeeded, since a missing
      // view reports first.
      ScrollView fertiliserIngoingDetailContainer = (ScrollView) rootView;

      id = R.id.fertiliser_ingoing_detail_view;
      LinearLayout fertiliserIngoingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserIngoingDetailView == null) {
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

      // Reached only after all eight child lookups found their views.
      return new FragmentFertiliserIngoingBinding((ScrollView) rootView, addFertiliser,
          docketNoEditText, editTextNotes, fertiliserIngoingDetailContainer,
          fertiliserIngoingDetailView, supplierEditText, textViewDate, textViewOperator,
          ticketFertilisersList);
    }
    // The resource name carries package, type and entry, so the message points at the layout id
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
