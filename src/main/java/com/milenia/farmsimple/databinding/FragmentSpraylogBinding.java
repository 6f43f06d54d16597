/*
 * Holds typed references to the views of the spray log layout: several lists, the add actions,
 * equipment detail lines, text entry fields, a check box, a map and the status and time labels.
 * Both inflate methods end in bind, which can also be called directly on an existing view tree.
 * bind looks up the children one at a time in a fixed order and gives up at the first missing one,
 * naming it in the exception. The root is not looked up but cast, and the same object serves as
 * both the binding's root and its detail container.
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
 * View binding for the spray log layout.
 */
public final class FragmentSpraylogBinding implements ViewBinding {
  /**
   * The same object as spraylogDetailContainer, because bind passes the cast root for both, so any
   * change made through either reference affects one view.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * List of shifts undertaken for this spray log.
   */
  @NonNull
  public final RecyclerView activityShiftsList;

  /**
   * Add Application.
   */
  @NonNull
  public final TextView addApplication;

  /**
   * Add Chemical.
   */
  @NonNull
  public final TextView addChemical;

  /**
   * Add Farm.
   */
  @NonNull
  public final TextView addFarm;

  /**
   * Attach files.
   */
  @NonNull
  public final TextView addFile;

  /**
   * Adding file progress bar.
   */
  @NonNull
  public final ProgressBar addFileProgressBar;

  /**
   * Add Fuel ticket.
   */
  @NonNull
  public final TextView addFuelTicket;

  /**
   * Add shift work.
   */
  @NonNull
  public final TextView addShifts;

  /**
   * Calculator.
   */
  @NonNull
  public final ImageView calculator;

  /**
   * Contract job check box.
   */
  @NonNull
  public final CheckBox contractJobCheckBox;

  /**
   * EditText for entering the description of this spray log.
   */
  @NonNull
  public final EditText editTextDescription;

  /**
   * EditText for entering notes.
   */
  @NonNull
  public final EditText editTextNotes;

  /**
   * Equipment detail.
   */
  @NonNull
  public final LinearLayout equipmentDetail;

  /**
   * Equipment detail.
   */
  @NonNull
  public final TextView equipmentDetailLine1;

  /**
   * Equipment detail.
   */
  @NonNull
  public final TextView equipmentDetailLine2;

  /**
   * Equipment detail.
   */
  @NonNull
  public final TextView equipmentDetailLine3;

  /**
   * Equipment detail.
   */
  @NonNull
  public final TextView equipmentDetailLine4;

  /**
   * Equipment disclosure indicator.
   */
  @NonNull
  public final ImageView equipmentDisclosureIndicator;

  /**
   * List of files attached to this spray log.
   */
  @NonNull
  public final RecyclerView filesList;

  /**
   * Fuel total.
   */
  @NonNull
  public final TextView fuelTotal;

  /**
   * Map view.
   */
  @NonNull
  public final FsMapView mapView;

  /**
   * Paddock details.
   */
  @NonNull
  public final TextView paddockDetails;

  /**
   * Paddock total.
   */
  @NonNull
  public final TextView paddockTotal;

  /**
   * Paddocks map image view.
   */
  @NonNull
  public final ImageView paddocksMapImageView;

  /**
   * Paddocks map text view.
   */
  @NonNull
  public final TextView paddocksMapTextView;

  /**
   * Paddocks map layout.
   */
  @NonNull
  public final LinearLayout paddocksMapView;

  /**
   * Layout for the shifts.
   */
  @NonNull
  public final LinearLayout shiftsLinearLayout;

  /**
   * Application list.
   */
  @NonNull
  public final RecyclerView spraylogApplicationList;

  /**
   * Chemical list.
   */
  @NonNull
  public final RecyclerView spraylogChemicalList;

  /**
   * Completed time text view.
   */
  @NonNull
  public final TextView spraylogCompletedTimeTextView;

  /**
   * Root frame layout of the spray log detail.
   */
  @NonNull
  public final FrameLayout spraylogDetailContainer;

