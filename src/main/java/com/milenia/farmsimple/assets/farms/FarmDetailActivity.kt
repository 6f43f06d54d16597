/*
 * Shows one farm received through the launching intent, together with four total sizes the caller
 * worked out, and lets the user edit its name and address. onCreate fills seven address fields and
 * read-only labels for asset counts and sizes. If the user's assets are enabled, each field gets a
 * listener pair from setupEditTextListeners that sends changed text to the farm's update call when
 * Done is pressed or the field loses focus. activeField follows whichever field has focus, so that
 * onStop can clear its focus and run the save path before the screen stops.
 */
package com.milenia.farmsimple.assets.farms

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper

import kotlin.math.floor

class FarmDetailActivity : BaseActivity() {

    /**
     * Set by the focus listener when a field gains focus and reset to null when it loses focus;
     * onStop reads it.
     */
    private var activeField: EditText? = null
    /**
     * Stays null if the intent holds no farm; onCreate then skips all view setup, and the
     * listeners reach it through !!.
     */
    private var farm: Farm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_farm_detail)

        // The !! throws if the intent has no extras at all, while a missing ARG_ITEM_ID entry only
        // leaves farm null, so the screen shows just its title and Up button.
        farm = intent.extras!!.getParcelable(ARG_ITEM_ID)
        setActivityTitle("Farm General")

        if (farm != null) {
            // These totals come from the caller and are not computed from farm; a missing key
            // gives 0.0 from getDouble, which shows as "0".
            val paddocksTotalSize = intent.extras!!.getDouble(ARG_PADDOCKS_TOTAL_SIZE_ID)
            val fuelTanksTotalSize = intent.extras!!.getDouble(ARG_FUEL_TANKS_TOTAL_SIZE_ID)
            val silosTotalSize = intent.extras!!.getDouble(ARG_SILOS_TOTAL_SIZE_ID)
            val waterStorageTotalSize = intent.extras!!.getDouble(ARG_WATER_STORAGE_TOTAL_SIZE_ID)

            val name: EditText = findViewById(R.id.farm_name_edit_text)
            name.setText(farm!!.name)
            val streetLine1: EditText = findViewById(R.id.farm_street_line1_edit_text)
            streetLine1.setText(farm!!.streetLine1)
            val streetLine2: EditText = findViewById(R.id.farm_street_line2_edit_text)
            streetLine2.setText(farm!!.streetLine2)
            val suburb: EditText = findViewById(R.id.farm_suburb_edit_text)
            suburb.setText(farm!!.suburb)
            val state: EditText = findViewById(R.id.farm_state_edit_text)
            state.setText(farm!!.state)
            val postcode: EditText = findViewById(R.id.farm_postcode_edit_text)
            postcode.setText(farm!!.postcode)
            val country: EditText = findViewById(R.id.farm_country_edit_text)
            country.setText(farm!!.country)

            val paddockAsset: TextView = findViewById(R.id.farm_num_paddocks_text_view)
            // Only exactly 1 takes the singular form: 0 becomes "No " plus the plural
            // nomenclature, and 3 becomes "3 " plus the plural.
            paddockAsset.text = when (farm!!.numPaddocks) {
                0 -> "No " + GeneralHelper.getGeneral().paddockNomenclature().strings()
                1 -> "1 " + GeneralHelper.getGeneral().paddockNomenclature().string()
                else -> farm!!.numPaddocks.toString() + " " + GeneralHelper.getGeneral().paddockNomenclature().strings()
            }

            val paddocks: TextView = findViewById(R.id.farm_paddocks_total_size_text_view)
            // Whole numbers drop the decimal part: 12.0 shows as "12 " and 12.46 as "12.5 ";
            // String.format uses the default locale, so the decimal separator can be a comma.
            if (paddocksTotalSize == floor(paddocksTotalSize)) {
                paddocks.text = String.format("%.0f ", paddocksTotalSize) + GeneralHelper.getGeneral().paddockUnits().string()
            } else {
                paddocks.text = String.format("%.1f ", paddocksTotalSize) + GeneralHelper.getGeneral().paddockUnits().string()
            }

            val fuelTankNumView: TextView = findViewById(R.id.farm_num_fuel_tanks_text_view)
            fuelTankNumView.text = when (farm!!.numFuelTanks) {
                0 -> "No Fuel Tanks"
                1 -> "1 Fuel Tank"
                else -> farm!!.numFuelTanks.toString() + " Fuel Tanks"
            }

            val fuelTankTotalStorage: TextView = findViewById(R.id.farm_fuel_tanks_total_size_text_view)
            if (fuelTanksTotalSize == floor(fuelTanksTotalSize)) {
                fuelTankTotalStorage.text = String.format("%.0f ", fuelTanksTotalSize) + GeneralHelper.getGeneral().fuelUnits().string()
            } else {
                fuelTankTotalStorage.text = String.format("%.1f ", fuelTanksTotalSize) + GeneralHelper.getGeneral().fuelUnits().string()
            }

            val numSilosView: TextView = findViewById(R.id.farm_num_silos_text_view)
            numSilosView.text = when (farm!!.numSilos) {
                0 -> "No Silos"
                1 -> "1 Silo"
                else -> farm!!.numSilos.toString() + " Silos"
            }

            val totalSiloStorageView: TextView = findViewById(R.id.farm_silos_total_size_text_view)
            if (silosTotalSize == floor(silosTotalSize)) {
                totalSiloStorageView.text = String.format("%.0f ", silosTotalSize) + GeneralHelper.getGeneral().siloUnits().string()
            } else {
                totalSiloStorageView.text = String.format("%.1f ", silosTotalSize) + GeneralHelper.getGeneral().siloUnits().string()
            }

            val waterStorageCountView: TextView = findViewById(R.id.farm_num_water_storage_text_view)
            // Water storage, weather station and chemical depot counts come from the sizes of the
            // farm's lists, not from count fields like the ones above.
            waterStorageCountView.text = when (farm!!.waterStorageSites.size) {
                0 -> "No Water Storage"
                1 -> "1 Water Storage"
                else -> farm!!.waterStorageSites.size.toString() + " Water Storages"
            }

            val totalWaterStorageView: TextView = findViewById(R.id.farm_water_storage_total_size_text_view)
            if (waterStorageTotalSize == floor(waterStorageTotalSize)) {
                // This unit is the fixed text "ML", unlike the other totals, whose units come from
                // GeneralHelper settings.
                totalWaterStorageView.text = String.format("%.0f ", waterStorageTotalSize) + "ML"
            } else {
                totalWaterStorageView.text = String.format("%.1f ", waterStorageTotalSize) + "ML"
            }

            val numWeatherStationsView: TextView = findViewById(R.id.farm_num_weather_stations_text_view)
            numWeatherStationsView.text = when (farm!!.weatherStations.size) {
                0 -> "No Weather Stations"
                1 -> "1 Weather Station"
                else -> farm!!.weatherStations.size.toString() + " Weather Stations"
            }

            val numChemicalDepotsView: TextView = findViewById(R.id.farm_num_chemical_depots_text_view)
            numChemicalDepotsView.text = when (farm!!.chemicalDepots.size) {
                0 -> "No Chemical Depots"
                1 -> "1 Chemical Depot"
                else -> farm!!.chemicalDepots.size.toString() + " Chemical Depots"
            }

            // Only name passes a descriptor, so it is the only field that refuses empty input; an
            // address field cleared and then left is saved as an empty string through the focus
            // path.
            if (GeneralHelper.getUser().assetsEnabled()) {
                setupEditTextListeners(name, "name", farm!!.name, "name")
                setupEditTextListeners(streetLine1, "streetLine1", farm!!.streetLine1, null)
                setupEditTextListeners(streetLine2, "streetLine2", farm!!.streetLine2, null)
                setupEditTextListeners(suburb, "suburb", farm!!.suburb, null)
                setupEditTextListeners(postcode, "postcode", farm!!.postcode, null)
                setupEditTextListeners(state, "state", farm!!.state, null)
                setupEditTextListeners(country, "country", farm!!.country, null)
            } else {
                // With assets disabled, no listeners are attached and the fields are disabled and
                // greyed, so this screen saves nothing.
                name.isEnabled = false
                name.setTextColor(Color.DKGRAY)
                streetLine1.isEnabled = false
                streetLine1.setTextColor(Color.DKGRAY)
                streetLine2.isEnabled = false
                streetLine2.setTextColor(Color.DKGRAY)
                suburb.isEnabled = false
                suburb.setTextColor(Color.DKGRAY)
                state.isEnabled = false
                state.setTextColor(Color.DKGRAY)
                postcode.isEnabled = false
                postcode.setTextColor(Color.DKGRAY)
                country.isEnabled = false
                country.setTextColor(Color.DKGRAY)
            }
        }

        // Runs even when farm is null, so the Up button is always available.
        setupActionBar()
    }

    override fun onStop() {
        super.onStop()
        // Clearing focus makes the focus listener run with hasFocus false, which saves any changed
        // text before the activity stops.
        activeField?.clearFocus()
    }

    /**
     * savedValue starts as currentValue and is refreshed on each save, so each edit is compared
     * with the last saved value.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String, descriptor: String?) {
        var savedValue = currentValue
        // Returning true consumes the Done action; returning false leaves the editor's default
        // Done handling in place.
        editText.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            var handled = false

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val value: EditText = v as EditText
                // An empty required field goes back to its last saved text and shows a toast, and
                // handled stays false.
                if (value.text.isEmpty() && descriptor != null) {
                    value.setText(savedValue)
                    Toast.makeText(applicationContext, "The farm $descriptor must be specified", Toast.LENGTH_SHORT).show()
                } else if (value.text.isNotEmpty()) {
                    // Text equal to the last save is not sent again; for example, if "North" was
                    // saved and the user presses Done on "North", update is not called.
                    if (value.text.toString() != savedValue) {
                        farm!!.update(hashMapOf(key to value.text.toString()))
                        savedValue = value.text.toString()
                    }
                    // Set even when nothing changed, so any non-empty Done is consumed.
                    handled = true
                }
            }

            handled
        }

        // Unlike the Done path, this path also saves an empty optional field, because the empty
        // check here applies only when a descriptor is given.
        editText.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
            val value: EditText = v as EditText

            if (!hasFocus) {
                activeField = null

                if (value.text.isEmpty() && descriptor != null) {
                    value.setText(savedValue)
                    Toast.makeText(applicationContext, "The farm $descriptor must be specified", Toast.LENGTH_SHORT).show()
                } else {
                    // A value already saved via Done is not sent to update again here, because
                    // savedValue holds the last saved value.
                    if (value.text.toString() != savedValue) {
                        farm!!.update(hashMapOf(key to value.text.toString()))
                        savedValue = value.text.toString()
                    }
                }
            } else {
                // Lets onStop find this field and clear its focus.
                activeField = value
            }
        }
    }

    /**
     * Set up the action bar.
     */
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After finish(), the superclass result is still returned, rather than true.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Extra keys the launching code must use: ARG_ITEM_ID holds a Parcelable Farm, and the other
     * keys hold Double totals.
     */
    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_PADDOCKS_TOTAL_SIZE_ID = "paddocks_total_size_id"
        const val ARG_FUEL_TANKS_TOTAL_SIZE_ID = "fuel_tanks_total_size_id"
        const val ARG_SILOS_TOTAL_SIZE_ID = "silos_total_size_id"
        const val ARG_WATER_STORAGE_TOTAL_SIZE_ID = "water_storage_total_size_id"
    }
}
