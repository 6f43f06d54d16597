/*
 * Maps the activity_equipment_detail layout onto 19 typed view references and a ConstraintLayout
 * root. The views are edit fields for equipment details, a fuelable check box, job-history and
 * file lists with their headers and progress bars, and a nested scroll view. inflate builds the
 * view tree and hands the root to bind. bind looks up every view by ID in the fields' alphabetical
 * order and throws on the first absent one. Otherwise it passes all of them to the private
 * constructor. The binding holds only these references and no other state.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityEquipmentDetailBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which narrows the return type to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  /**
   * The edit texts and the plain text views sharing a prefix, such as equipmentTypeEditText and
   * equipmentTypeTextView, are distinct views with distinct IDs. Both halves must exist for bind
   * to succeed.
   */
  @NonNull
  public final EditText equipmentBrandEditText;

  @NonNull
  public final LinearLayout equipmentFilesView;

  @NonNull
  public final CheckBox equipmentFuelableCheckBox;

  @NonNull
  public final LinearLayout equipmentJobHistoryHeader;

  /**
   * Two RecyclerViews are bound, equipmentJobHistoryList and filesList, each with its own
   * ProgressBar field. Keep them apart when attaching adapters.
   */
  @NonNull
  public final RecyclerView equipmentJobHistoryList;

  @NonNull
  public final EditText equipmentNameEditText;

  @NonNull
  public final TextView equipmentNoHistoryTextView;

  @NonNull
  public final EditText equipmentNotesEditText;

  @NonNull
  public final EditText equipmentSerialNoEditText;

  @NonNull
  public final EditText equipmentTypeEditText;

  @NonNull
  public final TextView equipmentTypeTextView;

  @NonNull
  public final EditText equipmentYearEditText;

  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final ProgressBar historyProgressBar;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final EditText registrationEditText;

  @NonNull
  public final TextView registrationExpiryTextView;

  /**
   * Private, so the only path to an instance is bind, after every argument has been found.
   * Parameter order matches the field order and the call in bind.
   */
  private ActivityEquipmentDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addFile, @NonNull ProgressBar addFileProgressBar,
      @NonNull EditText equipmentBrandEditText, @NonNull LinearLayout equipmentFilesView,
      @NonNull CheckBox equipmentFuelableCheckBox,
      @NonNull LinearLayout equipmentJobHistoryHeader,
      @NonNull RecyclerView equipmentJobHistoryList, @NonNull EditText equipmentNameEditText,
      @NonNull TextView equipmentNoHistoryTextView, @NonNull EditText equipmentNotesEditText,
      @NonNull EditText equipmentSerialNoEditText, @NonNull EditText equipmentTypeEditText,
      @NonNull TextView equipmentTypeTextView, @NonNull EditText equipmentYearEditText,
      @NonNull RecyclerView filesList, @NonNull ProgressBar historyProgressBar,
      @NonNull NestedScrollView nestedScrollView, @NonNull EditText registrationEditText,
      @NonNull TextView registrationExpiryTextView) {
    this.rootView = rootView;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.equipmentBrandEditText = equipmentBrandEditText;
    this.equipmentFilesView = equipmentFilesView;
    this.equipmentFuelableCheckBox = equipmentFuelableCheckBox;
    this.equipmentJobHistoryHeader = equipmentJobHistoryHeader;
    this.equipmentJobHistoryList = equipmentJobHistoryList;
    this.equipmentNameEditText = equipmentNameEditText;
    this.equipmentNoHistoryTextView = equipmentNoHistoryTextView;
    this.equipmentNotesEditText = equipmentNotesEditText;
    this.equipmentSerialNoEditText = equipmentSerialNoEditText;
    this.equipmentTypeEditText = equipmentTypeEditText;
    this.equipmentTypeTextView = equipmentTypeTextView;
    this.equipmentYearEditText = equipmentYearEditText;
    this.filesList = filesList;
    this.historyProgressBar = historyProgressBar;
    this.nestedScrollView = nestedScrollView;
    this.registrationEditText = registrationEditText;
    this.registrationExpiryTextView = registrationExpiryTextView;
  }

  /**
   * Always returns the same ConstraintLayout that bind received.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes produce no parent-specific layout parameters.
   */
  @NonNull
  public static ActivityEquipmentDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEquipmentDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater sees parent for layout parameters but does not attach. The addView below does
    // that only when attachToParent is true, so that case needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_equipment_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any inflated root holding these IDs. It makes 19 lookups and either returns a full
   * binding or throws.
   */
  @NonNull
  public static ActivityEquipmentDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // id lives outside the labeled block so the value assigned before the failed lookup is still
    // readable after the break.
    missingId: {
      // The IDs mix styles, addFile and nestedScrollView beside snake_case ones. Each must be used
      // exactly as written in the layout.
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

      id = R.id.equipment_brand_edit_text;
      EditText equipmentBrandEditText = ViewBindings.findChildViewById(rootView, id);
      if (equipmentBrandEditText == null) {
        break missingId;
      }

      id = R.id.equipment_files_view;
      LinearLayout equipmentFilesView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentFilesView == null) {
        break missingId;
      }

      id = R.id.equipment_fuelable_check_box;
      // The inferred type is CheckBox, so a view with this ID of another type fails with
      // ClassCastException here, not with the missing-view message.
      CheckBox equipmentFuelableCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (equipmentFuelableCheckBox == null) {
        break missingId;
      }

      id = R.id.equipment_job_history_header;
      LinearLayout equipmentJobHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (equipmentJobHistoryHeader == null) {
        break missingId;
      }

      id = R.id.equipment_job_history_list;
      RecyclerView equipmentJobHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (equipmentJobHistoryList == null) {
        break missingId;
      }

      id = R.id.equipment_name_edit_text;
      EditText equipmentNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNameEditText == null) {
        break missingId;
      }

      id = R.id.equipment_no_history_text_view;
      TextView equipmentNoHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNoHistoryTextView == null) {
        break missingId;
      }

      id = R.id.equipment_notes_edit_text;
      EditText equipmentNotesEditText = ViewBindings.findChildViewById(rootView, id);
      if (equipmentNotesEditText == null) {
        break missingId;
      }

      id = R.id.equipment_serial_no_edit_text;
      EditText equipmentSerialNoEditText = ViewBindings.findChildViewById(rootView, id);
      if (equipmentSerialNoEditText == null) {
        break missingId;
      }

      id = R.id.equipment_type_edit_text;
      EditText equipmentTypeEditText = ViewBindings.findChildViewById(rootView, id);
      if (equipmentTypeEditText == null) {
        break missingId;
      }

      id = R.id.equipment_type_text_view;
      TextView equipmentTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentTypeTextView == null) {
        break missingId;
      }

      // Lookup order settles which ID is reported: if equipment_year_edit_text and
      // registration_edit_text were both missing, the break here names the year field, and the
      // later one is never checked.
      id = R.id.equipment_year_edit_text;
      EditText equipmentYearEditText = ViewBindings.findChildViewById(rootView, id);
      if (equipmentYearEditText == null) {
        break missingId;
      }

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      id = R.id.history_progress_bar;
      ProgressBar historyProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (historyProgressBar == null) {
        break missingId;
      }

      // androidx NestedScrollView is a distinct class from the platform ScrollView, so the layout
      // must use that class for the typed assignment to hold.
      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.registration_edit_text;
      EditText registrationEditText = ViewBindings.findChildViewById(rootView, id);
      if (registrationEditText == null) {
        break missingId;
      }

      id = R.id.registration_expiry_text_view;
      TextView registrationExpiryTextView = ViewBindings.findChildViewById(rootView, id);
      if (registrationExpiryTextView == null) {
        break missingId;
      }

      // The root element must be a ConstraintLayout; any other root type fails this cast with
      // ClassCastException, after all 19 lookups have passed.
      return new ActivityEquipmentDetailBinding((ConstraintLayout) rootView, addFile,
          addFileProgressBar, equipmentBrandEditText, equipmentFilesView, equipmentFuelableCheckBox,
          equipmentJobHistoryHeader, equipmentJobHistoryList, equipmentNameEditText,
          equipmentNoHistoryTextView, equipmentNotesEditText, equipmentSerialNoEditText,
          equipmentTypeEditText, equipmentTypeTextView, equipmentYearEditText, filesList,
          historyProgressBar, nestedScrollView, registrationEditText, registrationExpiryTextView);
    }
    // getResourceName yields the package:id/name form, e.g. ending in id/addFile when the first
    // lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException with that name, so a partly built binding never reaches
    // the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
