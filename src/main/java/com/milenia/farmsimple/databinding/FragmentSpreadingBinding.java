/*
 * Binds the views of the spreading detail layout R.layout.fragment_spreading. inflate builds the
 * hierarchy and hands its root to bind, which finds each required child by ID in field order and
 * fails fast on the first one missing. The root must be a FrameLayout; it is returned by getRoot()
 * and also stored as spreadingDetailContainer, the only public field not found by ID. The binding
 * sets no text, listeners or adapters, so callers fill and wire every view through these fields.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

/**
 * All fields are final and assigned once. Inflating again yields a new binding holding new views,
 * and the old binding keeps pointing at the old hierarchy.
 */
public final class FragmentSpreadingBinding implements ViewBinding {
  /**
   * Same object as spreadingDetailContainer; it is reached through getRoot().
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The activity lists are plain RecyclerViews. The binding attaches no adapter or layout manager
   * to them, so they show nothing until a caller sets both.
   */
  @NonNull
  public final RecyclerView activityConditionsList;

  @NonNull
  public final RecyclerView activityEquipmentList;

  @NonNull
  public final RecyclerView activityFarmList;

  @NonNull
  public final RecyclerView activityFuelTicketsList;

  @NonNull
  public final RecyclerView activityShiftsList;

  /**
   * The add entries are typed as TextView. Because the cast in bind accepts subclasses, the layout
   * may use a Button or any other TextView subclass for them.
   */
  @NonNull
  public final TextView addApplication;

  @NonNull
  public final TextView addEquipment;

  @NonNull
  public final TextView addFarm;

  @NonNull
  public final TextView addFertiliser;

  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final TextView addFuelTicket;

  @NonNull
  public final TextView addShifts;

  @NonNull
  public final ImageView calculator;

  /**
   * completedTimeTextView and startedTimeTextView have their own IDs, separate from
   * textViewCompleted and textViewStarted. All four views must exist in the layout for bind to
   * succeed.
   */
  @NonNull
  public final TextView completedTimeTextView;

  @NonNull
  public final CheckBox contractJobCheckBox;

  @NonNull
  public final EditText editTextDescription;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final TextView fuelTotal;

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
  public final LinearLayout shiftsLinearLayout;

  /**
   * Not a child view: this is the root FrameLayout itself, so this field and getRoot() return the
   * same object.
   */
  @NonNull
  public final FrameLayout spreadingDetailContainer;

  @NonNull
  public final LinearLayout spreadingDetailView;

  @NonNull
  public final RecyclerView spreadingFertiliserList;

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

  @NonNull
  public final View view;

