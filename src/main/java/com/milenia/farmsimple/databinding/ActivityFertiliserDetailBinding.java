/*
 * Binds the fertiliser detail layout to typed references: a FrameLayout root holding name and
 * inventory fields, nutrient, barcode and file lists with their headers and add controls, and a
 * progress bar. inflate loads the layout and delegates to bind, which checks sixteen children by
 * ID in a fixed order and stops at the first one absent. The root is exposed twice, through
 * getRoot and through fertiliserDetailContainer, which bind takes from the root rather than from a
 * lookup.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityFertiliserDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView addBarcode;

  @NonNull
  public final TextView addFile;

  @NonNull
  public final ProgressBar addFileProgressBar;

  @NonNull
  public final RecyclerView barcodesList;

  @NonNull
  public final LinearLayout barcodesView;

  @NonNull
  public final TextView fertiliserAddNutrientTextView;

  /**
   * This is the same object as rootView. bind fills it by casting the root, so it is never a
   * separate child view.
   */
  @NonNull
  public final FrameLayout fertiliserDetailContainer;

  @NonNull
  public final LinearLayout fertiliserDetailView;

  @NonNull
  public final LinearLayout fertiliserFilesView;

  @NonNull
  public final EditText fertiliserNameEditText;

  @NonNull
  public final TextView fertiliserNoNutrientsTextView;

  @NonNull
  public final LinearLayout fertiliserNutrientsHeader;

  @NonNull
  public final RecyclerView fertiliserNutrientsList;

  @NonNull
  public final RecyclerView filesList;

  @NonNull
  public final TextView formTextView;

  @NonNull
  public final EditText inventoryEditText;

  @NonNull
  public final TextView inventoryUnitsTextView;

  /**
   * Private, and only bind calls it, after every lookup has succeeded; that is what makes the
   * NonNull markers on the public fields hold.
   */
  private ActivityFertiliserDetailBinding(@NonNull FrameLayout rootView,
      @NonNull TextView addBarcode, @NonNull TextView addFile,
      @NonNull ProgressBar addFileProgressBar, @NonNull RecyclerView barcodesList,
      @NonNull LinearLayout barcodesView, @NonNull TextView fertiliserAddNutrientTextView,
      @NonNull FrameLayout fertiliserDetailContainer, @NonNull LinearLayout fertiliserDetailView,
      @NonNull LinearLayout fertiliserFilesView, @NonNull EditText fertiliserNameEditText,
      @NonNull TextView fertiliserNoNutrientsTextView,
      @NonNull LinearLayout fertiliserNutrientsHeader,
      @NonNull RecyclerView fertiliserNutrientsList, @NonNull RecyclerView filesList,
      @NonNull TextView formTextView, @NonNull EditText inventoryEditText,
      @NonNull TextView inventoryUnitsTextView) {
    this.rootView = rootView;
    this.addBarcode = addBarcode;
    this.addFile = addFile;
    this.addFileProgressBar = addFileProgressBar;
    this.barcodesList = barcodesList;
    this.barcodesView = barcodesView;
    this.fertiliserAddNutrientTextView = fertiliserAddNutrientTextView;
    this.fertiliserDetailContainer = fertiliserDetailContainer;
    this.fertiliserDetailView = fertiliserDetailView;
    this.fertiliserFilesView = fertiliserFilesView;
    this.fertiliserNameEditText = fertiliserNameEditText;
    this.fertiliserNoNutrientsTextView = fertiliserNoNutrientsTextView;
    this.fertiliserNutrientsHeader = fertiliserNutrientsHeader;
    this.fertiliserNutrientsList = fertiliserNutrientsList;
    this.filesList = filesList;
    this.formTextView = formTextView;
    this.inventoryEditText = inventoryEditText;
    this.inventoryUnitsTextView = inventoryUnitsTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFertiliserDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFertiliserDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root the parent's layout params.
    // Attaching happens below only when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_fertiliser_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFertiliserDetailBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block acts as a forward jump. Each lookup writes its ID to id first, and a null
    // result breaks out, so id names the failing view when the throw below runs.
    missingId: {
      id = R.id.add_barcode;
      TextView addBarcode = ViewBindings.findChildViewById(rootView, id);
      if (addBarcode == null) {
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

      id = R.id.barcodes_view;
      LinearLayout barcodesView = ViewBindings.findChildViewById(rootView, id);
      if (barcodesView == null) {
        break missingId;
      }

      id = R.id.fertiliser_add_nutrient_text_view;
      TextView fertiliserAddNutrientTextView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserAddNutrientTextView == null) {
        break missingId;
      }

      // This one is not looked up, because findChildViewById searches only among the root's
      // children and the container is the root itself, so it is taken by cast. A root that is not
      // a FrameLayout throws ClassCastException here, before the remaining lookups.
      FrameLayout fertiliserDetailContainer = (FrameLayout) rootView;

      // Lookup order fixes which ID is reported. If both fertiliser_detail_view and files_list
      // were absent, the message would name fertiliser_detail_view because it is checked first.
      id = R.id.fertiliser_detail_view;
      LinearLayout fertiliserDetailView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserDetailView == null) {
        break missingId;
      }

      id = R.id.fertiliser_files_view;
      LinearLayout fertiliserFilesView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserFilesView == null) {
        break missingId;
      }

      id = R.id.fertiliser_name_edit_text;
      EditText fertiliserNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserNameEditText == null) {
        break missingId;
      }

      id = R.id.fertiliser_no_nutrients_text_view;
      TextView fertiliserNoNutrientsTextView = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserNoNutrientsTextView == null) {
        break missingId;
      }

      id = R.id.fertiliser_nutrients_header;
      LinearLayout fertiliserNutrientsHeader = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserNutrientsHeader == null) {
        break missingId;
      }

      id = R.id.fertiliser_nutrients_list;
      RecyclerView fertiliserNutrientsList = ViewBindings.findChildViewById(rootView, id);
      if (fertiliserNutrientsList == null) {
        break missingId;
      }

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      id = R.id.form_text_view;
      TextView formTextView = ViewBindings.findChildViewById(rootView, id);
      if (formTextView == null) {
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

      // The root is cast again for rootView, so rootView and fertiliserDetailContainer end up
      // referencing the same FrameLayout.
      return new ActivityFertiliserDetailBinding((FrameLayout) rootView, addBarcode, addFile,
          addFileProgressBar, barcodesList, barcodesView, fertiliserAddNutrientTextView,
          fertiliserDetailContainer, fertiliserDetailView, fertiliserFilesView,
          fertiliserNameEditText, fertiliserNoNutrientsTextView, fertiliserNutrientsHeader,
          fertiliserNutrientsList, filesList, formTextView, inventoryEditText, inventoryUnitsTextView);
    }
    // This is reached only through a break. getResourceName turns the stored int into its full
    // name, of the form package:id/entry, for the message. Throwing instead of returning null
    // means callers never receive a partial binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
