/*
 * Shows one farm fuel tank for viewing and editing, or a blank form for adding one when no tank
 * arrives in the intent. onCreate fills the views from the parceled FuelTank and wires listeners
 * that pass each changed field to fuelTank.update. In add mode, doneAction checks the name,
 * capacity and type, then writes a new record under the farm's fuelTanks path. A location switch
 * shows or hides a map. Its marker comes from the stored coordinates, a tapped point or the device
 * position fetched by getUserLocation. onStart fills the history list with completed jobs linked
 * to the tank, and checkInitialLoadComplete chooses between the progress bar, the empty text and
 * the list.
 */
package com.milenia.farmsimple.assets.farms

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import com.milenia.farmsimple.assets.AssetHistoryRecyclerViewAdapter
import com.milenia.farmsimple.assets.equipment.EquipmentDetailActivity
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.models.assets.AssetHistoryObj
import com.milenia.farmsimple.models.assets.AssetHistoryType
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.FuelTankStatus
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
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
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlin.math.roundToInt

class FuelTankDetailActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Intent extra keys. The farm key holds a String, while the item key holds a parcelable
     * FuelTank, not an id string.
     */
    companion object {
        const val ARG_FARM_ID = "farm_id"
        const val ARG_ITEM_ID = "item_id"
    }

    // default to the GPS being enabled
    private var locationEnabled = true;
    /**
     * Records whether the tank had stored coordinates when the screen opened. It decides whether
     * the edit switch is offered and whether map taps may move the marker without that switch.
     */
    private var hasLocation = false;

    /**
     * Null only before onCreate runs. onCreate replaces a missing extra with a fresh FuelTank, so
     * later code uses !! on it.
     */
    private var fuelTank: FuelTank? = null;

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var farmId: String = ""
    /**
     * True when the screen was opened without a tank. This selects the Done menu, the blank type
     * and capacity, the hidden history, and the lenient handling of empty fields.
     */
    private var addFuelTank = false
    /**
     * Set only by confirming the fuel type dialog. doneAction refuses to create a tank until this
     * is true.
     */
    private var typeSet = false

    /**
     * The text field that currently has focus, so onStop can clear its focus and make its focus
     * listener save any pending edit.
     */
    private var activeField: EditText? = null

    private var recyclerView: RecyclerView? = null
    /**
     * Tapping a history row opens JobDetailActivity as read-only, and only when the row wraps a
     * Job. Other rows ignore the tap.
     */
    private val adapter = AssetHistoryRecyclerViewAdapter(object : EquipmentDetailActivity.OnListInteractionListener {
        override fun onListInteractionListener(item: AssetHistoryObj) {
            if (item.obj is Job) {
                val intent = Intent(this@FuelTankDetailActivity, JobDetailActivity::class.java)
                intent.putExtra("job", item.obj as Job)
                intent.putExtra("read_only", true)
                startActivity(intent)
            }
        }
    })

    /**
     * Set by onMapReady. showMap calls getMapAsync only while this is still null, so the ready
     * callback is requested once.
     */
    private var map: GoogleMap? = null

    /**
     * The single marker on the map. It is replaced on each permitted tap, and showMap reuses its
     * position when the tank has no coordinates.
     */
    private var marker: Marker? = null

    //-- Location specific vars --//
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Filled asynchronously by getUserLocation, from the cached last location or the first fresh
     * fix. It may still be null when showMap needs it.
     */
    var userLocation: Location? = null
    /**
     * Created once and reused, so onStop can remove the same callback instance that
     * getUserLocation registered.
     */
    var locationCallback: LocationCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fuel_tank_detail)

        // Checks providers only, not permission. If both are disabled, the user is told and
        // location fetching is skipped for the whole session.
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = false
            Toast.makeText(this, "Enable location services for accurate data", Toast.LENGTH_SHORT).show()
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The launching intent must carry extras, or the !! throws. A missing farm id becomes an
        // empty string, which doneAction later puts into the database path.
        farmId = intent.extras!!.getString(ARG_FARM_ID) ?: ""
        // No tank in the extras means add mode, handled just below.
        fuelTank = intent.extras!!.getParcelable(ARG_ITEM_ID)

        val recyclerView = findViewById<RecyclerView>(R.id.fuel_tank_job_history_list)

        if (fuelTank == null) {
            // new fuel tank
            fuelTank = FuelTank()
            addFuelTank = true
            typeSet = false

            setActivityTitle("Add Fuel Tank")

            // hide the job history components
            findViewById<LinearLayout>(R.id.fuel_tank_job_history_header).visibility = View.GONE
            findViewById<TextView>(R.id.fuel_tank_no_history_text_view).visibility = View.GONE
            recyclerView.visibility = View.GONE
        } else {
            setActivityTitle("Fuel Tank")
        }

        fuelTank?.let { fuelTank ->
            // name
            val fuelTankNameEditText = findViewById<EditText>(R.id.fuel_tank_name_edit_text)
            fuelTankNameEditText.setText(fuelTank.name)

            // The capacity label names the unit from fuelUnits(), so the number the user types is
            // in that unit.
            val capacityUnitLabel = "CAPACITY (${GeneralHelper.general.fuelUnits().string()})"
            findViewById<TextView>(R.id.fuel_tank_capacity_label_text_view).text = capacityUnitLabel

            // The stored capacity is converted into the display unit and rounded to a whole
            // number, so 1234.6 would show as "1235". This string is also the baseline the
            // capacity listeners compare against.
            val capacityValueString = fuelTank.convertCapacity(GeneralHelper.general.fuelUnits()).roundToInt().toString()

            val fuelTankCapacityEditText = findViewById<EditText>(R.id.fuel_tank_capacity_edit_text)

            val typeTextView = findViewById<TextView>(R.id.fuel_tank_type_text_view)
            val statusTextView = findViewById<TextView>(R.id.fuel_tank_status_text_view)
            val locationSwitch = findViewById<SwitchCompat>(R.id.location_switch)

            // An existing tank shows its capacity and type. A new tank starts with an empty
            // capacity and a select prompt for the type, because its type counts as unset until
            // typeSet is true.
            if(!addFuelTank) {
                // capacity
                fuelTankCapacityEditText.setText(capacityValueString)

                // type
                typeTextView.text = fuelTank.type().string()
            }
            else {
                fuelTankCapacityEditText.setText("")
                typeTextView.setText(R.string.select)
            }

            // status
            statusTextView.text = fuelTank.status().string()

            // set up the map
            val mapView = findViewById<FsMapView>(R.id.map_view)
            // The map view gets its onCreate here, before showMap may call onResume and
            // getMapAsync on the same view.
            mapView.onCreate(savedInstanceState)

            // The switch state mirrors whether coordinates exist. For a tank without them, hideMap
            // also runs clearLocation, which leaves it without a location.
            if(fuelTank.hasLocation()) {
                hasLocation = true
                locationSwitch.isChecked = true
                showMap()
            }
            else {
                hasLocation = false
                locationSwitch.isChecked = false
                hideMap()
            }

            // if the user is read-only then disable the text fields
            if(GeneralHelper.user.assetsEnabled()) {
                setupEditTextListeners(fuelTankNameEditText, EditTextType.String, "name", fuelTank.name, "name")
                // Capacity is passed as Decimal, so the listeners round it to an integer and also
                // save the current units ordinal alongside it.
                setupEditTextListeners(fuelTankCapacityEditText, EditTextType.Decimal, "capacity", capacityValueString, "capacity")

                typeTextView.setOnClickListener {
                    selectFuelType()
                }

                statusTextView.setOnClickListener {
                    selectFuelTankStatus()
                }

                locationSwitch.isEnabled = true
                // The click listener fires only on user taps, not when code sets isChecked.
                // Turning the switch off runs hideMap, which clears the tank's coordinates.
                locationSwitch.setOnClickListener {
                    if(locationSwitch.isChecked) {
                        showMap()
                    }
                    else {
                        hideMap()
                    }
                }
            } else {
                // disable
                fuelTankNameEditText.isEnabled = false
                fuelTankNameEditText.setTextColor(Color.DKGRAY)

                fuelTankCapacityEditText.isEnabled = false
                fuelTankCapacityEditText.setTextColor(Color.DKGRAY)

                typeTextView.isEnabled = false
                typeTextView.setTextColor(Color.DKGRAY)

                statusTextView.isEnabled = false
                statusTextView.setTextColor(Color.DKGRAY)

                locationSwitch.isEnabled = false
            }
        }

        this.recyclerView = recyclerView
        this.recyclerView?.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }

        setupActionBar()
    }

    override fun onStop() {
        super.onStop()
        // Stops any pending one-shot location request when the screen is no longer visible.
        // getUserLocation registers a new one on the next start.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }

        // Clearing focus triggers the focus listener, which saves an edit the user typed but never
        // confirmed with Done.
        activeField?.clearFocus()
    }

    override fun onDestroy() {
        // The map view gets its onDestroy before the activity's own teardown.
        findViewById<FsMapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    private fun showMap() {
        fuelTank?.let { fuelTank ->
            if(fuelTank.lat == null || fuelTank.lng == null) {
                if (this.marker != null) {
                    // update the fuel tank with the current marker location
                    fuelTank.update(hashMapOf("lat" to marker!!.position.latitude, "lng" to marker!!.position.longitude))
                } else if (userLocation == null) {
                    // no location known yet, so the location can't be set
                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle("Warning")
                    dialog.setMessage("Location Services are required by this App to show your current position.\n\nIf you do not allow this service then you cannot set the fuel tank location.")
                    // OK only unchecks the switch. Setting isChecked from code does not fire its
                    // click listener, so hideMap is not run and the map stays as it was.
                    dialog.setPositiveButton("OK") { dialogInterface: DialogInterface, i: Int ->
                        findViewById<SwitchCompat>(R.id.location_switch).isChecked = false
                        dialogInterface.dismiss()
                    }
                    dialog.create().show()
                } else {
                    // update the fuel tank with the user location
                    fuelTank.update(hashMapOf("lat" to userLocation!!.latitude, "lng" to userLocation!!.longitude))
                }
            }

            // The map is revealed only if the tank now reports a location, so the warning path
            // above leaves it hidden.
            if(fuelTank.hasLocation()) {
                val editLocationSwitch = findViewById<SwitchCompat>(R.id.location_edit_switch)
                // The edit switch appears only for a tank that had stored coordinates. It starts
                // off, so map taps cannot move an existing location by accident.
                if(hasLocation) {
                    editLocationSwitch.visibility = View.VISIBLE
                    editLocationSwitch.isChecked = false
                }
                else {
                    editLocationSwitch.visibility = View.GONE
                }
                findViewById<TextView>(R.id.map_not_specified_text_view).visibility = View.GONE

                val mapView = findViewById<FsMapView>(R.id.map_view)
                mapView.visibility = View.VISIBLE
                // Resumed on every show because hideMap calls onStop on the same view.
                mapView.onResume()

                if(map == null) {
                    mapView.getMapAsync(this)
                }
            }
        }
    }

    private fun hideMap() {
        // Hiding the map deletes the tank's coordinates, which is how the user removes a location.
        fuelTank?.clearLocation()

        // The "not specified" hint is shown only for existing tanks. New tanks just hide the map.
        if(!addFuelTank) {
            findViewById<TextView>(R.id.map_not_specified_text_view).visibility = View.VISIBLE
        }

        findViewById<SwitchCompat>(R.id.location_edit_switch).visibility = View.GONE

        val mapView = findViewById<FsMapView>(R.id.map_view)
        mapView.visibility = View.GONE
        mapView.onStop()
    }

    /**
     * Both the Done key and losing focus save the field when its text differs from the last saved
     * value. An empty field on an existing tank is put back to that value with a toast. On a new
     * tank it is left empty for doneAction to reject.
     */
    private fun setupEditTextListeners(editText: EditText, type: EditTextType, key: String, currentValue: String, descriptor: String?) {
        // Each field keeps its own last saved text in this closure. It is updated after every
        // save, so repeating Done or focus changes with the same text does nothing.
        var savedValue = currentValue
        // keyboard done pressed
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = v as EditText

                // A lone "." counts as empty for decimals because it cannot be parsed as a number.
                // An existing tank reverts to savedValue, while a new tank keeps the empty field
                // for doneAction to reject.
                if ((editText.text.length == 0 || (type == EditTextType.Decimal && editText.text.toString() == ".")) && descriptor != null) {
                    if (!addFuelTank) {
                        editText.setText(savedValue)
                        Toast.makeText(
                            applicationContext,
                            "The fuel tank $descriptor must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if (editText.text.length > 0) {
                    if (editText.text.toString() != savedValue) {
                        when (type) {
                            EditTextType.String -> {
                                // save the modified fuel tank value
                                fuelTank!!.update(hashMapOf(key to editText.text.toString()))
                            }

                            EditTextType.Decimal -> {
                                // save the modified fuel tank value
                                fuelTank!!.update(hashMapOf(key to editText.text.toString().toDouble().roundToInt(), "units" to GeneralHelper.general.fuelUnits().ordinal))
                            }

                            else -> {}
                        }
                        savedValue = editText.text.toString()
                    }

                    // Done is consumed only when the field has text. An empty field falls through
                    // to false, and the system's default Done handling runs.
                    return@setOnEditorActionListener true
                }
            }

            false
        }

        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            // Losing focus applies the same empty check and save rule as the Done key. Unlike
            // Done, it does not require non-empty text before comparing with savedValue.
            if (!hasFocus) {
                // remove the active text field
                activeField = null

                if ((editText.text.length == 0 || (type == EditTextType.Decimal && editText.text.toString() == ".")) && descriptor != null) {
                    if (!addFuelTank) {
                        editText.setText(savedValue)
                        Toast.makeText(
                            applicationContext,
                            "The fuel tank $descriptor must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    if (editText.text.toString() != savedValue) {
                        when (type) {
                            EditTextType.String -> {
                                // save the modified fuel tank value
                                fuelTank!!.update(hashMapOf(key to editText.text.toString()))
                            }

                            EditTextType.Decimal -> {
                                // save the modified fuel tank value
                                fuelTank!!.update(hashMapOf(key to editText.text.toString().toDouble().roundToInt(), "units" to GeneralHelper.general.fuelUnits().ordinal))
                            }

                            else -> {}
                        }
                        savedValue = editText.text.toString()
                    }
                }
            } else {
                // Remembered so onStop can force this field's save by clearing its focus.
                activeField = editText
            }
        }
    }

    private fun selectFuelType() {
        // Only these four types are offered. If the tank's current type is not among them, the
        // dialog preselects the first entry.
        val fuelTypes = arrayOf(FuelType.Diesel, FuelType.Unleaded, FuelType.Aviation, FuelType.AdBlue)
        val items = ArrayList<String>()

        var selectedItem = 0
        for(i in 0..fuelTypes.count() - 1) {
            if(fuelTypes[i] == fuelTank!!.type()) {
                selectedItem = i
            }
            items.add(fuelTypes[i].string())
        }

        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Fuel Type")
        // The placeholder array is exactly the list's size, so toArray copies every label into it
        // and no placeholder text is shown.
        dialog.setSingleChoiceItems(items.toArray(Array(items.size){"it = $it"}), selectedItem){ _, it ->
            selectedItem = it
        }
        dialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
            // save fuel tank value
            fuelTank!!.update(hashMapOf("type" to fuelTypes[selectedItem].ordinal))

            // update the text view
            val typeTextView = findViewById<TextView>(R.id.fuel_tank_type_text_view)
            typeTextView.text = fuelTank?.type()?.string()

            // This marks the type as chosen so doneAction can accept a new tank. Confirming the
            // preselected first entry also counts.
            typeSet = true

            dialogInterface.dismiss()
        }
        dialog.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        dialog.create().show()
    }

    private fun selectFuelTankStatus() {
        // Three statuses are offered. A status outside this list preselects the first entry,
        // Normal.
        val statusList = arrayOf(FuelTankStatus.Normal, FuelTankStatus.Contaminated, FuelTankStatus.Archived)
        val items = ArrayList<String>()

        var selectedItem = 0
        for(i in 0..statusList.count() - 1) {
            if(statusList[i] == fuelTank!!.status()) {
                selectedItem = i
            }
            items.add(statusList[i].string())
        }

        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Fuel Tank Status")
        dialog.setSingleChoiceItems(items.toArray(Array(items.size){"it = $it"}), selectedItem){ _, it ->
            selectedItem = it
        }
        dialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
            // save fuel tank value
            val status = statusList[selectedItem]
            // Saved as an ordinal like the type. The label is updated from the chosen enum, not
            // read back from the tank.
            fuelTank!!.update(hashMapOf("status" to status.ordinal))

            // update the text view
            findViewById<TextView>(R.id.fuel_tank_status_text_view).text = status.string()

            dialogInterface.dismiss()
        }
        dialog.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        dialog.create().show()
    }

    private fun setupActionBar() {
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(addFuelTank) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }

        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Up simply closes the screen. The event is still passed to the superclass afterwards.
            android.R.id.home ->
                // This ID represents the Home or Up button.
                finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        // The device location is fetched on every start, so it is ready before the user turns on
        // the location switch.
        if (locationEnabled) {
            getUserLocation()
        }

        // Job history is loaded only for existing tanks. New tanks have no id to match against.
        if(!addFuelTank) {
            // clear out history list
            adapter.clearItems()

            // add all of the jobs associated with the fuel tank
            val jobsQuery = db.child("subscribers/${GeneralHelper.subscription.id}/jobs")
            val jobsListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, p1: String?) {
                    // Every matching job is built from its snapshot, but only completed ones
                    // become history rows, dated by their completion date.
                    val job = Job(dataSnapshot.key!!, dataSnapshot)

                    if (job.status() == JobStatus.Completed) {
                        val item = AssetHistoryObj()
                        item.type = AssetHistoryType.Job
                        item.date = job.completedDate
                        item.description = job.description
                        item.obj = job

                        adapter.addItem(item)

                        checkInitialLoadComplete()
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, p1: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, p1: String?) {
                }
                override fun onCancelled(databaseError: DatabaseError) {
                }
            }

            // The first query matches jobs whose categoryId equals the tank's id. The second
            // matches jobs whose categoryLinks entry for the tank sorts at or after true. Both
            // feed the same child listener.
            jobsQuery.orderByChild("categoryId").equalTo(fuelTank!!.id).addChildEventListener(jobsListener)
            appendChildFirebaseObserver(jobsQuery, jobsListener)

            jobsQuery.orderByChild("categoryLinks/${fuelTank!!.id}").startAt(true).addChildEventListener(jobsListener)
            appendChildFirebaseObserver(jobsQuery, jobsListener)

            // initial load done
            val jobsValueListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    initialLoad = false
                    checkInitialLoadComplete()
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }

            jobsQuery.orderByChild("categoryLinks/${fuelTank!!.id}").startAt(true).addValueEventListener(jobsValueListener)
            appendValueFirebaseObserver(jobsQuery, jobsValueListener)
        }
        else {
            // hide the progress bar and list
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
            findViewById<TextView>(R.id.fuel_tank_no_history_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.fuel_tank_job_history_list).visibility = View.GONE
        }
    }

    private fun checkInitialLoadComplete() {
        // While initialLoad is true, completed jobs only collect in the adapter. Once it is false,
        // each call hides the progress bar and shows either the empty text or the refreshed list.
        if (!initialLoad) {
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
            if (adapter.itemCount == 0) {
                findViewById<TextView>(R.id.fuel_tank_no_history_text_view).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.fuel_tank_job_history_list).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.fuel_tank_no_history_text_view).visibility = View.GONE
                findViewById<RecyclerView>(R.id.fuel_tank_job_history_list).visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array means the request was interrupted. Only the first entry is
        // checked, since getUserLocation asks for a single permission.
        if (grantResults.size != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocation()
            }
        }
    }

    private fun getUserLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission, this only asks for it. onRequestPermissionsResult
            // calls back into this method once it is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 51)
        } else {
            val lastLocation = fusedLocationClient.lastLocation

            // A cached last location is used directly. When none exists, a high-accuracy request
            // with 1000 ms intervals is started instead.
            lastLocation.addOnSuccessListener { location: Location? ->
                if (location == null) {
                    val locationRequest = LocationRequest()
                    locationRequest.interval = 1000
                    locationRequest.fastestInterval = 1000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

                    if (locationCallback == null) {
                        locationCallback = object : LocationCallback() {
                            override fun onLocationResult(p0: LocationResult) {
                                super.onLocationResult(p0)

                                val locations = p0.locations

                                // The callback unregisters itself on the first result, making the
                                // request one-shot, then keeps the first location in the batch.
                                fusedLocationClient.removeLocationUpdates(locationCallback!!)

                                userLocation = locations[0]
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
     * Done button pressed to add fuel tank
     */
    @Suppress("UNUSED_PARAMETER")
    fun doneAction(item: MenuItem) {
        val fuelTankName = findViewById<EditText>(R.id.fuel_tank_name_edit_text)
        val capacity = findViewById<EditText>(R.id.fuel_tank_capacity_edit_text)

        // The checks run in order: name, then capacity (empty or a lone "."), then type. Only the
        // first failure is reported, and nothing is written.
        if(fuelTankName.text.length == 0) {
            // missing fuel tank name
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Error")
            dialog.setMessage("The fuel tank name was not specified")
            dialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }
            dialog.create().show()
        }
        else if(capacity.text.length == 0 || capacity.text.toString() == ".") {
            // missing capacity
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Error")
            dialog.setMessage("The fuel tank capacity was not specified")
            dialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }
            dialog.create().show()
        }
        else if(!typeSet) {
            // missing fuel type
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Error")
            dialog.setMessage("The fuel tank type was not specified")
            dialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }
            dialog.create().show()
        }
        else {
            // push() creates a new unique child key under the farm's fuelTanks node without
            // writing any data.
            val newId = db.child("subscribers/${GeneralHelper.subscription.id}/farms/${farmId}/fuelTanks").push().key

            // Capacity is rounded to an integer in the current units, and the unit ordinal is
            // stored next to it. The type comes from the tank, which the type dialog updated.
            val updates = hashMapOf<String, Any>("name" to fuelTankName.text.toString(),
                                                      "capacity" to capacity.text.toString().toDouble().roundToInt(),
                                                      "type" to fuelTank!!.type,
                                                      "units" to GeneralHelper.general.fuelUnits().ordinal
            )

            // Coordinates are added only when the tank has both, for example from a map tap or
            // showMap.
            fuelTank?.let { fuelTank ->
                if (fuelTank.hasLocation()) {
                    updates["lat"] = fuelTank.lat!!
                    updates["lng"] = fuelTank.lng!!
                }
            }

            val childUpdates = HashMap<String, Any>()
            // The whole record is written as one multi-path update at its full path. The screen
            // closes right away without waiting for the write to finish.
            childUpdates["subscribers/${GeneralHelper.subscription.id}/farms/${farmId}/fuelTanks/$newId"] = updates

            db.updateChildren(childUpdates)

            // close the view
            finish()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            // Stored so that showMap never requests the map again.
            map = googleMap

            // set map type
            googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

            googleMap.setOnMapLoadedCallback {
                val boundsBuilder = LatLngBounds.Builder()

                // If the tank has no coordinates when the map finishes loading, no marker is
                // placed and the camera is not moved.
                val position = LatLng(fuelTank?.lat ?: return@setOnMapLoadedCallback, fuelTank?.lng ?: return@setOnMapLoadedCallback)

                val markerOptions = MarkerOptions().position(position)
                boundsBuilder.include(markerOptions.position)
                marker = googleMap.addMarker(markerOptions)

                // The camera centres on the tank at zoom level 18.
                val cu = CameraUpdateFactory.newLatLngZoom(position, 18F)
                googleMap.moveCamera(cu)
            }

            // to assist in positioning the marker, but only when no location was set or the edit switch is on
            googleMap.setOnMapClickListener { point: LatLng ->
                if (!hasLocation || findViewById<SwitchCompat>(R.id.location_edit_switch).isChecked) {
                    if (marker != null) {
                        marker!!.remove()
                    }

                    val boundsBuilder = LatLngBounds.Builder()
                    val markerOptions = MarkerOptions().position(point)
                    boundsBuilder.include(markerOptions.position)
                    marker = googleMap.addMarker(markerOptions)

                    fuelTank!!.update(hashMapOf("lat" to markerOptions.position.latitude, "lng" to markerOptions.position.longitude))
                }
            }
        }
        catch(e: Throwable) {
            // ignored
        }
    }

    interface OnListInteractionListener {
        fun onListInteractionListener(job: Job)
    }
}