  /**
   * Parameters are positional, and many share a type. Swapping two TextView or RecyclerView
   * arguments still compiles but binds each field to the wrong view, so the call in bind must
   * follow this exact order.
   */
  private FragmentSpreadingBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activityConditionsList,
      @NonNull RecyclerView activityEquipmentList, @NonNull RecyclerView activityFarmList,
      @NonNull RecyclerView activityFuelTicketsList, @NonNull RecyclerView activityShiftsList,
      @NonNull TextView addApplication, @NonNull TextView addEquipment, @NonNull TextView addFarm,
      @NonNull TextView addFertiliser, @NonNull TextView addFile,
      @NonNull ProgressBar addFileProgressBar, @NonNull TextView addFuelTicket,
      @NonNull TextView addShifts, @NonNull ImageView calculator,
      @NonNull TextView completedTimeTextView, @NonNull CheckBox contractJobCheckBox,
      @NonNull EditText editTextDescription, @NonNull EditText editTextNotes,
      @NonNull RecyclerView filesList, @NonNull TextView fuelTotal, @NonNull FsMapView mapView,
      @NonNull TextView paddockDetails, @NonNull TextView paddockTotal,
      @NonNull ImageView paddocksMapImageView, @NonNull TextView paddocksMapTextView,
      @NonNull LinearLayout paddocksMapView, @NonNull LinearLayout shiftsLinearLayout,
      @NonNull FrameLayout spreadingDetailContainer, @NonNull LinearLayout spreadingDetailView,
      @NonNull RecyclerView spreadingFertiliserList, @NonNull TextView startedTimeTextView,
      @NonNull ImageView statusImageView, @NonNull TextView textViewCompleted,
      @NonNull TextView textViewDue, @NonNull TextView textViewOperators,
      @NonNull TextView textViewStarted, @NonNull TextView textViewStatus, @NonNull View view) {
    this.rootView = rootView;
    this.activityConditionsList = activityConditionsList;
    this.activityEquipmentList = activityEquipmentList;
    this.activityFarmList = activityFarmList;
    this.activityFuelTicketsList = activityFuelTicketsList;
    this.activityShiftsList = activityShiftsList;
    this.addApplication = addApplication;
    this.addEquipment = addEquipment;
    this.addFarm = addFarm;
    this.addFertiliser = addFertiliser;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.addFuelTicket = addFuelTicket;
    this.addShifts = addShifts;
    this.calculator = calculator;
    this.completedTimeTextView = completedTimeTextView;
    this.contractJobCheckBox = contractJobCheckBox;
    this.editTextDescription = editTextDescription;
    this.editTextNotes = editTextNotes;
    this.filesList = filesList;
    this.fuelTotal = fuelTotal;
    this.mapView = mapView;
    this.paddockDetails = paddockDetails;
    this.paddockTotal = paddockTotal;
    this.paddocksMapImageView = paddocksMapImageView;
    this.paddocksMapTextView = paddocksMapTextView;
    this.paddocksMapView = paddocksMapView;
    this.shiftsLinearLayout = shiftsLinearLayout;
    this.spreadingDetailContainer = spreadingDetailContainer;
    this.spreadingDetailView = spreadingDetailView;
    this.spreadingFertiliserList = spreadingFertiliserList;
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

  @NonNull
  public static FragmentSpreadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root with no parent layout params; the caller adds getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpreadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so that it returns the layout's own FrameLayout root.
    // With true it would return parent, and bind would then search the parent's subtree and cast
    // the parent instead.
    View root = inflater.inflate(R.layout.fragment_spreading, parent, false);
    // If attachToParent is true with a null parent, addView throws after inflation and before bind
    // runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpreadingBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress. This lets the single throw after the block
    // report which view was missing without a separate variable per lookup.
    int id;
    missingId: {
      // Lookups follow field order, so when several IDs are missing only the first in this order
      // is reported. For example, if both activity_farm_list and addFile are absent, the message
      // names activity_farm_list.
      id = R.id.activity_conditions_list;
      RecyclerView activityConditionsList = ViewBindings.findChildViewById(rootView, id);
      if (activityConditionsList == null) {
        break missingId;
      }

      id = R.id.activity_equipment_list;
      RecyclerView activityEquipmentList = ViewBindings.findChildViewById(rootView, id);
      if (activityEquipmentList == null) {
        break missingId;
      }

      id = R.id.activity_farm_list;
      RecyclerView activityFarmList = ViewBindings.findChildViewById(rootView, id);
      if (activityFarmList == null) {
        break missingId;
      }

      id = R.id.activity_fuel_tickets_list;
      RecyclerView activityFuelTicketsList = ViewBindings.findChildViewById(rootView, id);
      if (activityFuelTicketsList == null) {
        break missingId;
      }

      id = R.id.activity_shifts_list;
      RecyclerView activityShiftsList = ViewBindings.findChildViewById(rootView, id);
      if (activityShiftsList == null) {
        break missingId;
      }

      // Each add view is cast to TextView. A view with this ID of an unrelated class throws
      // ClassCastException here rather than the missing-view exception.
      id = R.id.addApplication;
      TextView addApplication = ViewBindings.findChildViewById(rootView, id);
      if (addApplication == null) {
        break missingId;
      }

      id = R.id.addEquipment;
      TextView addEquipment = ViewBindings.findChildViewById(rootView, id);
      if (addEquipment == null) {
        break missingId;
      }

      id = R.id.addFarm;
      TextView addFarm = ViewBindings.findChildViewById(rootView, id);
      if (addFarm == null) {
        break missingId;
      }

      id = R.id.addFertiliser;
      TextView addFertiliser = ViewBindings.findChildViewById(rootView, id);
      if (addFertiliser == null) {
        break missingId;
      }

      id = R.id.addFile;
      TextView addFile = ViewBindings.findChildViewById(rootView, id);
      if (addFile == null) {
        break missingId;
      }

      // Only existence is checked. A progress bar that the layout starts as hidden or gone still
      // satisfies bind, because visibility plays no part in the lookup.
      id = R.id.add_file_progress_bar;
      ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (addFileProgressBar == null) {
        break missingId;
      }

      id = R.id.addFuelTicket;
      TextView addFuelTicket = ViewBindings.findChildViewById(rootView, id);
      if (addFuelTicket == null) {
        break missingId;
      }

      id = R.id.addShifts;
      TextView addShifts = ViewBindings.findChildViewById(rootView, id);
      if (addShifts == null) {
        break missingId;
      }

      id = R.id.calculator;
      ImageView calculator = ViewBindings.findChildViewById(rootView, id);
      if (calculator == null) {
        break missingId;
      }

      id = R.id.completed_time_text_view;
      TextView completedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (completedTimeTextView == null) {
        break missingId;
      }

      // Widget types are enforced only by the casts. contract_job_check_box must be a CheckBox or
      // a subclass, and the two edit fields below must be EditText or subclasses.
      id = R.id.contract_job_check_box;
      CheckBox contractJobCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (contractJobCheckBox == null) {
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

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      id = R.id.fuelTotal;
      TextView fuelTotal = ViewBindings.findChildViewById(rootView, id);
      if (fuelTotal == null) {
        break missingId;
      }

      // mapView is typed as FsMapView, so the view with ID map_view must be that class or a
      // subclass, or the assignment throws ClassCastException.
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

      // paddocks_map_image_view, paddocks_map_text_view and paddocks_map_view are each looked up
      // from rootView, not from one another. bind does not care how they are nested, only that
      // each exists somewhere under the root.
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

      id = R.id.shifts_linear_layout;
      LinearLayout shiftsLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (shiftsLinearLayout == null) {
        break missingId;
      }

      // A cast of the root, not a lookup, so it can never take the missing-view path. If the root
      // is not a FrameLayout it throws ClassCastException, and because it sits here, that check
      // runs only after every lookup above has succeeded.
      FrameLayout spreadingDetailContainer = (FrameLayout) rootView;

      id = R.id.spreading_detail_view;
      LinearLayout spreadingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (spreadingDetailView == null) {
        break missingId;
      }

      id = R.id.spreading_fertiliser_list;
      RecyclerView spreadingFertiliserList = ViewBindings.findChildViewById(rootView, id);
      if (spreadingFertiliserList == null) {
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

      // Each remaining ID is required like the rest. Removing any of these views from the layout
      // makes every call to bind throw rather than leaving a field null.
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

      // The field is a plain View, so this lookup can fail only because the ID is absent, never
      // because of a cast.
      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Argument order must match the constructor exactly. The first argument and
      // spreadingDetailContainer are the same root, cast twice.
      return new FragmentSpreadingBinding((FrameLayout) rootView, activityConditionsList,
          activityEquipmentList, activityFarmList, activityFuelTicketsList, activityShiftsList,
          addApplication, addEquipment, addFarm, addFertiliser, addFile, addFileProgressBar, addFuelTicket,
          addShifts, calculator, completedTimeTextView, contractJobCheckBox, editTextDescription,
          editTextNotes, filesList, fuelTotal, mapView, paddockDetails, paddockTotal,
          paddocksMapImageView, paddocksMapTextView, paddocksMapView, shiftsLinearLayout,
          spreadingDetailContainer, spreadingDetailView, spreadingFertiliserList, startedTimeTextView,
          statusImageView, textViewCompleted, textViewDue, textViewOperators, textViewStarted,
          textViewStatus, view);
    }
    // Only reached by a break, so id is the first ID whose lookup returned null. Its resource name
    // goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
