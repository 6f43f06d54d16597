/*
 * Shows a water storage in an editable form, or collects a new one when the intent carries none,
 * and in that case writes it to the Firebase database when doneAction runs. onCreate fills the
 * fields from the WaterStorage. For users with assets enabled, it wires each field through
 * setupEditTextListeners and each units label through a picker, and all of these feed
 * waterStorage.update; otherwise it disables every control. The location switch calls showMap or
 * hideMap, which set or clear coordinates from the marker or from userLocation. getUserLocation
 * fetches userLocation on each onStart. onMapReady places the stored marker and lets taps move it.
 */
package com.milenia.farmsimple.assets.farms

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.BoomHeightUnits
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.FirebaseDatabase

/**
 * Keeps the record being shown in waterStorage for the whole life of the screen, and every
 * listener reads and changes that one instance.
 */
class WaterStorageDetailActivity : BaseActivity(), OnMapReadyCallback {

    companion object {
        /**
         * Extras key for the WaterStorage parcelable. When it is absent or null, the screen runs
         * in add mode.
         */
        const val ARG_ITEM_ID = "item_id"
        /**
         * Extras key for the farm id string. It is written as farmId on a new record and becomes
         * empty when missing.
         */
        const val ARG_FARM_ID = "farm_id"
    }

    /**
     * Field that has focus, set and cleared by the focus listener. onStop and onDetachedFromWindow
     * clear its focus, which makes that listener commit its pending text.
     */
    private var activeField: EditText? = null
    private var db = FirebaseDatabase.getInstance().reference
    /**
     * Non-null once onCreate has run, because onCreate substitutes a new WaterStorage when the
     * extras carry none; every later !! on it depends on that.
     */
    private var waterStorage: WaterStorage? = null
    private var farmId = ""
    /**
     * True when no record was passed in. In that case emptied required fields are not restored,
     * water units changes only set the field, and the done menu appears.
     */
    private var addWaterStorage = false
    /**
     * Marker last placed on the map. showMap prefers its position over the device location when
     * the record lacks coordinates.
     */
    private var marker: Marker? = null
    /**
     * Whether the record had coordinates when the screen opened. Only onCreate sets it. It decides
     * whether the edit switch is shown and whether a tap can place a marker freely.
     */
    private var hasLocation = false
    /**
     * False when neither the GPS nor the network provider was on at creation, and then onStart
     * skips getUserLocation.
     */
    private var locationEnabled = true
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Last known or first fresh device location, used by showMap as the default position for a
     * record without coordinates. It stays null until getUserLocation succeeds.
     */
    var userLocation: Location? = null
    /**
     * Created on the first empty last-location result and reused for later requests, so onStop can
     * remove exactly these updates.
     */
    var locationCallback: LocationCallback? = null
    /**
     * Set in onMapReady. showMap asks for the map asynchronously only while this is null.
     */
    private var map: GoogleMap? = null

    interface OnListInteractionListener {
        fun onListInteractionListener(job: Job)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_water_storage_detail)

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With both providers off no location can be fetched, so the flag stops onStart from
        // requesting one; the toast only warns and the screen still opens.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            locationEnabled = false
            Toast.makeText(this@WaterStorageDetailActivity, "Enable location services for accurate data", Toast.LENGTH_SHORT).show()
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The !! expects the caller always to pass extras; a missing farm id becomes an empty
        // string.
        farmId = intent.extras!!.getString(ARG_FARM_ID) ?: ""
        // A null parcelable switches to add mode with a fresh WaterStorage, so the rest of the
        // screen can treat waterStorage as set.
        waterStorage = intent.extras!!.getParcelable(ARG_ITEM_ID)
        if (waterStorage == null) {
            waterStorage = WaterStorage()
            setActivityTitle("Add Water Storage")
            addWaterStorage = true
        } else {
            setActivityTitle("Water Storage")
        }

        val nameEditText = findViewById<EditText>(R.id.name_edit_text)
        nameEditText.setText(waterStorage!!.name)

        var capacity = waterStorage!!.capacity()

