/*
 * Shows one silo of a farm for viewing, editing or adding, with a map of its location and a list
 * of completed jobs linked to it. onCreate reads the farm id and an optional parcelable Silo from
 * the intent. When no silo is passed, the screen switches to add mode: a blank Silo is filled in
 * and doneAction pushes it as a new child under the farm's silos. Field listeners, the status
 * dialog, the cultivar callback and map clicks write changes through silo.update, or set
 * cultivarId directly. onStart fetches the device location and attaches Firebase listeners that
 * feed the history adapter. onStop removes location updates and clears focus so that a pending
 * edit is committed.
 */
package com.milenia.farmsimple.assets.farms

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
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
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.SiloStatus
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

/**
 * Lint's NotifyDataSetChanged check is silenced for the whole class, which covers the full refresh
 * in checkInitialLoadComplete.
 */
@SuppressLint("NotifyDataSetChanged")
class SiloDetailActivity : BaseActivity(), OnMapReadyCallback, SelectCultivarDialogFragment.OnCultivarChangedListener {
    /**
     * History rows. Tapping a row whose payload is a Job opens JobDetailActivity with that job and
     * read_only set to true. Tapping any other row type does nothing.
     */
    private var adapter =
        AssetHistoryRecyclerViewAdapter(object : EquipmentDetailActivity.OnListInteractionListener {
            override fun onListInteractionListener(item: AssetHistoryObj) {
                if(item.obj is Job) {
                    val intent = Intent(this@SiloDetailActivity, JobDetailActivity::class.java)
                    intent.putExtra("job", item.obj as Job)
                    intent.putExtra("read_only", true)
                    startActivity(intent)
                }
            }
        })

    /**
     * Assigned in onCreate, before onStart or onStop can use it in getUserLocation or to remove
     * updates.
     */
    internal lateinit var fusedLocationClient : FusedLocationProviderClient

    /**
     * Root database reference, obtained in init so it exists before onCreate. Every path in this
     * screen is built from it.
     */
    private var db: DatabaseReference
    private var farmId: String = ""
    /**
     * True when the intent carried no silo. It selects add mode for the title, the hidden history,
     * the Done menu and the empty-field rules.
     */
    private var addSilo = false
    private var silo: Silo? = null
    /**
     * Whether the silo had coordinates when the screen opened. Map clicks and the edit switch
     * depend on this value, not on the silo's current location.
     */
    private var hasLocation = false
    private var map: GoogleMap? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Current pin on the map. showMap reuses its position when the switch is turned back on.
     */
    private var marker: Marker? = null
    /**
     * Field that currently has focus, so onStop can clear focus and trigger the commit in the
     * focus listener.
     */
    private var activeField: EditText? = null
    /**
     * Last device fix from getUserLocation. It stays null until one arrives, and while it is null
     * showMap cannot place a silo that has no coordinates.
     */
    internal var userLocation: Location? = null
    /**
     * False when neither the GPS nor the network provider is on during onCreate. onStart then
     * skips getUserLocation.
     */
    private var locationEnabled = true
    /**
     * One-shot callback created lazily in getUserLocation. onStop unregisters it.
     */
    internal var locationCallback: LocationCallback? = null

    init {
        db = FirebaseDatabase.getInstance().reference
    }

