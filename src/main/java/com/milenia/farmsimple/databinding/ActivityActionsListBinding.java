/*
 * Gives typed access to the views of the activity_actions_list layout: inflate builds the tree
 * from R.layout.activity_actions_list, and bind walks it once, looking up 41 child views by id
 * (thirty-three ImageViews and eight TextViews) and storing them with the LinearLayout root in
 * public final fields. The constructor is private, so an instance can only come from bind, either
 * directly or through either inflate overload. The lookups stop at the first id with no matching
 * view and throw a NullPointerException naming that id, so every field of a binding that exists is
 * non-null. Nothing is reassigned after construction.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * Implementing ViewBinding lets code written against that interface reach the root through getRoot
 * without knowing this concrete layout, and the class is final with all state set once in the
 * constructor.
 */
public final class ActivityActionsListBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout before storing it here, and only after every child
   * lookup has succeeded. A missing child is therefore reported before a root of the wrong type,
   * which then fails with ClassCastException at that cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the view bind found under the matching R.id; for example
   * allAssetsImageView comes from R.id.all_assets_image_view. The fields are final and never null,
   * so callers can read them without a null check.
   */
  @NonNull
  public final ImageView allAssetsImageView;

  @NonNull
  public final ImageView chemicalsImageView;

  @NonNull
  public final ImageView cultivarsImageView;

  @NonNull
  public final ImageView equipmentImageView;

  @NonNull
  public final ImageView equipmentInspectionImageView;

  @NonNull
  public final ImageView farmsImageView;

  @NonNull
  public final ImageView fertilisersImageView;

  @NonNull
  public final ImageView grainImageView;

  /**
   * This is the first of eight TextViews, and each one follows the ImageView with the same prefix
   * (grain, inductions, the four inventory ones, qualifications, toolboxMeeting). The same order
   * is used for the lookups in bind and for the constructor arguments.
   */
  @NonNull
  public final TextView grainTextView;

  @NonNull
  public final ImageView grazingImageView;

  @NonNull
  public final ImageView harvestImageView;

  @NonNull
  public final ImageView humanResourcesImageView;

  @NonNull
  public final ImageView inductionsImageView;

  @NonNull
  public final TextView inductionsTextView;

  @NonNull
  public final ImageView inventoryChemicalsImageView;

  @NonNull
  public final TextView inventoryChemicalsTextView;

  @NonNull
  public final ImageView inventoryFertiliserImageView;

  @NonNull
  public final TextView inventoryFertiliserTextView;

  @NonNull
  public final ImageView inventoryFuelImageView;

  @NonNull
  public final TextView inventoryFuelTextView;

  @NonNull
  public final ImageView inventoryWaterImageView;

  @NonNull
  public final TextView inventoryWaterTextView;

  @NonNull
  public final ImageView irrigationImageView;

  @NonNull
  public final ImageView jobsImageView;

  @NonNull
  public final ImageView livestockImageView;

  @NonNull
  public final ImageView otherAssetsImageView;

  @NonNull
  public final ImageView paddockMaintenanceImageView;

  @NonNull
  public final ImageView plantingImageView;

  @NonNull
  public final ImageView pumpReadingImageView;

  @NonNull
  public final ImageView purchaseOrderImageView;

  @NonNull
  public final ImageView qualificationsImageView;

  @NonNull
  public final TextView qualificationsTextView;

  @NonNull
  public final ImageView rainImageView;

  @NonNull
  public final ImageView soilTestImageView;

  @NonNull
  public final ImageView sprayingImageView;

  @NonNull
  public final ImageView spreadingImageView;

  @NonNull
  public final ImageView timesheetsImageView;

  @NonNull
  public final ImageView toolboxMeetingImageView;

  @NonNull
  public final TextView toolboxMeetingTextView;

  @NonNull
  public final ImageView usersImageView;

  @NonNull
  public final ImageView vetImageView;

  /**
   * The constructor is called only at the end of bind, so every argument has already passed a null
   * check there. Its parameter order matches the lookup order in bind, and swapping two arguments
   * of the same type at that call would still compile but wire the wrong view into a field.
   */
  private ActivityActionsListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView allAssetsImageView, @NonNull ImageView chemicalsImageView,
      @NonNull ImageView cultivarsImageView, @NonNull ImageView equipmentImageView,
      @NonNull ImageView equipmentInspectionImageView, @NonNull ImageView farmsImageView,
      @NonNull ImageView fertilisersImageView, @NonNull ImageView grainImageView,
      @NonNull TextView grainTextView, @NonNull ImageView grazingImageView,
      @NonNull ImageView harvestImageView, @NonNull ImageView humanResourcesImageView,
      @NonNull ImageView inductionsImageView, @NonNull TextView inductionsTextView,
      @NonNull ImageView inventoryChemicalsImageView, @NonNull TextView inventoryChemicalsTextView,
      @NonNull ImageView inventoryFertiliserImageView,
      @NonNull TextView inventoryFertiliserTextView, @NonNull ImageView inventoryFuelImageView,
      @NonNull TextView inventoryFuelTextView, @NonNull ImageView inventoryWaterImageView,
      @NonNull TextView inventoryWaterTextView, @NonNull ImageView irrigationImageView,
      @NonNull ImageView jobsImageView, @NonNull ImageView livestockImageView,
      @NonNull ImageView otherAssetsImageView, @NonNull ImageView paddockMaintenanceImageView,
      @NonNull ImageView plantingImageView, @NonNull ImageView pumpReadingImageView,
      @NonNull ImageView purchaseOrderImageView, @NonNull ImageView qualificationsImageView,
      @NonNull TextView qualificationsTextView, @NonNull ImageView rainImageView,
      @NonNull ImageView soilTestImageView, @NonNull ImageView sprayingImageView,
      @NonNull ImageView spreadingImageView, @NonNull ImageView timesheetsImageView,
      @NonNull ImageView toolboxMeetingImageView, @NonNull TextView toolboxMeetingTextView,
      @NonNull ImageView usersImageView, @NonNull ImageView vetImageView) {
    // These are plain field stores; the constructor neither reads nor changes any view, so
    // listeners, text and images stay as the layout defined them.
    this.rootView = rootView;
    this.allAssetsImageView = allAssetsImageView;
    this.chemicalsImageView = chemicalsImageView;
    this.cultivarsImageView = cultivarsImageView;
    this.equipmentImageView = equipmentImageView;
    this.equipmentInspectionImageView = equipmentInspectionImageView;
    this.farmsImageView = farmsImageView;
    this.fertilisersImageView = fertilisersImageView;
    this.grainImageView = grainImageView;
    this.grainTextView = grainTextView;
    this.grazingImageView = grazingImageView;
    this.harvestImageView = harvestImageView;
    this.humanResourcesImageView = humanResourcesImageView;
    this.inductionsImageView = inductionsImageView;
    this.inductionsTextView = inductionsTextView;
    this.inventoryChemicalsImageView = inventoryChemicalsImageView;
    this.inventoryChemicalsTextView = inventoryChemicalsTextView;
    this.inventoryFertiliserImageView = inventoryFertiliserImageView;
    this.inventoryFertiliserTextView = inventoryFertiliserTextView;
    this.inventoryFuelImageView = inventoryFuelImageView;
    this.inventoryFuelTextView = inventoryFuelTextView;
    this.inventoryWaterImageView = inventoryWaterImageView;
    this.inventoryWaterTextView = inventoryWaterTextView;
    this.irrigationImageView = irrigationImageView;
    this.jobsImageView = jobsImageView;
    this.livestockImageView = livestockImageView;
    this.otherAssetsImageView = otherAssetsImageView;
    this.paddockMaintenanceImageView = paddockMaintenanceImageView;
    this.plantingImageView = plantingImageView;
    this.pumpReadingImageView = pumpReadingImageView;
    this.purchaseOrderImageView = purchaseOrderImageView;
    this.qualificationsImageView = qualificationsImageView;
    this.qualificationsTextView = qualificationsTextView;
    this.rainImageView = rainImageView;
    this.soilTestImageView = soilTestImageView;
    this.sprayingImageView = sprayingImageView;
    this.spreadingImageView = spreadingImageView;
    this.timesheetsImageView = timesheetsImageView;
    this.toolboxMeetingImageView = toolboxMeetingImageView;
    this.toolboxMeetingTextView = toolboxMeetingTextView;
    this.usersImageView = usersImageView;
    this.vetImageView = vetImageView;
  }

  /**
   * Returns the same object bind received, with the return type narrowed from ViewBinding's View
   * to LinearLayout so callers can use LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false). With no parent, LayoutInflater has no ViewGroup
   * from which to build LayoutParams, so the root's layout attributes are not turned into layout
   * params during inflation.
   */
  @NonNull
  public static ActivityActionsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only while attachToParent is false; with true and a null parent, the
   * addView call below throws a NullPointerException.
   */
  @NonNull
  public static ActivityActionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes LayoutInflater use parent only to build the root's layout params and
    // return the layout's own root. With true it would return parent instead, and bind would then
    // search the wrong view and cast parent to LinearLayout.
    View root = inflater.inflate(R.layout.activity_actions_list, parent, false);
    if (attachToParent) {
      // The root is added as the last child of parent, and this happens before bind. If bind then
      // throws for a missing view, the inflated tree stays attached to parent.
      parent.addView(root);
    }
    // Routing through bind means inflating and binding an existing tree share one lookup sequence
    // and one failure message.
    return bind(root);
  }

  @NonNull
  public static ActivityActionsListBinding bind(@NonNull View rootView) {
    // Each step assigns the id before searching for it, so after a break this variable holds
    // exactly the id whose view was not found.
    int id;
    // A labeled break may leave any block, not only a loop. Every failed lookup jumps to the
    // single throw below, while full success returns from inside the block.
    missingId: {
      // Lookups run in field order and stop at the first miss. If both R.id.grain_text_view and
      // R.id.vet_image_view are absent, the break after the grain text lookup fires first, id
      // keeps that value, the exception names grain_text_view, and the vet lookup never runs.
      id = R.id.all_assets_image_view;
      // findChildViewById is generic, so the type comes from the declared local. If the id exists
      // but belongs to a view that is not an ImageView, the assignment throws ClassCastException
      // instead of reaching this null check.
      ImageView allAssetsImageView = ViewBindings.findChildViewById(rootView, id);
      if (allAssetsImageView == null) {
        break missingId;
      }

      id = R.id.chemicals_image_view;
      ImageView chemicalsImageView = ViewBindings.findChildViewById(rootView, id);
      if (chemicalsImageView == null) {
        break missingId;
      }

      id = R.id.cultivars_image_view;
      ImageView cultivarsImageView = ViewBindings.findChildViewById(rootView, id);
      if (cultivarsImageView == null) {
        break missingId;
      }

      id = R.id.equipment_image_view;
      ImageView equipmentImageView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentImageView == null) {
        break missingId;
      }

      id = R.id.equipment_inspection_image_view;
      ImageView equipmentInspectionImageView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentInspectionImageView == null) {
        break missingId;
      }

      id = R.id.farms_image_view;
      ImageView farmsImageView = ViewBindings.findChildViewById(rootView, id);
      if (farmsImageView == null) {
        break missingId;
      }

      id = R.id.fertilisers_image_view;
      ImageView fertilisersImageView = ViewBindings.findChildViewById(rootView, id);
      if (fertilisersImageView == null) {
        break missingId;
      }

      id = R.id.grain_image_view;
      ImageView grainImageView = ViewBindings.findChildViewById(rootView, id);
      if (grainImageView == null) {
        break missingId;
      }

      id = R.id.grain_text_view;
      // A TextView-typed local also accepts any TextView subclass under this id, such as an
      // EditText or a Button; only a view outside that hierarchy fails the assignment.
      TextView grainTextView = ViewBindings.findChildViewById(rootView, id);
      if (grainTextView == null) {
        break missingId;
      }

      id = R.id.grazing_image_view;
      ImageView grazingImageView = ViewBindings.findChildViewById(rootView, id);
      if (grazingImageView == null) {
        break missingId;
      }

      id = R.id.harvest_image_view;
      ImageView harvestImageView = ViewBindings.findChildViewById(rootView, id);
      if (harvestImageView == null) {
        break missingId;
      }

      id = R.id.human_resources_image_view;
      ImageView humanResourcesImageView = ViewBindings.findChildViewById(rootView, id);
      if (humanResourcesImageView == null) {
        break missingId;
      }

      id = R.id.inductions_image_view;
      ImageView inductionsImageView = ViewBindings.findChildViewById(rootView, id);
      if (inductionsImageView == null) {
        break missingId;
      }

      id = R.id.inductions_text_view;
      TextView inductionsTextView = ViewBindings.findChildViewById(rootView, id);
      if (inductionsTextView == null) {
        break missingId;
      }

      id = R.id.inventory_chemicals_image_view;
      ImageView inventoryChemicalsImageView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryChemicalsImageView == null) {
        break missingId;
      }

      id = R.id.inventory_chemicals_text_view;
      TextView inventoryChemicalsTextView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryChemicalsTextView == null) {
        break missingId;
      }

      id = R.id.inventory_fertiliser_image_view;
      ImageView inventoryFertiliserImageView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryFertiliserImageView == null) {
        break missingId;
      }

      id = R.id.inventory_fertiliser_text_view;
      TextView inventoryFertiliserTextView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryFertiliserTextView == null) {
        break missingId;
      }

      id = R.id.inventory_fuel_image_view;
      ImageView inventoryFuelImageView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryFuelImageView == null) {
        break missingId;
      }

      id = R.id.inventory_fuel_text_view;
      TextView inventoryFuelTextView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryFuelTextView == null) {
        break missingId;
      }

      id = R.id.inventory_water_image_view;
      ImageView inventoryWaterImageView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryWaterImageView == null) {
        break missingId;
      }

      id = R.id.inventory_water_text_view;
      TextView inventoryWaterTextView = ViewBindings.findChildViewById(rootView, id);
      if (inventoryWaterTextView == null) {
        break missingId;
      }

      id = R.id.irrigation_image_view;
      ImageView irrigationImageView = ViewBindings.findChildViewById(rootView, id);
      if (irrigationImageView == null) {
        break missingId;
      }

      id = R.id.jobs_image_view;
      ImageView jobsImageView = ViewBindings.findChildViewById(rootView, id);
      if (jobsImageView == null) {
        break missingId;
      }

      id = R.id.livestock_image_view;
      ImageView livestockImageView = ViewBindings.findChildViewById(rootView, id);
      if (livestockImageView == null) {
        break missingId;
      }

      id = R.id.other_assets_image_view;
      ImageView otherAssetsImageView = ViewBindings.findChildViewById(rootView, id);
      if (otherAssetsImageView == null) {
        break missingId;
      }

      id = R.id.paddock_maintenance_image_view;
      ImageView paddockMaintenanceImageView = ViewBindings.findChildViewById(rootView, id);
      if (paddockMaintenanceImageView == null) {
        break missingId;
      }

      id = R.id.planting_image_view;
      ImageView plantingImageView = ViewBindings.findChildViewById(rootView, id);
      if (plantingImageView == null) {
        break missingId;
      }

      id = R.id.pump_reading_image_view;
      ImageView pumpReadingImageView = ViewBindings.findChildViewById(rootView, id);
      if (pumpReadingImageView == null) {
        break missingId;
      }

      id = R.id.purchase_order_image_view;
      ImageView purchaseOrderImageView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseOrderImageView == null) {
        break missingId;
      }

      id = R.id.qualifications_image_view;
      ImageView qualificationsImageView = ViewBindings.findChildViewById(rootView, id);
      if (qualificationsImageView == null) {
        break missingId;
      }

      id = R.id.qualifications_text_view;
      TextView qualificationsTextView = ViewBindings.findChildViewById(rootView, id);
      if (qualificationsTextView == null) {
        break missingId;
      }

      id = R.id.rain_image_view;
      ImageView rainImageView = ViewBindings.findChildViewById(rootView, id);
      if (rainImageView == null) {
        break missingId;
      }

      id = R.id.soil_test_image_view;
      ImageView soilTestImageView = ViewBindings.findChildViewById(rootView, id);
      if (soilTestImageView == null) {
        break missingId;
      }

      id = R.id.spraying_image_view;
      ImageView sprayingImageView = ViewBindings.findChildViewById(rootView, id);
      if (sprayingImageView == null) {
        break missingId;
      }

      id = R.id.spreading_image_view;
      ImageView spreadingImageView = ViewBindings.findChildViewById(rootView, id);
      if (spreadingImageView == null) {
        break missingId;
      }

      id = R.id.timesheets_image_view;
      ImageView timesheetsImageView = ViewBindings.findChildViewById(rootView, id);
      if (timesheetsImageView == null) {
        break missingId;
      }

      id = R.id.toolbox_meeting_image_view;
      ImageView toolboxMeetingImageView = ViewBindings.findChildViewById(rootView, id);
      if (toolboxMeetingImageView == null) {
        break missingId;
      }

      id = R.id.toolbox_meeting_text_view;
      TextView toolboxMeetingTextView = ViewBindings.findChildViewById(rootView, id);
      if (toolboxMeetingTextView == null) {
        break missingId;
      }

      id = R.id.users_image_view;
      ImageView usersImageView = ViewBindings.findChildViewById(rootView, id);
      if (usersImageView == null) {
        break missingId;
      }

      id = R.id.vet_image_view;
      ImageView vetImageView = ViewBindings.findChildViewById(rootView, id);
      if (vetImageView == null) {
        break missingId;
      }

      // This line is reached only when all 41 lookups have returned a view. The LinearLayout cast
      // is the last check, and the arguments must stay in the constructor's parameter order.
      return new ActivityActionsListBinding((LinearLayout) rootView, allAssetsImageView,
          chemicalsImageView, cultivarsImageView, equipmentImageView, equipmentInspectionImageView,
          farmsImageView, fertilisersImageView, grainImageView, grainTextView, grazingImageView,
          harvestImageView, humanResourcesImageView, inductionsImageView, inductionsTextView,
          inventoryChemicalsImageView, inventoryChemicalsTextView, inventoryFertiliserImageView,
          inventoryFertiliserTextView, inventoryFuelImageView, inventoryFuelTextView,
          inventoryWaterImageView, inventoryWaterTextView, irrigationImageView, jobsImageView,
          livestockImageView, otherAssetsImageView, paddockMaintenanceImageView, plantingImageView,
          pumpReadingImageView, purchaseOrderImageView, qualificationsImageView,
          qualificationsTextView, rainImageView, soilTestImageView, sprayingImageView,
          spreadingImageView, timesheetsImageView, toolboxMeetingImageView, toolboxMeetingTextView,
          usersImageView, vetImageView);
    }
    // Reached only through a break. getResourceName returns the full name, for example
    // "com.milenia.farmsimple:id/vet_image_view" when only the last lookup fails, so the message
    // names the view to restore.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
