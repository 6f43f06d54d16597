/*
 * Binds a large detail layout whose root is a FrameLayout and exposes 38 public child references.
 * These include seven RecyclerViews, the add* text views, two EditText fields, status and time
 * labels, an FsMapView and the paddock map parts. Either inflate method produces the root and
 * passes it to bind, which looks up 37 children by id in a fixed order and casts the root for the
 * container field. It then passes everything to the private constructor. The first missing id
 * aborts with an exception naming it, so an instance never holds a null child.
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

public final class FragmentPlantingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * This RecyclerView, its five activity* siblings and filesList are bare references. This class
   * sets no adapter or layout manager on any of them, so the caller must do so before they show
   * items.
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
  public final RecyclerView activityInputList;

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

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final TextView addFuelTicket;

  @NonNull
  public final TextView addInput;

  @NonNull
  public final TextView addShifts;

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
  public final RecyclerView filesList;

  @NonNull
  public final TextView fuelTotal;

  /**
   * Typed as FsMapView, so the view under R.id.map_view must be that class. Any other class throws
   * ClassCastException in bind instead of being reported as missing.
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
   * This is the very same object as rootView. It is not looked up by id, so it can never be the
   * cause of the missing-view exception.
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
   * Typed as plain View, so any view class under R.id.view is accepted and only its absence can
   * fail that lookup.
   */
  @NonNull
  public final View view;

  /**
   * The list has many same-typed neighbours, mostly TextView and RecyclerView. Swapping two of
   * them compiles but binds the wrong views, so the order here must stay matched with the call at
   * the end of bind.
   */
  private FragmentPlantingBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activityConditionsList, @NonNull RecyclerView activityEquipmentList,
      @NonNull RecyclerView activityFarmList, @NonNull RecyclerView activityFuelTicketsList,
      @NonNull RecyclerView activityInputList, @NonNull RecyclerView activityShiftsList,
      @NonNull TextView addApplication, @NonNull TextView addEquipment, @NonNull TextView addFarm,
      @NonNull TextView addFile, @NonNull ProgressBar addFileProgressBar,
      @NonNull TextView addFuelTicket, @NonNull TextView addInput, @NonNull TextView addShifts,
      @NonNull ImageView calculator, @NonNull TextView completedTimeTextView,
      @NonNull CheckBox contractJobCheckBox, @NonNull EditText editTextDescription,
      @NonNull EditText editTextNotes, @NonNull RecyclerView filesList,
      @NonNull TextView fuelTotal, @NonNull FsMapView mapView, @NonNull TextView paddockDetails,
      @NonNull TextView paddockTotal, @NonNull ImageView paddocksMapImageView,
      @NonNull TextView paddocksMapTextView, @NonNull LinearLayout paddocksMapView,
      @NonNull FrameLayout plantingDetailContainer, @NonNull LinearLayout plantingDetailView,
      @NonNull LinearLayout shiftsLinearLayout, @NonNull TextView startedTimeTextView,
      @NonNull ImageView statusImageView, @NonNull TextView textViewCompleted,
      @NonNull TextView textViewDue, @NonNull TextView textViewOperators,
      @NonNull TextView textViewStarted, @NonNull TextView textViewStatus, @NonNull View view) {
    this.rootView = rootView;
    this.activityConditionsList = activityConditionsList;
    this.activityEquipmentList = activityEquipmentList;
    this.activityFarmList = activityFarmList;
    this.activityFuelTicketsList = activityFuelTicketsList;
    this.activityInputList = activityInputList;
    this.activityShiftsList = activityShiftsList;
    this.addApplication = addApplication;
    this.addEquipment = addEquipment;
    this.addFarm = addFarm;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.addFuelTicket = addFuelTicket;
    this.addInput = addInput;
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
  }

  /**
   * Returns the same FrameLayout instance that plantingDetailContainer holds.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlantingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlantingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only lends layout params. Attaching is done by hand
    // below, which keeps the inflated FrameLayout, not the parent, as the view given to bind.
    View root = inflater.inflate(R.layout.fragment_planting, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlantingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Breaking out skips the return and leaves id at the lookup that failed. For example, if
    // files_list is absent but everything before it exists, the nineteen earlier lookups pass and
    // id becomes R.id.files_list. The null check then breaks out, and the message names
    // files_list; no later view is searched.
    missingId: {
      id = R.id.activity_conditions_list;
      // The returned view is cast to the declared local type at the assignment. A view of the
      // wrong class under an id throws ClassCastException here rather than taking the missing-view
      // path.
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

      id = R.id.activity_input_list;
      RecyclerView activityInputList = ViewBindings.findChildViewById(rootView, id);
      if (activityInputList == null) {
        break missingId;
      }

      id = R.id.activity_shifts_list;
      RecyclerView activityShiftsList = ViewBindings.findChildViewById(rootView, id);
      if (activityShiftsList == null) {
        break missingId;
      }

      // From here the ids are spelled in camelCase, such as R.id.addApplication, while most others
      // use underscores. The layout must use each spelling exactly, or the lookup returns null and
      // bind throws.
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

      // This id uses underscores even though its neighbours in the add group use camelCase.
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

      // The root is cast instead of looked up, and id is left unchanged. A root that is not a
      // FrameLayout fails here with ClassCastException before the remaining lookups run.
      FrameLayout plantingDetailContainer = (FrameLayout) rootView;

      // A separate LinearLayout found by id, distinct from the root container assigned just above.
      id = R.id.planting_detail_view;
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

      // Last lookup. Because its local is a plain View, only a missing R.id.view can fail this
      // step.
      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Reached only when all 37 lookups returned non-null. The arguments follow the constructor's
      // parameter order exactly.
      return new FragmentPlantingBinding((FrameLayout) rootView, activityConditionsList,
          activityEquipmentList, activityFarmList, activityFuelTicketsList, activityInputList,
          activityShiftsList, addApplication, addEquipment, addFarm, addFile, addFileProgressBar,
          addFuelTicket, addInput, addShifts, calculator, completedTimeTextView,
          contractJobCheckBox, editTextDescription, editTextNotes, filesList, fuelTotal, mapView,
          paddockDetails, paddockTotal, paddocksMapImageView, paddocksMapTextView, paddocksMapView,
          plantingDetailContainer, plantingDetailView, shiftsLinearLayout, startedTimeTextView,
          statusImageView, textViewCompleted, textViewDue, textViewOperators, textViewStarted,
          textViewStatus, view);
    }
    // getResourceName turns the failing id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is the same whichever view was missing. Only the message tells callers
    // which id failed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