    /**
     * Builds the form from the silo, then sets the map state, wires the editors (or disables them)
     * and attaches the history list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_silo_detail)

        // Determine if the user has location services enabled at the OS level.
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The providers are checked only here, so turning location on later does not change
        // locationEnabled for this activity instance.
        if(!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            locationEnabled = false
            Toast.makeText(this, "Enable location services for accurate data", Toast.LENGTH_SHORT).show()
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Get the selected/newly created silo.
        farmId = intent.extras!!.getString(ARG_FARM_ID) ?: ""
        silo = intent.extras!!.getParcelable(ARG_ITEM_ID)
        // No parcelable silo means add mode: a fresh Silo is edited, and the history header, empty
        // text and list are hidden.
        if (silo == null) {
            silo = Silo()
            addSilo = true
            setActivityTitle("Add Silo")
            findViewById<LinearLayout>(R.id.silo_job_history_header).visibility = View.GONE
            findViewById<TextView>(R.id.silo_no_history_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.silo_job_history_list).visibility = View.GONE
        } else {
            setActivityTitle("Silo")
        }

        // Set widget information.
        if (silo != null) {
            val nameEditText = findViewById<EditText>(R.id.silo_name_edit_text)
            nameEditText.setText(silo!!.name)
            // The label names the configured silo units, so the number typed below is read in
            // those units.
            findViewById<TextView>(R.id.silo_capacity_label_text_view).text =
                "CAPACITY (" + GeneralHelper.general.siloUnits().string() + ")"
            val capacityEditText = findViewById<EditText>(R.id.silo_capacity_edit_text)
            val cultivarTextView = findViewById<TextView>(R.id.silo_cultivar_text_view)
            val statusTextView = findViewById<TextView>(R.id.silo_status_text_view)
            val locationSwitch = findViewById<SwitchCompat>(R.id.location_switch)
            val notesEditText = findViewById<EditText>(R.id.silo_notes_edit_text)
            // An empty note is shown as grey placeholder text: the none string for users with User
            // permissions, otherwise the notes_empty_message prompt, which the focus listener
            // swaps out.
            if (silo!!.notes.isEmpty()) {
                if (GeneralHelper.user.permissions() == FsUserPermissions.User) {
                    notesEditText.setText(getString(R.string.none))
                } else {
                    notesEditText.setText(getString(R.string.notes_empty_message))
                }
                notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
            } else {
                notesEditText.setText(silo!!.notes)
            }
            // Capacity converted into the configured silo units and rounded, e.g. 1234.6 becomes
            // "1235". It also becomes the starting lastValue of the capacity listener.
            val netCapacity =
                silo!!.convertCapacity(GeneralHelper.general
                    .siloUnits()).roundToInt().toString()
            if (!addSilo) {
                capacityEditText.setText(netCapacity)
                // When no cultivar in the list matches the silo, the label falls back to the
                // select prompt.
                val cultivar = GeneralHelper.getSiloCultivar(silo!!, Cultivar.getCultivars(true, false))
                if(cultivar != null) {
                    cultivarTextView.text = cultivar.name
                } else {
                    cultivarTextView.text = getString(R.string.select)
                }
                statusTextView.text = silo!!.status().string()
            } else {
                capacityEditText.setText("")
                cultivarTextView.text = getString(R.string.select)
                statusTextView.text = "Normal"
            }

            // Determine if we have a lat/lng stored.
            val mapView = findViewById<FsMapView>(R.id.map_view)
            // The MapView must receive onCreate with the saved state before showMap calls onResume
            // and getMapAsync on it.
            mapView.onCreate(savedInstanceState)
            // The switch starts checked only when the silo already stores coordinates.
            if (silo!!.hasLocation()) {
                hasLocation = true
                locationSwitch.isChecked = true
                showMap()
            } else {
                hasLocation = false
                locationSwitch.isChecked = false
                hideMap()
            }
            // Without assets enabled, every control is disabled and greyed, so the silo is
            // read-only here.
            if(GeneralHelper.user.assetsEnabled()) {
                // Name and capacity pass a descriptor and are therefore required. Notes pass null,
                // so clearing them is saved as an empty string.
                setupEditTextListeners(
                    nameEditText, EditTextType.String, "name", silo!!.name, "name"
                )
                setupEditTextListeners(
                    capacityEditText, EditTextType.Decimal, "capacity",
                    netCapacity, "capacity"
                )
                setupEditTextListeners(notesEditText, EditTextType.String, "notes", silo!!.notes, null)
                // The dialog receives the current silo and reports the choice back through
                // onCultivarChanged.
                cultivarTextView.setOnClickListener {
                    val dialog = SelectCultivarDialogFragment()
                    dialog.silo = silo!!
                    dialog.show(supportFragmentManager, "dialog")
                }
                statusTextView.setOnClickListener {
                    selectSiloStatus()
                }
                locationSwitch.isEnabled = true
                // Turning the switch on tries to set a location (see showMap). Turning it off
                // clears the silo's location through hideMap.
                locationSwitch.setOnClickListener {
                    if (locationSwitch.isChecked) {
                        showMap()
                    } else {
                        hideMap()
                    }
                }
            } else {
                nameEditText.isEnabled = false
                nameEditText.setTextColor(Color.DKGRAY)
                capacityEditText.isEnabled = false
                capacityEditText.setTextColor(Color.DKGRAY)
                cultivarTextView.isEnabled = false
                cultivarTextView.setTextColor(Color.DKGRAY)
                statusTextView.isEnabled = false
                statusTextView.setTextColor(Color.DKGRAY)
                notesEditText.isEnabled = false
                notesEditText.setTextColor(Color.DKGRAY)
                locationSwitch.isEnabled = false
            }
        }
        recyclerView = findViewById(R.id.silo_job_history_list)
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }

        // Set up the ActionBar
        setupActionBar()
    }

    /**
     * Removing the callback stops a pending one-shot request. Clearing focus fires the focus
     * listener, so an edit in progress is saved when the activity stops.
     */
    override fun onStop() {
        super.onStop()
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        activeField?.clearFocus()
    }

