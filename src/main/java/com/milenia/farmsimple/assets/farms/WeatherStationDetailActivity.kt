/*
 * Shows one weather station for a farm and, when the user may edit assets, lets them add or edit
 * it, choose a weather service provider, check the station's credentials with that provider and
 * save a new station. onCreate reads the station from the intent extras; when none is passed it
 * starts add mode with a blank station. refreshDisplay and setLayoutProvider then copy the shared
 * weatherStation object into the views, show or hide the map and list the station's nodes. Edits
 * come back through the field listeners, the provider dialog, the Davis lookup dialog or
 * verifyDevice, which queries the provider off the main thread and reports through the
 * beingValidated and deviceValidated LiveData pair. In add mode the done menu action checks the
 * fields and writes a new record under the subscription in Firebase, while the internal XML
 * helpers turn Porosity server replies into a session id, a node list and coordinates.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.exception.ApolloException
import com.apollographql.apollo3.network.okHttpClient
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.assets.PorosityNodeType
import com.milenia.farmsimple.models.assets.WeatherNode
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.milenia.farmsimple.paddockActivities.spraylog.QueryAuthInterceptor
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import java.net.URL
import java.util.Date

/**
 * Implements OnMapReadyCallback so that showMap can pass the activity itself to getMapAsync and
 * receive the map in onMapReady.
 */
class WeatherStationDetailActivity: BaseActivity(), OnMapReadyCallback {