        val capacityEditText = findViewById<EditText>(R.id.water_storage_capacity_edit_text)
        // In add mode the capacity box starts empty, so the user must type a value before
        // doneAction accepts the form.
        if (!addWaterStorage) {
            capacityEditText.setText(GeneralHelper.doubleToString(capacity))
        } else {
            capacityEditText.setText("")
        }

        val currentUnitsTextView = findViewById<TextView>(R.id.water_storage_units_text_view)
        currentUnitsTextView.text = waterStorage!!.currentUnits().string()

        val surfaceAreaEditText = findViewById<EditText>(R.id.water_storage_area_edit_text)
        // A value of zero or less shows as an empty box rather than 0. This matches the listeners,
        // which store 0 when a box is cleared or rejected.
        if (waterStorage!!.surfaceArea > 0.0) {
            surfaceAreaEditText.setText(GeneralHelper.doubleToString(waterStorage!!.surfaceArea))
        } else {
            surfaceAreaEditText.setText("")
        }

        val surfaceAreaUnitsTextView = findViewById<TextView>(R.id.water_storage_area_units_text_view)
        surfaceAreaUnitsTextView.text = waterStorage!!.surfaceAreaUnits().string()

        val maxDepthEditText = findViewById<EditText>(R.id.water_storage_max_depth_edit_text)
        if (waterStorage!!.maxDepth > 0.0) {
            maxDepthEditText.setText(GeneralHelper.doubleToString(waterStorage!!.maxDepth))
        } else {
            maxDepthEditText.setText("")
        }

        val maxDepthUnitsTextView = findViewById<TextView>(R.id.water_storage_depth_units_text_view)
        // Depth units show their longString form here and in selectMaxDepthUnits, while the other
        // units labels use string.
        maxDepthUnitsTextView.text = waterStorage!!.maxDepthUnits().longString()

        val slopeFactorEditText = findViewById<EditText>(R.id.water_storage_slope_factor_edit_text)
        if (waterStorage!!.slopeFactor > 0.0) {
            slopeFactorEditText.setText(GeneralHelper.doubleToString(waterStorage!!.slopeFactor))
        } else {
            slopeFactorEditText.setText("")
        }

        val notesEditText = findViewById<EditText>(R.id.notes_edit_text)
        // An empty note shows grey placeholder text. The focus listener swaps it for empty black
        // text while the field is edited, and doneAction treats the placeholder as no note.
        if (waterStorage!!.notes.isEmpty()) {
            if (GeneralHelper.user.assetsEnabled()) {
                notesEditText.setText(getString(R.string.notes_empty_message))
            } else {
                notesEditText.setText(getString(R.string.none))
            }
            notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
        } else {
            notesEditText.setText(waterStorage!!.notes)
        }

        val locationSwitch = findViewById<SwitchCompat>(R.id.location_switch)
        val mapView = findViewById<FsMapView>(R.id.map_view)
        // MapView needs its lifecycle forwarded by hand: onCreate here, onResume in showMap,
        // onStop in hideMap and onDestroy in onDestroy.
        mapView.onCreate(savedInstanceState)
        // The switch starts in the state that matches the stored coordinates, and the map is shown
        // or hidden to match.
        if (waterStorage!!.hasLocation()) {
            hasLocation = true
            locationSwitch.isChecked = true
            showMap()
        }
        else {
            hasLocation = false
            locationSwitch.isChecked = false
            hideMap()
        }

