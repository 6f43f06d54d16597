/*
 * Shows one rain gauge, or a blank one to add, with its name, coordinates, map marker and rainfall
 * history. onCreate reads a RainGauge from the intent extras. When there is none, it makes a new
 * gauge and sets addRainGauge, and that flag then decides which views, menus, writes and Firebase
 * listeners are used. onStart fetches the device location, whose callbacks may call showMap. It
 * also attaches child and value listeners that fill the shared adapter with records for this
 * gauge, and onStop removes them. The map marker, the coordinate fields and the gauge's lat/lng
 * are kept in step from three sources: typed input, map taps and the device location.
 */
package com.milenia.farmsimple.assets.rain

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.RainGauge
import com.milenia.farmsimple.models.assets.RainRecord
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
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Acts as the map callback for its own map view; getMapAsync(this) in showMap leads to onMapReady.
 */
class RainGaugeDetailActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Root reference; every path used below starts at subscribers/ plus the current subscription
     * id.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var recyclerView: RecyclerView? = null
    /**
     * True only when an existing gauge opened with a stored location. Map taps and the edit switch
     * state in showMap check it.
     */
    private var hasLocation = false
    /**
     * Set false in onCreate when neither the GPS nor the network provider is on. onStart then
     * skips getUserLocation, so no permission prompt or location fetch happens.
     */
    private var locationEnabled = true
    /**
     * Built when the activity is constructed, so the Firebase listeners, the recycler view and the
     * chart dialog all use one list. Row interactions are ignored.
     */
    private var adapter = RainfallRecyclerViewAdapter(object : OnListInteractionListener {
        override fun onListInteractionListener(record: RainRecord) = Unit
    })

    var rainGauge: RainGauge? = null
    /**
     * True when no gauge came in the intent. It switches the screen to add mode: history is
     * hidden, the Done menu is shown, and doneAction writes the gauge.
     */
    var addRainGauge = false

    /**
     * The text field that currently has focus, set only by the string listener. onStop clears its
     * focus so that an edit still in progress is committed by the focus-loss listener.
     */
    private var activeField: EditText? = null
    var userLocation: Location? = null
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created once in getUserLocation and reused on later starts; onStop unregisters it.
     */
    var locationCallback: LocationCallback? = null

    private var map: GoogleMap? = null
    /**
     * At most one marker is kept: each new placement removes the previous one first.
     */
    private var marker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rain_gauge_detail)

        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Checked once per creation. A provider turned on later does not reset locationEnabled
        // until the activity is recreated.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = false
            Toast.makeText(this, "Enable location services for accurate data", Toast.LENGTH_SHORT).show()
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        if (intent.extras != null) {
            // On API 33 and later the typed getParcelable overload is used; older releases use the
            // untyped call and a cast.
            rainGauge = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.extras!!.getParcelable(ARG_RAIN_GAUGE, RainGauge::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.extras!!.getParcelable(ARG_RAIN_GAUGE) as RainGauge?
            }
        }

        // Add mode starts with an empty gauge and hides the history views, because there are no
        // records yet.
        if (rainGauge == null) {
            rainGauge = RainGauge()
            addRainGauge = true
            setActivityTitle("Add Rain Gauge")
            findViewById<LinearLayout>(R.id.rainfall_history_header).visibility = View.GONE
            findViewById<TextView>(R.id.rainfall_no_history_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rainfall_history_list).visibility = View.GONE
        } else {
            setActivityTitle("Rain Gauge")
        }

        if (rainGauge != null) {
            val nameEditTextView = findViewById<EditText>(R.id.rain_gauge_name_edit_text)
            nameEditTextView.setText(rainGauge!!.name)

            val locationTextView = findViewById<TextView>(R.id.location_text_view)
            val locationEditLayout = findViewById<LinearLayout>(R.id.location_edit_layout)
            val latitudeEditTextView = findViewById<EditText>(R.id.rain_gauge_latitude_edit_text)
            val longitudeEditTextView = findViewById<EditText>(R.id.rain_gauge_longitude_edit_text)

            val mapView = findViewById<FsMapView>(R.id.map_view)
            // The map view's lifecycle must begin with this bundle before showMap calls onResume
            // or getMapAsync on it.
            mapView.onCreate(savedInstanceState)
            // Only an existing gauge with a stored location shows the map at once. Otherwise
            // hideMap clears the location and the map waits for the user's position.
            if (!addRainGauge) {
                if (rainGauge!!.hasLocation()) {
                    hasLocation = true
                    locationTextView.text = rainGauge!!.locationString()
                    latitudeEditTextView.setText(rainGauge!!.lat!!.toString())
                    longitudeEditTextView.setText(rainGauge!!.lng!!.toString())

                    showMap()
                } else {
                    hideMap()
                }
            } else {
                hideMap()
            }

            // Only Owner and Admin users get editing listeners; any other user sees a disabled,
            // grey name field.
            if (GeneralHelper.user.permissions() == FsUserPermissions.Owner || GeneralHelper.user.permissions() == FsUserPermissions.Admin) {
                // In add mode a name change stays on the local object until doneAction writes it.
                // An existing gauge writes "name" at once.
                setupEditTextListeners(nameEditTextView, rainGauge!!.name, object : OnEditTextStringValueChange {
                    override fun onValueChangeListener(value: String) {
                        rainGauge!!.name = value
                        if (!addRainGauge) {
                            rainGauge!!.update(hashMapOf("name" to value))
                        }
                    }
                })
                // Unlike the name, coordinates call update in add mode too. The marker moves only
                // when the other coordinate is known. For example, typing 45.2 with lng -93.1 puts
                // the marker at (45.2, -93.1) with the camera at zoom 15.
                setupEditTextListeners(latitudeEditTextView, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        rainGauge!!.update(hashMapOf("lat" to value))

                        if (rainGauge!!.lng != null) {
                            updateMarker(value, rainGauge!!.lng!!)
                        }
                    }
                })
                setupEditTextListeners(longitudeEditTextView, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        rainGauge!!.update(hashMapOf("lng" to value))

                        if (rainGauge!!.lat != null) {
                            updateMarker(rainGauge!!.lat!!, value)
                        }
                    }
                })

                // The switch toggles between the read-only location text and the coordinate
                // editors.
                val locationEditSwitch = findViewById<SwitchCompat>(R.id.location_edit_switch)
                if (!addRainGauge) {
                    locationEditSwitch.setOnClickListener {
                        if (locationEditSwitch.isChecked) {
                            locationTextView.visibility = View.GONE
                            locationEditLayout.visibility = View.VISIBLE
                        } else {
                            locationTextView.visibility = View.VISIBLE
                            locationEditLayout.visibility = View.GONE

                            // Clearing focus fires the coordinate focus listeners, which commit
                            // any typed value before the text below is refreshed from the gauge.
                            latitudeEditTextView.clearFocus()
                            longitudeEditTextView.clearFocus()

                            locationTextView.text = rainGauge!!.locationString()
                        }
                    }
                } else {
                    // In add mode the switch is hidden; showMap opens the editors directly.
                    locationEditSwitch.visibility = View.GONE
                }
            } else {
                nameEditTextView.isEnabled = false
                nameEditTextView.setTextColor(Color.DKGRAY)
            }

            val chartTextView = findViewById<TextView>(R.id.rain_chart_text_view)
            chartTextView.setOnClickListener {
                // The chart gets the adapter's records as they are at the moment of the click.
                val chartDialog = RainChartDialogFragment.newInstance(rainGauge, adapter.getRecords())
                chartDialog.show(supportFragmentManager, "dialog")
            }
        }

        recyclerView = findViewById(R.id.rainfall_history_list)
        if (recyclerView != null) {
            recyclerView!!.layoutManager = LinearLayoutManager(this)
            recyclerView!!.adapter = adapter
        }

        setupActionBar()
    }

    override fun onStop() {
        super.onStop()

        // Dropping focus here lets the name listener commit an unsaved edit before the activity
        // stops.
        if (activeField != null) {
            activeField!!.clearFocus()
        }

        // Pairs with the append calls in onStart, so listeners are not stacked on each restart.
        removeAllFirebaseObservers()
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback!!)
        }
    }

    override fun onDestroy() {
        // Forwards destruction to the map view before the activity itself is torn down.
        findViewById<FsMapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    /**
     * Replaces the marker with one at the given point and centres the camera on it at zoom 15. It
     * expects onMapReady to have set map already.
     */
    private fun updateMarker(lat: Double, lng: Double) {
        if (marker != null) {
            marker!!.remove()
        }

        val builder = LatLngBounds.Builder()
        val latLng = LatLng(lat, lng)
        val options = MarkerOptions().position(latLng)
        builder.include(options.position)
        marker = map!!.addMarker(options)

        val zoom = CameraUpdateFactory.newLatLngZoom(latLng, 15.0f)
        map!!.moveCamera(zoom)
    }

    /**
     * Called from onCreate for a gauge with a stored location, and from the location callbacks
     * when the gauge has none or is being added. It first reveals the map and opens the editors
     * when needed. Then it fills in a missing location from the current marker, or else from
     * userLocation, or shows a warning. Last, once a location exists, it resumes the map and asks
     * for it.
     */
    fun showMap() {
        val mapView = findViewById<FsMapView>(R.id.map_view)
        val locationEditSwitch = findViewById<SwitchCompat>(R.id.location_edit_switch)

        findViewById<ProgressBar>(R.id.map_view_progress_bar).visibility = View.GONE

        if (!addRainGauge) {
            if (!rainGauge!!.hasLocation()) {
                findViewById<LinearLayout>(R.id.location_edit_layout).visibility = View.VISIBLE
                locationEditSwitch.isChecked = true
            }
        } else {
            findViewById<LinearLayout>(R.id.location_edit_layout).visibility = View.VISIBLE
            locationEditSwitch.isChecked = true
        }

        mapView.visibility = View.VISIBLE

        // The current marker takes precedence over the device location as the source of a missing
        // location.
        if (!rainGauge!!.hasLocation()) {
            if (marker != null) {
                rainGauge!!.update(hashMapOf("lat" to marker!!.position.latitude, "lng" to marker!!.position.longitude))
                locationEditSwitch.isEnabled = true
            } else {
                if (userLocation == null) {
                    // With no device location, the user is warned. Pressing OK disables the edit
                    // switch, and the map stays unrequested because the gauge still has no
                    // location.
                    val dialogBuilder = AlertDialog.Builder(this)
                    dialogBuilder.setTitle("Warning")
                    dialogBuilder.setMessage("Location Services are required by this App to show your current position.\n\nIf you do not allow this service then you cannot set the rain gauge location.")
                    dialogBuilder.setPositiveButton("OK") { dialog, _ ->
                        locationEditSwitch.isEnabled = false
                        dialog.dismiss()
                    }
                    val dialog = dialogBuilder.create()
                    dialog.show()
                } else {
                    // Seeds the gauge with the device position and shows it in both fields, for
                    // example lat -33.86 and lng 151.21.
                    rainGauge!!.update(hashMapOf("lat" to userLocation!!.latitude, "lng" to userLocation!!.longitude))
                    locationEditSwitch.isEnabled = true

                    val latitudeEditTextView = findViewById<EditText>(R.id.rain_gauge_latitude_edit_text)
                    latitudeEditTextView.setText(rainGauge!!.lat!!.toString())

                    val longitudeEditTextView = findViewById<EditText>(R.id.rain_gauge_longitude_edit_text)
                    longitudeEditTextView.setText(rainGauge!!.lng!!.toString())
                }
            }
        }

        if (rainGauge!!.hasLocation()) {
            // A gauge opened with a stored location stays read-only (switch off). A gauge that got
            // its location here has the switch on, so map taps can move it.
            locationEditSwitch.isChecked = !hasLocation

            mapView.onResume()
            // The map is requested only once; onMapReady sets map, so later calls only resume the
            // view.
            if (map == null) {
                mapView.getMapAsync(this)
            }
        }
    }

    /**
     * Clears the location on the gauge object and hides every location view. The progress bar
     * stays visible until showMap hides it.
     */
    private fun hideMap() {
        rainGauge!!.clearLocation()
        findViewById<TextView>(R.id.location_text_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.location_edit_layout).visibility = View.GONE
        findViewById<FsMapView>(R.id.map_view).visibility = View.GONE
        findViewById<ProgressBar>(R.id.map_view_progress_bar).visibility = View.VISIBLE
    }

    /**
     * Commits on IME Done or on focus loss. Empty text is ignored, so a name cannot be cleared
     * this way. The comparison is against the last committed value, starting with the text at setup.
     */
    private fun setupEditTextListeners(list: EditText, initialText: String, listener: OnEditTextStringValueChange?) {
        var committedText = initialText
        // Returning false leaves the action unconsumed, so the default Done handling still runs.
        list.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = v as EditText
                if (editText.text.isNotEmpty()) {
                    val value = editText.text.toString()
                    if (value != committedText && listener != null) {
                        listener.onValueChangeListener(value)
                        committedText = value
                    }
                }
            }
            false
        }
        list.setOnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            if (!hasFocus) {
                // Losing focus ends the active-field tracking that onStop relies on.
                activeField = null
                if (editText.text.isNotEmpty()) {
                    val value = editText.text.toString()
                    if (value != committedText && listener != null) {
                        listener.onValueChangeListener(value)
                        committedText = value
                    }
                }
            } else {
                activeField = editText
            }
        }
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false for an existing gauge means no options menu is shown; only add mode
        // offers Done.
        if (addRainGauge) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    interface OnListInteractionListener {
        fun onListInteractionListener(record: RainRecord)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up navigation simply finishes; the item still passes to the superclass.
        if (id == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        if (locationEnabled) {
            // The device location is fetched again on every start, as long as providers were on at
            // creation.
            getUserLocation()
        }

        if (!addRainGauge) {
            // Because onStop detached the listeners, the child listener will deliver all matching
            // records again on attach. Clearing first avoids duplicates.
            adapter.clearRecords()

            // Records for the subscription are filtered by gaugeId equal to this gauge's id, so
            // only its rainfall is listed.
            val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/rainRecords")

            val childListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                    // Each event builds a RainRecord from the snapshot's key and data. The adapter
                    // then adds, updates or removes it.
                    val item = RainRecord(dataSnapshot.key!!, dataSnapshot)
                    adapter.addRecord(item)
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                    val item = RainRecord(dataSnapshot.key!!, dataSnapshot)
                    adapter.updateRecord(item)
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    val item = RainRecord(dataSnapshot.key!!, dataSnapshot)
                    adapter.removeRecord(item)
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) = Unit
                override fun onCancelled(databaseError: DatabaseError) = Unit
            }

            ref.orderByChild("gaugeId").equalTo(rainGauge!!.id).addChildEventListener(childListener)
            appendChildFirebaseObserver(ref, childListener)

            // Firebase raises the value event for a query after its child events. So on the first
            // onDataChange the adapter already holds every initial record. Later data changes fire
            // it again, and the list is then re-sorted.
            val valueListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    initialLoad = false
                    checkInitialLoadComplete()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // On cancellation the spinner stops and the database error message is shown
                    // briefly.
                    findViewById<ProgressBar>(R.id.rainfall_progress_bar).visibility = View.GONE
                    Toast.makeText(this@RainGaugeDetailActivity, databaseError.message, Toast.LENGTH_SHORT).show()
                }
            }

            ref.orderByChild("gaugeId").equalTo(rainGauge!!.id).addValueEventListener(valueListener)
            appendValueFirebaseObserver(ref, valueListener)
        } else {
            // Add mode has no history, so the whole history and chart area is hidden.
            findViewById<ProgressBar>(R.id.rainfall_progress_bar).visibility = View.GONE
            findViewById<TextView>(R.id.rainfall_no_history_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rainfall_history_list).visibility = View.GONE
            findViewById<LinearLayout>(R.id.rain_chart_view).visibility = View.GONE
        }
    }

    /**
     * Does nothing while initialLoad is set. After that, it shows either the no-history text or
     * the sorted list with the chart.
     */
    private fun checkInitialLoadComplete() {
        if (initialLoad) return

        if (adapter.itemCount == 0) {
            findViewById<ProgressBar>(R.id.rainfall_progress_bar).visibility = View.GONE
            findViewById<TextView>(R.id.rainfall_no_history_text_view).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rainfall_history_list).visibility = View.GONE
            findViewById<LinearLayout>(R.id.rain_chart_view).visibility = View.GONE
        } else {
            // The child listener adds records in arrival order, so the list is sorted and fully
            // redrawn here.
            adapter.sortItems()
            adapter.notifyDataSetChanged()

            findViewById<ProgressBar>(R.id.rainfall_progress_bar).visibility = View.GONE
            findViewById<TextView>(R.id.rainfall_no_history_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rainfall_history_list).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.rain_chart_view).visibility = View.VISIBLE
        }
    }

    /**
     * Validates the name. It then writes the new gauge under a freshly pushed key and closes the
     * screen without waiting for the write to finish.
     */
    fun doneAction(item: MenuItem) {
        val editTextView = findViewById<EditText>(R.id.rain_gauge_name_edit_text)
        if (editTextView.text.isEmpty()) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("Error")
            dialogBuilder.setMessage("The rain gauge name was not specified")
            dialogBuilder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            val dialog = dialogBuilder.create()
            dialog.show()
        } else {
            // push().key only creates a new unique child key; nothing is written until
            // updateChildren.
            val gaugeKey = db.child("subscribers/" + GeneralHelper.subscription.id + "/rainGauges").push().key

            val values = hashMapOf<String, Any>("name" to editTextView.text.toString())

            // Coordinates are stored only as a pair. A gauge with just one of lat or lng is saved
            // with its name alone.
            if (rainGauge!!.lat != null && rainGauge!!.lng != null) {
                values["lat"] = rainGauge!!.lat!!
                values["lng"] = rainGauge!!.lng!!
            }

            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/" + GeneralHelper.subscription.id + "/rainGauges/" + gaugeKey] = values
            // A single multi-path update writes the whole gauge object at its new key.
            db.updateChildren(childUpdates)

            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked: any result whose first entry is granted retries
        // getUserLocation.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation()
        }
    }

    private fun getUserLocation() {
        // Without fine location permission, it only asks for it. onRequestPermissionsResult calls
        // back into this method if permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 51)
        } else {

            // A cached last location is used when there is one. When it is null, updates at
            // one-second, high-accuracy intervals are requested instead.
            val locTask = fusedLocationClient.lastLocation
            locTask.addOnSuccessListener {
                if (it == null) {
                    // No cached location, so ask for a fresh one
                    val locationRequest = LocationRequest().apply {
                        interval = 1000
                        fastestInterval = 1000
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    }

                    if (locationCallback == null) {
                        locationCallback = object : LocationCallback() {
                            override fun onLocationResult(result: LocationResult) {
                                super.onLocationResult(result)

                                val locations = result.locations
                                if (locations.isNotEmpty()) {
                                    // The callback unregisters itself after the first non-empty
                                    // result, so it acts as a one-off fix.
                                    fusedLocationClient.removeLocationUpdates(locationCallback!!)
                                    userLocation = locations[0]
                                    // The map is refilled only in add mode or when the gauge still
                                    // has no location, so a stored location is never replaced by
                                    // the device position.
                                    if (addRainGauge || !rainGauge!!.hasLocation()) {
                                        showMap()
                                    }
                                }
                            }
                        }
                    }

                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
                } else {
                    userLocation = it
                    if (addRainGauge || !rainGauge!!.hasLocation()) {
                        showMap()
                    }
                }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            // Uses the hybrid type, which shows imagery with labels.
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID

            // Once the tiles load, the marker is placed at the gauge's location. showMap only
            // requests the map after that location exists.
            map!!.setOnMapLoadedCallback {
                val builder = LatLngBounds.Builder()
                val latLng = LatLng(rainGauge!!.lat!!, rainGauge!!.lng!!)
                val options = MarkerOptions().position(latLng)
                builder.include(options.position)
                marker = map!!.addMarker(options)

                val zoom = CameraUpdateFactory.newLatLngZoom(latLng, 15.0f)
                map!!.moveCamera(zoom)
            }

            map!!.setOnMapClickListener {
                // A stored location can only be moved while the edit switch is on
                if (!hasLocation || findViewById<SwitchCompat>(R.id.location_edit_switch).isChecked) {

                    if (marker != null) {
                        marker!!.remove()
                    }

                    val builder = LatLngBounds.Builder()
                    val options = MarkerOptions().position(it)
                    builder.include(options.position)
                    marker = map!!.addMarker(options)

                    // A tap writes both coordinates in one update and replaces the marker at the
                    // tapped point.
                    rainGauge!!.update(hashMapOf("lat" to options.position.latitude,"lng" to options.position.longitude))

                    // setText fires neither the Done nor the focus listener, so these fields show
                    // the point without writing it a second time.
                    findViewById<EditText>(R.id.rain_gauge_latitude_edit_text).setText(options.position.latitude.toString())
                    findViewById<EditText>(R.id.rain_gauge_longitude_edit_text).setText(options.position.longitude.toString())

                }
            }
        } catch (throwable: Throwable) {
        }
    }

    /**
     * Receives parsed coordinate values from the numeric field listeners.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Receives committed text from the string field listener.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Unlike the string variant, there is no unchanged-value check. Every Done or focus loss
     * writes the parsed value, when the text parses.
     */
    private fun setupEditTextListeners(list: EditText, listener: OnEditTextValueChange?) {
        list.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = v as EditText
                if (editText.text.isNotEmpty()) {
                    // Text that does not parse is ignored and left in the field. For example
                    // "12.5" writes 12.5, while "12,5" or a lone "-" gives null and nothing is
                    // written.
                    val value = editText.text.toString().toDoubleOrNull()
                    if (value != null && listener != null) {
                        listener.onValueChangeListener(value)
                    }
                }
            }
            false
        }
        list.setOnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            // Unlike the string variant, this listener does not track activeField, so onStop does
            // not force a coordinate commit.
            if (!hasFocus) {
                if (editText.text.isNotEmpty()) {
                    val value = editText.text.toString().toDoubleOrNull()
                    if (value != null && listener != null) {
                        listener.onValueChangeListener(value)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Key under which callers pass the RainGauge parcelable in the intent extras.
         */
        const val ARG_RAIN_GAUGE = "rain_gauge_id"

    }

}