    /**
     * Intent extra keys. ARG_ITEM_ID carries a parcelable WeatherStation and is absent in add
     * mode. ARG_FARM_ID carries the farm id that doneAction stores with a new record.
     */
    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_FARM_ID = "farm_id"
    }

    /**
     * Holds the EditText that currently has focus; the focus listener sets and clears it. onStop
     * and onDetachedFromWindow clear its focus so that its focus-loss handler runs and applies the
     * pending edit before the screen goes away.
     */
    private var activeField: EditText? = null
    /**
     * Stays null until onMapReady runs; showMap uses the null check to decide between requesting
     * the map and moving the existing marker.
     */
    private var map: GoogleMap? = null
    /**
     * Set in the map-loaded callback in onMapReady. showMap reads its position as fallback
     * coordinates and moves it when the station's location changes.
     */
    private var marker: Marker? = null
    /**
     * One adapter for the whole life of the screen; refreshDisplay clears and refills it on every
     * call instead of creating a new one.
     */
    private var adapter = WeatherStationNodesRecyclerViewAdapter()
    /**
     * Root reference of the default Firebase Realtime Database; doneAction writes new stations
     * beneath it.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Becomes "" when the extra is missing; doneAction copies it into the new record's farmId.
     */
    private var farmId = ""

    /**
     * Set in onCreate to the passed station or to a fresh WeatherStation, and every method below
     * reads it with !!, so it has to be set before any of them runs.
     */
    var weatherStation: WeatherStation? = null
    /**
     * True when no station was passed. In that mode required fields may be left empty while
     * typing, verification results are assigned straight to the station's fields instead of going
     * through update, and the done menu is shown.
     */
    var addWeatherStation = false
    /**
     * Output of parsePorosityWeatherStationData: that method resets both values to "" at the start
     * of each parse, then fills them from the id and name attributes of the DEVICE node.
     */
    var porosityDeviceId = ""
    var porosityDeviceName = ""
    /**
     * Mirrors weatherStation.hasLocation() as of the last refreshDisplay call.
     */
    private var hasLocation = true
    val beingValidated = MutableLiveData(false)           //  'true' while the device is being verified
    /**
     * Starts true, so a station passed in counts as verified. onCreate sets it to false in add
     * mode. Editing the location or device id, or changing provider, drops it back to false.
     */
    var deviceValidated = MutableLiveData(true)   //  'true' if device authentication information successfully verified

    /**
     * Disables the verify button while a check is running, so a second request cannot start until
     * beingValidated returns to false.
     */
    private val beingValidatedObserver = Observer<Boolean> { result ->
        findViewById<Button>(R.id.verify_device_button).isEnabled = !result
    }

    /**
     * LiveData calls this once with the current value when the activity starts, and again after
     * each change. On true it shows the verified state and calls refreshDisplay, so that fields a
     * background check filled in appear on screen. refreshDisplay also rewrites the date text, so
     * a verifiedDate of 0 still ends up as "No Verification Timestamp".
     */
    private val deviceValidatedObserver = Observer<Boolean> { result ->
        val verifyButton = findViewById<Button>(R.id.verify_device_button)
        val verificationDateText = findViewById<TextView>(R.id.verification_date_text_view)

        if (result) {
            verifyButton.text = "VERIFIED"
            verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
            verificationDateText.text = Factory.getShortDateTimeString(weatherStation!!.verifiedDate)
            refreshDisplay()
        } else {
            verifyButton.text = "VERIFY DEVICE"
            verifyButton.setCompoundDrawables(null, null, null, null)
            verificationDateText.text = "No Verification Timestamp"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather_station_detail)

        // The !! means the activity must be started with extras; a missing farm id becomes "".
        farmId = intent.extras!!.getString(ARG_FARM_ID) ?: ""

        // From API 33 the typed getParcelable overload is used; older releases only have the
        // untyped overload.
        weatherStation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.extras!!.getParcelable(ARG_ITEM_ID, WeatherStation::class.java)
        } else {
            intent.extras!!.getParcelable(ARG_ITEM_ID)
        }

        // No station was passed, so this is add mode: a blank station that starts unverified.
        if (weatherStation == null) {
            weatherStation = WeatherStation()
            addWeatherStation = true
            deviceValidated.value = false
            setActivityTitle("Add Weather Station")
        } else {
            setActivityTitle("Weather Station")
        }

        if (weatherStation != null) {
            val serviceProviderText = findViewById<TextView>(R.id.service_provider_text_view)
            val nameEditText = findViewById<EditText>(R.id.name_edit_text)
            val locationIdEditText = findViewById<EditText>(R.id.location_id_edit_text)
            val deviceIdEditText = findViewById<EditText>(R.id.device_id_edit_text)
            val notesEditText = findViewById<EditText>(R.id.notes_edit_text)
            val davisStationLookup = findViewById<TextView>(R.id.davis_station_lookup_text_view)
            val verifyDeviceButton = findViewById<Button>(R.id.verify_device_button)

            val mapView = findViewById<FsMapView>(R.id.map_view)
            // The map view gets its lifecycle calls from this activity: onCreate here, onResume in
            // showMap, onStop in hideMap and onDestroy in onDestroy.
            mapView.onCreate(savedInstanceState)

            // The fields are filled before the listeners are attached, and each
            // setupEditTextListeners call below captures the station's value at this moment as its
            // oldValue.
            refreshDisplay()

            // Factory.user.assetsEnabled() gates every editing path. Without it the fields are
            // greyed and read-only, and the observers are never attached, so the verify button
            // keeps the text it has in the layout.
            if (Factory.user.assetsEnabled()) {
                // name, locationId and deviceId pass a descriptor, which makes them required.
                // notes passes null, so an empty notes field is accepted.
                setupEditTextListeners(nameEditText, EditTextType.String, "name", weatherStation!!.name, "name")
                setupEditTextListeners(locationIdEditText, EditTextType.String, "locationId", weatherStation!!.locationId, "location ID")
                setupEditTextListeners(deviceIdEditText, EditTextType.String, "deviceId", weatherStation!!.deviceId, "device ID")
                setupEditTextListeners(notesEditText, EditTextType.String, "notes", weatherStation!!.notes, null)

                davisStationLookup.visibility = View.VISIBLE
                davisStationLookup.isEnabled = true
                davisStationLookup.setOnClickListener { davisStationLookup() }

                verifyDeviceButton.visibility = View.VISIBLE
                verifyDeviceButton.isEnabled = true
                verifyDeviceButton.setOnClickListener { verifyDevice() }

                // Observers are tied to this activity's lifecycle; onStart attaches them again
                // after onStop has removed them.
                beingValidated.observe(this, beingValidatedObserver)
                deviceValidated.observe(this, deviceValidatedObserver)

                serviceProviderText.setOnClickListener { selectServiceProvider() }
            } else {
                nameEditText.isEnabled = false
                nameEditText.setTextColor(Color.DKGRAY)

                locationIdEditText.isEnabled = false
                locationIdEditText.setTextColor(Color.DKGRAY)

                deviceIdEditText.isEnabled = false
                deviceIdEditText.setTextColor(Color.DKGRAY)

                notesEditText.isEnabled = false
                notesEditText.setTextColor(Color.DKGRAY)

                // The lookup and verify controls stay visible but disabled; setLayoutProvider
                // below still hides the lookup for every provider other than Davis.
                davisStationLookup.visibility = View.VISIBLE
                davisStationLookup.isEnabled = false

                verifyDeviceButton.visibility = View.VISIBLE
                verifyDeviceButton.isEnabled = false
            }

            // Runs for both editors and viewers, so the titles and provider-specific rows always
            // match the station's provider.
            setLayoutProvider()
        }

        setupActionBar()
    }

    override fun onStart() {
        super.onStart()

        // Attaching again after onStop. A second observe with the same owner is ignored.
        if (Factory.user.assetsEnabled()) {
            beingValidated.observe(this, beingValidatedObserver)
            deviceValidated.observe(this, deviceValidatedObserver)
        }
    }

    /**
     * Removes both observers, which onStart attaches again, and clears focus so that an edit in
     * progress is applied through the focus listener.
     */
    override fun onStop() {
        super.onStop()

        beingValidated.removeObservers(this)
        deviceValidated.removeObservers(this)

        if (activeField != null) {
            activeField!!.clearFocus()
        }
    }

    override fun onDestroy() {
        // The map view's onDestroy runs before super.onDestroy.
        findViewById<FsMapView>(R.id.map_view).onDestroy()
        super.onDestroy()
    }

    /**
     * A station without coordinates takes them from the existing marker, if there is one. The map
     * is requested only once, and later calls show and resume the view and move the existing marker.
     */
    private fun showMap() {
        weatherStation!!.let { weatherStation ->
            if (weatherStation.lat == null || weatherStation.lng == null) {
                marker?.let { marker ->
                    weatherStation.update(hashMapOf<String, Any>(
                        "lat" to marker.position.latitude,
                        "lng" to marker.position.longitude
                    ))
                }
            }

            if (weatherStation.hasLocation()) {
                val mapView = findViewById<FsMapView>(R.id.map_view)
                mapView.visibility = View.VISIBLE
                mapView.onResume()

                // On the first call the map is requested, and onMapReady places the marker once
                // the map has loaded. Later calls only move the marker. If the map exists but its
                // load callback has not yet added a marker, nothing moves.
                if (map == null) {
                    mapView.getMapAsync(this)
                } else {
                    marker?.let { marker ->
                        val latLng = LatLng(weatherStation.lat!!, weatherStation.lng!!)
                        marker.position = latLng
                        // Zoom level 16 is the same zoom onMapReady uses for the first view.
                        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0F))
                    }
                }
            }
        }
    }

    /**
     * Stops the map view as well as hiding it; showMap calls onResume when the map becomes visible
     * again.
     */
    private fun hideMap() {
        findViewById<FsMapView>(R.id.map_view).apply {
            visibility = View.GONE
            onStop()
        }
    }

    /**
     * Attaches the Done-key and focus-loss handlers that apply an edit. oldValue is the value
     * captured in onCreate, so later comparisons are against that value, not against the latest
     * edit. key names the station property passed to update. descriptor names the field in the
     * "must be specified" toast, and null means the field may be left empty.
     */
    private fun setupEditTextListeners(editText: EditText,
                                       editTextType: EditTextType,
                                       key: String,
                                       oldValue: String,
                                       descriptor: String?) {
        editText.setOnEditorActionListener { v, actionId, _ ->
            var actionHandled = false

            // Only the keyboard's Done action is handled. For any other action the listener
            // returns false, so the default handling continues.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = v as EditText

                // A required field was left empty. For an existing station the old value is put
                // back and a toast is shown. In add mode the field stays empty and doneAction
                // rejects it later. In both cases actionHandled stays false.
                if (editText.text.isEmpty() && descriptor != null) {
                    if (!addWeatherStation) {
                        editText.setText(oldValue)
                        Toast.makeText(
                            applicationContext, "The weather station $descriptor must be specified",
                            Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (editText.text.isNotEmpty()) {
                        // For locationId and deviceId the new text is not saved to the station; it
                        // only marks the device unverified. For example, changing the device id
                        // from 17 to 18 flips deviceValidated to false, and the 18 stays in the
                        // field until verifyDevice reads it.
                        if (editText.text.toString() != oldValue && editTextType == EditTextType.String) {
                            // if this is the 'locationId' or 'deviceId' field then need to force re-validation of device
                            if ((key == "locationId" || key == "deviceId")) {
                                if (deviceValidated.value == true) {
                                    deviceValidated.postValue(false)
                                }
                            } else {
                                // Any other key, such as name or notes, is passed straight to
                                // weatherStation.update with the field's text.
                                weatherStation!!.update(hashMapOf<String, Any>(
                                    key to editText.text.toString()))
                            }
                        }

                        // Set even when the text is unchanged, so a non-empty field always
                        // consumes the Done key.
                        actionHandled = true
                    }
                }
            }

            actionHandled
        }

        // Repeats the Done-key logic when the field loses focus. This also runs when onStop or
        // onDetachedFromWindow clear focus, so edits made without pressing Done are still applied.
        editText.setOnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText

            if (!hasFocus) {
                activeField = null

                if (editText.text.isEmpty() && descriptor != null) {
                    if (!addWeatherStation) {
                        editText.setText(oldValue)
                        Toast.makeText(
                            applicationContext, "The weather station $descriptor must be specified",
                            Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (editText.text.toString() != oldValue && editTextType == EditTextType.String) {
                        // if this is the 'locationId' or 'deviceId' field then need to force re-validation of device
                        if ((key == "locationId" || key == "deviceId")) {
                            if (deviceValidated.value == true) {
                                deviceValidated.postValue(false)
                            }
                        } else {
                            weatherStation!!.update(hashMapOf<String, Any>(
                                key to editText.text.toString()))
                        }
                    }

                    // After notes are left empty, the grey placeholder text is shown again;
                    // doneAction treats that placeholder as empty notes when saving.
                    if (key == "notes" && weatherStation!!.notes.isEmpty()) {
                        editText.setText(getString(R.string.notes_empty_message))
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                // On gaining focus the field is recorded in activeField, and an empty notes field
                // has its placeholder removed, so the user types into a blank field in black.
                activeField = editText

                if ( key == "notes" && weatherStation!!.notes.isEmpty()  ){
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                }
            }
        }
    }


    /**
     * Builds two parallel lists, so a row index in the dialog maps to a provider. GoannaAg and
     * OzForecast are always offered; Davis, Metos and Porosity only when their Factory.general
     * flag is set. The order is the order of adding.
     */
    private fun selectServiceProvider() {
        val providersAvailable = arrayListOf<WeatherProvider>()
        val providerDescriptions = arrayListOf<String>()

        providersAvailable.add(WeatherProvider.GoannaAg)
        providerDescriptions.add(WeatherProvider.GoannaAg.string())

        if ( Factory.general.davisApiAvailable ){
            providersAvailable.add(WeatherProvider.DavisInstruments)
            providerDescriptions.add(WeatherProvider.DavisInstruments.string())
        }

        providersAvailable.add(WeatherProvider.OzForecast)
        providerDescriptions.add(WeatherProvider.OzForecast.string())

        if ( Factory.general.metosApiAvailable  ) {
            providersAvailable.add(WeatherProvider.Metos)
            providerDescriptions.add(WeatherProvider.Metos.string())
        }

        if ( Factory.general.porosityApiAvailable ) {
            providersAvailable.add(WeatherProvider.Porosity)
            providerDescriptions.add(WeatherProvider.Porosity.string())
        }

        // Providers are matched by ordinal. Example: with only the Metos flag set, the list is
        // GoannaAg, OzForecast, Metos, so a Metos station gets index 2. A Porosity station finds
        // no match, gets -1, and row 0 (GoannaAg) is preselected.
        val selectedWeatherProviderIndex = providersAvailable.indexOfFirst {
            it.ordinal == weatherStation!!.weatherProvider.ordinal
        }

        var selectedIndex = selectedWeatherProviderIndex

        // fall back to the first provider if the current one is not offered
        if (selectedIndex == -1) {
            selectedIndex = 0
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Service Provider")

        // Tapping a row only records the index; nothing changes on the station until the OK button
        // is pressed.
        builder.setSingleChoiceItems(
            providerDescriptions.toTypedArray(), selectedIndex) { _, which ->
            selectedIndex = which
        }

        // "OK" sits in the negative-button slot and "Cancel" in the positive one. A different
        // provider clears the name, ids and coordinates directly on the object, refreshes the
        // layout and display (which hides the map, since no location is left) and marks the device
        // unverified. Picking the current provider changes nothing.
        builder.setNegativeButton("OK") { dialog, _ ->
            val selectedWeatherProvider = providersAvailable[selectedIndex]

            if (weatherStation!!.weatherProvider != selectedWeatherProvider ) {
                weatherStation!!.weatherProvider = selectedWeatherProvider

                weatherStation!!.name = ""
                weatherStation!!.locationId = ""
                weatherStation!!.deviceId = ""
                weatherStation!!.lat = null
                weatherStation!!.lng = null

                setLayoutProvider()

                refreshDisplay()

                if (deviceValidated.value == true) {
                    deviceValidated.postValue(false)
                }
            }

            dialog.dismiss()
        }

        builder.setPositiveButton("Cancel") { dialog, _ -> dialog.dismiss() }

        builder.create().show()
    }

    /**
     * Does something only for the Davis provider; for any other provider a click on the lookup
     * text has no effect. The dialog's station list is cleared before it is shown.
     */
    private fun davisStationLookup() {
        if (weatherStation!!.weatherProvider == WeatherProvider.DavisInstruments) {
            val dialogFragment = LookupDavisStationsDialogFragment(object: LookupDavisStationsDialogFragment.OnListInteractionListener {
                // Picking a station stands in for verification. Its name, device id and
                // coordinates are copied, locationId is blanked, verifiedDate becomes the current
                // time in seconds as a Double (12,345 ms gives 12.345), and deviceValidated turns
                // true. A null selection changes nothing.
                override fun onWeatherStationSelected(station: WeatherStation?) {
                    station?.let {selectedStation ->
                        weatherStation!!.let { weatherStation ->
                                weatherStation.name = selectedStation.name
                                weatherStation.locationId = ""
                                weatherStation.deviceId = selectedStation.deviceId
                                weatherStation.verifiedDate = Date().time / 1000.0
                                if (deviceValidated.value == false) {
                                    deviceValidated.postValue(true)
                                }
                                weatherStation.lat = selectedStation.lat
                                weatherStation.lng = selectedStation.lng

                            refreshDisplay()
                        }
                    }
                }
            })

            dialogFragment.clearWeatherStations()
            dialogFragment.show(supportFragmentManager, "dialog")
        }
    }

    /**
     * Rewrites every view from weatherStation. It runs from onCreate, after a provider change,
     * after a Davis lookup and from deviceValidatedObserver on true, so any text typed into a
     * field but not yet applied is replaced by the station's value.
     */
    private fun refreshDisplay() {
        val serviceProviderText = findViewById<TextView>(R.id.service_provider_text_view)
        val serviceProviderImage = findViewById<ImageView>(R.id.service_provider_image_view)
        val nameEditText = findViewById<EditText>(R.id.name_edit_text)
        val locationIdEditText = findViewById<EditText>(R.id.location_id_edit_text)
        val locationIdLinearLayout = findViewById<LinearLayout>(R.id.location_id_linear_layout)
        val deviceIdEditText = findViewById<EditText>(R.id.device_id_edit_text)
        val notesEditText = findViewById<EditText>(R.id.notes_edit_text)
        val noLocationText = findViewById<TextView>(R.id.no_location_text_view)
        val verificationDateText = findViewById<TextView>(R.id.verification_date_text_view)
        val nodesHeaderLinearLayout = findViewById<LinearLayout>(R.id.nodes_header)
        val noNodesText = findViewById<TextView>(R.id.no_nodes_text_view)
        val nodesRecyclerView = findViewById<RecyclerView>(R.id.nodes_list)

        serviceProviderText.text = weatherStation!!.weatherProvider.string()
        serviceProviderImage.setImageResource(weatherStation!!.weatherProvider.icon())
        nameEditText.setText(weatherStation!!.name)
        locationIdEditText.setText(weatherStation!!.locationId)

        // The location id row is shown for every provider except Davis, Metos and Porosity;
        // setLayoutProvider applies the same split.
        when ( weatherStation!!.weatherProvider ) {
            WeatherProvider.DavisInstruments -> locationIdLinearLayout.visibility = View.GONE
            WeatherProvider.Metos -> locationIdLinearLayout.visibility = View.GONE
            WeatherProvider.Porosity -> locationIdLinearLayout.visibility = View.GONE
            else -> locationIdLinearLayout.visibility = View.VISIBLE
        }

        deviceIdEditText.setText(weatherStation!!.deviceId)

        // Empty notes show the "add notes" placeholder to editors and the "none" string to
        // viewers, both in grey, and never the empty string itself.
        if (weatherStation!!.notes.isEmpty()) {
            notesEditText.setText(if ( Factory.user.assetsEnabled()) getString(R.string.notes_empty_message) else getString(R.string.none))
            notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
        } else {
            notesEditText.setText(weatherStation!!.notes)
        }

        // showMap and hideMap also drive the map view's resume and stop calls, so the map only
        // runs while a location exists.
        if (weatherStation!!.hasLocation()) {
            hasLocation = true

            noLocationText.visibility = View.GONE

            showMap()
        } else {
            hasLocation = false

            noLocationText.visibility = View.VISIBLE

            hideMap()
        }

        // verifiedDate is in seconds; 0 or below means the station was never verified.
        if (weatherStation!!.verifiedDate > 0.0) {
            verificationDateText.text = Factory.getShortDateTimeString(weatherStation!!.verifiedDate)
        } else {
            verificationDateText.text = "No Verification Timestamp"
        }

        // Only Metos and Porosity stations have nodes, so the header and list are hidden for every
        // other provider.
        if (weatherStation!!.weatherProvider == WeatherProvider.Metos || weatherStation!!.weatherProvider == WeatherProvider.Porosity) {
            nodesHeaderLinearLayout.visibility = View.VISIBLE

            if (weatherStation!!.nodes.isEmpty()) {
                noNodesText.visibility = View.VISIBLE
                nodesRecyclerView.visibility = View.GONE
            } else {
                // The adapter is emptied and refilled on each refresh so that rows from an earlier
                // state do not remain. It is sorted before notifyDataSetChanged.
                nodesRecyclerView?.let {
                    it.layoutManager = LinearLayoutManager(this)
                    it.adapter = adapter
                    adapter.clearNodes()
                    adapter.setProvider(weatherStation!!.weatherProvider)
                    adapter.setNodes(weatherStation!!.nodes)
                    adapter.sortItems()
                    adapter.notifyDataSetChanged()
                }

                noNodesText.visibility = View.GONE
                nodesRecyclerView.visibility = View.VISIBLE
            }
        } else {
            nodesHeaderLinearLayout.visibility = View.GONE
            noNodesText.visibility = View.GONE
            nodesRecyclerView.visibility = View.GONE
        }
    }

    /**
     * Sets the provider-specific titles and decides which controls apply. It runs in onCreate and
     * after a provider change, while refreshDisplay fills in the values.
     */
    private fun setLayoutProvider() {
        val serviceProviderText = findViewById<TextView>(R.id.service_provider_text_view)
        serviceProviderText.text = weatherStation!!.weatherProvider.string()

        val serviceProviderImage = findViewById<ImageView>(R.id.service_provider_image_view)
        serviceProviderImage.setImageResource(weatherStation!!.weatherProvider.icon())

        val locationIdTitle = findViewById<TextView>(R.id.location_id_title_text)
        locationIdTitle.text = weatherStation!!.weatherProvider.locationIdTitle()

        val deviceIdTitle = findViewById<TextView>(R.id.device_id_title_text)
        deviceIdTitle.text = weatherStation!!.weatherProvider.deviceIdTitle()

        val davisStationLookup = findViewById<TextView>(R.id.davis_station_lookup_text_view)
        val locationIdLinearLayout = findViewById<LinearLayout>(R.id.location_id_linear_layout)
        val deviceIdEditText = findViewById<EditText>(R.id.device_id_edit_text)

        // For Davis the device id cannot be typed and is filled only by the lookup dialog. Every
        // other provider allows editing when assets are enabled.
        when ( weatherStation!!.weatherProvider ) {
            WeatherProvider.DavisInstruments -> {
                davisStationLookup.visibility = View.VISIBLE
                locationIdLinearLayout.visibility = View.GONE
                deviceIdEditText.isEnabled = false
            }
            WeatherProvider.Metos -> {
                davisStationLookup.visibility = View.GONE
                locationIdLinearLayout.visibility = View.GONE
                deviceIdEditText.isEnabled = Factory.user.assetsEnabled()
            }
            WeatherProvider.Porosity -> {
                davisStationLookup.visibility = View.GONE
                locationIdLinearLayout.visibility = View.GONE
                deviceIdEditText.isEnabled = Factory.user.assetsEnabled()
            }
            else -> {
                davisStationLookup.visibility = View.GONE
                locationIdLinearLayout.visibility = View.VISIBLE
                deviceIdEditText.isEnabled = Factory.user.assetsEnabled()
            }
        }
    }

    /**
     * Makes two passes over the provider. The first checks the input and returns after an error
     * dialog; the second starts the network check. Values are read from the fields rather than the
     * station, because id edits are kept only in the fields until a check succeeds.
     */
    private fun verifyDevice() {
        val nameEditText = findViewById<EditText>(R.id.name_edit_text)
        val locationIdEditText = findViewById<EditText>(R.id.location_id_edit_text)
        val deviceIdEditText = findViewById<EditText>(R.id.device_id_edit_text)

        // check input
        when (weatherStation!!.weatherProvider ) {
            // For OzForecast the location field holds the station id and the device field holds
            // the API auth code, as the error messages show.
            WeatherProvider.OzForecast -> {
                if ( locationIdEditText.text.isEmpty() || deviceIdEditText.text.isEmpty())  {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Error")
                    builder.setMessage("The Station ID or API Auth Code was not specified")
                    builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    builder.create().show()

                    return
                }
            }
            WeatherProvider.Metos -> {
                if ( deviceIdEditText.text.isEmpty())  {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Error")
                    builder.setMessage("The Station ID was not specified")
                    builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    builder.create().show()

                    return
                }
            }
            WeatherProvider.Porosity -> {
                if ( deviceIdEditText.text.isEmpty())  {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Error")
                    builder.setMessage("The Device ID was not specified")
                    builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    builder.create().show()

                    return
                }
            }
            WeatherProvider.GoannaAg -> {
                if ( locationIdEditText.text.isEmpty() || deviceIdEditText.text.isEmpty())  {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Error")
                    builder.setMessage("The location ID or device ID was not specified")
                    builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    builder.create().show()

                    return
                }

                // GoannaAg ids must parse as Int: "12a" gives null and shows the error, so the
                // toInt calls in the second pass only see numeric text.
                val networkLocationId = locationIdEditText.text.toString().toIntOrNull()
                val networkDeviceId = deviceIdEditText.text.toString().toIntOrNull()

                if (networkLocationId == null || networkDeviceId == null) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Error")
                    builder.setMessage("The location ID or device ID is not a number")
                    builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    builder.create().show()

                    return
                }
            }
            // Davis stations are verified through the lookup dialog, so this returns without a
            // message.
            WeatherProvider.DavisInstruments -> {
                return
            }
            else -> {
                // Any provider without a branch above cannot be checked, so it gets an error
                // dialog and no request is made.
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Error")
                builder.setMessage("Cannot validate chosen weather station")
                builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                builder.create().show()

                return
            }
        }

        // Disables the verify button through its observer; the result and error paths below post
        // false again.
        beingValidated.postValue(true)

        when (weatherStation!!.weatherProvider ) {
            WeatherProvider.OzForecast -> {
                val stationId = locationIdEditText.text.toString()
                val authCode = deviceIdEditText.text.toString()

                // The block runs off the main thread so that the blocking URL reads are allowed.
                // That is also why LiveData is changed with postValue and the dialogs are shown
                // through runOnUiThread.
                AsyncTask.execute {
                    try {
                        val ozForecastCurrentConditionsUrl = Factory.getOzForecastCurrentConditionsUrl(
                            stationId, authCode)
                        val currentConditionsUrlText = URL(ozForecastCurrentConditionsUrl).readText()
                        val jsonObject = JSONObject(currentConditionsUrlText)
                        // A status of "ok" means the credentials were accepted. A second request
                        // for the station data then supplies the name and coordinates. A missing
                        // key throws JSONException, which the catch below handles.
                        val status = jsonObject.getString("status")

                        if (status == "ok") {
                            val ozForecastStationDataUrl = Factory.getOzForecastStationDataUrl(stationId)
                            val stationUrlText = URL(ozForecastStationDataUrl).readText()
                            val jsonStationObject = JSONObject(stationUrlText)
                            val data = jsonStationObject.getJSONObject("data")
                            val name = data.getString("name")
                            val latitude = data.getDouble("latitude")
                            val longitude = data.getDouble("longitude")
                            val verifiedDate = Date().time / 1000.0

                            // A new station has its fields assigned directly. An existing one goes
                            // through update, which also receives the provider's ordinal.
                            if (addWeatherStation) {
                                weatherStation!!.name = name
                                weatherStation!!.locationId = stationId
                                weatherStation!!.deviceId = authCode
                                weatherStation!!.lat = latitude
                                weatherStation!!.lng = longitude
                                weatherStation!!.verifiedDate = verifiedDate
                            } else {
                                weatherStation!!.update(hashMapOf(
                                    "name" to name,
                                    "locationId" to stationId,
                                    "deviceId" to authCode,
                                    "lat" to latitude,
                                    "lng" to longitude,
                                    "verifiedDate" to verifiedDate,
                                    "weatherProvider" to WeatherProvider.OzForecast.ordinal
                                ))
                            }

                            // deviceValidated turning true makes the observer call refreshDisplay,
                            // which shows the new name and map.
                            deviceValidated.postValue(true)
                            beingValidated.postValue(false)
                        } else {
                            // On any status other than "ok" the server's msg field is shown, and
                            // the station is not changed.
                            val error = jsonObject.getString("msg")
                            runOnUiThread {
                                Factory.displayErrorAlert(this@WeatherStationDetailActivity,"An error occurred validating OzForecast credentials.\n\n$error")
                            }
                            beingValidated.postValue(false)
                        }
                    } catch (e: Throwable) {
                        // Catches any Throwable, including network and JSON failures, shows its
                        // message and re-enables the verify button.
                        runOnUiThread {
                            Factory.displayErrorAlert(this@WeatherStationDetailActivity,"Error in retrieving weather station details.\n${e.message}")
                        }
                        beingValidated.postValue(false)
                    }
                }
            }
            WeatherProvider.Metos -> {
                val stationId = deviceIdEditText.text.toString()

                AsyncTask.execute {
                    try {
                        // The Authorization value is computed from the request and the same date
                        // string that is sent in the Date header.
                        val metosStationInformationRequest = Factory.getMetosStationInformationRequest(stationId)
                        val metosApiDateHeader = Factory.getMetosApiDateHeader()
                        val metosApiAuthorisationHeader = Factory.getMetosApiAuthorisationHeader(metosStationInformationRequest, metosApiDateHeader)
                        val metosStationURL = Factory.getMetosStationUrl(metosStationInformationRequest)

                        val client = OkHttpClient()

                        val request: Request = Request.Builder()
                            .url(URL(metosStationURL))
                            .header("Authorization", metosApiAuthorisationHeader)
                            .header("Date", metosApiDateHeader)
                            .addHeader("Accept", "application/json")
                            .build()

                        // enqueue hands the call to OkHttp's own threads and returns at once, so
                        // the outer catch covers only building the request; response handling and
                        // its errors live in the callback.
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                runOnUiThread {
                                    Factory.displayErrorAlert(this@WeatherStationDetailActivity, "An error occurred validating Metos credentials.\n\n${e.message}")
                                }
                                beingValidated.postValue(false)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                // A non-2xx reply has its response closed and gets a generic "not
                                // available" message.
                                if (response.isSuccessful) {
                                    try {
                                    response.body?.string()?.let { responseString ->
                                    val responseJSONObject = JSONObject(responseString)
                                    // A true success flag leads to the data object's name and
                                    // coordinates. These are stored with the same add-or-update
                                    // split as OzForecast, with locationId blank and the Metos
                                    // ordinal.
                                    val success = responseJSONObject.getBoolean("success")
                                    if (success) {
                                        val dataJSONObject = responseJSONObject.getJSONObject("data")

                                        if (dataJSONObject != null) {
                                            val name = dataJSONObject.getString("name")
                                            val latitude = dataJSONObject.getDouble("latitude")
                                            val longitude = dataJSONObject.getDouble("longitude")
                                            val verifiedDate = Date().time / 1000.0

                                            if (addWeatherStation) {
                                                weatherStation!!.name = name
                                                weatherStation!!.locationId = ""
                                                weatherStation!!.deviceId = stationId
                                                weatherStation!!.lat = latitude
                                                weatherStation!!.lng = longitude
                                                weatherStation!!.verifiedDate = verifiedDate
                                            } else {
                                                weatherStation!!.update(hashMapOf(
                                                    "name" to name,
                                                    "locationId" to "",
                                                    "deviceId" to stationId,
                                                    "lat" to latitude,
                                                    "lng" to longitude,
                                                    "verifiedDate" to verifiedDate,
                                                    "weatherProvider" to WeatherProvider.Metos.ordinal
                                                ))
                                            }

                                            deviceValidated.postValue(true)
                                            beingValidated.postValue(false)
                                        }
                                    } else {
                                        // When success is false, the server's error_message is
                                        // shown instead.
                                        val errorMessage = responseJSONObject.getString("error_message")
                                        runOnUiThread {
                                            Factory.displayErrorAlert(this@WeatherStationDetailActivity, "An error occurred validating Metos credentials.\n\n$errorMessage")
                                        }
                                        beingValidated.postValue(false)
                                    }
                                    }
                                    } catch (e: Throwable) {
                                        runOnUiThread {
                                            Factory.displayErrorAlert(this@WeatherStationDetailActivity, "An error occurred validating Metos credentials.\n\n${e.message}")
                                        }
                                        beingValidated.postValue(false)
                                    }
                                } else {
                                    response.close()
                                    runOnUiThread {
                                        Factory.displayErrorAlert(this@WeatherStationDetailActivity, "An error occurred validating Metos credentials.\n\nStation information not available.")
                                    }
                                    beingValidated.postValue(false)
                                }
                            }
                        })
                    } catch (e: Throwable) {
                        runOnUiThread {
                            Factory.displayErrorAlert(this@WeatherStationDetailActivity,"Error in retrieving weather station details.\n${e.message}")
                        }
                        beingValidated.postValue(false)
                    }
                }

            }
            // No AsyncTask is used here, because enqueue already runs the first request off the
            // main thread.
            WeatherProvider.Porosity -> {

                // first get the session id (request: Factory.getPorositySessionIdUrl()), then the
                // station config, then the device attributes
                val stationId = deviceIdEditText.text.toString()

                // The chain continues in PorosityConfigCallback, PorosityAttribsCallback and
                // PorosityLocationCallback.
                OkHttpClient().newCall(Request.Builder().url(URL(Factory.getPorositySessionIdUrl())).build())
                    .enqueue(PorosityConfigCallback(this, stationId, nameEditText))

            }
            // The GoannaAg check is a GraphQL query sent through an OkHttp client with
            // QueryAuthInterceptor added.
            WeatherProvider.GoannaAg -> {

            // A new client is built for each check, and its interceptor is added to every request.
            val okHttpClient = OkHttpClient()
                .newBuilder()
                .addInterceptor(QueryAuthInterceptor())
                .build()

            // The Apollo client uses that OkHttp client, so each GraphQL request goes through
            // QueryAuthInterceptor.
            val apolloClient = ApolloClient.Builder()
                .serverUrl(Factory.serverUrl("graphql", "https://weather-api.example/prod"))
                .okHttpClient(okHttpClient)
                .build()

            // GlobalScope.launch runs on the default dispatcher and is not tied to the activity's
            // lifecycle. The toInt calls cannot fail because the first pass checked them. Only
            // ApolloException is caught here; verifyGoannaAgDevice receives the activity and
            // fields for everything else.
            GlobalScope.launch {
                try {
                    verifyGoannaAgDevice(locationIdEditText.text.toString().toInt(), deviceIdEditText.text.toString().toInt(),
                        apolloClient, this@WeatherStationDetailActivity, nameEditText, locationIdEditText, deviceIdEditText)
                } catch (e: ApolloException) {
                    runOnUiThread {
                        Factory.displayErrorAlert(
                            this@WeatherStationDetailActivity,
                            "Error in retrieving weather station details.\n${e.message}"
                        )
                    }
                    beingValidated.postValue(false)
                }
            }
        }
            else -> {
            }
    }
    }

    /**
     * Walks the XML with a pull parser and three flags that mark being inside response, result and
     * string; the first text event inside all three is the session id. Example:
     * <response><result><string>abc</string></result></response> gives "abc". Without such text it
     * returns "". The flags switch by tag name only, not by nesting depth.
     */
    @Throws(IOException::class)
    internal fun getPorositySessionId(xml: String): String {
        val xmlPullParserFactory = XmlPullParserFactory.newInstance()
        // With namespace processing on, getName returns the local name without a prefix, so the
        // tag names below match.
        xmlPullParserFactory.isNamespaceAware = true

        val xmlPullParser = xmlPullParserFactory.newPullParser()
        xmlPullParser.setInput(StringReader(xml))

        var eventType = xmlPullParser.eventType
        var inResponse = false
        var inResult = false
        var inString =false

        var sessionId = ""

        while ( eventType != XmlPullParser.END_DOCUMENT ) {
            when ( eventType) {
                XmlPullParser.START_TAG -> {
                    when ( xmlPullParser.name ) {
                        "response" -> inResponse = true
                        "result" -> inResult = true
                        "string" -> inString = true
                    }
                }
                XmlPullParser.END_TAG -> {
                    when ( xmlPullParser.name ) {
                        "response" -> inResponse = false
                        "result" -> inResult = false
                        "string" -> inString = false
                    }
                }
                XmlPullParser.TEXT -> {
                    if (inResponse && inResult && inString) {
                        sessionId = xmlPullParser.text

                        // break leaves the while loop, so the rest of the document is never read.
                        break
                    }
                }
                else -> {
                }
            }

            eventType = xmlPullParser.next()
        }

        return sessionId
    }


    /**
     * Collects one WeatherNode per PorosityNodeType from a station configuration reply, and
     * records the device's id and name in porosityDeviceId and porosityDeviceName as a side
     * effect. Tags are read from the nodes sections that follow a DEVICE node or a formula
     * EXTENSION node.
     */
    @Throws(IOException::class)
    internal fun parsePorosityWeatherStationData(xml: String): ArrayList<WeatherNode> {
        val porosityNodes = arrayListOf<WeatherNode>()

        // Reset first, so a reply without a DEVICE node leaves both values empty instead of
        // keeping the ones from an earlier parse.
        porosityDeviceId = ""
        porosityDeviceName = ""

        val xmlPullParserFactory = XmlPullParserFactory.newInstance()
        xmlPullParserFactory.isNamespaceAware = true

        val xmlPullParser = xmlPullParserFactory.newPullParser()
        xmlPullParser.setInput(StringReader(xml))

        var eventType = xmlPullParser.eventType
        var inResponse = false
        var inNodes = false
        var inTagNode = false
        var inFormula = false

        while ( eventType != XmlPullParser.END_DOCUMENT ) {
            when ( eventType ) {
                XmlPullParser.START_TAG -> {
                    when {
                        xmlPullParser.name == "response" -> inResponse = true
                        xmlPullParser.name == "node" -> {
                            if ( inResponse ) {
                                // The node's class attribute decides its role: DEVICE, EXTENSION,
                                // or a TAG inside a nodes section.
                                val nodeClass = xmlPullParser.getAttributeValue(null, "class")

                                if ( nodeClass != null && nodeClass == "DEVICE" ) {
                                    val nodeId = xmlPullParser.getAttributeValue(null, "id")
                                    nodeId?.let {
                                        porosityDeviceId = nodeId
                                    }

                                    val nodeName = xmlPullParser.getAttributeValue(null, "name")
                                    nodeName?.let {
                                        porosityDeviceName = nodeName
                                    }

                                    // Only marks the device section; its TAG nodes count only
                                    // after a following nodes element sets inTagNode.
                                    inNodes = true
                                } else if ( nodeClass != null && nodeClass == "EXTENSION" ) {
                                    val nodeSubclass = xmlPullParser.getAttributeValue(null, "subclass")

                                    // The formula subclass is compared in lower case, so "Formula"
                                    // and "FORMULA" both match.
                                    if ( nodeSubclass != null && nodeSubclass.lowercase() == "formula"  ) {
                                        inFormula = true
                                    }
                                } else if ( inNodes && inTagNode ) {
                                    val tagClass = xmlPullParser.getAttributeValue(null, "class")

                                    if ( tagClass != null && tagClass == "TAG" ) {
                                        try {
                                            val subclass =
                                                xmlPullParser.getAttributeValue(null, "subclass")

                                            if (subclass != null) {
                                                val porosityNodeType = PorosityNodeType.fromDeviceSubclass(subclass)

                                                porosityNodeType?.let { nodeType ->
                                                    val nodeId = xmlPullParser.getAttributeValue(null, "id")

                                                    nodeId?.let {
                                                        // Keeps one node per type, with the highest numeric
                                                        // id. Example: ids "12" then "30" for the same type
                                                        // keep "30"; "30" then "12" also keep "30". A
                                                        // subclass with no mapped type is skipped.
                                                        val nodeIndex = porosityNodes.indexOfFirst { node ->
                                                            node.nodeType == nodeType.ordinal
                                                        }

                                                        if (nodeIndex > -1) {
                                                            // toInt on a non-numeric id throws, and the empty
                                                            // catch skips that tag. The first id for a type is
                                                            // added without being parsed.
                                                            if (porosityNodes[nodeIndex].nodeId.toInt() < nodeId.toInt()) {
                                                                porosityNodes[nodeIndex].nodeId = nodeId
                                                            }
                                                        } else {
                                                            porosityNodes.add(WeatherNode(nodeId, nodeType.ordinal))
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (t: Throwable) {
                                        }
                                    }
                                } else if ( inFormula  && inTagNode ) {
                                    val tagClass = xmlPullParser.getAttributeValue(null, "class")

                                    if (tagClass != null && tagClass == "TAG") {
                                        try {
                                            val subclass = xmlPullParser.getAttributeValue(null, "subclass")

                                            if (subclass != null) {
                                                val porosityNodeType = PorosityNodeType.fromExtensionFormulaSubclass(subclass)

                                                porosityNodeType?.let { nodeType ->
                                                    val nodeId = xmlPullParser.getAttributeValue(null, "id")

                                                    nodeId?.let {
                                                        val nodeIndex = porosityNodes.indexOfFirst { node ->
                                                            node.nodeType == nodeType.ordinal
                                                        }

                                                        if ( nodeIndex > -1 ) {
                                                            if (porosityNodes[nodeIndex].nodeId.toInt() < nodeId.toInt()) {
                                                                porosityNodes[nodeIndex].nodeId = nodeId
                                                            }
                                                        } else {
                                                            porosityNodes.add(WeatherNode(nodeId, nodeType.ordinal))
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (t: Throwable) {
                                        }
                                    }
                                }
                            }
                        }
                        // Opening a nodes element enables TAG collection for whichever device or
                        // formula section is active.
                        xmlPullParser.name == "nodes" -> inTagNode = true
                    }
                }
                XmlPullParser.END_TAG -> {
                    when {
                        xmlPullParser.name == "response" -> inResponse = false
                        // Closing a nodes element resets all three flags, so device or formula
                        // state does not carry over into later nodes sections.
                        xmlPullParser.name == "nodes" -> {
                            inNodes = false
                            inTagNode = false
                            inFormula = false
                        }
                    }
                }
                else -> {
                }
            }

            eventType = xmlPullParser.next()
        }

        return porosityNodes
    }

    /**
     * Reads the device's latitude and longitude from attrib elements named "latitude" or
     * "longitude" inside response, taking the text of their double child. Example: <attrib
     * name="latitude"><double>-33.5</double></attrib> gives latitude -33.5.
     */
    @Throws(IOException::class)
    internal fun parsePorosityDeviceAttrib(xml: String): Pair<Double, Double> {
        val xmlPullParserFactory = XmlPullParserFactory.newInstance()
        xmlPullParserFactory.isNamespaceAware = true

        val xmlPullParser = xmlPullParserFactory.newPullParser()
        xmlPullParser.setInput(StringReader(xml))

        var latitude = 0.0
        var longitude = 0.0

        var eventType = xmlPullParser.eventType
        var inResponse = false
        var inDouble = false
        var inLatitude = false
        var inLongitude = false

        while ( eventType != XmlPullParser.END_DOCUMENT ) {
            when ( eventType ) {
                XmlPullParser.START_TAG -> {
                    when ( xmlPullParser.name ) {
                        "response" -> inResponse = true
                        "attrib" -> {
                            if ( inResponse ) {
                                val name = xmlPullParser.getAttributeValue(null, "name")

                                name?.let {
                                    when ( name ) {
                                        "latitude" -> inLatitude = true
                                        "longitude" -> inLongitude = true
                                    }
                                }
                            }
                        }
                        "double" -> if ( inLatitude || inLongitude ) { inDouble = true }
                    }
                }
                XmlPullParser.END_TAG -> {
                    when ( xmlPullParser.name ) {
                        "response" -> inResponse = false
                        "attrib" -> {
                            inLatitude = false
                            inLongitude = false
                        }
                        "double" -> inDouble = false
                    }
                }
                XmlPullParser.TEXT -> {
                    if ( inDouble ) {
                        if ( inLatitude ) {
                            // Unparsable text gives 0.0, and a missing attrib leaves the starting
                            // 0.0, so the result is (0.0, 0.0) when nothing is found.
                            latitude = xmlPullParser.text.toDoubleOrNull() ?: 0.0
                        } else if ( inLongitude ) {
                            longitude = xmlPullParser.text.toDoubleOrNull() ?: 0.0
                        }
                    }
                }
                else -> {
                }
            }

            eventType = xmlPullParser.next()
        }

        return Pair(latitude, longitude)
    }

    private fun setupActionBar() {
        // Shows the Up arrow; onOptionsItemSelected handles its tap.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only add mode inflates the done menu; returning false for an existing station shows no
        // options menu.
        if (addWeatherStation) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        } else {
            return false
        }
    }

    /**
     * Up finishes the activity and then returns whatever the base class returns for the item.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            finish()
            super.onOptionsItemSelected(item)
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDetachedFromWindow() {
        // Clearing focus here runs the active field's focus-loss handler, so its edit is applied
        // before the window goes.
        if (activeField != null) {
            activeField!!.clearFocus()
        }

        super.onDetachedFromWindow()
    }

    /**
     * The unused MenuItem parameter gives this method a menu-item click-handler signature. Checks
     * run in order: name, location id, device id, then verification. The first failure shows a
     * dialog and nothing is saved.
     */
    fun doneAction( @Suppress("UNUSED_PARAMETER") item: MenuItem ) {
        val nameEditText = findViewById<EditText>(R.id.name_edit_text)
        val locationIdEditText = findViewById<EditText>(R.id.location_id_edit_text)
        val deviceIdEditText = findViewById<EditText>(R.id.device_id_edit_text)

        if (nameEditText.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The weather station name was not specified")
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        } else if (locationIdEditText.text.isEmpty() && (weatherStation!!.weatherProvider == WeatherProvider.GoannaAg || weatherStation!!.weatherProvider == WeatherProvider.OzForecast))  {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")

            if (weatherStation!!.weatherProvider == WeatherProvider.OzForecast) {
                builder.setMessage("The Station ID was not specified")
            } else {
                builder.setMessage("The Location ID was not specified")
            }

            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        } else if (deviceIdEditText.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")

            if (weatherStation!!.weatherProvider == WeatherProvider.OzForecast) {
                builder.setMessage("The API Auth Code was not specified")
            } else {
                builder.setMessage("The Device ID was not specified")
            }

            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        } else if (deviceValidated.value == false) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The device has not been validated")
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        } else {
            val notesEditText = findViewById<EditText>(R.id.notes_edit_text)
            // The grey placeholder text counts as no notes, so it is saved as "".
            val notes = if (notesEditText.text.isNotEmpty() && notesEditText.text.toString() != getString(R.string.notes_empty_message)) notesEditText.text.toString() else ""
            // push().key makes a new unique child key on the client without writing anything; the
            // record is written at that key below.
            val weatherStationKey = db.child("subscribers/${Factory.subscription.id}/weatherStations").push().key

            // Name and ids come from the fields, while verifiedDate and the provider ordinal come
            // from the station object.
            val map = hashMapOf<String, Any>(
                "name" to nameEditText.text.toString(),
                "farmId" to farmId,
                "locationId" to locationIdEditText.text.toString(),
                "deviceId" to deviceIdEditText.text.toString(),
                "notes" to notes,
                "verifiedDate" to weatherStation!!.verifiedDate,
                "weatherProvider" to weatherStation!!.weatherProvider.ordinal,
            )

            // Coordinates are stored only when the station has both; otherwise the record has no
            // lat or lng keys.
            if (weatherStation!!.hasLocation()) {
                map["lat"] = weatherStation!!.lat!!
                map["lng"] = weatherStation!!.lng!!
            }

            if ( weatherStation!!.nodes.size > 0 ) {
                val nodesMap = hashMapOf<String,Int>()

                // Stored as nodeId to nodeType; if two nodes share a nodeId, the last one's type
                // is kept.
                weatherStation!!.nodes.forEach {
                    nodesMap[it.nodeId] = it.nodeType
                }

                map["nodes"] = nodesMap
            }

            // Create new weather station at the specified location
            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/${Factory.subscription.id}/weatherStations/$weatherStationKey"] = map
            // Writes the whole record at its single path, and finish runs straight after without
            // waiting for the write to complete.
            db.updateChildren(childUpdates)

            finish()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            // The hybrid map type shows satellite imagery with roads and labels.
            googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

            // The marker is placed only after the map has loaded. The !! reads rely on showMap
            // requesting the map only when the station has a location.
            map!!.setOnMapLoadedCallback {
                val builder = LatLngBounds.Builder()
                val weatherStationLatLng = LatLng(weatherStation!!.lat!!, weatherStation!!.lng!!)
                val weatherStationMarker = MarkerOptions().position(weatherStationLatLng)
                builder.include(weatherStationMarker.position)
                // Kept so that showMap can move this marker and read its position later.
                marker = map!!.addMarker(weatherStationMarker)

                val cu = CameraUpdateFactory.newLatLngZoom(weatherStationLatLng, 16.0F)
                map!!.moveCamera(cu)
            }
        } catch ( e: Throwable ) { }
    }

}