        if (GeneralHelper.user.assetsEnabled()) {
            // Later edits are compared with the last value saved, which starts as the value at
            // open time. Only name and capacity pass a descriptor, and only they count as required
            // fields.
            setupEditTextListeners(nameEditText, EditTextType.String, "name", waterStorage!!.name, "name")
            setupEditTextListeners(capacityEditText, EditTextType.Decimal, "capacity", waterStorage!!.capacity.toString(), "capacity")
            setupEditTextListeners(surfaceAreaEditText, EditTextType.Decimal, "surfaceArea", waterStorage!!.surfaceArea.toString())
            setupEditTextListeners(maxDepthEditText, EditTextType.Decimal, "maxDepth", waterStorage!!.maxDepth.toString())
            setupEditTextListeners(slopeFactorEditText, EditTextType.Decimal, "slopeFactor", waterStorage!!.slopeFactor.toString())
            setupEditTextListeners(notesEditText, EditTextType.String, "notes", waterStorage!!.notes)
            currentUnitsTextView.setOnClickListener { selectWaterUnits() }
            surfaceAreaUnitsTextView.setOnClickListener { selectSurfaceAreaUnits() }
            maxDepthUnitsTextView.setOnClickListener { selectMaxDepthUnits() }
            locationSwitch.isEnabled = true
            // The switch has already toggled when the click arrives, so checked means the user has
            // just turned location on.
            locationSwitch.setOnClickListener {
                if (locationSwitch.isChecked) {
                    showMap()
                } else {
                    hideMap()
                }
            }
        } else {
            // Users without assets enabled see every value read-only in dark grey, and the
            // location switch cannot be changed.
            nameEditText.isEnabled = false
            nameEditText.setTextColor(Color.DKGRAY)
            capacityEditText.isEnabled = false
            capacityEditText.setTextColor(Color.DKGRAY)
            currentUnitsTextView.isEnabled = false
            currentUnitsTextView.setTextColor(Color.DKGRAY)
            surfaceAreaEditText.isEnabled = false
            surfaceAreaEditText.setTextColor(Color.DKGRAY)
            surfaceAreaUnitsTextView.isEnabled = false
            surfaceAreaUnitsTextView.setTextColor(Color.DKGRAY)
            maxDepthEditText.isEnabled = false
            maxDepthEditText.setTextColor(Color.DKGRAY)
            maxDepthUnitsTextView.isEnabled = false
            maxDepthUnitsTextView.setTextColor(Color.DKGRAY)
            slopeFactorEditText.isEnabled = false
            slopeFactorEditText.setTextColor(Color.DKGRAY)
            notesEditText.isEnabled = false
            notesEditText.setTextColor(Color.DKGRAY)
            locationSwitch.isEnabled = false
        }