    override fun onDestroy() {
        // The map view is torn down before the activity's own onDestroy runs.
        findViewById<FsMapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    /**
     * If the silo has no coordinates, they are taken from the existing marker first, then from the
     * last device fix. With neither, a warning dialog turns the switch back off and the map stays
     * hidden. Once the silo has a location, the map is shown, and a GoogleMap is requested only
     * while map is still null, because onMapReady stores it.
     */
    private fun showMap() {
        if (! silo!!.hasLocation()) {
            if (marker != null) {
                silo!!.update(hashMapOf("lat" to marker!!.position.latitude, "lng" to marker!!.position.longitude))
            } else if (userLocation == null) {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.run {
                    setTitle("Warning")
                    setMessage("Location Services are required by this App to show your current position.\n\nIf you do not allow this service then you cannot set the silo location.")
                    setPositiveButton("OK") { dialog, _ ->
                        findViewById<SwitchCompat>(R.id.location_switch).isChecked = false
                        dialog.dismiss()
                    }
                }
                dialogBuilder.create().show()
            } else {
                silo!!.update(hashMapOf("lat" to userLocation!!.latitude, "lng" to userLocation!!.longitude))
            }
        }
        if (silo!!.hasLocation()) {
            val editSwitch = findViewById<SwitchCompat>(R.id.location_edit_switch)
            // The edit switch appears only for silos that had a location on opening. It starts
            // unchecked, so map clicks are ignored until the user checks it.
            if (hasLocation) {
                editSwitch.visibility = View.VISIBLE
                editSwitch.isChecked = false
            } else {
                editSwitch.visibility = View.GONE
            }
            findViewById<TextView>(R.id.map_not_specified_text_view).visibility = View.GONE
            val mapView = findViewById<FsMapView>(R.id.map_view)
            mapView.visibility = View.VISIBLE
            // Resumed on every show, which pairs with the onStop call in hideMap.
            mapView.onResume()
            if (map == null) {
                mapView.getMapAsync(this)
            }
        }
    }

    /**
     * Clears the silo's coordinates, hides the map and stops its view. The not-specified text is
     * shown only for existing silos.
     */
    private fun hideMap() {
        silo!!.clearLocation()
        if (! addSilo) {
            findViewById<TextView>(R.id.map_not_specified_text_view).visibility = View.VISIBLE
        }
        findViewById<SwitchCompat>(R.id.location_edit_switch).visibility = View.GONE
        val mapView = findViewById<FsMapView>(R.id.map_view)
        mapView.visibility = View.GONE
        mapView.onStop()
    }

    /**
     * Commits an edit on IME Done or on focus loss. key is the field name passed to silo.update,
     * and previousValue is the value captured at setup. A non-null descriptor marks a required
     * field: emptying it on an existing silo restores the last saved value and shows a toast. In
     * add mode an empty field is left as is, so doneAction can report it.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        editTextType: EditTextType,
        key: String,
        previousValue: String,
        descriptor: String?
    ) {

        // Shared by both listeners below: the last committed text, used to skip unchanged writes
        // and to restore a required field.
        var lastValue = previousValue

        /** Add 'Editor' action listener. */
        editText.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            // Only the Done action is handled. Other IME actions return false, so the default
            // behaviour runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val newTextValue = v as EditText
                if ((newTextValue.text.isEmpty() || (editTextType == EditTextType.Decimal && newTextValue.text.toString() == ".")) && descriptor != null) {
                    if (! addSilo) {
                        newTextValue.setText(lastValue)
                        Toast.makeText(
                            applicationContext, "The silo $descriptor must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if (newTextValue.text.length > 0) {

                    // Set the new value.
                    if (newTextValue.text.toString() != lastValue) {
                        // Decimal input is rounded and saved together with the ordinal of the
                        // current silo units, e.g. "12.5" is stored as 13.
                        when (editTextType) {
                            EditTextType.String -> {
                                silo!!.update(hashMapOf(key to newTextValue.text.toString()))
                            }
                            EditTextType.Decimal -> {
                                silo!!.update(
                                    hashMapOf(
                                        key to newTextValue.text.toString().toDouble().roundToInt(),
                                        "units" to GeneralHelper.general.siloUnits().ordinal
                                    )
                                )
                            }
                            else -> {}
                        }
                        // Updated only after a write, so pressing Done again with the same text
                        // sends nothing.
                        lastValue = newTextValue.text.toString()
                    }
                    // Any non-empty value marks the action as handled, even when nothing changed.
                    // A rejected empty required field returns false.
                    handled = true
                }
            }
            handled
        }

        /** Add focus action listener. */
        editText.setOnFocusChangeListener { v, hasFocus ->
            val newTextValue = v as EditText
            // Losing focus applies the same required-field rule as Done, but an empty optional
            // field is still committed here.
            if (! hasFocus) {
                activeField = null

                // Did we lose the focus? If so then action the change - if required, otherwise revert.
                if ((newTextValue.text.isEmpty() || (editTextType == EditTextType.Decimal && newTextValue.text.toString() == ".")) && descriptor != null) {
                    if (! addSilo) {
                        newTextValue.setText(lastValue)
                        Toast.makeText(
                            applicationContext, "The silo $descriptor must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {

                    // Set the new value.
                    if (newTextValue.text.toString() != lastValue) {
                        when (editTextType) {
                            EditTextType.String -> {
                                silo!!.update(hashMapOf(key to newTextValue.text.toString()))
                            }
                            EditTextType.Decimal -> {
                                silo!!.update(
                                    hashMapOf(
                                        key to newTextValue.text.toString().toDouble().roundToInt(),
                                        "units" to GeneralHelper.general.siloUnits().ordinal
                                    )
                                )
                            }
                            else -> {}
                        }
                        lastValue = newTextValue.text.toString()
                    }
                    // After saving, an empty note gets its grey placeholder back. Focus gain
                    // clears the placeholder before editing, so it is never compared or saved as a
                    // note.
                    if (key.equals("notes") && silo!!.notes.isEmpty()) {
                        newTextValue.setText(getString(R.string.notes_empty_message))
                        newTextValue.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                // Focus gain records the field. For an empty note, it also removes the placeholder
                // and restores black text for typing.
                activeField = newTextValue
                if (key.equals("notes") && silo!!.notes.isEmpty()) {
                    newTextValue.setText("")
                    newTextValue.setTextColor(Color.BLACK)
                }
            }
        }
    }


    /** Display a dialog to update the status attribute of the silo. */
    private fun selectSiloStatus() {
        // The array order sets the dialog rows. statusId starts at the index of the current
        // status, e.g. 2 for Treated, and stays 0 (Normal) if no entry matches.
        val statuss = arrayOf(SiloStatus.Normal, SiloStatus.Seed, SiloStatus.Treated,
            SiloStatus.TreatedSeed, SiloStatus.Contaminated, SiloStatus.Archived)
        val statusLabels = ArrayList<String>()
        var statusId = 0
        for (i in 0 until statuss.size) {
            if (statuss[i] == silo!!.status()) {
                statusId = i
            }
            statusLabels.add(statuss[i].string())
        }
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.run {
            setTitle("Silo Status")
            // Tapping a row only moves statusId. Nothing is saved until OK is pressed.
            setSingleChoiceItems(statusLabels.toArray(arrayOfNulls<CharSequence>(statusLabels.size)), statusId) { dialog, which -> statusId = which }
            setPositiveButton("OK") { dialog, _ ->
                silo!!.update(hashMapOf("status" to statuss[statusId].ordinal))
                findViewById<TextView>(R.id.silo_status_text_view).text = silo!!.status().string()
                dialog.dismiss()
            }
            setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        }
        dialogBuilder.create().show()
    }


    /** Set up the [ActionBar]. */
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The Done menu appears only in add mode. Returning false for existing silos shows no options
     * menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (addSilo) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    /**
     * The up arrow closes the screen. Add-mode input is written only by doneAction, so it is not
     * saved on this path.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    interface OnListInteractionListener {
        fun onListInteractionListener(job: Job)
    }

    /**
     * Runs on every start, so the adapter is emptied before the listeners are attached again.
     * Location is requested only when providers were on at onCreate.
     */
    override fun onStart() {
        super.onStart()
        if(locationEnabled) {
            getUserLocation()
        }
        if (!addSilo) {

            // Set up observers.
            adapter.clearItems()
            // Jobs are stored under the subscription rather than the farm, and the two queries
            // below filter them to this silo.
            val jobsReference =
                db.child("subscribers/${GeneralHelper.subscription.id}/jobs")

           // Only completed jobs become history rows, dated by their completion date. Changes,
           // removals and cancellations are ignored.
           val jobsListener = object : ChildEventListener {

                override fun onChildAdded(
                    dataSnapshot: DataSnapshot,
                    previousChildKey: String?
                ) {
                    // A child snapshot always has a key, so the !! holds for these events.
                    val key = dataSnapshot.key!!
                    val job = Job(key, dataSnapshot)
                    if (job.status() == JobStatus.Completed) {
                        val item = AssetHistoryObj().apply {
                            type = AssetHistoryType.Job
                            date = job.completedDate
                            description = job.description
                            obj = job
                        }
                        adapter.addItem(item)
                        // Once the initial load has finished, each arriving job redraws the list.
                        checkInitialLoadComplete()
                    }
                }
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {}
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}
                override fun onCancelled(databaseError: DatabaseError) {}
            }

            // First query: jobs whose categoryId equals this silo's id.
            jobsReference
                .orderByChild("categoryId")
                .equalTo(silo!!.id)
                .addChildEventListener(jobsListener)
            appendChildFirebaseObserver(jobsReference, jobsListener)

            // Second query: jobs whose categoryLinks entry for this silo sorts at or after true in
            // Firebase ordering, so links set to true match and links set to false do not.
            jobsReference
                .orderByChild("categoryLinks/${silo!!.id}")
                .startAt(true)
                .addChildEventListener(jobsListener)
            appendChildFirebaseObserver(jobsReference, jobsListener)

            // Ends the loading state on the first value event of the link query, whether the read
            // succeeds or is cancelled.
            val jobsValueListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    initialLoad = false
                    checkInitialLoadComplete()
                }
                override fun onCancelled(error: DatabaseError) {
                    initialLoad = false
                    checkInitialLoadComplete()
                }
            }
            jobsReference
                .orderByChild("categoryLinks/${silo!!.id}")
                .startAt(true)
                .addValueEventListener(jobsValueListener)
            appendValueFirebaseObserver(jobsReference, jobsValueListener)
        } else {
            // A new silo has no history, so the progress bar, empty text and list are all hidden.
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
            findViewById<TextView>(R.id.silo_no_history_text_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.silo_job_history_list).visibility = View.GONE
        }
    }

    /**
     * Does nothing while initialLoad is still true. Afterwards it shows either the empty-history
     * text or the list, refreshing the whole adapter.
     */
    private fun checkInitialLoadComplete() {
        if (! initialLoad) {
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
            if (adapter.itemCount == 0) {
                findViewById<TextView>(R.id.silo_no_history_text_view).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.silo_job_history_list).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.silo_no_history_text_view).visibility = View.GONE
                findViewById<RecyclerView>(R.id.silo_job_history_list).visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Checks name, capacity and cultivar in that order and stops at the first missing one with an
     * error dialog. When all three are present, it builds a new record from the field text, taking
     * only cultivarId and the coordinates from silo, and writes it under a freshly pushed key.
     */
    fun doneAction(item: MenuItem) {
        val nameEditText = findViewById<EditText>(R.id.silo_name_edit_text)
        val capacityEditText = findViewById<EditText>(R.id.silo_capacity_edit_text)
        if (nameEditText.text.isEmpty()) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.run {
                setTitle("Error")
                setMessage("The silo name was not specified")
                setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            }
            dialogBuilder.create().show()
        } else if (capacityEditText.text.isEmpty() || capacityEditText.text.toString() == ".") {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.run {
                setTitle("Error")
                setMessage("The silo capacity was not specified")
                setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            }
            dialogBuilder.create().show()
        } else if (silo!!.cultivarId.isEmpty()) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.run {
                setTitle("Error")
                setMessage("The silo cultivar was not specified")
                setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            }
            dialogBuilder.create().show()
        } else {

            /** Write the new object. */
            val notesEditText = findViewById<EditText>(R.id.silo_notes_edit_text)
            // Notes stay empty when the field shows only the placeholder prompt.
            var notes = ""
            if (notesEditText.text.length > 0) {
                if(notesEditText.text.toString() != getString(R.string.notes_empty_message)) {
                    notes = notesEditText.text.toString()
                }
            }

            // Create a post.
            val postValues = hashMapOf(
                "name" to nameEditText.text.toString(),
                "capacity" to capacityEditText.text.toString().toDouble().roundToInt(),
                "cultivarId" to silo!!.cultivarId,
                "units" to GeneralHelper.general.siloUnits().ordinal,
                "notes" to notes
            )
            // Coordinates are added only when silo.hasLocation() is true, and both are then read
            // with !!.
            if (silo!!.hasLocation()) {
                postValues["lat"] = silo!!.lat!!
                postValues["lng"] = silo!!.lng!!
            }

            // Write the set of changes to Firebase.
            val key = db.child("subscribers/${GeneralHelper.subscription.id}/farms/$farmId/silos")
                .push().key
            val update = hashMapOf<String,Any>()
            update["subscribers/${GeneralHelper.subscription.id}/farms/$farmId/silos/$key"] = postValues
            db.updateChildren(update)

            // finish runs right after the write is issued, without waiting for it to complete.
            finish()
        }
    }

