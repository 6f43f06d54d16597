/*
 * Gives typed, direct access to each view in the grazing layout, a FrameLayout root holding lists,
 * text fields, feed entries, a map view and status widgets. Callers either inflate the layout
 * through one of the two inflate methods or pass an already inflated root to bind. Both paths end
 * in bind, which looks up each required view by id and hands them all to the private constructor.
 * All fields are final and set once, so an instance is a fixed snapshot of one view tree with no
 * other state. If any required view is absent, bind throws instead of returning a partial binding.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

public final class FragmentGrazingBinding implements ViewBinding {
  /**
   * The root view that bind received, kept under its FrameLayout type; getRoot returns exactly
   * this object.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field below is final and set only by the constructor. Each is non-null once
   * bind returns, so callers can use them without null checks for the life of this binding.
   */
  @NonNull
  public final RecyclerView activityFarmList;

  @NonNull
  public final RecyclerView activityLivestockList;

  @NonNull
  public final TextView addFarm;

  @NonNull
  public final TextView addLivestock;

  @NonNull
  public final TextView completedTimeTextView;

  @NonNull
  public final LinearLayout detailProgressBar;

  @NonNull
  public final EditText editTextDescription;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final EditText feedInEditText;

  @NonNull
  public final TextView feedInUnitsTextView;

  @NonNull
  public final EditText feedOutEditText;

  @NonNull
  public final TextView feedOutUnitsTextView;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this field and getRoot refer
   * to the same object.
   */
  @NonNull
  public final FrameLayout grazingDetailContainer;

  @NonNull
  public final LinearLayout grazingDetailView;

  @NonNull
  public final FsMapView mapView;

  @NonNull
  public final TextView paddockDetails;

  @NonNull
  public final TextView paddockTotal;

  @NonNull
  public final ImageView paddocksMapImageView;

  @NonNull
  public final TextView paddocksMapTextView;

  @NonNull
  public final LinearLayout paddocksMapView;

  @NonNull
  public final TextView startedTimeTextView;

  @NonNull
  public final ImageView statusImageView;

  @NonNull
  public final TextView textViewCompleted;

  @NonNull
  public final TextView textViewDue;

  @NonNull
  public final TextView textViewOperators;

  @NonNull
  public final TextView textViewStarted;

  @NonNull
  public final TextView textViewStatus;

  /**
   * Declared as plain View, so bind accepts a widget of any class carrying this id. The typed
   * fields are different: their lookups fail with ClassCastException on a class mismatch.
   */
  @NonNull
  public final View view;

  /**
   * Private, so the only way to obtain an instance is through bind, which has already found every
   * argument and checked that it is non-null.
   */
  private FragmentGrazingBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activityFarmList, @NonNull RecyclerView activityLivestockList,
      @NonNull TextView addFarm, @NonNull TextView addLivestock,
      @NonNull TextView completedTimeTextView, @NonNull LinearLayout detailProgressBar,
      @NonNull EditText editTextDescription, @NonNull EditText editTextNotes,
      @NonNull EditText feedInEditText, @NonNull TextView feedInUnitsTextView,
      @NonNull EditText feedOutEditText, @NonNull TextView feedOutUnitsTextView,
      @NonNull FrameLayout grazingDetailContainer, @NonNull LinearLayout grazingDetailView,
      @NonNull FsMapView mapView, @NonNull TextView paddockDetails, @NonNull TextView paddockTotal,
      @NonNull ImageView paddocksMapImageView, @NonNull TextView paddocksMapTextView,
      @NonNull LinearLayout paddocksMapView, @NonNull TextView startedTimeTextView,
      @NonNull ImageView statusImageView, @NonNull TextView textViewCompleted,
      @NonNull TextView textViewDue, @NonNull TextView textViewOperators,
      @NonNull TextView textViewStarted, @NonNull TextView textViewStatus, @NonNull View view) {
    this.rootView = rootView;
    this.activityFarmList = activityFarmList;
    this.activityLivestockList = activityLivestockList;
    this.addFarm = addFarm;
    this.addLivestock = addLivestock;
    this.completedTimeTextView = completedTimeTextView;
    this.detailProgressBar = detailProgressBar;
    this.editTextDescription = editTextDescription;
    this.editTextNotes = editTextNotes;
    this.feedInEditText = feedInEditText;
    this.feedInUnitsTextView = feedInUnitsTextView;
    this.feedOutEditText = feedOutEditText;
    this.feedOutUnitsTextView = feedOutUnitsTextView;
    this.grazingDetailContainer = grazingDetailContainer;
    this.grazingDetailView = grazingDetailView;
    this.mapView = mapView;
    this.paddockDetails = paddockDetails;
    this.paddockTotal = paddockTotal;
    this.paddocksMapImageView = paddocksMapImageView;
    this.paddocksMapTextView = paddocksMapTextView;
    this.paddocksMapView = paddocksMapView;
    this.startedTimeTextView = startedTimeTextView;
    this.statusImageView = statusImageView;
    this.textViewCompleted = textViewCompleted;
    this.textViewDue = textViewDue;
    this.textViewOperators = textViewOperators;
    this.textViewStarted = textViewStarted;
    this.textViewStatus = textViewStatus;
    this.view = view;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the caller must place the returned root into
   * a hierarchy. The root's layout parameters are not resolved against any parent.
   */
  @NonNull
  public static FragmentGrazingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, it is passed to the inflater only so the root's layout parameters are
   * built for it. Attachment is done separately because asking LayoutInflater to attach would make
   * it return the parent rather than the layout root that bind needs. parent must be non-null
   * whenever attachToParent is true, since it is dereferenced then.
   */
  @NonNull
  public static FragmentGrazingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_grazing, parent, false);
    if (attachToParent) {
      // Adds the root as the last child of parent, after inflation has finished and before the
      // lookups run.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGrazingBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Every failed lookup breaks out of this labelled block, and the return at its end is the only
    // normal exit. The code after the block therefore runs only when a required view was not
    // found.
    missingId: {
      id = R.id.activity_farm_list;
      // findChildViewById searches the descendants of rootView for the id. The assignment to a
      // RecyclerView variable adds a cast, so a widget of another class with this id fails with
      // ClassCastException rather than giving a null.
      RecyclerView activityFarmList = ViewBindings.findChildViewById(rootView, id);
      if (activityFarmList == null) {
        break missingId;
      }

      id = R.id.activity_livestock_list;
      RecyclerView activityLivestockList = ViewBindings.findChildViewById(rootView, id);
      if (activityLivestockList == null) {
        break missingId;
      }

      id = R.id.addFarm;
      TextView addFarm = ViewBindings.findChildViewById(rootView, id);
      if (addFarm == null) {
        break missingId;
      }

      id = R.id.addLivestock;
      TextView addLivestock = ViewBindings.findChildViewById(rootView, id);
      if (addLivestock == null) {
        break missingId;
      }

      id = R.id.completed_time_text_view;
      TextView completedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (completedTimeTextView == null) {
        break missingId;
      }

      id = R.id.detail_progress_bar;
      LinearLayout detailProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressBar == null) {
        break missingId;
      }

      id = R.id.editTextDescription;
      EditText editTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (editTextDescription == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.feed_in_edit_text;
      EditText feedInEditText = ViewBindings.findChildViewById(rootView, id);
      if (feedInEditText == null) {
        break missingId;
      }

      id = R.id.feed_in_units_text_view;
      TextView feedInUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (feedInUnitsTextView == null) {
        break missingId;
      }

      id = R.id.feed_out_edit_text;
      EditText feedOutEditText = ViewBindings.findChildViewById(rootView, id);
      if (feedOutEditText == null) {
        break missingId;
      }

      id = R.id.feed_out_units_text_view;
      TextView feedOutUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (feedOutUnitsTextView == null) {
        break missingId;
      }

      // id is not updated here because nothing is looked up. The cast throws ClassCastException if
      // the root is not a FrameLayout, before the remaining lookups run.
      FrameLayout grazingDetailContainer = (FrameLayout) rootView;

      id = R.id.grazing_detail_view;
      LinearLayout grazingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (grazingDetailView == null) {
        break missingId;
      }

      id = R.id.map_view;
      FsMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.paddock_details;
      TextView paddockDetails = ViewBindings.findChildViewById(rootView, id);
      if (paddockDetails == null) {
        break missingId;
      }

      id = R.id.paddockTotal;
      TextView paddockTotal = ViewBindings.findChildViewById(rootView, id);
      if (paddockTotal == null) {
        break missingId;
      }

      id = R.id.paddocks_map_image_view;
      ImageView paddocksMapImageView = ViewBindings.findChildViewById(rootView, id);
      if (paddocksMapImageView == null) {
        break missingId;
      }

      id = R.id.paddocks_map_text_view;
      TextView paddocksMapTextView = ViewBindings.findChildViewById(rootView, id);
      if (paddocksMapTextView == null) {
        break missingId;
      }

      id = R.id.paddocks_map_view;
      LinearLayout paddocksMapView = ViewBindings.findChildViewById(rootView, id);
      if (paddocksMapView == null) {
        break missingId;
      }

      id = R.id.started_time_text_view;
      TextView startedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (startedTimeTextView == null) {
        break missingId;
      }

      id = R.id.status_image_view;
      ImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      id = R.id.textViewCompleted;
      TextView textViewCompleted = ViewBindings.findChildViewById(rootView, id);
      if (textViewCompleted == null) {
        break missingId;
      }

      id = R.id.textViewDue;
      TextView textViewDue = ViewBindings.findChildViewById(rootView, id);
      if (textViewDue == null) {
        break missingId;
      }

      id = R.id.textViewOperators;
      TextView textViewOperators = ViewBindings.findChildViewById(rootView, id);
      if (textViewOperators == null) {
        break missingId;
      }

      id = R.id.textViewStarted;
      TextView textViewStarted = ViewBindings.findChildViewById(rootView, id);
      if (textViewStarted == null) {
        break missingId;
      }

      id = R.id.textViewStatus;
      TextView textViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatus == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The root is cast again to FrameLayout for the
      // rootView field, matching the cast already made for grazingDetailContainer.
      return new FragmentGrazingBinding((FrameLayout) rootView, activityFarmList,
          activityLivestockList, addFarm, addLivestock, completedTimeTextView, detailProgressBar,
          editTextDescription, editTextNotes, feedInEditText, feedInUnitsTextView, feedOutEditText,
          feedOutUnitsTextView, grazingDetailContainer, grazingDetailView, mapView, paddockDetails,
          paddockTotal, paddocksMapImageView, paddocksMapTextView, paddocksMapView,
          startedTimeTextView, statusImageView, textViewCompleted, textViewDue, textViewOperators,
          textViewStarted, textViewStatus, view);
    }
    // id still holds the value from the lookup that failed, since each lookup assigns id first,
    // and getResourceName turns it into a package:type/entry name. For example, if both addFarm
    // and textViewDue are missing, the break happens at addFarm, so only its name, ending in
    // id/addFarm, appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a caller never receives a binding with some fields left unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