        setupActionBar()
    }

    override fun onStop() {
        super.onStop()

        // Clearing focus fires the field's focus listener, which commits any pending text before
        // the activity stops.
        activeField?.clearFocus()

        // Pending location updates are removed here; onStart requests the location again.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }

    override fun onDestroy() {
        // Completes the MapView lifecycle forwarding that began in onCreate.
        findViewById<FsMapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    /**
     * Gives the record coordinates if it has none, then shows the map. The coordinates come from
     * the current marker first and from userLocation second. With neither, a warning dialog opens
     * and its OK button unchecks the switch; the map stays hidden because the record still has no
     * location. For example, a new storage with userLocation at -33.8, 151.2 receives lat -33.8
     * and lng 151.2, and then the map appears.
     */
    private fun showMap() {
        if (waterStorage!!.lat == null || waterStorage!!.lng == null) {
            if (marker != null) {
                waterStorage!!.update(hashMapOf("lat" to marker!!.position.latitude, "lng" to marker!!.position.longitude))
            }
            else {
                if (userLocation == null) {
                    val alert = AlertDialog.Builder(this)
                    alert.setTitle("Warning")
                    alert.setMessage("Location Services are required by this App to show your current position.\n\nIf you do not allow this service then you cannot set the water storage location.")
                    alert.setPositiveButton("OK") { dialog, _ ->
                        val locationSwitch = findViewById<SwitchCompat>(R.id.location_switch)
                        // Setting isChecked from code does not fire the click listener, so hideMap
                        // is not called; the map simply never became visible.
                        locationSwitch.isChecked = false
                        dialog.dismiss()
                    }
                    val alertDialog = alert.create()
                    alertDialog.show()
                }
                else {
                    waterStorage!!.update(hashMapOf("lat" to userLocation!!.latitude, "lng" to userLocation!!.longitude))
                }
            }
        }

        if (waterStorage!!.hasLocation()) {
            val locationEditSwitch = findViewById<SwitchCompat>(R.id.location_edit_switch)
            // The edit switch appears only for records that had coordinates when the screen
            // opened. It starts unchecked, so taps cannot move the existing marker until the user
            // turns editing on.
            if (hasLocation) {
                locationEditSwitch.visibility = View.VISIBLE
                locationEditSwitch.isChecked = false
            }
            else {
                locationEditSwitch.visibility = View.GONE
            }

            val noLocationTextView = findViewById<TextView>(R.id.map_not_specified_text_view)
            noLocationTextView.visibility = View.GONE

            val mapView = findViewById<FsMapView>(R.id.map_view)
            mapView.visibility = View.VISIBLE
            // onResume is forwarded each time the map is shown, and it pairs with the onStop
            // forwarded in hideMap.
            mapView.onResume()
            // getMapAsync is requested only until onMapReady sets map; later shows reuse the same
            // map.
            if (map == null) {
                mapView.getMapAsync(this)
            }
        }
    }

    /**
     * Turning location off clears the record's coordinates through clearLocation, hides the edit
     * switch and the map, and stops the MapView. In add mode the not-specified text stays hidden.
     * The marker field is kept, so a later showMap takes its position back.
     */
    private fun hideMap() {
        waterStorage!!.clearLocation()

        if (!addWaterStorage) {
            val noLocationTextView = findViewById<TextView>(R.id.map_not_specified_text_view)
            noLocationTextView.visibility = View.VISIBLE
        }

        val locationEditSwitch = findViewById<SwitchCompat>(R.id.location_edit_switch)
        locationEditSwitch.visibility = View.GONE

        val mapView = findViewById<FsMapView>(R.id.map_view)
        mapView.visibility = View.GONE
        mapView.onStop()
    }

    /**
     * Wires one field's IME done action and its focus loss to waterStorage.update under key.
     * savedValue is captured per field in this closure and holds the last value sent, so unchanged
     * text triggers no update. A non-null descriptor marks a required field: on an existing
     * storage, emptying it restores savedValue and shows a toast. Decimal fields store only
     * positive numbers. Zero, negative or unparseable text stores 0 and clears the box; for
     * example, typing -5 into max depth sends maxDepth 0 and empties the field.
     */
    private fun setupEditTextListeners(editText: EditText, editTextType: EditTextType, key: String, currentValue: String, descriptor: String? = null) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { view, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val textView = view as EditText
                // A required field left empty on an existing storage gets its last saved value
                // back. In add mode it stays empty and doneAction reports it.
                if (textView.text.isEmpty() && descriptor != null) {
                    if (!addWaterStorage) {
                        textView.setText(savedValue)
                        Toast.makeText(applicationContext, "The water storage $descriptor must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (textView.text.isNotEmpty()) {
                        if (textView.text.toString() != savedValue) {
                            when (editTextType) {
                                EditTextType.String -> {
                                    waterStorage!!.update(hashMapOf(key to textView.text.toString()))
                                }
                                EditTextType.Decimal -> {
                                    val value = textView.text.toString().toDoubleOrNull()
                                    if (value != null && value > 0.0) {
                                        waterStorage!!.update(hashMapOf(key to value))
                                    } else {
                                        waterStorage!!.update(hashMapOf(key to 0))
                                        editText.setText("")
                                    }
                                }
                                else -> {}
                            }
                            // This is read after any clearing above, so a rejected decimal leaves
                            // savedValue empty, and a later empty box then counts as unchanged.
                            savedValue = textView.text.toString()
                        }
                        // Returning true tells the editor that the done action was consumed, so
                        // its default done handling is skipped.
                        handled = true
                    } else {
                        // An emptied optional decimal stores 0 only when its value at open time
                        // was positive. For example, a surface area opened as 12.0 and then
                        // cleared sends surfaceArea 0. The test uses currentValue, not savedValue.
                        if (editTextType == EditTextType.Decimal) {
                            if (currentValue.toDouble() > 0.0) {
                                waterStorage!!.update(hashMapOf(key to 0))
                                handled = true
                            }
                        }
                    }
                }
            }
            handled
        }

        editText.setOnFocusChangeListener { view, hasFocus ->
            val textView = view as EditText
            // Losing focus runs the same commit as the done action, so an edit is applied even
            // when the user never presses done.
            if (!hasFocus) {
                activeField = null
                if (textView.text.isEmpty() && descriptor != null) {
                    if (!addWaterStorage) {
                        textView.setText(savedValue)
                        Toast.makeText(applicationContext, "The water storage $descriptor must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (textView.text.toString() != savedValue) {
                        when (editTextType) {
                            EditTextType.String -> {
                                waterStorage!!.update(hashMapOf(key to textView.text.toString()))
                            }
                            EditTextType.Decimal -> {
                                val value = textView.text.toString().toDoubleOrNull()
                                if (value != null && value > 0.0) {
                                    waterStorage!!.update(hashMapOf(key to value))
                                } else {
                                    waterStorage!!.update(hashMapOf(key to 0))
                                    editText.setText("")
                                }
                            }
                            else -> {}
                        }
                        savedValue = textView.text.toString()
                    }
                    // After the commit, an empty note gets the grey placeholder back. This also
                    // happens when the note text did not change.
                    if (key == "notes") {
                        if (waterStorage!!.notes.isEmpty()) {
                            textView.setText(getString(R.string.notes_empty_message))
                            textView.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            } else {
                // Gaining focus records the field for onStop and removes the notes placeholder, so
                // typing starts in an empty black field.
                activeField = textView
                if (key == "notes") {
                    if (waterStorage!!.notes.isEmpty()) {
                        textView.setText("")
                        textView.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Offers the water units allowed by the general units setting: metric, imperial, or both with
     * metric first. The current unit is preselected if it is in the list; otherwise nothing is
     * selected and OK only closes the dialog. In Both mode the list runs from Litres at index 0 to
     * CubicYards at index 6, so picking index 5 applies CubicFeet. For an existing storage OK also
     * converts a typed capacity; in add mode only the label and the field change.
     */
    private fun selectWaterUnits()
    {
        var units = ArrayList<WaterUnits>()
        val metricUnits = arrayOf(WaterUnits.Litres, WaterUnits.KiloLitres, WaterUnits.Megalitres, WaterUnits.CubicMetres)
        val imperialUnits = arrayOf(WaterUnits.Gallons, WaterUnits.CubicFeet, WaterUnits.CubicYards)
        when (GeneralHelper.general.units()) {
            Units.Metric -> {
                units.addAll(metricUnits)
            }
            Units.Both -> {
                units.addAll(metricUnits)
                units.addAll(imperialUnits)
            }
            else -> {
                units.addAll(imperialUnits)
            }
        }

        val strings = ArrayList<String>()
        var selectedIndex = -1
        units.withIndex().forEach {
            if (it.value == waterStorage!!.currentUnits()) {
                selectedIndex = it.index
            }
            strings.add(it.value.string())
        }

        val alert = AlertDialog.Builder(this)
        alert.setTitle("Water Units")
        // Each tap in the list overwrites selectedIndex, so OK applies the last tap; a negative
        // index means nothing was ever chosen.
        alert.setSingleChoiceItems(strings.toTypedArray(), selectedIndex) { _, it -> selectedIndex = it }
        alert.setNegativeButton("OK") { dialog, _ ->
            if (selectedIndex < 0) {
                dialog.dismiss()
                return@setNegativeButton
            }
            if (!addWaterStorage) {
                val capacityEditText = findViewById<EditText>(R.id.water_storage_capacity_edit_text)
                if (capacityEditText.text.isNotEmpty()) {
                    // The conversion reads the old unit from currentUnits() before the update
                    // below replaces it, so it must come first.
                    val value = capacityEditText.text.toString().toDoubleOrNull()
                    if (value != null) {
                        capacityEditText.setText(GeneralHelper.doubleToString(waterStorage!!.currentUnits().convertValue(value, units[selectedIndex])))
                    }
                }
                // Units are stored as enum ordinals, so the order of the enum's constants fixes
                // the stored values.
                waterStorage!!.update(hashMapOf("currentUnits" to units[selectedIndex].ordinal))

                val currentUnitsTextView = findViewById<TextView>(R.id.water_storage_units_text_view)
                currentUnitsTextView.text = units[selectedIndex].string()
                dialog.dismiss()
            } else {
                val currentUnitsTextView = findViewById<TextView>(R.id.water_storage_units_text_view)
                currentUnitsTextView.text = units[selectedIndex].string()
                // In add mode the field is set directly, and doneAction later writes it under both
                // units and currentUnits.
                waterStorage!!.currentUnits = units[selectedIndex].ordinal
                dialog.dismiss()
            }
        }
        alert.setPositiveButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * Acres and Hectares are always offered, followed by Sqm for metric, SqFt for imperial, or
     * both. In Both mode the list is Acres, Hectares, Sqm, SqFt. The surface area value is not
     * converted when the unit changes, and the change goes through update in add mode as well.
     */
    private fun selectSurfaceAreaUnits()
    {
        var units = ArrayList<PaddockUnits>()
        val commonUnits = arrayOf(PaddockUnits.Acres, PaddockUnits.Hectares)
        val metricUnits = arrayOf(PaddockUnits.Sqm)
        val imperialUnits = arrayOf(PaddockUnits.SqFt)
        units.addAll(commonUnits)
        when (GeneralHelper.general.units()) {
            Units.Metric -> {
                units.addAll(metricUnits)
            }
            Units.Both -> {
                units.addAll(metricUnits)
                units.addAll(imperialUnits)
            }
            else -> {
                units.addAll(imperialUnits)
            }
        }

        val strings = ArrayList<String>()
        var selectedIndex = -1
        units.withIndex().forEach {
            if (it.value == waterStorage!!.surfaceAreaUnits()) {
                selectedIndex = it.index
            }
            strings.add(it.value.string())
        }

        val alert = AlertDialog.Builder(this)
        alert.setTitle("Surface Area Units")
        alert.setSingleChoiceItems(strings.toTypedArray(), selectedIndex) { _, it -> selectedIndex = it }
        alert.setNegativeButton("OK") { dialog, _ ->
            if (selectedIndex < 0) {
                dialog.dismiss()
                return@setNegativeButton
            }
            waterStorage!!.update(hashMapOf("surfaceAreaUnits" to units[selectedIndex].ordinal))

            val surfaceAreaUnitsTextView = findViewById<TextView>(R.id.water_storage_area_units_text_view)
            // The label is read back from the record, so it shows whatever surfaceAreaUnits()
            // reports after the update.
            surfaceAreaUnitsTextView.text = waterStorage!!.surfaceAreaUnits().string()
            dialog.dismiss()
        }
        alert.setPositiveButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * Uses the same picker pattern for depth, with long unit names. The list holds three metric
     * units, three imperial units or all six, and the typed depth value is left unchanged.
     */
    private fun selectMaxDepthUnits()
    {
        var units = ArrayList<BoomHeightUnits>()
        val metricUnits = arrayOf(BoomHeightUnits.Millimetres, BoomHeightUnits.Centimetres, BoomHeightUnits.Metres)
        val imperialUnits = arrayOf(BoomHeightUnits.Inches, BoomHeightUnits.Feet, BoomHeightUnits.Yards)
        when (GeneralHelper.general.units()) {
            Units.Metric -> {
                units.addAll(metricUnits)
            }
            Units.Both -> {
                units.addAll(metricUnits)
                units.addAll(imperialUnits)
            }
            else -> {
                units.addAll(imperialUnits)
            }
        }

        val strings = ArrayList<String>()
        var selectedIndex = -1
        units.withIndex().forEach {
            if (it.value == waterStorage!!.maxDepthUnits()) {
                selectedIndex = it.index
            }
            strings.add(it.value.longString())
        }

        val alert = AlertDialog.Builder(this)
        alert.setTitle("Height Units")
        alert.setSingleChoiceItems(strings.toTypedArray(), selectedIndex) { _, it -> selectedIndex = it }
        alert.setNegativeButton("OK") { dialog, _ ->
            if (selectedIndex < 0) {
                dialog.dismiss()
                return@setNegativeButton
            }
            waterStorage!!.update(hashMapOf("maxDepthUnits" to units[selectedIndex].ordinal))

            val heightUnitsTextView = findViewById<TextView>(R.id.water_storage_depth_units_text_view)
            heightUnitsTextView.text = waterStorage!!.maxDepthUnits().longString()
            dialog.dismiss()
        }
        alert.setPositiveButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    private fun setupActionBar() {
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Only add mode gets the done menu. An existing record shows no menu, because it is changed
     * through update as each field commits.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (addWaterStorage) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up in the action bar only finishes the screen. Any pending field edit is then committed
        // by the focus clearing in onStop.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes the device location on every start, which pairs with the update removal in onStop.
     */
    override fun onStart() {
        super.onStart()

        if (locationEnabled) {
            getUserLocation()
        }
    }

    /**
     * Clears focus as the window goes away, so the focused field's listener commits its text.
     */
    override fun onDetachedFromWindow() {
        activeField?.clearFocus()
        super.onDetachedFromWindow()
    }

    /**
     * Menu handler for add mode that validates the form and writes a new record. The checks run in
     * order, and the first failure shows an error dialog and keeps the screen open: empty name,
     * then empty or lone-point capacity, then any optional number that parses but is zero or less.
     * An optional box that is empty or unparseable becomes null. For example, a surface area of 0
     * is rejected, while abc passes as null.
     */
    fun doneAction(item: MenuItem) {
        val nameEditText = findViewById<EditText>(R.id.name_edit_text)

        val capacityEditText = findViewById<EditText>(R.id.water_storage_capacity_edit_text)

        val surfaceAreaEditText = findViewById<EditText>(R.id.water_storage_area_edit_text)
        val surfaceArea = surfaceAreaEditText.text.toString().toDoubleOrNull()

        val maxDepthEditText = findViewById<EditText>(R.id.water_storage_max_depth_edit_text)
        val maxDepth = maxDepthEditText.text.toString().toDoubleOrNull()

        val slopeFactorEditText = findViewById<EditText>(R.id.water_storage_slope_factor_edit_text)
        val slopeFactor = slopeFactorEditText.text.toString().toDoubleOrNull()

        if (nameEditText.text.isEmpty()) {
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Error")
            alert.setMessage("The water storage name was not specified")
            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val alertDialog = alert.create()
            alertDialog.show()
        } else if (capacityEditText.text.isEmpty() || capacityEditText.text.toString() == ".") {
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Error")
            alert.setMessage("The water storage capacity was not specified")
            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val alertDialog = alert.create()
            alertDialog.show()
        } else if (surfaceArea != null && surfaceArea <= 0.0) {
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Invalid Surface Area")
            alert.setMessage("Surface Area cannot be set to zero")
            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val alertDialog = alert.create()
            alertDialog.show()
        } else if (maxDepth != null && maxDepth <= 0.0) {
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Invalid Max Depth")
            alert.setMessage("Max Depth cannot be set to zero")
            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val alertDialog = alert.create()
            alertDialog.show()
        } else if (slopeFactor != null && slopeFactor <= 0.0) {
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Invalid Slope Factor")
            alert.setMessage("Slope Factor cannot be set to zero")
            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val alertDialog = alert.create()
            alertDialog.show()
        } else {
            val notesEditText = findViewById<EditText>(R.id.notes_edit_text)
            // The notes placeholder text counts as no note and is written as an empty string.
            val notesString = if (notesEditText.text.isNotEmpty() && notesEditText.text.toString() != getString(R.string.notes_empty_message)) notesEditText.text.toString() else ""

            // push() generates a new unique child key locally under this subscriber's waterStorage
            // list; nothing is written until updateChildren.
            val newKey = db.child("subscribers/${GeneralHelper.subscription.id}/waterStorage").push().key

            // Names and numbers are read from the boxes, while the three unit ordinals come from
            // the record, where the pickers put them. The water unit is written under both units
            // and currentUnits.
            val newWaterStorage = hashMapOf<String, Any?>(
                "name" to nameEditText.text.toString(),
                "capacity" to capacityEditText.text.toString().toDouble(),
                "farmId" to farmId,
                "maxDepth" to maxDepth,
                "maxDepthUnits" to waterStorage!!.maxDepthUnits,
                "notes" to notesString,
                "surfaceArea" to surfaceArea,
                "surfaceAreaUnits" to waterStorage!!.surfaceAreaUnits,
                "slopeFactor" to slopeFactor,
                "units" to waterStorage!!.currentUnits,
                "currentUnits" to waterStorage!!.currentUnits
            )
            // Coordinates are added only when the record has a location, so a record without one
            // has no lat or lng keys.
            if (waterStorage!!.hasLocation()) {
                newWaterStorage["lat"] = waterStorage!!.lat!!
                newWaterStorage["lng"] = waterStorage!!.lng!!
            }

            val childUpdates = hashMapOf<String, Any?>()
            childUpdates["subscribers/${GeneralHelper.subscription.id}/waterStorage/$newKey"] = newWaterStorage
            // One multi-path update writes the whole record at its new key, and the screen
            // finishes without waiting for the write to complete.
            db.updateChildren(childUpdates)

            finish()
        }
    }
    /**
     * Retries getUserLocation when the first result is granted. Any other outcome leaves
     * userLocation null, so showMap will warn. The request code is not checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation()
        }
    }

    /**
     * Without fine location permission it asks for it, and the answer comes back through
     * onRequestPermissionsResult. With permission it takes the last known location. When there is
     * none, it requests high-accuracy updates every 1000 ms and keeps only the first result.
     */
    private fun getUserLocation() {
        // Get user's current location
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                51)
        }
        else {
            val lastLocation = fusedLocationClient.lastLocation
            lastLocation.addOnSuccessListener { location: Location? ->
                if (location == null) {
                    val locationRequest = LocationRequest()
                    locationRequest.interval = 1000
                    locationRequest.fastestInterval = 1000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    // Reusing one callback lets onStop remove exactly the updates requested here.
                    if (locationCallback == null) {
                        locationCallback = object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                super.onLocationResult(locationResult)
                                val locationList = locationResult.locations
                                // Removing updates on the first result makes this a one-shot fix;
                                // onStop also removes them if no result has arrived.
                                fusedLocationClient.removeLocationUpdates(locationCallback!!)
                                userLocation = locationList[0]
                            }
                        }
                    }
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
                } else {
                    userLocation = location
                }
            }
        }
    }

    /**
     * Keeps the map, draws the stored position once the map has loaded, and handles taps. The load
     * callback adds a marker at the record's coordinates and zooms to level 16; a record without
     * coordinates gets no marker. A tap places or moves the marker and updates lat and lng. Any
     * exception thrown while the map is being set up is caught and ignored.
     */
    override fun onMapReady(p0: GoogleMap) {
        try {
            map = p0
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID
            map!!.setOnMapLoadedCallback {
                if (!waterStorage!!.hasLocation()) {
                    return@setOnMapLoadedCallback
                }
                val builder = LatLngBounds.Builder()
                val latLng = LatLng(waterStorage!!.lat!!, waterStorage!!.lng!!)
                val markerOption = MarkerOptions().position(latLng)
                builder.include(markerOption.position)
                marker = map!!.addMarker(markerOption)
                val cu = CameraUpdateFactory.newLatLngZoom(latLng, 16f)
                map!!.moveCamera(cu)
            }
            map!!.setOnMapClickListener {
                // For a record that opened without coordinates taps place the marker freely;
                // otherwise the edit switch must be checked first.
                if (!hasLocation || findViewById<SwitchCompat>(R.id.location_edit_switch).isChecked) {
                    if (marker != null) {
                        // The old marker is removed so that only one marker is ever on the map.
                        marker!!.remove()
                    }
                    val builder = LatLngBounds.Builder()
                    val markerOption = MarkerOptions().position(it)
                    builder.include(markerOption.position)
                    marker = map!!.addMarker(markerOption)
                    waterStorage!!.update(hashMapOf("lat" to markerOption.position.latitude, "lng" to markerOption.position.longitude))
                }
            }
        } catch (_: Throwable) {
        }
    }
}