    /**
     * Called by SelectCultivarDialogFragment. Only the in-memory cultivarId changes here, and the
     * label shows the select prompt if no cultivar matches the new id.
     */
    override fun onCultivarChanged(cultivarId: String) {
        silo!!.cultivarId = cultivarId
        val cultivarTextView = findViewById<TextView>(R.id.silo_cultivar_text_view)
        val cultivar = GeneralHelper.getSiloCultivar(silo!!, Cultivar.getCultivars(true, false))
        if(cultivar != null) {
            cultivarTextView.text = cultivar.name
        } else {
            cultivarTextView.text = getString(R.string.select)
        }
    }

    /**
     * A granted first result retries getUserLocation. The request code is not checked, and a
     * denial leaves userLocation null, so showMap shows its warning.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation()
        }
    }

    /**
     * Without fine-location permission, it asks for it with request code 51 and returns; the
     * answer comes back through onRequestPermissionsResult. With permission, it uses the last
     * known fix, or, when that is null, requests high-accuracy updates every second and keeps only
     * the first one.
     */
    private fun getUserLocation() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                51
            )
        } else {
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                // Got last known location. In some rare situations this can be null.
                if (location == null) {
                    val locationRequest = LocationRequest()
                    locationRequest.interval = 1000
                    locationRequest.fastestInterval = 1000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    // The callback is created once and reused, so onStop removes the same instance
                    // that was registered.
                    if(locationCallback == null) {
                        locationCallback = object: LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                super.onLocationResult(locationResult)
                                val locationList = locationResult.locations
                                // Removing itself first makes this a one-shot request. The first
                                // delivered location is kept in userLocation.
                                fusedLocationClient.removeLocationUpdates(locationCallback!!)
                                userLocation = locationList[0]
                            }
                        }
                    }
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!,
                        Looper.getMainLooper())
                } else {
                    userLocation = location
                }
            }
        }
    }

    /**
     * Sets the map to hybrid and, once tiles have loaded, places a pin on the silo's coordinates
     * at zoom 18. Map clicks move the pin and write its position to the silo, unless the silo had
     * a location on opening and the edit switch is off.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID

            // Wait until the map is loaded, so that we can add stuff to it.
            map!!.setOnMapLoadedCallback {

                // Where are we going?
                val builder = LatLngBounds.Builder()
                // showMap requests the map only after the silo has coordinates, so lat and lng are
                // read with !! here.
                val centre = LatLng(silo!!.lat!!,silo!!.lng!!)
                val marker = MarkerOptions().position(centre)
                builder.include(marker.position)
                this.marker = map!!.addMarker(marker)
                val cu = CameraUpdateFactory.newLatLngZoom(centre, 18f)
                map!!.moveCamera(cu)
            }

            // Set the click listener.
            map!!.setOnMapClickListener { point: LatLng ->
                if (hasLocation && ! findViewById<SwitchCompat>(R.id.location_edit_switch).isChecked) {
                    return@setOnMapClickListener
                }
                // The old pin is removed first, so the map shows a single marker that matches the
                // silo's saved position.
                if (marker != null) {
                    marker!!.remove()
                }
                val builder = LatLngBounds.Builder()
                val markerOptions = MarkerOptions().position(point)
                builder.include(markerOptions.position)
                this.marker = map!!.addMarker(markerOptions)
                silo!!.update(hashMapOf("lat" to markerOptions.position.latitude,"lng" to markerOptions.position.longitude))
            }
        } catch (ise: Throwable) {
            // Map setup failures are ignored.
        }

    }

    /**
     * Intent extra keys: ARG_FARM_ID names the farm, and ARG_ITEM_ID carries the parcelable Silo,
     * which is absent in add mode.
     */
    companion object {
        const val ARG_FARM_ID = "farm_id"
        const val ARG_ITEM_ID = "item_id"
    }
}
