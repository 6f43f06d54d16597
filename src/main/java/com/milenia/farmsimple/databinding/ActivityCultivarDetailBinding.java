/*
 * Wraps the cultivar detail layout, exposing its name and grain weight inputs, its check boxes,
 * the varieties header and list, and the map colour view as typed fields. Both inflate overloads
 * build the tree from R.layout.activity_cultivar_detail and hand the root to bind, which looks up
 * all twenty-five child ids in a fixed order and only then calls the private constructor. The root
 * here is a FrameLayout, so getRoot is typed that way and bind casts to it. A missing id or a root
 * of another type stops with an exception before construction, so every field of a built instance
 * is non-null.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Instances exist only through bind; the private constructor prevents building one from views that
 * were not checked first.
 */
public final class ActivityCultivarDetailBinding implements ViewBinding {
  /**
   * Declared as FrameLayout, unlike the ConstraintLayout roots of the contractor and credits
   * bindings; bind's cast must match the actual root element of the layout, or it throws
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView changeMapColourTextView;

  @NonNull
  public final TextView cultivarAddVarietyTextView;

  /**
   * Each of the sixteen CheckBox fields is filled by bind from one id ending in _check_box, for
   * this one cultivar_defective_grains_check_box, and is non-null once the binding exists.
   */
  @NonNull
  public final CheckBox cultivarDefectiveGrainsCheckBox;

  @NonNull
  public final CheckBox cultivarForeignMaterialCheckBox;

  @NonNull
  public final CheckBox cultivarGradeCheckBox;

  @NonNull
  public final CheckBox cultivarHeatDamageCheckBox;

  @NonNull
  public final CheckBox cultivarImpuritiesCheckBox;

  @NonNull
  public final CheckBox cultivarMoistureCheckBox;

  /**
   * Assigned from cultivar_name_edit_text; like every field here it is stored once in the
   * constructor and never reassigned, because all view fields are final.
   */
  @NonNull
  public final EditText cultivarNameEditText;

  @NonNull
  public final TextView cultivarNoVarietiesTextView;

  @NonNull
  public final CheckBox cultivarOilCheckBox;

  @NonNull
  public final CheckBox cultivarProteinCheckBox;

  @NonNull
  public final CheckBox cultivarPurityCheckBox;

  @NonNull
  public final CheckBox cultivarRetentionCheckBox;

  @NonNull
  public final CheckBox cultivarScaleReadingCheckBox;

  @NonNull
  public final CheckBox cultivarScreeningsCheckBox;

  @NonNull
  public final CheckBox cultivarTestWeightCheckBox;

  @NonNull
  public final CheckBox cultivarTotalDamageCheckBox;

  @NonNull
  public final CheckBox cultivarUmilliableMaterialCheckBox;

  @NonNull
  public final LinearLayout cultivarVarietiesHeader;

