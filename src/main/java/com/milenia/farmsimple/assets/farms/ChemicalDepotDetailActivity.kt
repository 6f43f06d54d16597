/*
 * Shows one chemical depot and lets the user edit it. If the intent carries no depot, it builds a
 * new blank one to add instead. onCreate fills the name, notes and location controls, and wires
 * edit listeners only when the user has assets enabled. Committed text edits go to
 * ChemicalDepot.update, and in add mode the done action writes a new record under the
 * subscription's chemicalDepots path. The user's position comes from the fused location client,
 * started in onStart and stopped in onStop; showMap turns that position, or a tapped marker, into
 * the depot's lat/lng before the map is fetched asynchronously and onMapReady pins it.
 */
package com.milenia.farmsimple.assets.farms

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper.Factory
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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * An activity representing a single chemical depot.
 */
class ChemicalDepotDetailActivity : BaseActivity(),
    OnMapReadyCallback {

    /**
     * Root reference of the default Firebase database; doneAction writes new depots beneath it.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Farm id taken from the intent, or empty when the extra is absent; it is copied into any new
     * depot record.
     */
    private var farmId: String = ""

    /**
     * Never null after onCreate, because a blank ChemicalDepot is created when no parcel was
     * passed.
     */
    private var chemicalDepot: ChemicalDepot? = null
    /**
     * True only when the intent had no depot; it selects the title, the done menu, and whether the
     * required-field toasts and the "not specified" text are shown.
     */
    private var addChemicalDepot = false

    /**
     * Set false when neither the GPS nor the network provider was on at creation, so onStart skips
     * the location lookup.
     */
    private var locationEnabled = true

    /**
     * Set in onMapReady; while null, showMap asks the map view for the map.
     */
    private var map: GoogleMap? = null
    /**
     * Pin currently on the map, replaced on each accepted tap; showMap reads its position when the
     * depot has no coordinates.
     */
    private var marker: Marker? = null
    /**
     * Records whether the depot had coordinates when the screen opened; it decides whether the
     * edit switch appears and whether map taps need that switch checked.
     */
    private var hasLocation = false

    /**
     * The focused text field; onStop clears its focus so the focus-loss listener saves pending
     * text.
     */
    private var activeField: EditText? = null

    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Latest device fix; stays null until lastLocation or the update callback delivers one.
     */
    internal var userLocation: Location? = null
    /**
     * Created once and reused, so the callback removed in onStop is the same object that was
     * registered.
     */
    internal var locationCallback: LocationCallback? = null

    interface OnListInteractionListener {
        fun onListInteractionListener(job: Job)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chemical_depot_detail)

        // When both providers are off, the user is warned and no location lookup is made at start.
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER ) ) {

            locationEnabled = false

            Toast.makeText(this, "Enable location services for accurate data",
                Toast.LENGTH_SHORT).show()
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Both extras come from the same bundle, which must be present for the activity to start.
        farmId = intent.extras!!.getString(ARG_FARM_ID) ?: ""

        // A missing parcel under ARG_ITEM_ID switches the screen into add mode.
        chemicalDepot = intent.extras!!.getParcelable(
			ARG_ITEM_ID)

        if (chemicalDepot == null) {
            chemicalDepot =
				ChemicalDepot()
			addChemicalDepot = true
			setActivityTitle("Add Chemical Depot")
        } else {
            setActivityTitle("Chemical Depot")
        }

        val nameEditText = findViewById<EditText>(R.id.name_edit_text)
        nameEditText.setText(chemicalDepot?.name)

        val locationSwitch = findViewById<SwitchCompat>(R.id.location_switch)

        val notesEditText = findViewById<EditText>(R.id.notes_edit_text)
        // Empty notes show grey placeholder text: the "empty" message for editors and "none" for
        // read-only users. The focus listener and doneAction both treat the placeholder as no
        // notes.
        if (chemicalDepot?.notes?.length == 0) {
            if (Factory.getUser().assetsEnabled()) {
                notesEditText.setText(getString(R.string.notes_empty_message))
            } else {
                notesEditText.setText(getString(R.string.none))
            }
            notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
        } else {
            notesEditText.setText(chemicalDepot?.notes)
        }

        // The map view needs onCreate before showMap can call onResume or getMapAsync on it.
        findViewById<FsMapView>(R.id.map_view).onCreate(savedInstanceState)

        // The switch starts in step with whether the depot has coordinates; for a depot without
        // them, hideMap only clears and hides.
        if (chemicalDepot?.hasLocation() == true) {
            hasLocation = true
            locationSwitch.isChecked = true
            showMap()
        } else {
            hasLocation = false
            locationSwitch.isChecked = false
            hideMap()
        }

        if (Factory.getUser().assetsEnabled()) {
            // A non-null descriptor makes the name required; notes pass null and may be left
            // empty.
            setupEditTextListeners(
				nameEditText,
				EditTextType.String,
                "name",
                chemicalDepot!!.name,
                "name"
            )

            setupEditTextListeners(notesEditText, EditTextType.String, "notes",
                chemicalDepot!!.notes,null)

            locationSwitch.isEnabled = true
            // A click listener, unlike a checked-change listener, does not fire when isChecked is
            // set in code, so the programmatic changes in onCreate and the warning dialog do not
            // re-enter showMap or hideMap.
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
            notesEditText.isEnabled = false
			notesEditText.setTextColor(Color.DKGRAY)
            locationSwitch.isEnabled = false
        }

        // Show the Up button in the action bar.
        setupActionBar()
    }

    override fun onStop() {
        super.onStop()
        // Stops any pending location updates, then drops focus so an edited field saves through
        // its focus listener.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
		if( activeField != null ) {
			activeField?.clearFocus()
		}
    }

    override fun onDestroy() {
        // Forwards the destroy lifecycle to the map view before the activity goes away.
        findViewById<FsMapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    private fun showMap() {
        // Coordinates are chosen in order: keep existing ones, else take the tapped marker, else
        // the user's fix. With no fix, a warning is shown and nothing is set, so the map stays
        // hidden.
        if (chemicalDepot?.lat != null && chemicalDepot?.lng != null) {
			// Location already set
		} else if (marker != null) {
            // User pressed map
            chemicalDepot?.update(
                hashMapOf<String, Any?>("lat" to marker?.position?.latitude!!,
                    "lng" to marker?.position?.longitude!!
                )
            )
        } else if (userLocation == null) {
            var builder = AlertDialog.Builder(this)
            builder.setTitle("Warning")
            builder.setMessage("Location Services are required by this App to show your current position.\n\nIf you do not allow this service then you cannot set the chemical depot location.")

            // Pressing OK unchecks the switch in code; that does not fire the click listener, so
            // hideMap is not called.
            builder.setPositiveButton("OK",
                DialogInterface.OnClickListener { dialog, which ->
                    findViewById<SwitchCompat>(R.id.location_switch).isChecked =
                        false
                    dialog.dismiss()
                })
            var alert = builder.create()
            alert.show()
        } else {
            chemicalDepot?.update(
                hashMapOf<String, Any?>("lat" to userLocation?.latitude!!,
                    "lng" to userLocation?.longitude!!
                )
			)
        }

        if (chemicalDepot?.hasLocation() == true) {
            val editMapLocationSwitch =
                findViewById<SwitchCompat>(R.id.location_edit_switch)
            // The edit switch appears only for depots that already had a location, and starts
            // unchecked so map taps are ignored until the user turns it on.
            if (hasLocation) {
				editMapLocationSwitch.visibility = View.VISIBLE
                editMapLocationSwitch.isChecked = false
            } else {
                editMapLocationSwitch.visibility = View.GONE
            }
            findViewById<TextView>(R.id.map_not_specified_text_view).visibility =
                View.GONE
            val mapView = findViewById<FsMapView>(R.id.map_view)
            mapView.visibility = View.VISIBLE
            // Resumed each time the map is shown, pairing with the onStop call in hideMap.
            mapView.onResume()
            // The map is requested only once; onMapReady keeps it for later calls.
            if (map == null) {
                mapView.getMapAsync(this)
            }
        }
    }

    private fun hideMap() {
        // The depot's location is cleared on the model, and the map view is hidden and stopped.
        chemicalDepot?.clearLocation()
        if (!addChemicalDepot) {
            findViewById<TextView>(R.id.map_not_specified_text_view).visibility =
                View.VISIBLE
        }
		findViewById<SwitchCompat>(R.id.location_edit_switch).visibility = View.GONE
		findViewById<FsMapView>(R.id.map_view).apply {
            visibility = View.GONE
            onStop()
        }

    }

    /**
     * A non-null descriptor marks the field as required. savedValue starts as currentValue and
     * follows each save, so later comparisons are against the last saved value.
     */
    private fun setupEditTextListeners(
        editText: EditText, type: EditTextType, key: String,
        currentValue: String, descriptor: String?
    ) {
        var savedValue = currentValue
        // On Done, an empty required field gets the last saved value back, with a toast for
        // existing depots. Changed non-empty text is saved, but only the String type is written.
        // An empty optional field is not saved here; the focus-loss path saves it.
        editText.setOnEditorActionListener listener@{ v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editTextView = v as EditText

                if (editTextView.text.isEmpty() && descriptor != null) {
                    if (!addChemicalDepot) {
                        editTextView.setText(savedValue)
                        Toast.makeText(
                            applicationContext, "The chemical depot " + descriptor + " must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Returning false lets the default Done handling still run.
                    return@listener false
                } else if (editTextView.text.isNotEmpty()) {
                    if (editTextView.text.toString() != savedValue) {
                        when (type) {
                            EditTextType.String -> {
                                chemicalDepot!!.update(hashMapOf(key to editTextView.text.toString()))
                            }
                            else -> {}
                        }
                        savedValue = editTextView.text.toString()
                    }
                    return@listener true
                } else {
                    return@listener false
                }
            } else {
                false
            }
        }

        // Losing focus follows the same save rule, but it also saves an emptied optional field.
        // For example, notes "abc" cleared to "" are written as "", and the grey placeholder then
        // returns. Gaining focus clears that placeholder and turns the text black, so the user
        // types into a blank field.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val editTextView = view as EditText
            if (!hasFocus) {
                activeField = null
                if (editTextView.text.isEmpty() && descriptor != null) {
                    if (!addChemicalDepot) {
                        editTextView.setText(savedValue)
                        Toast.makeText(applicationContext, "The chemical depot " + descriptor + " must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // Comparing with savedValue avoids repeat writes: focusing empty notes and
                    // leaving them gives "" against "", so nothing is updated.
                    if (editTextView.text.toString() != savedValue) {
                        when (type) {
                            EditTextType.String -> {
                                chemicalDepot!!.update(hashMapOf(key to editTextView.text.toString()))
                            }
                            else -> {}
                        }
                        savedValue = editTextView.text.toString()
                    }

                    if (key == "notes") {
                        if (chemicalDepot?.notes?.length == 0) {
                            editTextView.setText(getString(R.string.notes_empty_message))
                            editTextView.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            } else {
                activeField = editTextView
                if (key == "notes") {
                    if (chemicalDepot?.notes?.length == 0) {
                        editTextView.setText("")
                        editTextView.setTextColor(Color.argb(255, 0, 0, 0))
                    }
                }
            }
        }
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The done menu appears only in add mode; existing depots are edited field by field
        // instead.
        if (addChemicalDepot) {
			menuInflater.inflate(R.menu.main_done, menu)
			return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen; a new depot is written only through doneAction.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so a fix is fetched again after the activity returns from the
        // background.
        if (locationEnabled) getUserLocation()
    }

    fun doneAction(item: MenuItem) {
        val nameEditText = findViewById<EditText>(R.id.name_edit_text)

        // A missing name keeps the screen open with an error dialog and writes nothing.
        if (nameEditText.text.isEmpty()) {
            var builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The chemical depot name was not specified")

            builder.setPositiveButton("OK",
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
            var alert = builder.create()
            alert.show()

            return
        }

        val notesEditText = findViewById<EditText>(R.id.notes_edit_text)
        // Placeholder text counts as empty notes, so it is never stored.
        val notes = if (
			notesEditText.text.isNotEmpty() &&
			notesEditText.text.toString() != getString(R.string.notes_empty_message)
		) {
			notesEditText.text.toString()
        } else ""

        // push().key generates a new unique child key on the client, without writing anything yet.
        val itemId = db.child("subscribers/${Factory.getSubscription().id}/chemicalDepots")
			.push().key

        val newChemicalDepot = hashMapOf<String, Any>(
            "name" to nameEditText.text.toString(),
            "farmId" to farmId,
            "notes" to notes
        )

        // Lat and lng are added only when the depot has a location.
        if (chemicalDepot?.hasLocation() == true) {
            newChemicalDepot["lat"] = chemicalDepot?.lat!!
            newChemicalDepot["lng"] = chemicalDepot?.lng!!
        }

        // A single-path update writes the whole record at the new key; the activity finishes right
        // away without waiting for the write.
        val childUpdates = hashMapOf(
					"subscribers/${Factory.getSubscription().id}/chemicalDepots/$itemId" to
							newChemicalDepot
        )

        db.updateChildren(childUpdates)

        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions:
    Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked, since only fine location is requested. On grant, the
        // lookup runs again.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation()
        }
    }

    private fun getUserLocation() {
        // Without permission, a request is made, and the result comes back through
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted. Request for access to location services
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 51)
        } else {
            var groundsLocationTask = fusedLocationClient.lastLocation

            // The last known location may be null. In that case high-accuracy updates are
            // requested every second, and the callback removes itself after the first result, so
            // it acts as a one-shot fix.
            groundsLocationTask!!.addOnSuccessListener { location: Location? ->
                // Got last known location. In some rare situations this can be null.
                if (location == null) {

                    val locationRequest = LocationRequest()
                    locationRequest.interval = 1000
                    locationRequest.fastestInterval = 1000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    if (locationCallback == null) {
                        locationCallback = object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                super.onLocationResult(locationResult)

                                var locationList = locationResult.locations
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

	override fun onMapReady(googleMap: GoogleMap) {
		try {
			map = googleMap

			// Hybrid map; once tiles load, the depot's stored coordinates are pinned and the
			// camera zooms to level 18.
			map?.mapType = GoogleMap.MAP_TYPE_HYBRID
			map?.setOnMapLoadedCallback {
				val builder = LatLngBounds.Builder()
				val location =
					LatLng( chemicalDepot?.lat!!, chemicalDepot?.lng!! )
				val markerOptions = MarkerOptions();
				markerOptions.position(location);
				builder.include(markerOptions.position)
				marker = map?.addMarker(markerOptions)

				val cu = CameraUpdateFactory.newLatLngZoom(location, 18.0f)
				map?.moveCamera(cu)
			}

			// User pressed map
			googleMap.setOnMapClickListener {
				// For depots that opened with a location, taps move the pin only while the edit
				// switch is checked; new depots accept any tap. Each accepted tap replaces the
				// marker and writes its lat/lng to the depot.
				if (hasLocation) {
					if (!findViewById<SwitchCompat>(R.id.location_edit_switch).isChecked) {
						// Do nothing
						return@setOnMapClickListener
					}
				}

				marker?.remove()
				val builder = LatLngBounds.Builder()
				val markerOptions = MarkerOptions()
				markerOptions.position(it)
				builder.include(markerOptions.position)
				marker = map?.addMarker(markerOptions)
				chemicalDepot?.update(
						hashMapOf<String, Any?>("lat" to markerOptions.position.latitude,
								"lng" to markerOptions.position.longitude
						)
				)
			}
		} catch (e: Throwable) {
			// Map setup errors are ignored
		}
	}

	/**
	 * Intent extra keys: the depot parcel and the owning farm id.
	 */
	companion object {
		const val ARG_ITEM_ID = "item_id"
		const val ARG_FARM_ID = "farm_id"
	}
}