  /**
   * Linear layout for the spray log detail view.
   */
  @NonNull
  public final LinearLayout spraylogDetailView;

  /**
   * A list of farms associated with this spray log.
   */
  @NonNull
  public final RecyclerView spraylogFarmList;

  /**
   * A list of fuel tickets associated with this spray log.
   */
  @NonNull
  public final RecyclerView spraylogFuelTicketsList;

  /**
   * Started time text view.
   */
  @NonNull
  public final TextView spraylogStartedTimeTextView;

  /**
   * Status image view.
   */
  @NonNull
  public final ImageView spraylogStatusImageView;

  /**
   * A completed text view.
   */
  @NonNull
  public final TextView textViewCompleted;

  /**
   * A due text view.
   */
  @NonNull
  public final TextView textViewDue;

  /**
   * A operators text view.
   */
  @NonNull
  public final TextView textViewOperators;

  /**
   * A started text view.
   */
  @NonNull
  public final TextView textViewStarted;

  /**
   * A status text view.
   */
  @NonNull
  public final TextView textViewStatus;

  /**
   * Bound from the id named view and typed only as View, so a caller needing anything beyond the
   * View API has to cast it.
   */
  @NonNull
  public final View view;

  /**
   * Private, so only bind creates instances. Many parameters share the type TextView or
   * RecyclerView, so swapping two of them here or in the call at the end of bind still compiles
   * but binds the wrong views; the order must match on both sides.
   */
  private FragmentSpraylogBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activityShiftsList, @NonNull TextView addApplication,
      @NonNull TextView addChemical, @NonNull TextView addFarm, @NonNull TextView addFile,
      @NonNull ProgressBar addFileProgressBar, @NonNull TextView addFuelTicket,
      @NonNull TextView addShifts, @NonNull ImageView calculator,
      @NonNull CheckBox contractJobCheckBox, @NonNull EditText editTextDescription,
      @NonNull EditText editTextNotes, @NonNull LinearLayout equipmentDetail,
      @NonNull TextView equipmentDetailLine1, @NonNull TextView equipmentDetailLine2,
      @NonNull TextView equipmentDetailLine3, @NonNull TextView equipmentDetailLine4,
      @NonNull ImageView equipmentDisclosureIndicator, @NonNull RecyclerView filesList,
      @NonNull TextView fuelTotal, @NonNull FsMapView mapView, @NonNull TextView paddockDetails,
      @NonNull TextView paddockTotal, @NonNull ImageView paddocksMapImageView,
      @NonNull TextView paddocksMapTextView, @NonNull LinearLayout paddocksMapView,
      @NonNull LinearLayout shiftsLinearLayout, @NonNull RecyclerView spraylogApplicationList,
      @NonNull RecyclerView spraylogChemicalList,
      @NonNull TextView spraylogCompletedTimeTextView,
      @NonNull FrameLayout spraylogDetailContainer, @NonNull LinearLayout spraylogDetailView,
      @NonNull RecyclerView spraylogFarmList, @NonNull RecyclerView spraylogFuelTicketsList,
      @NonNull TextView spraylogStartedTimeTextView, @NonNull ImageView spraylogStatusImageView,
      @NonNull TextView textViewCompleted, @NonNull TextView textViewDue,
      @NonNull TextView textViewOperators, @NonNull TextView textViewStarted,
      @NonNull TextView textViewStatus, @NonNull View view) {
    this.rootView = rootView;
    this.activityShiftsList = activityShiftsList;
    this.addApplication = addApplication;
    this.addChemical = addChemical;
    this.addFarm = addFarm;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.addFuelTicket = addFuelTicket;
    this.addShifts = addShifts;
    this.calculator = calculator;
    this.contractJobCheckBox = contractJobCheckBox;
    this.editTextDescription = editTextDescription;
    this.editTextNotes = editTextNotes;
    this.equipmentDetail = equipmentDetail;
    this.equipmentDetailLine1 = equipmentDetailLine1;
    this.equipmentDetailLine2 = equipmentDetailLine2;
    this.equipmentDetailLine3 = equipmentDetailLine3;
    this.equipmentDetailLine4 = equipmentDetailLine4;
    this.equipmentDisclosureIndicator = equipmentDisclosureIndicator;
    this.filesList = filesList;
    this.fuelTotal = fuelTotal;
    this.mapView = mapView;
    this.paddockDetails = paddockDetails;
    this.paddockTotal = paddockTotal;
    this.paddocksMapImageView = paddocksMapImageView;
    this.paddocksMapTextView = paddocksMapTextView;
    this.paddocksMapView = paddocksMapView;
    this.shiftsLinearLayout = shiftsLinearLayout;
    this.spraylogApplicationList = spraylogApplicationList;
    this.spraylogChemicalList = spraylogChemicalList;
    this.spraylogCompletedTimeTextView = spraylogCompletedTimeTextView;
    this.spraylogDetailContainer = spraylogDetailContainer;
    this.spraylogDetailView = spraylogDetailView;
    this.spraylogFarmList = spraylogFarmList;
    this.spraylogFuelTicketsList = spraylogFuelTicketsList;
    this.spraylogStartedTimeTextView = spraylogStartedTimeTextView;
    this.spraylogStatusImageView = spraylogStatusImageView;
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
    // The FrameLayout root, which is also exposed as spraylogDetailContainer.
    return rootView;
  }

  @NonNull
  public static FragmentSpraylogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent together with false; with no container there is nothing to attach to,
    // and the root gets no layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpraylogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when a parent is given, so the returned view is always the
    // layout's own root; the parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_spraylog, parent, false);
    // Attaching by hand needs a non-null parent; attachToParent true with a null parent makes this
    // call fail.
    if (attachToParent) {
      parent.addView(root);
    }
    // The binding is built from the freshly inflated root, so it fails in the same way as a direct
    // bind call if the layout lacks a required id.
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a FrameLayout and whose children contain every required
   * id. When several ids are absent, only the first in lookup order is reported.
   */
  @NonNull
  public static FragmentSpraylogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Every null check below breaks out of this labelled block with id still set to the view it
    // looked for, so the lines after the block can name it; the return inside is reached only when
    // all lookups succeed.
    missingId: {
      // Lookups run in the constructor's parameter order, which is alphabetical by field name;
      // adding a view means a new lookup here and a new argument in the same place in the
      // constructor call.
      id = R.id.activity_shifts_list;
      RecyclerView activityShiftsList = ViewBindings.findChildViewById(rootView, id);
      if (activityShiftsList == null) {
        break missingId;
      }

      // Resource ids here mix camelCase names such as addApplication with snake_case ones such as
      // add_file_progress_bar; each constant must match the id in the layout exactly, and renaming
      // a field does not change which id it reads.
      id = R.id.addApplication;
      TextView addApplication = ViewBindings.findChildViewById(rootView, id);
      if (addApplication == null) {
        break missingId;
      }

      id = R.id.addChemical;
      TextView addChemical = ViewBindings.findChildViewById(rootView, id);
      if (addChemical == null) {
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
      // Each lookup result is assigned to a specific widget type, so a view of another class under
      // this id fails with a ClassCastException at this assignment rather than with the
      // missing-view message.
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

      id = R.id.equipment_detail;
      LinearLayout equipmentDetail = ViewBindings.findChildViewById(rootView, id);
      if (equipmentDetail == null) {
        break missingId;
      }

      id = R.id.equipment_detail_line1;
      TextView equipmentDetailLine1 = ViewBindings.findChildViewById(rootView, id);
      if (equipmentDetailLine1 == null) {
        break missingId;
      }

      id = R.id.equipment_detail_line2;
      TextView equipmentDetailLine2 = ViewBindings.findChildViewById(rootView, id);
      if (equipmentDetailLine2 == null) {
        break missingId;
      }

      id = R.id.equipment_detail_line3;
      TextView equipmentDetailLine3 = ViewBindings.findChildViewById(rootView, id);
      if (equipmentDetailLine3 == null) {
        break missingId;
      }

      id = R.id.equipment_detail_line4;
      TextView equipmentDetailLine4 = ViewBindings.findChildViewById(rootView, id);
      if (equipmentDetailLine4 == null) {
        break missingId;
      }

      id = R.id.equipment_disclosure_indicator;
      ImageView equipmentDisclosureIndicator = ViewBindings.findChildViewById(rootView, id);
      if (equipmentDisclosureIndicator == null) {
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
      // Bound as the app's own FsMapView, so a plain view or a different map class under map_view
      // fails here with a ClassCastException.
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

      id = R.id.spraylog_application_list;
      RecyclerView spraylogApplicationList = ViewBindings.findChildViewById(rootView, id);
      if (spraylogApplicationList == null) {
        break missingId;
      }

      id = R.id.spraylog_chemical_list;
      RecyclerView spraylogChemicalList = ViewBindings.findChildViewById(rootView, id);
      if (spraylogChemicalList == null) {
        break missingId;
      }

      id = R.id.spraylog_completed_time_text_view;
      TextView spraylogCompletedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogCompletedTimeTextView == null) {
        break missingId;
      }

      // The container is the root itself, so it gets no lookup and no null check;
      // findChildViewById searches only the root's children and would not return the root even if
      // the root carried this id. A root that is not a FrameLayout fails here with a
      // ClassCastException. id is left at its previous value, which does no harm because the next
      // step sets it again before any break.
      FrameLayout spraylogDetailContainer = (FrameLayout) rootView;

      id = R.id.spraylog_detail_view;
      LinearLayout spraylogDetailView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogDetailView == null) {
        break missingId;
      }

      id = R.id.spraylog_farm_list;
      RecyclerView spraylogFarmList = ViewBindings.findChildViewById(rootView, id);
      if (spraylogFarmList == null) {
        break missingId;
      }

      id = R.id.spraylog_fuel_tickets_list;
      RecyclerView spraylogFuelTicketsList = ViewBindings.findChildViewById(rootView, id);
      if (spraylogFuelTicketsList == null) {
        break missingId;
      }

      id = R.id.spraylog_started_time_text_view;
      TextView spraylogStartedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogStartedTimeTextView == null) {
        break missingId;
      }

      id = R.id.spraylog_status_image_view;
      ImageView spraylogStatusImageView = ViewBindings.findChildViewById(rootView, id);
      if (spraylogStatusImageView == null) {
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
      // Typed as plain View, so this lookup accepts a view of any class under the id view and
      // cannot fail on type.
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Reached only after every lookup has returned non-null, so no field of the binding is ever
      // null; the argument order must track the constructor parameter by parameter.
      return new FragmentSpraylogBinding((FrameLayout) rootView, activityShiftsList, addApplication,
          addChemical, addFarm, addFile, addFileProgressBar, addFuelTicket, addShifts, calculator,
          contractJobCheckBox, editTextDescription, editTextNotes, equipmentDetail,
          equipmentDetailLine1, equipmentDetailLine2, equipmentDetailLine3, equipmentDetailLine4,
          equipmentDisclosureIndicator, filesList, fuelTotal, mapView, paddockDetails, paddockTotal,
          paddocksMapImageView, paddocksMapTextView, paddocksMapView, shiftsLinearLayout,
          spraylogApplicationList, spraylogChemicalList, spraylogCompletedTimeTextView,
          spraylogDetailContainer, spraylogDetailView, spraylogFarmList, spraylogFuelTicketsList,
          spraylogStartedTimeTextView, spraylogStatusImageView, textViewCompleted, textViewDue,
          textViewOperators, textViewStarted, textViewStatus, view);
    }
    // For example, if every view before files_list is present but files_list is absent, the break
    // leaves id equal to R.id.files_list and the message reads "Missing required view with ID: "
    // followed by a name of the form package:id/files_list.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces a partly filled binding, so a layout missing an id fails at bind time
    // instead of failing later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
