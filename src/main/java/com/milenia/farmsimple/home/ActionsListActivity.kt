/*
 * Shows a grid of action tiles and tells the screen that launched it for a result which action was
 * picked. Each action tile calls setResult with its ActionType raw value as the result code,
 * passes the launching intent back unchanged as data, then finishes. Several tiles are first
 * checked against GeneralHelper.user permissions or HR availability, and are greyed out and
 * disabled when the check fails. Asset tiles instead start AssetsActivity with a boolean extra
 * naming the section to open, and finish without setting a result.
 */
package com.milenia.farmsimple.home

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.AssetsActivity
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.utils.GeneralHelper

class ActionsListActivity : BaseActivity() {

    /**
     * All wiring and every permission check happens once here and nothing is refreshed later, so a
     * permission change while this screen is open shows only after it is reopened.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null and throw when a listener is attached.
        setContentView(R.layout.activity_actions_list)
        setupActionBar()
        setActivityTitle("Actions List")

        // The result code alone tells the caller which tile was tapped; the data is this
        // activity's own launching intent, so any extras the caller put into it come back
        // unchanged.
        findViewById<ImageView>(R.id.jobs_image_view).setOnClickListener {
            setResult(ActionType.Jobs.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.equipment_inspection_image_view).setOnClickListener {
            setResult(ActionType.EquipmentInspection.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.pump_reading_image_view).setOnClickListener {
            setResult(ActionType.PumpReading.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.purchase_order_image_view).setOnClickListener {
            setResult(ActionType.PurchaseOrders.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.spraying_image_view).setOnClickListener {
            setResult(ActionType.Spraying.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.planting_image_view).setOnClickListener {
            setResult(ActionType.Planting.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.spreading_image_view).setOnClickListener {
            setResult(ActionType.Spreading.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.harvest_image_view).setOnClickListener {
            setResult(ActionType.Harvest.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.paddock_maintenance_image_view).setOnClickListener {
            setResult(ActionType.Maintenance.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.irrigation_image_view).setOnClickListener {
            setResult(ActionType.Irrigation.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.soil_test_image_view).setOnClickListener {
            setResult(ActionType.SoilTest.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.grazing_image_view).setOnClickListener {
            setResult(ActionType.Grazing.raw, intent)
            finish()
        }

        findViewById<ImageView>(R.id.vet_image_view).setOnClickListener {
            setResult(ActionType.Vet.raw, intent)
            finish()
        }

        // Gated tile pattern: when the user lacks the view permission, the image is disabled and
        // both image and label are tinted grey. The click listener is still attached, but a
        // disabled view does not deliver taps to it, so the tile cannot return Grain. With the
        // permission, nothing is changed and the tile behaves like the ungated tiles above.
        val grainImageView = findViewById<ImageView>(R.id.grain_image_view)
        val grainTextView = findViewById<TextView>(R.id.grain_text_view)
        if (!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.GrainInventory)) {
            grainImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                grainImageView,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grey))
            )
            grainTextView.setTextColor(getColor(R.color.grey))
        }
        grainImageView.setOnClickListener {
            setResult(ActionType.Grain.raw, intent)
            finish()
        }

        // Same gating as Grain, keyed on ChemicalInventory.
        val chemicalsImageView = findViewById<ImageView>(R.id.inventory_chemicals_image_view)
        val chemicalsTextView = findViewById<TextView>(R.id.inventory_chemicals_text_view)
        if (!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.ChemicalInventory)) {
            chemicalsImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                chemicalsImageView,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grey))
            )
            chemicalsTextView.setTextColor(getColor(R.color.grey))
        }
        chemicalsImageView.setOnClickListener {
            setResult(ActionType.Chemicals.raw, intent)
            finish()
        }

        // Same gating, keyed on FertiliserInventory.
        val fertiliserImageView = findViewById<ImageView>(R.id.inventory_fertiliser_image_view)
        val fertiliserTextView = findViewById<TextView>(R.id.inventory_fertiliser_text_view)
        if (!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.FertiliserInventory)) {
            fertiliserImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                fertiliserImageView,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grey))
            )
            fertiliserTextView.setTextColor(getColor(R.color.grey))
        }
        fertiliserImageView.setOnClickListener {
            setResult(ActionType.Fertilisers.raw, intent)
            finish()
        }

        // Same gating, keyed on FuelInventory.
        val fuelImageView = findViewById<ImageView>(R.id.inventory_fuel_image_view)
        val fuelTextView = findViewById<TextView>(R.id.inventory_fuel_text_view)
        if (!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.FuelInventory)) {
            fuelImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                fuelImageView,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grey))
            )
            fuelTextView.setTextColor(getColor(R.color.grey))
        }
        fuelImageView.setOnClickListener {
            setResult(ActionType.Fuel.raw, intent)
            finish()
        }

        // Same gating, keyed on WaterInventory.
        val waterImageView = findViewById<ImageView>(R.id.inventory_water_image_view)
        val waterTextView = findViewById<TextView>(R.id.inventory_water_text_view)
        if (!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.WaterInventory)) {
            waterImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                waterImageView,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grey))
            )
            waterTextView.setTextColor(getColor(R.color.grey))
        }
        waterImageView.setOnClickListener {
            setResult(ActionType.Water.raw, intent)
            finish()
        }

        // Timesheets has no gate and is always enabled.
        findViewById<ImageView>(R.id.timesheets_image_view).setOnClickListener {
            setResult(ActionType.Timesheets.raw, intent)
            finish()
        }

        val inductionsImageView = findViewById<ImageView>(R.id.inductions_image_view)
        val inductionsTextView = findViewById<TextView>(R.id.inductions_text_view)
        // Gated on GeneralHelper.hrFeaturesAvailable() instead of a per-user view permission; the
        // toolbox meeting tile below uses the same check, so both tiles are enabled or disabled
        // together.
        if (!GeneralHelper.hrFeaturesAvailable()) {
            inductionsImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                inductionsImageView,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grey))
            )
            inductionsTextView.setTextColor(getColor(R.color.grey))
        }
        inductionsImageView.setOnClickListener {
            setResult(ActionType.Inductions.raw, intent)
            finish()
        }

        val qualificationsImageView = findViewById<ImageView>(R.id.qualifications_image_view)
        val qualificationsTextView = findViewById<TextView>(R.id.qualifications_text_view)
        // Qualifications is gated on the user's addEditUsersEnabled() flag, not on a view
        // permission or on HR availability.
        if (!GeneralHelper.user.addEditUsersEnabled()) {
            qualificationsImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                qualificationsImageView,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grey))
            )
            qualificationsTextView.setTextColor(getColor(R.color.grey))
        }
        qualificationsImageView.setOnClickListener {
            setResult(ActionType.Qualifications.raw, intent)
            finish()
        }

        val toolboxMeetingImageView = findViewById<ImageView>(R.id.toolbox_meeting_image_view)
        val toolboxMeetingTextView = findViewById<TextView>(R.id.toolbox_meeting_text_view)
        if (!GeneralHelper.hrFeaturesAvailable()) {
            toolboxMeetingImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                toolboxMeetingImageView,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grey))
            )
            toolboxMeetingTextView.setTextColor(getColor(R.color.grey))
        }
        toolboxMeetingImageView.setOnClickListener {
            setResult(ActionType.ToolboxMeetings.raw, intent)
            finish()
        }

        // Asset tiles leave by starting AssetsActivity directly instead of returning a result;
        // because finish() runs without setResult, the launching screen receives RESULT_CANCELED
        // with no data. This tile adds no extra, so AssetsActivity opens with none of the nav_to_
        // flags set.
        findViewById<ImageView>(R.id.all_assets_image_view).setOnClickListener {
            startActivity(Intent(this, AssetsActivity::class.java))
            finish()
        }

        findViewById<ImageView>(R.id.farms_image_view).setOnClickListener {
            // This local intent shadows the activity's intent property inside the lambda; it
            // carries one true boolean whose key picks the section, here nav_to_farms. Each tile
            // below has the same shape with its own key.
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_farms", true)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.rain_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_rain", true)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.cultivars_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_cultivars", true)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.livestock_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_livestock", true)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.equipment_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_equipment", true)
            startActivity(intent)
            finish()
        }

        // chemicals_image_view opens the chemicals asset section and differs from
        // inventory_chemicals_image_view above, which returns ActionType.Chemicals as a result.
        findViewById<ImageView>(R.id.chemicals_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_chemicals", true)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.fertilisers_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_fertilisers", true)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.users_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_users", true)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.human_resources_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_hr_assets", true)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.other_assets_image_view).setOnClickListener {
            val intent = Intent(this, AssetsActivity::class.java)
            intent.putExtra("nav_to_other_assets", true)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Shows the up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home; the
     * safe call makes this a no-op when there is no action bar.
     */
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up closes the screen without setResult, so the caller sees a cancelled result, the
            // same as with the back button.
            android.R.id.home -> {
                finish()
            }
        }
        // The base implementation still runs after finish() for home, and it is the only handling
        // for every other item id.
        return super.onOptionsItemSelected(item)
    }

}
