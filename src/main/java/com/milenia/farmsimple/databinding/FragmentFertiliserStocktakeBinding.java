/*
 * Binds the views of the fertiliser stocktake layout to final fields, so a screen can use them
 * directly. inflate builds R.layout.fragment_fertiliser_stocktake and passes the root to bind, and
 * bind can also be called on an existing tree. bind resolves eight views by id in field order. It
 * either returns a binding with every field set or throws, naming the first id it could not find.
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

public final class FragmentFertiliserStocktakeBinding implements ViewBinding {
  /**
   * Same object as fertiliserStocktakeDetailContainer; both are the root handed to bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView addFertiliser;

  @NonNull
  public final LinearLayout addFertiliserView;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final ScrollView fertiliserStocktakeDetailContainer;

  @NonNull
  public final LinearLayout fertiliserStocktakeDetailView;

  /**
   * Looked up like every other view, so the layout must contain it whatever its content. The
   * binding never changes its visibility.
   */
  @NonNull
  public final LinearLayout noFertilisersView;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewOperator;

  @NonNull
  public final RecyclerView ticketFertilisersList;

  /**
   * Only bind calls this, after each looked-up view has passed its null check.
   */
  private FragmentFertiliserStocktakeBinding(@NonNull ScrollView rootView,
      @NonNull TextView addFertiliser, @NonNull LinearLayout addFertiliserView,
      @NonNull EditText editTextNotes, @NonNull ScrollView fertiliserStocktakeDetailContainer,
      @NonNull LinearLayout fertiliserStocktakeDetailView,
      @NonNull LinearLayout noFertilisersView, @NonNull TextView textViewDate,
      @NonNull TextView textViewOperator, @NonNull RecyclerView ticketFertilisersList) {
    this.rootView = rootView;
    this.addFertiliser = addFertiliser;
    this.addFertiliserView = addFertiliserView;
    this.editTextNotes = editTextNotes;
    this.fertiliserStocktakeDetailContainer = fertiliserStocktakeDetailContainer;
    this.fertiliserStocktakeDetailView = fertiliserStocktakeDetailView;
    this.noFertilisersView = noFertilisersView;
    this.textViewDate = textViewDate;
    this.textViewOperator = textViewOperator;
    this.ticketFertilisersList = ticketFertilisersList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFertiliserStocktakeBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree unattached; the caller adds getRoot() to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFertiliserStocktakeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. Attachment happens below, so bind
    // always receives the layout's own root and not the parent the inflater would return for true.
    View root = inflater.inflate(R.layout.fragment_fertiliser_stocktake, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFertiliserStocktakeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // If addFertiliser and no_fertilisers_view were both missing, only addFertiliser is
      // reported, since the block breaks on the first null.
      id = R.id.addFertiliser;
      TextView addFertiliser = ViewBindings.findChildViewById(rootView, id);
      if (addFertiliser == null) {
        break missingId;
      }

      id = R.id.add_fertiliser_view;
      LinearLayout addFertiliserView = ViewBindings.findChildViewById(rootView, id);
      if (addFertiliserView == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      // Cast rather than looked up. A root that is not a ScrollView throws ClassCastException
      // here, not the missing-view error.
      ScrollView fertiliserStocktakeDetailContainer = (ScrollView) rootView;

      id = R.id.fertiliser_stocktake_detail_view;
      LinearLayout fertiliserStocktakeDetailView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserStocktakeDetailView == null) {
        break missingId;
      }

      id = R.id.no_fertilisers_view;
      LinearLayout noFertilisersView = ViewBindings.findChildViewById(rootView, id);
      if (noFertilisersView == null) {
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

      // All eight lookups passed. The root appears as both rootView and the container argument.
      return new FragmentFertiliserStocktakeBinding((ScrollView) rootView, addFertiliser,
          addFertiliserView, editTextNotes, fertiliserStocktakeDetailContainer,
          fertiliserStocktakeDetailView, noFertilisersView, textViewDate, textViewOperator,
          ticketFertilisersList);
    }
    // getResourceName turns the failing id into a readable name, for example
    // com.milenia.farmsimple:id/no_fertilisers_view.
    String missingId = rootView.getResources().getResourceName(id);
    // The resource name is appended so the message shows which id the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