  /**
   * bind only finds this RecyclerView; nothing here sets an adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView cultivarVarietyList;

  @NonNull
  public final CheckBox cultivarVitreousKernelsCheckBox;

  @NonNull
  public final EditText grainWeightEditText;

  @NonNull
  public final TextView grainWeightPresetTextView;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View mapColourView;

  /**
   * Only stores references, because every null check is done in bind first; many parameters are
   * adjacent CheckBoxes, so swapping two arguments in bind's call would compile and silently
   * attach fields to the wrong boxes.
   */
  private ActivityCultivarDetailBinding(@NonNull FrameLayout rootView,
      @NonNull TextView changeMapColourTextView, @NonNull TextView cultivarAddVarietyTextView,
      @NonNull CheckBox cultivarDefectiveGrainsCheckBox,
      @NonNull CheckBox cultivarForeignMaterialCheckBox, @NonNull CheckBox cultivarGradeCheckBox,
      @NonNull CheckBox cultivarHeatDamageCheckBox, @NonNull CheckBox cultivarImpuritiesCheckBox,
      @NonNull CheckBox cultivarMoistureCheckBox, @NonNull EditText cultivarNameEditText,
      @NonNull TextView cultivarNoVarietiesTextView, @NonNull CheckBox cultivarOilCheckBox,
      @NonNull CheckBox cultivarProteinCheckBox, @NonNull CheckBox cultivarPurityCheckBox,
      @NonNull CheckBox cultivarRetentionCheckBox, @NonNull CheckBox cultivarScaleReadingCheckBox,
      @NonNull CheckBox cultivarScreeningsCheckBox, @NonNull CheckBox cultivarTestWeightCheckBox,
      @NonNull CheckBox cultivarTotalDamageCheckBox,
      @NonNull CheckBox cultivarUmilliableMaterialCheckBox,
      @NonNull LinearLayout cultivarVarietiesHeader, @NonNull RecyclerView cultivarVarietyList,
      @NonNull CheckBox cultivarVitreousKernelsCheckBox, @NonNull EditText grainWeightEditText,
      @NonNull TextView grainWeightPresetTextView, @NonNull View mapColourView) {
    this.rootView = rootView;
    this.changeMapColourTextView = changeMapColourTextView;
    this.cultivarAddVarietyTextView = cultivarAddVarietyTextView;
    this.cultivarDefectiveGrainsCheckBox = cultivarDefectiveGrainsCheckBox;
    this.cultivarForeignMaterialCheckBox = cultivarForeignMaterialCheckBox;
    this.cultivarGradeCheckBox = cultivarGradeCheckBox;
    this.cultivarHeatDamageCheckBox = cultivarHeatDamageCheckBox;
    this.cultivarImpuritiesCheckBox = cultivarImpuritiesCheckBox;
    this.cultivarMoistureCheckBox = cultivarMoistureCheckBox;
    this.cultivarNameEditText = cultivarNameEditText;
    this.cultivarNoVarietiesTextView = cultivarNoVarietiesTextView;
    this.cultivarOilCheckBox = cultivarOilCheckBox;
    this.cultivarProteinCheckBox = cultivarProteinCheckBox;
    this.cultivarPurityCheckBox = cultivarPurityCheckBox;
    this.cultivarRetentionCheckBox = cultivarRetentionCheckBox;
    this.cultivarScaleReadingCheckBox = cultivarScaleReadingCheckBox;
    this.cultivarScreeningsCheckBox = cultivarScreeningsCheckBox;
    this.cultivarTestWeightCheckBox = cultivarTestWeightCheckBox;
    this.cultivarTotalDamageCheckBox = cultivarTotalDamageCheckBox;
    this.cultivarUmilliableMaterialCheckBox = cultivarUmilliableMaterialCheckBox;
    this.cultivarVarietiesHeader = cultivarVarietiesHeader;
    this.cultivarVarietyList = cultivarVarietyList;
    this.cultivarVitreousKernelsCheckBox = cultivarVitreousKernelsCheckBox;
    this.grainWeightEditText = grainWeightEditText;
    this.grainWeightPresetTextView = grainWeightPresetTextView;
    this.mapColourView = mapColourView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCultivarDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflater has no container from which to build the root's layout
    // params; the three-argument form with a real parent avoids that.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCultivarDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, so the returned root is the layout's own root rather than parent;
    // parent is still passed so the inflater can create matching layout params.
    View root = inflater.inflate(R.layout.activity_cultivar_detail, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the addView, so a missing required view throws while root is already
    // attached to parent.
    return bind(root);
  }

  /**
   * Checks ids in alphabetical order and stops at the first absent one, so the error names only
   * that id; for example, with cultivar_grade_check_box and map_colour_view both absent, the
   * message names cultivar_grade_check_box, and map_colour_view is never looked up.
   */
  @NonNull
  public static ActivityCultivarDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.change_map_colour_text_view;
      // ViewBindings.findChildViewById returns null when the id is not found, and the check below
      // turns that into a jump out of the labelled block with id still holding the failed id.
      TextView changeMapColourTextView = ViewBindings.findChildViewById(rootView, id);
      if (changeMapColourTextView == null) {
        break missingId;
      }

      id = R.id.cultivar_add_variety_text_view;
      TextView cultivarAddVarietyTextView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarAddVarietyTextView == null) {
        break missingId;
      }

