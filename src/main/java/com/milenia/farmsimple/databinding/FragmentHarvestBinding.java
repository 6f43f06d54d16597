/*
 * Gives typed, non-null access to every view the fragment_harvest layout needs, so callers read
 * fields instead of searching the view tree. Both inflate overloads build the hierarchy from
 * R.layout.fragment_harvest and hand its root to bind, which is the only caller of the private
 * constructor. bind looks up each required id below the root in a fixed order. It stops at the
 * first id that is absent and throws a NullPointerException naming that id's resource. The root
 * FrameLayout is stored twice, as rootView and as harvestDetailContainer, and every field is
 * final, so a binding never changes after bind returns.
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
 * Implements ViewBinding so generic code can reach the root through getRoot. Each public field
 * holds one view of the layout and is named by camel-casing that view's id.
 */
public final class FragmentHarvestBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it as a FrameLayout so callers
   * need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every field is final and non-null by construction, because bind calls the constructor only
   * after each lookup has returned a view.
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

  @NonNull
  public final TextView addApplication;

  @NonNull
  public final TextView addEquipment;

  @NonNull
  public final TextView addFarm;

  @NonNull
  public final TextView addFile;

  /**
   * This is a ProgressBar rather than a TextView, so the element under add_file_progress_bar must
   * be a ProgressBar or a subclass of it for the cast in bind to pass.
   */
  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final TextView addFuelTicket;

  @NonNull
  public final TextView addShifts;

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

  /**
   * Not looked up by id: bind assigns the root itself here, so this is the same object as
   * rootView.
   */
  @NonNull
  public final FrameLayout harvestDetailContainer;

  @NonNull
  public final LinearLayout harvestDetailView;

  @NonNull
  public final LinearLayout maintenanceCategoryLayout;

  /**
   * Declared as the app's own FsMapView type. bind's assignment casts the found view to this type,
   * so the layout must use that class for this id or binding fails with a ClassCastException
   * instead of the missing-view error.
   */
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

  @NonNull
  public final TextView startedTimeTextView;

  @NonNull
  public final ImageView statusImageView;

  @NonNull
  public final TextView textViewCompleted;

  @NonNull
  public final TextView textViewDue;

  @NonNull
  public final TextView textViewMaintenanceCategory;

  @NonNull
  public final TextView textViewOperators;

  @NonNull
  public final TextView textViewStarted;

  @NonNull
  public final TextView textViewStatus;

  /**
   * Typed as plain View, so any view class placed under the id view satisfies the lookup; only its
   * presence is checked.
   */
  @NonNull
  public final View view;

  /**
   * Private and free of checks: it only copies references and relies on bind to have rejected any
   * null lookup before calling it.
   */
  private FragmentHarvestBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activityConditionsList, @NonNull RecyclerView activityEquipmentList,
      @NonNull RecyclerView activityFarmList, @NonNull RecyclerView activityFuelTicketsList,
      @NonNull RecyclerView activityShiftsList, @NonNull TextView addApplication,
      @NonNull TextView addEquipment, @NonNull TextView addFarm, @NonNull TextView addFile,
      @NonNull ProgressBar addFileProgressBar, @NonNull TextView addFuelTicket,
      @NonNull TextView addShifts, @NonNull TextView completedTimeTextView,
      @NonNull CheckBox contractJobCheckBox, @NonNull EditText editTextDescription,
      @NonNull EditText editTextNotes, @NonNull RecyclerView filesList, @NonNull TextView fuelTotal,
      @NonNull FrameLayout harvestDetailContainer, @NonNull LinearLayout harvestDetailView,
      @NonNull LinearLayout maintenanceCategoryLayout, @NonNull FsMapView mapView,
      @NonNull TextView paddockDetails, @NonNull TextView paddockTotal,
      @NonNull ImageView paddocksMapImageView, @NonNull TextView paddocksMapTextView,
      @NonNull LinearLayout paddocksMapView, @NonNull LinearLayout shiftsLinearLayout,
      @NonNull TextView startedTimeTextView, @NonNull ImageView statusImageView,
      @NonNull TextView textViewCompleted, @NonNull TextView textViewDue,
      @NonNull TextView textViewMaintenanceCategory, @NonNull TextView textViewOperators,
      @NonNull TextView textViewStarted, @NonNull TextView textViewStatus, @NonNull View view) {
    // These are plain assignments in parameter order. The constructor call in bind must list the
    // views in this same order, because many parameters share a type and a swapped argument would
    // still compile.
    this.rootView = rootView;
    this.activityConditionsList = activityConditionsList;
    this.activityEquipmentList = activityEquipmentList;
    this.activityFarmList = activityFarmList;
    this.activityFuelTicketsList = activityFuelTicketsList;
    this.activityShiftsList = activityShiftsList;
    this.addApplication = addApplication;
    this.addEquipment = addEquipment;
    this.addFarm = addFarm;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.addFuelTicket = addFuelTicket;
    this.addShifts = addShifts;
    this.completedTimeTextView = completedTimeTextView;
    this.contractJobCheckBox = contractJobCheckBox;
    this.editTextDescription = editTextDescription;
    this.editTextNotes = editTextNotes;
    this.filesList = filesList;
    this.fuelTotal = fuelTotal;
    this.harvestDetailContainer = harvestDetailContainer;
    this.harvestDetailView = harvestDetailView;
    this.maintenanceCategoryLayout = maintenanceCategoryLayout;
    this.mapView = mapView;
    this.paddockDetails = paddockDetails;
    this.paddockTotal = paddockTotal;
    this.paddocksMapImageView = paddocksMapImageView;
    this.paddocksMapTextView = paddocksMapTextView;
    this.paddocksMapView = paddocksMapView;
    this.shiftsLinearLayout = shiftsLinearLayout;
    this.startedTimeTextView = startedTimeTextView;
    this.statusImageView = statusImageView;
    this.textViewCompleted = textViewCompleted;
    this.textViewDue = textViewDue;
    this.textViewMaintenanceCategory = textViewMaintenanceCategory;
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
  public static FragmentHarvestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHarvestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root. Passing
    // false keeps the inflater from attaching, so the returned view is the layout root rather than
    // the parent.
    View root = inflater.inflate(R.layout.fragment_harvest, parent, false);
    // Attaching is done here instead; a true attachToParent with a null parent fails with a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both overloads end in bind, so every binding gets the same missing-view checks.
    return bind(root);
  }

  @NonNull
  public static FragmentHarvestBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Each step records the id before searching, so that when a search returns null the id
      // variable already names the view that was missing.
      id = R.id.activity_conditions_list;
      RecyclerView activityConditionsList = ViewBindings.findChildViewById(rootView, id);
      if (activityConditionsList == null) {
        // The break leaves the labelled block at once, skipping the remaining lookups and the
        // constructor call.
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

      id = R.id.addFile;
      TextView addFile = ViewBindings.findChildViewById(rootView, id);
      if (addFile == null) {
        break missingId;
      }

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

      id = R.id.completed_time_text_view;
      TextView completedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (completedTimeTextView == null) {
        break missingId;
      }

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

      // The root stands in for this view, so no search is made. A root that is not a FrameLayout
      // throws a ClassCastException here, but only after the lookups above have all succeeded.
      FrameLayout harvestDetailContainer = (FrameLayout) rootView;

      // The root step left id untouched, which does not matter because no break can happen before
      // id is reassigned here.
      id = R.id.harvest_detail_view;
      LinearLayout harvestDetailView = ViewBindings.findChildViewById(rootView, id);
      if (harvestDetailView == null) {
        break missingId;
      }

      id = R.id.maintenanceCategoryLayout;
      LinearLayout maintenanceCategoryLayout = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceCategoryLayout == null) {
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

      id = R.id.shifts_linear_layout;
      LinearLayout shiftsLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (shiftsLinearLayout == null) {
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

      id = R.id.textViewMaintenanceCategory;
      TextView textViewMaintenanceCategory = ViewBindings.findChildViewById(rootView, id);
      if (textViewMaintenanceCategory == null) {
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
      // This is the last required lookup; passing it means every field has a non-null view.
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, so rootView and harvestDetailContainer
      // receive one object.
      return new FragmentHarvestBinding((FrameLayout) rootView, activityConditionsList,
          activityEquipmentList, activityFarmList, activityFuelTicketsList, activityShiftsList,
          addApplication, addEquipment, addFarm, addFile, addFileProgressBar, addFuelTicket,
          addShifts, completedTimeTextView, contractJobCheckBox, editTextDescription, editTextNotes,
          filesList, fuelTotal, harvestDetailContainer, harvestDetailView,
          maintenanceCategoryLayout, mapView, paddockDetails, paddockTotal, paddocksMapImageView,
          paddocksMapTextView, paddocksMapView, shiftsLinearLayout, startedTimeTextView,
          statusImageView, textViewCompleted, textViewDue, textViewMaintenanceCategory,
          textViewOperators, textViewStarted, textViewStatus, view);
    }
    // Reached only through a break, with id still set to the lookup that failed. getResourceName
    // turns it into a readable package:type/entry name, for example one ending in id/map_view when
    // that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is treated as a broken layout, so the error is thrown rather than returned
    // as null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
