/*
 * Turns the irrigation screen layout into one holder of typed view references. Either inflate
 * overload builds the view tree and hands its root to bind. Bind looks up forty-seven descendants
 * by id, one after another, and reuses the root itself as the planting detail container. It
 * returns a new holder only when every lookup succeeded. Otherwise it stops at the first absent id
 * and throws NullPointerException naming it, so no field of a returned holder is ever null.
 * Instances share no state; each bind call wraps exactly the views it was given.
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
 * Every field is final and set once in the constructor, so a holder keeps pointing at the same
 * view objects for its whole life, even if the views are later detached.
 */
public final class FragmentIrrigationBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the root to that type when building the holder; a
   * layout whose root is another type fails that cast with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The seven activity lists are looked up before any other view, so a layout missing one of them
   * reports that id even if later views are also missing.
   */
  @NonNull
  public final RecyclerView activityEquipmentList;

  @NonNull
  public final RecyclerView activityFarmList;

  @NonNull
  public final RecyclerView activityFuelTicketsList;

  @NonNull
  public final RecyclerView activityInputsList;

  @NonNull
  public final RecyclerView activityShiftsList;

  @NonNull
  public final RecyclerView activityWaterLicencesList;

  @NonNull
  public final RecyclerView activityWaterStorageList;

  @NonNull
  public final TextView addEquipment;

  @NonNull
  public final TextView addFarm;

  @NonNull
  public final TextView addFile;

  /**
   * Declared as ProgressBar rather than TextView like its neighbours, so the view with this id
   * must be a ProgressBar or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final TextView addFuelTicket;

  @NonNull
  public final TextView addInput;

  @NonNull
  public final TextView addShifts;

  @NonNull
  public final TextView addWaterLicenceButton;

  @NonNull
  public final TextView addWaterStorageButton;

  @NonNull
  public final ImageView calculator;

  @NonNull
  public final TextView completedTimeTextView;

  @NonNull
  public final CheckBox contractJobCheckBox;

  @NonNull
  public final EditText editTextDescription;

  @NonNull
  public final EditText editTextNotes;

  @NonNull
  public final TextView equivalentRainTextView;

  @NonNull
  public final LinearLayout equivalentRainView;

  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final TextView fuelTotal;

  /**
   * Typed with the project's own FsMapView class, so the view under map_view must be that class or
   * a subclass of it.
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

  /**
   * Unlike the other fields, this is not found by id: bind passes the root itself, so it is always
   * the same object that getRoot returns.
   */
  @NonNull
  public final FrameLayout plantingDetailContainer;

  @NonNull
  public final LinearLayout plantingDetailView;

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
  public final TextView textViewOperators;

  @NonNull
  public final TextView textViewStarted;

  @NonNull
  public final TextView textViewStatus;

  /**
   * Typed as plain View, so whatever widget carries the id view passes the type check; only its
   * absence makes bind fail.
   */
  @NonNull
  public final View view;

  @NonNull
  public final LinearLayout waterLicencesView;

  @NonNull
  public final TextView waterMeteringTypeTextView;

  @NonNull
  public final TextView waterSourceTypeTextView;

  @NonNull
  public final TextView waterStorageRateTextView;

  @NonNull
  public final TextView waterStorageTotalTextView;

  @NonNull
  public final LinearLayout waterStorageView;

  /**
   * Private, so every instance comes from bind, which has already checked all forty-eight view
   * arguments and the root for null.
   */
  private FragmentIrrigationBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activityEquipmentList, @NonNull RecyclerView activityFarmList,
      @NonNull RecyclerView activityFuelTicketsList, @NonNull RecyclerView activityInputsList,
      @NonNull RecyclerView activityShiftsList,
      @NonNull RecyclerView activityWaterLicencesList,
      @NonNull RecyclerView activityWaterStorageList, @NonNull TextView addEquipment,
      @NonNull TextView addFarm, @NonNull TextView addFile, @NonNull ProgressBar addFileProgressBar,
      @NonNull TextView addFuelTicket, @NonNull TextView addInput, @NonNull TextView addShifts,
      @NonNull TextView addWaterLicenceButton, @NonNull TextView addWaterStorageButton,
      @NonNull ImageView calculator, @NonNull TextView completedTimeTextView,
      @NonNull CheckBox contractJobCheckBox, @NonNull EditText editTextDescription,
      @NonNull EditText editTextNotes, @NonNull TextView equivalentRainTextView,
      @NonNull LinearLayout equivalentRainView, @NonNull RecyclerView filesList,
      @NonNull TextView fuelTotal, @NonNull FsMapView mapView, @NonNull TextView paddockDetails,
      @NonNull TextView paddockTotal, @NonNull ImageView paddocksMapImageView,
      @NonNull TextView paddocksMapTextView, @NonNull LinearLayout paddocksMapView,
      @NonNull FrameLayout plantingDetailContainer, @NonNull LinearLayout plantingDetailView,
      @NonNull LinearLayout shiftsLinearLayout, @NonNull TextView startedTimeTextView,
      @NonNull ImageView statusImageView, @NonNull TextView textViewCompleted,
      @NonNull TextView textViewDue, @NonNull TextView textViewOperators,
      @NonNull TextView textViewStarted, @NonNull TextView textViewStatus, @NonNull View view,
      @NonNull LinearLayout waterLicencesView, @NonNull TextView waterMeteringTypeTextView,
      @NonNull TextView waterSourceTypeTextView, @NonNull TextView waterStorageRateTextView,
      @NonNull TextView waterStorageTotalTextView, @NonNull LinearLayout waterStorageView) {
    this.rootView = rootView;
    this.activityEquipmentList = activityEquipmentList;
    this.activityFarmList = activityFarmList;
    this.activityFuelTicketsList = activityFuelTicketsList;
    this.activityInputsList = activityInputsList;
    this.activityShiftsList = activityShiftsList;
    this.activityWaterLicencesList = activityWaterLicencesList;
    this.activityWaterStorageList = activityWaterStorageList;
    this.addEquipment = addEquipment;
    this.addFarm = addFarm;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.addFuelTicket = addFuelTicket;
    this.addInput = addInput;
    this.addShifts = addShifts;
    this.addWaterLicenceButton = addWaterLicenceButton;
    this.addWaterStorageButton = addWaterStorageButton;
    this.calculator = calculator;
    this.completedTimeTextView = completedTimeTextView;
    this.contractJobCheckBox = contractJobCheckBox;
    this.editTextDescription = editTextDescription;
    this.editTextNotes = editTextNotes;
    this.equivalentRainTextView = equivalentRainTextView;
    this.equivalentRainView = equivalentRainView;
    this.filesList = filesList;
    this.fuelTotal = fuelTotal;
    this.mapView = mapView;
    this.paddockDetails = paddockDetails;
    this.paddockTotal = paddockTotal;
    this.paddocksMapImageView = paddocksMapImageView;
    this.paddocksMapTextView = paddocksMapTextView;
    this.paddocksMapView = paddocksMapView;
    this.plantingDetailContainer = plantingDetailContainer;
    this.plantingDetailView = plantingDetailView;
    this.shiftsLinearLayout = shiftsLinearLayout;
    this.startedTimeTextView = startedTimeTextView;
    this.statusImageView = statusImageView;
    this.textViewCompleted = textViewCompleted;
    this.textViewDue = textViewDue;
    this.textViewOperators = textViewOperators;
    this.textViewStarted = textViewStarted;
    this.textViewStatus = textViewStatus;
    this.view = view;
    this.waterLicencesView = waterLicencesView;
    this.waterMeteringTypeTextView = waterMeteringTypeTextView;
    this.waterSourceTypeTextView = waterSourceTypeTextView;
    this.waterStorageRateTextView = waterStorageRateTextView;
    this.waterStorageTotalTextView = waterStorageTotalTextView;
    this.waterStorageView = waterStorageView;
  }

  /**
   * Returns the FrameLayout that was inflated or passed to bind, the same object held in
   * plantingDetailContainer.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIrrigationBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false, so the returned root is detached and has
    // no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIrrigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here even when attaching, so the parent only supplies the root's layout
    // parameters; attaching is left to the addView below, which happens before bind.
    View root = inflater.inflate(R.layout.fragment_irrigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Bind runs on the root whether or not it was attached; a missing view throws after the root
    // may already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentIrrigationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order decides the error message: if both map_view and view were absent, map_view is
      // reported because it is checked first.
      id = R.id.activity_equipment_list;
      // The lookup's result type is taken from the variable, so a view with this id that is not a
      // RecyclerView makes this assignment throw ClassCastException instead of reaching the
      // missing-id path.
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

      id = R.id.activity_inputs_list;
      RecyclerView activityInputsList = ViewBindings.findChildViewById(rootView, id);
      if (activityInputsList == null) {
        break missingId;
      }

      id = R.id.activity_shifts_list;
      RecyclerView activityShiftsList = ViewBindings.findChildViewById(rootView, id);
      if (activityShiftsList == null) {
        break missingId;
      }

      id = R.id.activity_water_licences_list;
      RecyclerView activityWaterLicencesList = ViewBindings.findChildViewById(rootView, id);
      if (activityWaterLicencesList == null) {
        break missingId;
      }

      id = R.id.activity_water_storage_list;
      RecyclerView activityWaterStorageList = ViewBindings.findChildViewById(rootView, id);
      if (activityWaterStorageList == null) {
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
      // Only a ProgressBar satisfies this assignment, even though the nearby add controls are
      // TextViews.
      ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (addFileProgressBar == null) {
        break missingId;
      }

      id = R.id.addFuelTicket;
      TextView addFuelTicket = ViewBindings.findChildViewById(rootView, id);
      if (addFuelTicket == null) {
        break missingId;
      }

      id = R.id.addInput;
      TextView addInput = ViewBindings.findChildViewById(rootView, id);
      if (addInput == null) {
        break missingId;
      }

      id = R.id.addShifts;
      TextView addShifts = ViewBindings.findChildViewById(rootView, id);
      if (addShifts == null) {
        break missingId;
      }

      id = R.id.add_water_licence_button;
      TextView addWaterLicenceButton = ViewBindings.findChildViewById(rootView, id);
      if (addWaterLicenceButton == null) {
        break missingId;
      }

      id = R.id.add_water_storage_button;
      TextView addWaterStorageButton = ViewBindings.findChildViewById(rootView, id);
      if (addWaterStorageButton == null) {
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

      id = R.id.contract_job_check_box;
      // Must be a CheckBox; a plain TextView with this id fails the assignment rather than
      // counting as missing.
      CheckBox contractJobCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (contractJobCheckBox == null) {
        break missingId;
      }

      id = R.id.editTextDescription;
      // The two EditText lookups require editable text views; a TextView with either id fails the
      // assignment.
      EditText editTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (editTextDescription == null) {
        break missingId;
      }

      id = R.id.editTextNotes;
      EditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.equivalent_rain_text_view;
      TextView equivalentRainTextView = ViewBindings.findChildViewById(rootView, id);
      if (equivalentRainTextView == null) {
        break missingId;
      }

      id = R.id.equivalent_rain_view;
      LinearLayout equivalentRainView = ViewBindings.findChildViewById(rootView, id);
      if (equivalentRainView == null) {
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

      id = R.id.map_view;
      // Must be an FsMapView, the only project class among these lookups.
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

      // Needs no id lookup and so can never be reported as missing; if the root is not a
      // FrameLayout this cast throws ClassCastException before any later view is checked.
      FrameLayout planting_detail_container = (FrameLayout) rootView;

      id = R.id.planting_detail_view;
      // Lookups resume after the cast, so a wrong root type hides whether this view and the ones
      // after it are present.
      LinearLayout plantingDetailView = ViewBindings.findChildViewById(rootView, id);
      if (plantingDetailView == null) {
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
      // Accepts a view of any class, so the only way this step fails is when no descendant has the
      // id view.
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.water_licences_view;
      LinearLayout waterLicencesView = ViewBindings.findChildViewById(rootView, id);
      if (waterLicencesView == null) {
        break missingId;
      }

      id = R.id.water_metering_type_text_view;
      TextView waterMeteringTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterMeteringTypeTextView == null) {
        break missingId;
      }

      id = R.id.water_source_type_text_view;
      TextView waterSourceTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterSourceTypeTextView == null) {
        break missingId;
      }

      id = R.id.water_storage_rate_text_view;
      TextView waterStorageRateTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterStorageRateTextView == null) {
        break missingId;
      }

      id = R.id.water_storage_total_text_view;
      TextView waterStorageTotalTextView = ViewBindings.findChildViewById(rootView, id);
      if (waterStorageTotalTextView == null) {
        break missingId;
      }

      id = R.id.water_storage_view;
      // Last lookup; reaching the next statement means every required view was found.
      LinearLayout waterStorageView = ViewBindings.findChildViewById(rootView, id);
      if (waterStorageView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout a second time here, and the result is both rootView and,
      // through planting_detail_container, plantingDetailContainer.
      return new FragmentIrrigationBinding((FrameLayout) rootView, activityEquipmentList,
          activityFarmList, activityFuelTicketsList, activityInputsList, activityShiftsList,
          activityWaterLicencesList, activityWaterStorageList, addEquipment, addFarm, addFile,
          addFileProgressBar, addFuelTicket, addInput, addShifts, addWaterLicenceButton,
          addWaterStorageButton, calculator, completedTimeTextView, contractJobCheckBox,
          editTextDescription, editTextNotes, equivalentRainTextView, equivalentRainView, filesList,
          fuelTotal, mapView, paddockDetails, paddockTotal, paddocksMapImageView, paddocksMapTextView,
          paddocksMapView, planting_detail_container, plantingDetailView, shiftsLinearLayout,
          startedTimeTextView, statusImageView, textViewCompleted, textViewDue, textViewOperators,
          textViewStarted, textViewStatus, view, waterLicencesView, waterMeteringTypeTextView,
          waterSourceTypeTextView, waterStorageRateTextView, waterStorageTotalTextView,
          waterStorageView);
    }
    // getResourceName returns the full form, for example "com.milenia.farmsimple:id/map_view" for
    // a missing map view.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException carrying the resource name, so a layout that is out of step
    // with this class fails at bind time rather than later, when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