      id = R.id.cultivar_defective_grains_check_box;
      CheckBox cultivarDefectiveGrainsCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarDefectiveGrainsCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_foreign_material_check_box;
      CheckBox cultivarForeignMaterialCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarForeignMaterialCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_grade_check_box;
      CheckBox cultivarGradeCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarGradeCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_heat_damage_check_box;
      CheckBox cultivarHeatDamageCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarHeatDamageCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_impurities_check_box;
      CheckBox cultivarImpuritiesCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarImpuritiesCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_moisture_check_box;
      CheckBox cultivarMoistureCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarMoistureCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_name_edit_text;
      EditText cultivarNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (cultivarNameEditText == null) {
        break missingId;
      }

      id = R.id.cultivar_no_varieties_text_view;
      TextView cultivarNoVarietiesTextView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarNoVarietiesTextView == null) {
        break missingId;
      }

      id = R.id.cultivar_oil_check_box;
      CheckBox cultivarOilCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarOilCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_protein_check_box;
      CheckBox cultivarProteinCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarProteinCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_purity_check_box;
      CheckBox cultivarPurityCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarPurityCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_retention_check_box;
      CheckBox cultivarRetentionCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarRetentionCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_scale_reading_check_box;
      CheckBox cultivarScaleReadingCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarScaleReadingCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_screenings_check_box;
      CheckBox cultivarScreeningsCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarScreeningsCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_test_weight_check_box;
      CheckBox cultivarTestWeightCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarTestWeightCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_total_damage_check_box;
      CheckBox cultivarTotalDamageCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarTotalDamageCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_umilliable_material_check_box;
      CheckBox cultivarUmilliableMaterialCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarUmilliableMaterialCheckBox == null) {
        break missingId;
      }

      id = R.id.cultivar_varieties_header;
      // Assigning the generic lookup to a LinearLayout inserts a cast, so a view with this id of
      // an unrelated class throws ClassCastException here rather than failing the null check.
      LinearLayout cultivarVarietiesHeader = ViewBindings.findChildViewById(rootView, id);
      if (cultivarVarietiesHeader == null) {
        break missingId;
      }

      id = R.id.cultivar_variety_list;
      RecyclerView cultivarVarietyList = ViewBindings.findChildViewById(rootView, id);
      if (cultivarVarietyList == null) {
        break missingId;
      }

      id = R.id.cultivar_vitreous_kernels_check_box;
      CheckBox cultivarVitreousKernelsCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (cultivarVitreousKernelsCheckBox == null) {
        break missingId;
      }

      id = R.id.grain_weight_edit_text;
      EditText grainWeightEditText = ViewBindings.findChildViewById(rootView, id);
      if (grainWeightEditText == null) {
        break missingId;
      }

      id = R.id.grain_weight_preset_text_view;
      TextView grainWeightPresetTextView = ViewBindings.findChildViewById(rootView, id);
      if (grainWeightPresetTextView == null) {
        break missingId;
      }

      id = R.id.map_colour_view;
      // Because the target type is plain View, any view class with this id passes, so this check
      // only tests that the id is present.
      View mapColourView = ViewBindings.findChildViewById(rootView, id);
      if (mapColourView == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups succeeded; the FrameLayout cast is the last
      // check and throws ClassCastException if the root element is of another type.
      return new ActivityCultivarDetailBinding((FrameLayout) rootView, changeMapColourTextView,
          cultivarAddVarietyTextView, cultivarDefectiveGrainsCheckBox,
          cultivarForeignMaterialCheckBox, cultivarGradeCheckBox, cultivarHeatDamageCheckBox,
          cultivarImpuritiesCheckBox, cultivarMoistureCheckBox, cultivarNameEditText,
          cultivarNoVarietiesTextView, cultivarOilCheckBox, cultivarProteinCheckBox,
          cultivarPurityCheckBox, cultivarRetentionCheckBox, cultivarScaleReadingCheckBox,
          cultivarScreeningsCheckBox, cultivarTestWeightCheckBox, cultivarTotalDamageCheckBox,
          cultivarUmilliableMaterialCheckBox, cultivarVarietiesHeader, cultivarVarietyList,
          cultivarVitreousKernelsCheckBox, grainWeightEditText, grainWeightPresetTextView,
          mapColourView);
    }
    // Converts the numeric id into its full resource name, in the package:id/entry form, so the
    // message reads like ...:id/grain_weight_edit_text instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException, so callers never receive a binding with some
    // views missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
