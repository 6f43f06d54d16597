/*
 * Binds the chemical detail layout's twenty-four child views to typed final fields. This lets
 * screen code read names, rates, inventory and withholding inputs, and drive the barcode, batch,
 * depot and file lists, without calling findViewById. Control always runs inflate, then bind, then
 * the private constructor. bind checks each id in turn and stops at the first view it cannot find.
 * The binding only stores references: it sets no text, adapters or listeners, so the code that
 * uses it must do all of that after bind returns.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityChemicalDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The seven EditText fields are exposed as-is; the binding never reads, parses or validates
   * their text.
   */
  @NonNull
  public final EditText activesEditText;

  @NonNull
  public final TextView addBarcode;

  @NonNull
  public final TextView addBatchNumber;

  @NonNull
  public final TextView addFile;

  /**
   * The two ProgressBar fields start in whatever visibility the layout declares, because nothing
   * here changes it.
   */
  @NonNull
  public final ProgressBar addFileProgressBar;

  /**
   * The four RecyclerView fields arrive with no adapter or layout manager set by this class.
   */
  @NonNull
  public final RecyclerView barcodesList;

  @NonNull
  public final RecyclerView batchNumberList;

  @NonNull
  public final LinearLayout chemicalDepotsView;

  @NonNull
  public final LinearLayout chemicalFilesView;

  @NonNull
  public final EditText chemicalNameEditText;

  @NonNull
  public final EditText defaultApplicationRateEditText;

  @NonNull
  public final TextView defaultApplicationRateUnitsTextView;

  @NonNull
  public final RecyclerView depotsList;

  @NonNull
  public final ProgressBar depotsProgressBar;

  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final EditText inventoryEditText;

  @NonNull
  public final TextView inventoryUnitsTextView;

  /**
   * Although it is named linearLayout, this field is typed and bound as a ScrollView found under
   * R.id.linearLayout.
   */
  @NonNull
  public final ScrollView linearLayout;

  @NonNull
  public final TextView noDepotsTextView;

  @NonNull
  public final EditText resistanceGroupEditText;

  @NonNull
  public final EditText withholdingPeriodEditText;

  @NonNull
  public final EditText withholdingPeriodGrazingEditText;

  @NonNull
  public final TextView withholdingPeriodGrazingUnitsTextView;

  @NonNull
  public final TextView withholdingPeriodUnitsTextView;

  /**
   * Parameters follow field order, and many share a type (seven EditText, eight TextView, four
   * RecyclerView). Swapping two of the same type would still compile, so the argument order in
   * bind must match this list exactly.
   */
  private ActivityChemicalDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText activesEditText, @NonNull TextView addBarcode,
      @NonNull TextView addBatchNumber, @NonNull TextView addFile,
      @NonNull ProgressBar addFileProgressBar, @NonNull RecyclerView barcodesList,
      @NonNull RecyclerView batchNumberList, @NonNull LinearLayout chemicalDepotsView,
      @NonNull LinearLayout chemicalFilesView, @NonNull EditText chemicalNameEditText,
      @NonNull EditText defaultApplicationRateEditText,
      @NonNull TextView defaultApplicationRateUnitsTextView, @NonNull RecyclerView depotsList,
      @NonNull ProgressBar depotsProgressBar, @NonNull RecyclerView filesList,
      @NonNull EditText inventoryEditText, @NonNull TextView inventoryUnitsTextView,
      @NonNull ScrollView linearLayout, @NonNull TextView noDepotsTextView,
      @NonNull EditText resistanceGroupEditText, @NonNull EditText withholdingPeriodEditText,
      @NonNull EditText withholdingPeriodGrazingEditText,
      @NonNull TextView withholdingPeriodGrazingUnitsTextView,
      @NonNull TextView withholdingPeriodUnitsTextView) {
    this.rootView = rootView;
    this.activesEditText = activesEditText;
    this.addBarcode = addBarcode;
    this.addBatchNumber = addBatchNumber;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.barcodesList = barcodesList;
    this.batchNumberList = batchNumberList;
    this.chemicalDepotsView = chemicalDepotsView;
    this.chemicalFilesView = chemicalFilesView;
    this.chemicalNameEditText = chemicalNameEditText;
    this.defaultApplicationRateEditText = defaultApplicationRateEditText;
    this.defaultApplicationRateUnitsTextView = defaultApplicationRateUnitsTextView;
    this.depotsList = depotsList;
    this.depotsProgressBar = depotsProgressBar;
    this.filesList = filesList;
    this.inventoryEditText = inventoryEditText;
    this.inventoryUnitsTextView = inventoryUnitsTextView;
    this.linearLayout = linearLayout;
    this.noDepotsTextView = noDepotsTextView;
    this.resistanceGroupEditText = resistanceGroupEditText;
    this.withholdingPeriodEditText = withholdingPeriodEditText;
    this.withholdingPeriodGrazingEditText = withholdingPeriodGrazingEditText;
    this.withholdingPeriodGrazingUnitsTextView = withholdingPeriodGrazingUnitsTextView;
    this.withholdingPeriodUnitsTextView = withholdingPeriodUnitsTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChemicalDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChemicalDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout root, not the parent.
    // The parent, if given, only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_chemical_detail, parent, false);
    // Choosing to attach requires a non-null parent; with null, addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChemicalDetailBinding bind(@NonNull View rootView) {
    int id;
    // On break, control skips the constructor call and reaches the error path with id still set to
    // the lookup that failed. Only the first missing view is reported. For example, if add_barcode
    // and files_list are both absent, the lookups stop at add_barcode, and files_list is never
    // checked.
    missingId: {
      // Lookups run in field-declaration order, which is alphabetical by field name, so that order
      // decides which missing view is reported first.
      id = R.id.actives_edit_text;
      // findChildViewById yields null when no view with this id is found under rootView. A found
      // view of another class fails the implied cast with ClassCastException instead.
      EditText activesEditText = ViewBindings.findChildViewById(rootView, id);
      if (activesEditText == null) {
        break missingId;
      }

      id = R.id.add_barcode;
      TextView addBarcode = ViewBindings.findChildViewById(rootView, id);
      if (addBarcode == null) {
        break missingId;
      }

      id = R.id.add_batch_number;
      TextView addBatchNumber = ViewBindings.findChildViewById(rootView, id);
      if (addBatchNumber == null) {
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

      id = R.id.barcodes_list;
      RecyclerView barcodesList = ViewBindings.findChildViewById(rootView, id);
      if (barcodesList == null) {
        break missingId;
      }

      id = R.id.batch_number_list;
      RecyclerView batchNumberList = ViewBindings.findChildViewById(rootView, id);
      if (batchNumberList == null) {
        break missingId;
      }

      id = R.id.chemical_depots_view;
      LinearLayout chemicalDepotsView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalDepotsView == null) {
        break missingId;
      }

      id = R.id.chemical_files_view;
      LinearLayout chemicalFilesView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalFilesView == null) {
        break missingId;
      }

      id = R.id.chemical_name_edit_text;
      EditText chemicalNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (chemicalNameEditText == null) {
        break missingId;
      }

      id = R.id.default_application_rate_edit_text;
      EditText defaultApplicationRateEditText = ViewBindings.findChildViewById(rootView, id);
      if (defaultApplicationRateEditText == null) {
        break missingId;
      }

      id = R.id.default_application_rate_units_text_view;
      TextView defaultApplicationRateUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultApplicationRateUnitsTextView == null) {
        break missingId;
      }

      id = R.id.depots_list;
      RecyclerView depotsList = ViewBindings.findChildViewById(rootView, id);
      if (depotsList == null) {
        break missingId;
      }

      id = R.id.depots_progress_bar;
      ProgressBar depotsProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (depotsProgressBar == null) {
        break missingId;
      }

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      id = R.id.inventory_edit_text;
      EditText inventoryEditText = ViewBindings.findChildViewById(rootView, id);
      if (inventoryEditText == null) {
        break missingId;
      }

      id = R.id.inventory_units_text_view;
      TextView inventoryUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryUnitsTextView == null) {
        break missingId;
      }

      // This id resolves to a ScrollView. A layout change that makes it any other class breaks the
      // assignment below with ClassCastException rather than returning null.
      id = R.id.linearLayout;
      ScrollView linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.no_depots_text_view;
      TextView noDepotsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noDepotsTextView == null) {
        break missingId;
      }

      id = R.id.resistance_group_edit_text;
      EditText resistanceGroupEditText = ViewBindings.findChildViewById(rootView, id);
      if (resistanceGroupEditText == null) {
        break missingId;
      }

      id = R.id.withholding_period_edit_text;
      EditText withholdingPeriodEditText = ViewBindings.findChildViewById(rootView, id);
      if (withholdingPeriodEditText == null) {
        break missingId;
      }

      id = R.id.withholding_period_grazing_edit_text;
      EditText withholdingPeriodGrazingEditText = ViewBindings.findChildViewById(rootView, id);
      if (withholdingPeriodGrazingEditText == null) {
        break missingId;
      }

      id = R.id.withholding_period_grazing_units_text_view;
      TextView withholdingPeriodGrazingUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (withholdingPeriodGrazingUnitsTextView == null) {
        break missingId;
      }

      // This is the last check. Passing it means all twenty-four lookups succeeded, so the
      // constructor below receives only non-null views.
      id = R.id.withholding_period_units_text_view;
      TextView withholdingPeriodUnitsTextView = ViewBindings.findChildViewById(rootView, id);
      if (withholdingPeriodUnitsTextView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException even after
      // every child lookup has succeeded.
      return new ActivityChemicalDetailBinding((ConstraintLayout) rootView, activesEditText,
          addBarcode, addBatchNumber, addFile, addFileProgressBar, barcodesList, batchNumberList,
          chemicalDepotsView, chemicalFilesView, chemicalNameEditText, defaultApplicationRateEditText,
          defaultApplicationRateUnitsTextView, depotsList, depotsProgressBar, filesList,
          inventoryEditText, inventoryUnitsTextView, linearLayout, noDepotsTextView,
          resistanceGroupEditText, withholdingPeriodEditText, withholdingPeriodGrazingEditText,
          withholdingPeriodGrazingUnitsTextView, withholdingPeriodUnitsTextView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception text
    // identifies the view from the layout rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
