/*
 * Edits one spray application of a spray log in a dialog and saves it to the Firebase Realtime
 * Database. The log and the application index arrive as fragment arguments. onCreate builds a
 * working SprayApplication, setupSprayApplicationDetails binds it to the form, and doneClicked
 * writes it under the log's applications node before telling the listener. Weather readings can be
 * filled in automatically, but only once both the device location and the subscriber's station
 * list are ready. processLocation then searches either IbmWeather stations near the user or the
 * user's own stations, and getStationWeatherConditions queries the chosen station's provider off
 * the main thread, writing into sprayApplication and signalling the redraw through the
 * stationQueried LiveData. Throughout, -1.0 in a reading means no value and leaves the matching
 * field blank.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.network.okHttpClient
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.home.CurrentWeatherActivity
import com.milenia.farmsimple.models.IbmWeatherStation
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.ShiftPaddock
import com.milenia.farmsimple.models.activities.SprayApplication
import com.milenia.farmsimple.models.activities.SprayConditions
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.TemperatureUnits
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.activities.WindSpeedUnits
import com.milenia.farmsimple.models.assets.DefaultWeatherProvider
import com.milenia.farmsimple.models.assets.DropletSizes
import com.milenia.farmsimple.models.assets.OperatingPressureUnits
import com.milenia.farmsimple.models.assets.PorosityNodeType
import com.milenia.farmsimple.models.assets.WeatherNode
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.paddockActivities.common.SelectIbmWeatherStationDialogFragment
import com.milenia.farmsimple.paddockActivities.common.SelectShiftPaddockFragment
import com.milenia.farmsimple.paddockActivities.common.SelectWeatherStationDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.Psychrometric
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.IOException
import java.io.StringReader
import java.net.URL
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The constructor listener is told once OK saves the application; it may be null, in which case
 * the save still happens and nobody is told. Instances should come from newInstance, because
 * onCreate reads the log and the index from the arguments. Without arguments sprayLog and
 * sprayApplication stay null and setupSprayApplicationDetails leaves the whole form unbound.
 */
class SprayApplicationFragment(private val mListener: OnSprayLogApplicationDoneListener? = null) : BaseDialogFragment() {

    lateinit var dialogView: View
    private var sprayLog: SprayLog? = null
    private lateinit var alertDialog: AlertDialog
    /**
     * Position of the edited application inside sprayLog.sprayApplications. -1 means a new
     * application is being created instead of an existing one being edited; any other value must
     * be a valid index into that list, or onCreate throws.
     */
    private var sprayApplicationIndex = 0
    /**
     * Working record that the whole dialog reads and writes. The edit listeners, unit pickers,
     * delta T calculator and every weather fetch store into it, and doneClicked serialises it. A
     * reading of -1.0 means no value.
     */
    var sprayApplication: SprayApplication? = null
    /**
     * Paddock chosen for this application, or null for none. Only its fields reach the saved
     * record, under the single paddock entry written by doneClicked.
     */
    private var currentPaddock: ShiftPaddock? = null
    lateinit var fusedLocationClient: FusedLocationProviderClient
    var locationCallback: LocationCallback? = null
    var userLocation: Location? = null
    /**
     * Set to false in onCreate when neither the GPS nor the network provider is enabled. onStart
     * then points the three weather buttons at a warning instead of a lookup.
     */
    private var locationEnabled = true
    /**
     * True when the user asked to pick a station from a list, false when the nearest or first
     * station should be taken automatically. It is read by processLocationForUserStations and
     * processLocationForIbm after the location arrives, so it must be set before getUserLocation
     * is called.
     */
    private var chooseWeatherStation = false
    /**
     * currentProvider chooses the lookup path in processLocation: IbmWeather, or the user's own
     * stations for any other value. currentStation is the concrete WeatherProvider whose icon is
     * shown. Both start from the general default and are replaced in onCreate for an existing
     * application and by selectWeatherProvider.
     */
    private var currentProvider = GeneralHelper.general.defaultWeatherProvider()
    private var currentStation = GeneralHelper.general.defaultWeatherProvider().weatherProvider()
    /**
     * Distance in kilometres to the user station being queried. It is set by
     * getClosestWeatherStation or by the station picker's callback and shown in the summary built
     * by stationQueriedObserver.
     */
    private var stationDistanceKms = 0.0
    /**
     * Stations from the latest IbmWeather location search. They are cleared at the start of each
     * search and held with no repeated id.
     */
    private val ibmWeatherStations = ArrayList<IbmWeatherStation>() 
    /**
     * Mirror of the subscriber's weatherStations node, kept in step by the child listener in
     * setupWeatherStationObservers. onChildAdded skips ids already held, so each id appears at
     * most once.
     */
    private val weatherStations = ArrayList<WeatherStation>()
    /**
     * weatherStationsInitialLoad drops to false on the first value callback for the station node,
     * and initialLoad follows it in checkInitialLoadComplete. Until then processLocation ignores
     * any location it already has.
     */
    private var weatherStationsInitialLoad = true
    private var initialLoad = true
    /**
     * True only when the log held no applications at newInstance time. It is passed to the
     * listener after saving.
     */
    private var first = false
    /**
     * Text for the station summary alert. Each weather fetcher fills these in before the alert is
     * built. For the user-station path they are left as they were when a fetch fails, so the alert
     * can still show the previous station.
     */
    var weatherStationName = ""
    var weatherStationId = ""
    var observationTime = ""
    /**
     * Atmospheric pressure as a whole number, -1 until known. The IbmWeather fetch truncates the
     * reported pressure into it, and it is the starting value handed to CalcDeltaTFragment, whose
     * answer replaces it.
     */
    var atmosphericPressure = -1

    // Weather station queried
    val stationQueried = MutableLiveData(false)
 
    /**
     * Callback that setupEditTextListeners uses to push one parsed number into a single
     * SprayApplication field.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Called after OK saves the application. The flag says whether this was the first application
     * of the log.
     */
    interface OnSprayLogApplicationDoneListener {
        fun onSprayLogApplicationDone(first: Boolean)
    }

    /**
     * Reads the arguments and builds the working application, then checks that a location provider
     * is enabled. It also creates the fused location client and starts observing stationQueried
     * with this fragment as lifecycle owner, so values posted from background threads arrive on
     * the main thread while the fragment is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            sprayLog = requireArguments().getParcelable(ARG_SPRAY_LOG)
            sprayApplicationIndex = requireArguments().getInt(ARG_SPRAY_APPLICATION_INDEX)
            // Example: newInstance(listener, log, -1) gives a fresh application dated now. Its
            // operating pressure, pressure units and droplet size start from the log's own values,
            // and its paddock is empty.
            if (sprayApplicationIndex == -1) {
                sprayApplication = SprayApplication()
                // Dates are stored as seconds since the epoch in a Double, so 1500 ms of
                // wall-clock time becomes 1.5.
                sprayApplication!!.date = Date().time.toDouble() / 1000.0
                sprayApplication!!.operatingPressure = sprayLog!!.operatingPressure
                sprayApplication!!.operatingPressureUnits = sprayLog!!.operatingPressureUnits
                sprayApplication!!.dropletSize = sprayLog!!.dropletSize
                currentPaddock = null

            } else {
                // The form edits the result of copy() and not the list element, and nothing is
                // written to the database until doneClicked runs.
                sprayApplication = sprayLog!!.sprayApplications[sprayApplicationIndex].copy()
                // Only the first paddock of the stored list is used. An application with an empty
                // list starts with no paddock.
                currentPaddock = if (sprayApplication!!.paddock.isNotEmpty()) {
                    sprayApplication!!.paddock[0].copy()
                } else {
                    null
                }
                // An existing application reopens with the provider ordinal it was saved with. The
                // icon and the next lookup path therefore follow that provider instead of the
                // general default.
                currentStation = WeatherProvider.fromInt(sprayApplication!!.weatherProvider)
                currentProvider = currentStation.correspondingDefaultProvider()
            }
            // ARG_FIRST_APPLICATION holds the log's application count, so first is true only when
            // that count was 0. For example, 0 gives true and 3 gives false.
            first = requireArguments().getInt(ARG_FIRST_APPLICATION) == 0
        }

        val lm = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location counts as disabled only when both providers are off; one enabled provider is
        // enough to keep the weather buttons working.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Does not have any of the location services enabled
            locationEnabled = false
            Toast.makeText(activity, "Enable location services for accurate data", Toast.LENGTH_SHORT).show()
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())

        stationQueried.observe(this, stationQueriedObserver)
    }

    /**
     * Builds the AlertDialog around the inflated form and binds the form before the dialog exists.
     * onStart runs later and can therefore override the weather button handlers set during
     * binding.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_spray_application, null)
        val builder = AlertDialog.Builder(activity)
        if (sprayLog != null) {
            builder.setTitle("Spray Application")
        }
        builder.setView(dialogView)
        setupSprayApplicationDetails(dialogView)

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // Passing null here and attaching the real handler in the show listener keeps the dialog
        // open when validation fails. The AlertDialog default handler would dismiss the dialog on
        // any press.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()
        alertDialog.setOnShowListener {
            val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)

            button.setOnClickListener {
                // Validation to make sure an temperature, wind speed and relative humidity values has been provided

                // Validation of variables
                val airTemp = dialogView.findViewById<TextView>(R.id.air_temp_edit_text).text.toString()
                val windSpeed = dialogView.findViewById<TextView>(R.id.wind_speed_edit_text).text.toString()
                val relativeHumidity = dialogView.findViewById<TextView>(R.id.relative_humidity_edit_text).text.toString()
                // Only an empty field or a lone "." counts as missing. The checks run in the order
                // temperature, wind speed, humidity, and only the first failure is reported.
                when {
                    airTemp.isEmpty() || airTemp == "." -> GeneralHelper.displayErrorAlert(context, "The temperature was not specified")
                    windSpeed.isEmpty() || windSpeed == "." -> GeneralHelper.displayErrorAlert(context, "The wind speed was not specified")
                    relativeHumidity.isEmpty() || relativeHumidity == "." -> GeneralHelper.displayErrorAlert(context, "The relative humidity was not specified")
                    else -> {
                        // Clearing focus commits a value typed without the done key.
                        dialogView.findFocus()?.clearFocus()
                        // doneClicked reads sprayApplication, not the text fields, so the focus
                        // clear above must come first to push any uncommitted number into it.
                        doneClicked(dialogView)
                        alertDialog.dismiss()
                    }
                }
            }
        }
        return alertDialog
    }

    /**
     * Registers the Firebase station listeners each time the dialog starts and widens the window
     * to full width. When location is disabled, it also replaces the weather button handlers bound
     * in setupSprayApplicationDetails with the warning.
     */
    override fun onStart() {
        super.onStart()
        setupWeatherStationObservers()
        try {
            // If there is no location services then disable the station and provider options
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // These assignments run after onCreateDialog, so they win over the lookup handlers
            // bound during the first setupSprayApplicationDetails call.
            if (!locationEnabled) {
                dialogView.findViewById<Button>(R.id.nearest_station_button).setOnClickListener {
                    showLocationServicesDisabledAlert()
                }
                dialogView.findViewById<Button>(R.id.choose_station_button).setOnClickListener {
                    showLocationServicesDisabledAlert()
                }
                dialogView.findViewById<Button>(R.id.change_provider_button).setOnClickListener {
                    showLocationServicesDisabledAlert()
                }
            } else {
                chooseWeatherStation = false
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Shown in place of any weather lookup when location services are off; it only informs and
     * changes no state.
     */
    private fun showLocationServicesDisabledAlert() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Warning")
        builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Keeps weatherStations in step with the subscriber's station node and detects when the first
     * load has arrived. Each listener is both registered on the reference and handed to the base
     * class through the matching append call.
     */
    private fun setupWeatherStationObservers() {
        val listener = object: ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            // Replaces the held station with the same id in place, keeping its position in the
            // list. A change for an id that is not held is ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val weatherStation = WeatherStation(id, dataSnapshot)

                var i = 0
                var del = -1
                for (ws in weatherStations) {
                    if (ws.id == weatherStation.id) {
                        del = i
                        break
                    }
                    i += 1
                }
                if (del > -1) {
                    weatherStations[del] = weatherStation
                }
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val weatherStation = WeatherStation(id, dataSnapshot)
                // Added only if no station with the same id is already held.
                if (weatherStations.none { it.id == weatherStation.id }) {
                    weatherStations.add(weatherStation)
                }
            }

            // Removes the held station whose id matches the snapshot key. An id that is not held
            // changes nothing.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val id = dataSnapshot.key!!
                val weatherStation = WeatherStation(id, dataSnapshot)

                var i= 0
                var del = -1
                for (ws in weatherStations) {
                    if (ws.id == weatherStation.id) {
                        del = i
                        break
                    }
                    i += 1
                }
                if (del > -1) {
                    weatherStations.removeAt(del)
                }
            }
        }
        // The path is built from GeneralHelper.subscription.id, so the subscription must already
        // be set when the dialog starts.
        val reference = db.child("subscribers/" + GeneralHelper.subscription.id + "/weatherStations")
        reference.addChildEventListener(listener)
        appendChildFirebaseObserver(reference, listener)

        val valueListener = object: ValueEventListener {
            // This fires on every value event for the node, not only the first. Each later change
            // also reaches processLocation through checkInitialLoadComplete.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                weatherStationsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        reference.addValueEventListener(valueListener)
        appendValueFirebaseObserver(reference, valueListener)
    }

    /**
     * Opens the gate that processLocation checks and retries the lookup. Example: the location
     * arrives first and processLocation returns early; the first value event then calls
     * processLocation again with both the location and the stations ready.
     */
    private fun checkInitialLoadComplete() {
        if (!weatherStationsInitialLoad) {
            initialLoad = false
            processLocation()
        }
    }

    /**
     * Binds every form control to sprayApplication. It runs from onCreateDialog and again after
     * each weather fetch, so it re-reads the values, rebinds every click handler and registers new
     * edit listeners whose baselines are the current values. It does nothing unless both sprayLog
     * and sprayApplication are set.
     */
    private fun setupSprayApplicationDetails(dialogView: View) {
        if (sprayLog != null) {
            val weatherLinearLayout = dialogView.findViewById<LinearLayout>(R.id.remote_weather_linear_layout)
            // The remote weather block is shown only when the general setting allows it. The rest
            // of the form is bound either way.
            if (GeneralHelper.general.remoteWeatherInSprayLogs) {
                weatherLinearLayout.visibility = View.VISIBLE
            } else {
                weatherLinearLayout.visibility = View.GONE
            }

            if (sprayApplication != null) {
                // The date and time labels both open the same combined date-and-time picker, and
                // both are refreshed from its one result.
                dialogView.findViewById<TextView>(R.id.spray_application_started_date_text_view).apply {
                    text = sprayApplication!!.dateString()
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    setOnClickListener {
                        dateTimeClicked()
                    }
                }

                dialogView.findViewById<TextView>(R.id.spray_application_started_time_text_view).apply {
                    text = sprayApplication!!.timeString()
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    setOnClickListener {
                        dateTimeClicked()
                    }
                }

                // Air temperature
                val eText = dialogView.findViewById<EditText>(R.id.air_temp_edit_text)
                // A value of -1.0 means no reading, so the field stays blank and its edit listener
                // starts from a baseline of 0.0 instead.
                if (sprayApplication!!.temperature != -1.0) {
                    eText.setText(GeneralHelper.doubleToString( sprayApplication!!.temperature))
                }
                val airTemp = if (sprayApplication!!.temperature == -1.0) 0.0 else sprayApplication!!.temperature
                setupEditTextListeners(eText, airTemp, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        sprayApplication!!.temperature = value
                    }
                })

                dialogView.findViewById<TextView>(R.id.air_temp_units_text_view).apply {
                    text = sprayApplication!!.temperatureUnits.string()
                    setOnClickListener {
                        temperatureUnitsClicked()
                    }
                }

                // Wind speed
                val windSpeedEText = dialogView.findViewById<EditText>(R.id.wind_speed_edit_text)
                // Wind speed follows the same blank-for-minus-one rule and baseline as
                // temperature. It is stored in whichever units wind_speed_units_text_view
                // currently shows.
                if (sprayApplication!!.windSpeed != -1.0) {
                    windSpeedEText.setText(GeneralHelper.doubleToString(sprayApplication!!.windSpeed))
                }
                val windSpeed = if (sprayApplication!!.windSpeed == -1.0) 0.0 else sprayApplication!!.windSpeed
                setupEditTextListeners(windSpeedEText, windSpeed, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        sprayApplication!!.windSpeed = value
                    }
                })

                dialogView.findViewById<TextView>(R.id.wind_speed_units_text_view).apply {
                    text = sprayApplication!!.windSpeedUnits.string()
                    setOnClickListener {
                        windSpeedUnitsClicked()
                    }
                }

                // Wind direction is chosen from a list in windDirectionFromClicked rather than
                // typed, so it has no edit listener.
                dialogView.findViewById<TextView>(R.id.wind_direction_from_text_view).apply {
                    text = sprayApplication!!.windDirection.string()
                    setOnClickListener {
                        windDirectionFromClicked()
                    }
                }

                // Relative humidity
                val relativeHumidityText = dialogView.findViewById<EditText>(R.id.relative_humidity_edit_text)
                if (sprayApplication!!.humidity != -1.0) {
                    relativeHumidityText.setText(GeneralHelper.doubleToString(sprayApplication!!.humidity))
                }
                val humidity = if (sprayApplication!!.humidity == -1.0) 0.0 else sprayApplication!!.humidity
                setupEditTextListeners(relativeHumidityText, humidity, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        sprayApplication!!.humidity = value
                    }
                })
                // showDeltaT runs before the delta T listeners are attached. setText fires neither
                // the editor-action listener nor the focus listener, so filling the field here
                // writes nothing back.
                showDeltaT()
                dialogView.findViewById<EditText>(R.id.delta_t_edit_text).apply {
                    val deltaT = if (sprayApplication!!.deltaT == -1.0) 0.0 else sprayApplication!!.deltaT
                    // A typed delta T is stored and then redisplayed through showDeltaT, which
                    // also refreshes the recommendation text and its colour.
                    setupEditTextListeners(this, deltaT, object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            sprayApplication!!.deltaT = value
                            showDeltaT()
                        }
                    })
                    val deltaTLayout = dialogView.findViewById<LinearLayout>(R.id.delta_t_layout)
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Tapping the delta T layout focuses the field and shows the keyboard
                    deltaTLayout.setOnClickListener {
                        deltaTLayout.postDelayed({
                            requestFocus()
                            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                        }, 100)
                    }
                }
                // Opens the pressure-based calculator. calcDeltaTClicked checks first that
                // temperature and humidity have been entered.
                dialogView.findViewById<TextView>(R.id.calc_delta_t_text_view).setOnClickListener {
                    calcDeltaTClicked()
                }

                // For a new application, operating pressure starts from the log's value copied in
                // onCreate. It uses the same -1.0 blank rule as the weather readings.
                dialogView.findViewById<EditText>(R.id.operating_pressure_edit_text).apply {
                    if (sprayApplication!!.operatingPressure != -1.0) {
                        setText(GeneralHelper.doubleToString(sprayApplication!!.operatingPressure))
                    }
                    val operatingPressure = if (sprayApplication!!.operatingPressure == -1.0) 0.0 else sprayApplication!!.operatingPressure
                    setupEditTextListeners(this, operatingPressure, object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            sprayApplication!!.operatingPressure = value
                        }
                    })
                }

                dialogView.findViewById<TextView>(R.id.operating_pressure_units_text_view).apply {
                    text = sprayApplication!!.operatingPressureUnits.string()
                    setOnClickListener {
                        operatingPressureUnitsClicked()
                    }
                }

                dialogView.findViewById<TextView>(R.id.droplet_size_text_view).apply {
                    text = sprayApplication!!.dropletSize.string()
                    setOnClickListener {
                        dropletSizeClicked()
                    }
                }

                // Paddocks
                dialogView.findViewById<TextView>(R.id.application_paddock_text_view).apply {
                    // Only the first stored paddock is shown. With none stored, the label reads
                    // the select string and currentPaddock is left as it was.
                    if (sprayApplication!!.paddock.isNotEmpty()) {
                        currentPaddock = sprayApplication!!.paddock[0].copy()
                        text = currentPaddock!!.description()
                    } else {
                        text = getString(R.string.select)
                    }
                    setOnClickListener {
                        paddockClicked()
                    }
                }
                // Nearest-station mode shows the progress indicator at once. The location then
                // drives the lookup through getUserLocation and processLocation.
                dialogView.findViewById<Button>(R.id.nearest_station_button).setOnClickListener {
                    dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.VISIBLE
                    chooseWeatherStation = false
                    getUserLocation()
                }
                // List mode makes processLocation open a station picker instead of taking the
                // closest or first station automatically.
                dialogView.findViewById<Button>(R.id.choose_station_button).setOnClickListener {
                    // Only display the progress bar for a server call
                    if (currentProvider == DefaultWeatherProvider.IbmWeather) {
                        dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.VISIBLE
                    }
                    chooseWeatherStation = true
                    getUserLocation()
                }
                // The provider button is made visible on every bind, whatever its layout default.
                dialogView.findViewById<Button>(R.id.change_provider_button).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        selectWeatherProvider()
                    }
                }
                // The icon follows currentStation, which getStationWeatherConditions and
                // selectWeatherProvider both change.
                dialogView.findViewById<ImageView>(R.id.imageView).setImageResource(currentStation.icon())
            }
        }
    }

    /**
     * Reports a parsed number when the done key is pressed or the field loses focus. Empty or
     * unparsable text is ignored, and so is the number last reported, at first currentValue.
     * For example, with a baseline of 20.0, typing 25 is reported, and typing 20
     * afterwards is reported too. Returning false leaves the done key's default handling in place.
     */
    private fun setupEditTextListeners(eText: EditText, currentValue: Double, listener: OnEditTextValueChange) {
        // Both listeners below capture savedValue. A number already reported through the done key
        // is therefore not reported again when the same field later loses focus.
        var savedValue = currentValue
        eText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && v is EditText) {
                if (v.length() > 0) {
                    val result = v.text.toString().toDoubleOrNull()
                    if (result != null && result != savedValue && listener != null) {
                        savedValue = result
                        listener.onValueChangeListener(result)
                    }
                }
            }
            false
        }

        // Focus loss is the second commit path. It is what the positive button relies on when it
        // clears focus before saving.
        eText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (v is EditText) {
                    if (v.length() > 0) {
                        val result = v.text.toString().toDoubleOrNull()
                        if (result != null && result != savedValue && listener != null) {
                            savedValue = result
                            listener.onValueChangeListener(result)
                        }
                    }
                }
                // Only the delta T field toggles its separator and recommendation. They are hidden
                // while it has focus, made visible on focus loss, and then showDeltaT hides them
                // again if delta T is still -1.0.
                if (eText == dialogView.findViewById<EditText>(R.id.delta_t_edit_text)) {
                    dialogView.findViewById<TextView>(R.id.delta_t_separator_text).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.delta_t_recommendation_text).visibility = View.VISIBLE
                    showDeltaT()
                }
            } else {
                if (eText == dialogView.findViewById<EditText>(R.id.delta_t_edit_text)) {
                    dialogView.findViewById<TextView>(R.id.delta_t_separator_text).visibility = View.GONE
                    dialogView.findViewById<TextView>(R.id.delta_t_recommendation_text).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Only the first result is read and the request code is not compared. Any permission result
     * reaching this fragment is therefore handled as the location request made in getUserLocation.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty()) {
            // A grant resumes the lookup that triggered the request, with chooseWeatherStation
            // still set as the button left it.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocation()
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // True after an ordinary refusal. The user gets an explanation, the progress
                // indicator is hidden, and the buttons keep their lookup handlers so the request
                // can be made again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // User denied the location permission, explain why it is needed
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Warning")
                    builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nIf you do not allow this service then this app cannot retrieve the weather details.")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.create().show()
                    dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                } else {
                    // Permission permanently denied, so the weather buttons only show a warning
                    dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                    // From here on the three weather buttons only warn. A later
                    // setupSprayApplicationDetails call would bind the lookup handlers again.
                    dialogView.findViewById<Button>(R.id.nearest_station_button).setOnClickListener {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning")
                        builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
                        builder.setPositiveButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                    dialogView.findViewById<Button>(R.id.choose_station_button).setOnClickListener {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning")
                        builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
                        builder.setPositiveButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                    dialogView.findViewById<Button>(R.id.change_provider_button).setOnClickListener {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning")
                        builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
                        builder.setPositiveButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }
        }
    }

    /**
     * Stops the updates requested in getUserLocation. The callback exists only when a request was
     * made because no last known location was available, so often there is nothing to remove.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }

    /**
     * Needs ACCESS_FINE_LOCATION. Without it a permission request is made, and
     * onRequestPermissionsResult calls back in here on a grant. With it, a cached last location is
     * used at once; only when none is cached are updates requested on the main looper.
     */
    private fun getUserLocation() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Location permission not granted so request it
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 51)
        } else {
            // Location permission granted
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                // No last known location, so request location updates
                if (location == null) {
                    // One-second updates at high accuracy. What happens with each delivered
                    // location is left to UserLocationCallback.
                    val locationRequest = LocationRequest().apply {
                        interval = 1000
                        fastestInterval = 1000
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    }
                    // One callback instance is reused for every request, so repeated presses keep
                    // a single registered callback and the one removal in onDestroy covers it.
                    if (locationCallback == null) {
                        locationCallback = UserLocationCallback(this)
                    }
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
                } else {
                    userLocation = location
                    processLocation()
                }
            }
        }
    }

    /**
     * Needs both a location and a finished initial station load; otherwise it returns, and
     * whichever of the two arrives second triggers the real work. The provider then decides
     * between the IbmWeather search and the user's own stations.
     */
    fun processLocation() {
        if (userLocation != null && !initialLoad) {
            // Look up weather stations for the current provider
            when (currentProvider) {
                DefaultWeatherProvider.IbmWeather -> {
                    processLocationForIbm()
                } 
                else -> {
                    processLocationForUserStations()
                }
            }
        }
    }

    /**
     * Works only on the Firebase-backed weatherStations list, with no network call before a
     * station is chosen. An empty list hides the progress indicator and reports that no stations
     * were found.
     */
    private fun processLocationForUserStations() {
        // Loop through weather stations
        if (weatherStations.size > 0) {
            // The picker is given the user location and returns a distance with the chosen
            // station. That distance is stored for the summary alert, and a null selection leaves
            // everything unchanged.
            if (chooseWeatherStation) {
                val fragment = SelectWeatherStationDialogFragment(object: SelectWeatherStationDialogFragment.OnListInteractionListener {
                    override fun onWeatherStationSelected(weatherStation: WeatherStation?, distanceKms: Double) {
                        if (weatherStation != null) {
                            stationDistanceKms = distanceKms
                            getStationWeatherConditions(weatherStation)
                        }
                    }
                })
                fragment.setUserLocation(userLocation!!)
                fragment.clearWeatherStations()
                fragment.setWeatherStations(weatherStations)
                fragment.show(requireActivity().supportFragmentManager, "dialog")
            } else {
                // When no station has coordinates this is null and no query starts.
                val closestStation = getClosestWeatherStation(userLocation!!)
                if (closestStation != null) {
                    getStationWeatherConditions(closestStation)
                }
            }
        } else {
            // Hide the progress indicator before reporting.
            dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
            GeneralHelper.displayErrorAlert(context, "No weather stations were found.\nPlease check your internet connection and try again")
        }
    }

    /**
     * Starts a weather fetch for a user-defined station. It switches the icon to the station's
     * provider and resets stationQueried, then runs the provider branch. The DavisInstruments and
     * OzForecast branches fill sprayApplication and post true themselves on success and on
     * failure. The Metos and Porosity branches post true here only when building or sending the
     * request fails, and they pass this fragment and the station to their callback classes. The
     * GoannaAg branch delegates to fetchStationWeatherConditions.
     */
    private fun getStationWeatherConditions(ws: WeatherStation) {
        currentStation = ws.weatherProvider
        dialogView.findViewById<ImageView>(R.id.imageView).setImageResource(currentStation.icon())

        // The observer ignores false, so only the true posted when a fetch ends redraws the form
        // and shows the summary.
        stationQueried.postValue(false)
        when (ws.weatherProvider) {
            WeatherProvider.GoannaAg -> {
                // Each lookup builds its own OkHttp client with QueryAuthInterceptor added, and an
                // Apollo client pointed at the configured GraphQL server.
                val oHttpClient = OkHttpClient.Builder().addInterceptor(QueryAuthInterceptor(this)).build()
                // Invoke the GraphQL backend
                val apolloClient = ApolloClient.Builder()
                    .serverUrl(GeneralHelper.serverUrl("graphql", "https://weather-graphql.example/prod"))
                    .okHttpClient(oHttpClient)
                    .build()

                // GlobalScope is not bound to this fragment's lifecycle, so the coroutine is not
                // cancelled when the dialog closes.
                GlobalScope.launch {
                    fetchStationWeatherConditions(ws,apolloClient, this@SprayApplicationFragment)
                }
            }
            WeatherProvider.DavisInstruments -> {
                // The whole response is read with a blocking readText on the AsyncTask executor
                // and parsed as one JSON object.
                AsyncTask.execute {
                    try {
                        // Invoke the Davis backend
                        val davisUrl = URL(GeneralHelper.getDavisCurrentConditionsUrl(ws.deviceId))
                        val jsonStr = davisUrl.readText()
                        val jsonObject = JSONObject(jsonStr)
                        // Station identity and provider ordinal are written before any sensor is
                        // parsed. A parse error later still leaves them set on sprayApplication.
                        weatherStationId = "[${ws.deviceId}]"
                        weatherStationName = ws.name
                        sprayApplication!!.weatherProvider = ws.weatherProvider.ordinal
                        sprayApplication!!.weatherStationId = weatherStationId
                        val sensorArray = jsonObject.getJSONArray("sensors")

                        // Each sensor is handled according to its data_structure_type, and values
                        // go straight into sprayApplication in array order. A later sensor
                        // therefore overwrites an earlier one, and a type 12 block computes delta
                        // T from whatever temperature and humidity are already stored at that
                        // moment.
                        for (i in 0 until sensorArray.length()) {
                            when (sensorArray.getJSONObject(i).getInt("data_structure_type")) {
                                12 -> {
                                    // Barometric pressure data broadcast data structure
                                    if (sensorArray.getJSONObject(i).has("sensor_type")) {
                                        if (sensorArray.getJSONObject(i).getInt("sensor_type") == 242) {
                                            val sensorData = sensorArray.getJSONObject(i).getJSONArray("data")
                                            val record = sensorData.getJSONObject(0)
                                            if (record.has("bar_absolute")) {
                                                var pressureMb = record.getDouble("bar_absolute")
                                                // The barometer value is converted from inches of
                                                // mercury to millibars before it is passed to
                                                // calcDeltaT.
                                                pressureMb = Psychrometric.inHgToMb(pressureMb)
                                                // calcDeltaT is given Celsius, so a temperature
                                                // stored in Fahrenheit is converted first.
                                                if (sprayApplication!!.temperatureUnits == TemperatureUnits.Celsius) {
                                                    // Calculate the delta T
                                                    sprayApplication!!.deltaT = Psychrometric.calcDeltaT(sprayApplication!!.temperature, sprayApplication!!.humidity, pressureMb)
                                                } else {
                                                    sprayApplication!!.deltaT = Psychrometric.calcDeltaT(GeneralHelper.fahrenheitToCelsius(sprayApplication!!.temperature), sprayApplication!!.humidity, pressureMb)
                                                }
                                            }
                                        }
                                    }
                                }
                                10 -> {
                                    // Outdoor weather data
                                    val sensorData = sensorArray.getJSONObject(i).getJSONArray("data")
                                    val dataRecord = sensorData.getJSONObject(0)

                                    // This source reports Fahrenheit and miles per hour.
                                    // Temperature is converted only when the application uses
                                    // Celsius, and wind speed only when it does not use miles per
                                    // hour.
                                    var windSpeed = 0.0
                                    if (dataRecord.has("temp")) {
                                        val airTemp = dataRecord.getDouble("temp")
                                        val airTempC = GeneralHelper.fahrenheitToCelsius(airTemp)
                                        if (sprayApplication!!.temperatureUnits == TemperatureUnits.Fahrenheit) {
                                            sprayApplication!!.temperature = airTemp
                                        } else {
                                            sprayApplication!!.temperature = airTempC
                                        }
                                    }

                                    // Wind speed falls back from the 10-minute average to the
                                    // 2-minute and then the 1-minute average; with none present,
                                    // the stored speed is left unchanged. Example: a record with
                                    // only wind_speed_avg_last_2_min = 10 gives 10 in miles per
                                    // hour, or mphTpKph(10) otherwise. getInt means fractional
                                    // speeds are read as whole numbers.
                                    if (dataRecord.has("wind_speed_avg_last_10_min")) {
                                        windSpeed = dataRecord.getInt("wind_speed_avg_last_10_min").toDouble()
                                        if (sprayApplication!!.windSpeedUnits == WindSpeedUnits.MilesHr) {
                                            sprayApplication!!.windSpeed = windSpeed
                                        } else {
                                            sprayApplication!!.windSpeed = GeneralHelper.mphTpKph(windSpeed)
                                        }
                                    } else {
                                        if (dataRecord.has("wind_speed_avg_last_2_min")) {
                                            windSpeed = dataRecord.getInt("wind_speed_avg_last_2_min").toDouble()
                                            if (sprayApplication!!.windSpeedUnits == WindSpeedUnits.MilesHr) {
                                                sprayApplication!!.windSpeed = windSpeed
                                            } else {
                                                sprayApplication!!.windSpeed = GeneralHelper.mphTpKph(windSpeed)
                                            }
                                        } else {
                                            if (dataRecord.has("wind_speed_avg_last_1_min")) {
                                                windSpeed = dataRecord.getInt("wind_speed_avg_last_1_min").toDouble()
                                                if (sprayApplication!!.windSpeedUnits == WindSpeedUnits.MilesHr) {
                                                    sprayApplication!!.windSpeed = windSpeed
                                                } else {
                                                    sprayApplication!!.windSpeed = GeneralHelper.mphTpKph(windSpeed)
                                                }
                                            }
                                        }
                                    }

                                    var windDirection = 0.0
                                    // Direction uses the same fallback order and ends with the
                                    // last single reading. With none of the four keys present, the
                                    // stored direction is kept.
                                    if (dataRecord.has("wind_dir_scalar_avg_last_10_min")) {
                                        windDirection = dataRecord.getInt("wind_dir_scalar_avg_last_10_min").toDouble()
                                        sprayApplication!!.windDirection = WindDirection.fromDeg(windDirection)
                                    } else {
                                        if (dataRecord.has("wind_dir_scalar_avg_last_2_min")) {
                                            windDirection = dataRecord.getInt("wind_dir_scalar_avg_last_2_min").toDouble()
                                            sprayApplication!!.windDirection = WindDirection.fromDeg(windDirection)
                                        } else {
                                            if (dataRecord.has("wind_dir_scalar_avg_last_1_min")) {
                                                windDirection = dataRecord.getInt("wind_dir_scalar_avg_last_1_min").toDouble()
                                                sprayApplication!!.windDirection = WindDirection.fromDeg(windDirection)
                                            } else {
                                                if (dataRecord.has("wind_dir_last")) {
                                                    windDirection = dataRecord.getInt("wind_dir_last").toDouble()
                                                    sprayApplication!!.windDirection = WindDirection.fromDeg(windDirection)
                                                }
                                            }
                                        }
                                    }

                                    if (dataRecord.has("hum")) {
                                        val humidity = dataRecord.getInt("hum")
                                        sprayApplication!!.humidity = humidity.toDouble()
                                    }
                                    // This structure sets observationTime but not
                                    // retrievedDataDate. The top-level generated_at takes priority
                                    // over the record's ts.
                                    if (jsonObject.has("generated_at")) {
                                        val timestamp = jsonObject.getInt("generated_at").toDouble()
                                        observationTime = GeneralHelper.getShortDateTimeString(timestamp)
                                    } else if (dataRecord.has("ts")) {
                                        val timestamp = dataRecord.getInt("ts").toDouble()
                                        observationTime = GeneralHelper.getShortDateTimeString(timestamp)
                                    }
                                }
                                // Unlike type 10, every key here is required. A missing key throws
                                // and the whole fetch ends in the DAV 1 error.
                                1, 2 -> {
                                    // ISS current data broadcast data structure
                                    val sensorData = sensorArray.getJSONObject(i).getJSONArray("data")
                                    val record = sensorData.getJSONObject(0)

                                    val airTemp = record.getDouble("temp_out")
                                    val airTempC = GeneralHelper.fahrenheitToCelsius(airTemp)
                                    if (sprayApplication!!.temperatureUnits == TemperatureUnits.Fahrenheit) {
                                        sprayApplication!!.temperature = airTemp
                                    } else {
                                        sprayApplication!!.temperature = airTempC
                                    }

                                    val windSpeed = record.getInt("wind_speed_10_min_avg")
                                    if (sprayApplication!!.windSpeedUnits == WindSpeedUnits.MilesHr) {
                                        sprayApplication!!.windSpeed = windSpeed.toDouble()
                                    } else {
                                        sprayApplication!!.windSpeed = GeneralHelper.mphTpKph(windSpeed.toDouble())
                                    }

                                    val windDirection = record.getInt("wind_dir")
                                    sprayApplication!!.windDirection = WindDirection.fromDeg(windDirection.toDouble())

                                    val humidity = record.getInt("hum_out")
                                    sprayApplication!!.humidity = humidity.toDouble()

                                    var pressureMb = record.getDouble("bar")
                                    pressureMb = Psychrometric.inHgToMb(pressureMb)
                                    // Delta T is computed from the Celsius value directly,
                                    // whatever temperature units the application uses.
                                    sprayApplication!!.deltaT = Psychrometric.calcDeltaT(airTempC, sprayApplication!!.humidity, pressureMb)

                                    if (jsonObject.has("generated_at")) {
                                        val timestamp = jsonObject.getInt("generated_at").toDouble()
                                        sprayApplication!!.retrievedDataDate = timestamp
                                        observationTime = GeneralHelper.getShortDateTimeString(timestamp)
                                    } else if (record.has("ts")) {
                                        val timestamp = record.getInt("ts").toDouble()
                                        sprayApplication!!.retrievedDataDate = timestamp
                                        observationTime = GeneralHelper.getShortDateTimeString(timestamp)
                                    }
                                    // break leaves the sensor loop, so sensors after the first
                                    // type 1 or 2 block are not read; sensors before it have
                                    // already been applied.
                                    break
                                }
                            }
                        }
                        // Posted once after the loop even when no sensor matched, so the form is
                        // redrawn with whatever was set.
                        stationQueried.postValue(true)
                    } catch (e: Throwable) {
                        // Errors are shown on the UI thread, and true is still posted so the
                        // observer hides the progress indicator and redraws. When the fragment is
                        // detached, activity is null and no alert appears.
                        activity?.runOnUiThread {
                            GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather station details.\n Check station has been verified.\n(DAV 1)")
                        }
                        stationQueried.postValue(true)
                    }
                }
            }
            WeatherProvider.OzForecast -> {
                AsyncTask.execute {
                    try {
                        // Invoke the OzForecast backend
                        val ozUrl = URL(GeneralHelper.getOzForecastCurrentConditionsUrl(ws.locationId, ws.deviceId))
                        val jsonStr = ozUrl.readText()
                        val jsonObject = JSONObject(jsonStr)

                        // Any status other than "ok" is treated as an error that carries a msg
                        // field. A missing msg throws and ends in the OZ 1 alert.
                        if (jsonObject.getString("status") == "ok") {

                            weatherStationId = "[${ws.locationId}]"
                            weatherStationName = ws.name
                            sprayApplication!!.weatherProvider = ws.weatherProvider.ordinal
                            sprayApplication!!.weatherStationId = "[${ws.locationId}]"
                            val recordArray = jsonObject.getJSONArray("data")

                            // Find the most recent record in the array
                            var maxTimestamp = "00000000-0000"
                            // The newest record is found by comparing tslocal as strings. This
                            // orders them correctly only while they keep the fixed-width
                            // digits-dash-digits layout of the seed; for example, with equal
                            // prefixes "...-0930" beats "...-0915". An empty data array leaves
                            // index 0, whose lookup throws and ends in the OZ 1 error.
                            var maxTimestamp_i = 0
                            for (i in 0 until recordArray.length()) {
                                val timestamp = recordArray.getJSONObject(i).getString("tslocal")
                                if (timestamp > maxTimestamp) {
                                    maxTimestamp = timestamp
                                    maxTimestamp_i = i
                                }
                            }

                            val lastRecord = recordArray.getJSONObject(maxTimestamp_i)

                            // This source reports Celsius and km/h, so each value is converted
                            // only for Fahrenheit or miles per hour. Delta T is taken as reported
                            // rather than calculated.
                            val airTemp = lastRecord.getDouble("temp")
                            if (sprayApplication!!.temperatureUnits == TemperatureUnits.Celsius) {
                                sprayApplication!!.temperature = airTemp
                            } else {
                                sprayApplication!!.temperature = GeneralHelper.celsiusToFahrenheit(airTemp)
                            }

                            val windSpeed = lastRecord.getDouble("wspd")
                            if (sprayApplication!!.windSpeedUnits == WindSpeedUnits.KmHr) {
                                sprayApplication!!.windSpeed = windSpeed
                            } else {
                                sprayApplication!!.windSpeed = GeneralHelper.kphToMph(windSpeed)
                            }

                            val windDirection = lastRecord.getDouble("wdir")
                            sprayApplication!!.windDirection = WindDirection.fromDeg(windDirection)

                            sprayApplication!!.humidity = lastRecord.getDouble("rh")
                            sprayApplication!!.deltaT = lastRecord.getDouble("dt")

                            // The chosen tslocal string becomes retrievedDataDate through
                            // convertOzForecastTimestamp, and the same value formats
                            // observationTime.
                            val timestamp = GeneralHelper.convertOzForecastTimestamp(maxTimestamp)
                            sprayApplication!!.retrievedDataDate = timestamp
                            observationTime = GeneralHelper.getShortDateTimeString(timestamp)

                            stationQueried.postValue(true)
                        } else {
                            val msg = jsonObject.getString("msg")
                            // An error message was returned
                            activity?.runOnUiThread {
                                GeneralHelper.displayErrorAlert(activity, "An error occurred retrieving the weather station data.\n\n$msg\n(OZ 3)")
                            }
                            stationQueried.postValue(true)
                        }

                    } catch (e: Throwable) {
                        activity?.runOnUiThread {
                            GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather station details.\n Check station has been verified.\n(OZ 1)")
                        }
                        stationQueried.postValue(true)
                    }
                }
            }
            WeatherProvider.Metos -> {
                AsyncTask.execute {
                    // Invoke the Metos backend
                    try {
                        // Need to build the HTTP request
                        val params = GeneralHelper.getMetosStationLatestRequest(ws.deviceId)
                        val date = GeneralHelper.getMetosApiDateHeader()
                        // The same params and date value feed the URL, the Date header and the
                        // authorisation header. They must be built together, or the signed header
                        // will not match the request.
                        val authorization = GeneralHelper.getMetosApiAuthorisationHeader(params, date)

                        val url = URL(GeneralHelper.getMetosStationUrl(params))

                        val client = OkHttpClient()
                        val request = Request.Builder()
                                .url(url)
                                .header("Authorization", authorization)
                                .header("Date", date)
                                .addHeader("Accept","application/json")
                                .build()
                        // The response is handled by MetosWeatherCallback. Only errors raised
                        // while building the request land in this catch.
                        client.newCall(request).enqueue(MetosWeatherCallback(this, ws))
                    } catch (e: Throwable) {
                        activity?.runOnUiThread {
                            GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather station details.\n Check station has been verified.\n(ME 1)")
                        }
                        stationQueried.postValue(true)
                    }
                }
            }
            WeatherProvider.Porosity -> {
                AsyncTask.execute {
                    // Invoke the Porosity backend
                    try {
                        // Name and id are recorded before the session request is sent. This first
                        // request only fetches a session id, and its reply goes to
                        // StationWeatherConditionsCallback together with this fragment and the
                        // station.
                        weatherStationName = ws.name
                        weatherStationId = ws.deviceId

                        // Need to retrieve the session id
                        val sUrl = URL(GeneralHelper.getPorositySessionIdUrl())
                        val client = OkHttpClient()
                        val request = Request.Builder()
                                .url(sUrl)
                                .build()
                        client.newCall(request).enqueue(StationWeatherConditionsCallback(this, ws))
                    } catch (e: Throwable) {
                        activity?.runOnUiThread {
                            GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather station details.\n Check station has been verified.\n(PR 1)")
                        }
                        stationQueried.postValue(true)
                    }
                }
            }
            else -> {
                // This branch runs on the calling thread, so the alert appears directly; posting
                // true still redraws the form.
                GeneralHelper.displayErrorAlert(activity, "Unknown weather station provider")
                stationQueried.postValue(true)
            }
        }
    }

    /**
     * Picks the nearest station that has coordinates, by the straight-line metres from
     * Location.distanceTo; i only marks that a first candidate was taken. Example: stations at
     * 4200 m and 2500 m give the second station and a stationDistanceKms of 2.5. If no station has
     * a location, it returns null and leaves stationDistanceKms unchanged.
     */
    private fun getClosestWeatherStation(userLocation: Location): WeatherStation? {
        // Loop through weather stations
        var closestDistance = -1.0
        var i = 0
        var closestStation: WeatherStation? = null
        for (ws in weatherStations) {
            if (ws.hasLocation()) {
                val wsLocation = Location("station")
                wsLocation.latitude = ws.lat!!
                wsLocation.longitude = ws.lng!!
                val distance = userLocation.distanceTo(wsLocation)
                if (i == 0) {
                    closestDistance = distance.toDouble()
                    closestStation = ws
                    i = 1
                } else if (distance < closestDistance) {
                    closestDistance = distance.toDouble()
                    closestStation = ws
                }
            }
        }
        if (closestDistance != -1.0) {
            stationDistanceKms = closestDistance / 1000.0
        }
        return closestStation
    }

    /**
     * Asks the IbmWeather location search for stations near userLocation and collects them into
     * ibmWeatherStations. The reply holds parallel arrays that are read at the same index. All
     * network work, including the follow-up conditions fetch, stays on the AsyncTask thread.
     */
    private fun processLocationForIbm() {
        // Call IBM to find the nearest stations by distance
        // Run on a background thread
        AsyncTask.execute {
            try {
                val url = "${GeneralHelper.serverUrl("ibm", "https://api.weather.com")}/v3/location/near?geocode=${userLocation!!.latitude.toString()},${userLocation!!.longitude.toString()}&product=pws&format=json&apiKey=${GeneralHelper.commonSettings.ibmWeatherApiKey}"
                val ibmUrl = URL(url)
                val jsonStr = ibmUrl.readText()
                val jsonObject = JSONObject(jsonStr)
                // The list is cleared only after the reply has been read and parsed, so stations
                // from an earlier search never mix with this one.
                ibmWeatherStations.clear()
                val station = jsonObject.getJSONObject("location")
                val stationId = station.getJSONArray("stationId")
                val stationName = station.getJSONArray("stationName")

                val distKms = station.getJSONArray("distanceKm")
                val distMi = station.getJSONArray("distanceMi")
                // stationId drives the loop. The name and distance arrays must be at least as
                // long, or get(i) throws into the catch below.
                for (i in 0 until stationId.length()) {

                    val ws = IbmWeatherStation()
                    ws.id = stationId.get(i).toString()
                    ws.name = stationName.get(i).toString()

                    // The distances may be Double, Long or Int so need to check the type
                    if (distKms.get(i) is Double) {
                        ws.distanceKms = distKms.get(i) as Double
                    } else if (distKms.get(i) is Long) {
                        ws.distanceKms = (distKms.get(i) as Long).toDouble()
                    } else if (distKms.get(i) is Int) {
                        ws.distanceKms = (distKms.get(i) as Int).toDouble()
                    }

                    if (distMi.get(i) is Double) {
                        ws.distanceMiles = distMi.get(i) as Double
                    } else if (distMi.get(i) is Long) {
                        ws.distanceMiles = (distMi.get(i) as Long).toDouble()
                    } else if (distMi.get(i) is Int) {
                        ws.distanceMiles = (distMi.get(i) as Int).toDouble()
                    }

                    // Stations that isEmpty reports as empty are dropped, and so are repeated ids,
                    // keeping the first occurrence.
                    if (!ws.isEmpty()) {
                        var i2 = 0
                        var del = -1
                        for (ws2 in ibmWeatherStations) {
                            if (ws2.id == ws.id) {
                                del = i2
                                break
                            }
                            i2 += 1
                        }
                        if (del == -1) {
                            // Add the weather station
                            ibmWeatherStations.add(ws)
                        }
                    }
                }

                // Automatic mode takes the first station in the order the reply lists them and
                // fetches its conditions on this same background thread.
                if (ibmWeatherStations.size > 0) {
                    if (chooseWeatherStation) {
                        // Display the dialog
                        val fragment = SelectIbmWeatherStationDialogFragment(IbmWeatherStationListener(this@SprayApplicationFragment))
                        fragment.clearWeatherStations()
                        fragment.setWeatherStation(ibmWeatherStations)
                        fragment.show(requireActivity().supportFragmentManager, "dialog")
                    } else {
                        // Get the current conditions for this station
                        getStationWeatherConditions(ibmWeatherStations[0])
                    }
                } else {
                    activity?.runOnUiThread {
                        dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                        GeneralHelper.displayErrorAlert(activity, "No weather stations were found.\nPlease check your internet connection and try again")
                    }
                }
            } catch (e: Throwable) {
                activity?.runOnUiThread {
                    dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                    GeneralHelper.displayErrorAlert(activity, "An error occurred retrieving the weather station data.\nPlease check your internet connection and try again")
                }
            }
        }
    }

    /**
     * Fetches current observations in metric units for one IbmWeatherStation and writes them into
     * sprayApplication. readText runs on the caller's thread and sits outside the try, so this
     * must be called off the main thread, and network errors propagate to the caller, which
     * processLocationForIbm catches. It shows its own summary with the distances IbmWeather
     * supplied and does not touch stationQueried.
     */
    internal fun getStationWeatherConditions(station: IbmWeatherStation) {
        val url = "${GeneralHelper.serverUrl("ibm", "https://api.weather.com")}/v2/pws/observations/current?stationId=${station.id}&format=json&units=m&apiKey=${GeneralHelper.commonSettings.ibmWeatherApiKey}"
        val weatherUrl = URL(url)
        val jsonStr = weatherUrl.readText()
        if (jsonStr.isNotEmpty()) {
            try {
                val jsonObject = JSONObject(jsonStr)
                weatherStationId = "[${station.id}]"
                weatherStationName = station.name
                sprayApplication!!.weatherStationId = "[${station.id}]"
                sprayApplication!!.weatherProvider = WeatherProvider.IbmWeather.ordinal
                // All readings come from the first observation. Temperature, wind speed and
                // pressure come from its metric block; direction and humidity come from the
                // observation itself.
                sprayApplication!!.temperature = jsonObject.getJSONArray("observations").getJSONObject(0).getJSONObject("metric").getDouble("temp")
                sprayApplication!!.windSpeed = jsonObject.getJSONArray("observations").getJSONObject(0).getJSONObject("metric").getDouble("windSpeed")
                val windDirection = jsonObject.getJSONArray("observations").getJSONObject(0).getDouble("winddir")
                sprayApplication!!.windDirection = WindDirection.fromDeg(windDirection)
                sprayApplication!!.humidity = jsonObject.getJSONArray("observations").getJSONObject(0).getDouble("humidity")
                val pressure = jsonObject.getJSONArray("observations").getJSONObject(0).getJSONObject("metric").getDouble("pressure")
                // The pressure is truncated and kept as the calculator's starting value; for
                // example, 1013.7 becomes 1013.
                atmosphericPressure = pressure.toInt()
                // Calculate delta T
                val temperatureC = if (sprayApplication!!.temperatureUnits == TemperatureUnits.Fahrenheit) {
                    (sprayApplication!!.temperature - 32.0) * 0.55556
                } else {
                    sprayApplication!!.temperature
                }
                // Fahrenheit is turned into Celsius with 5/9 rounded to 0.55556, so 68.0 gives (68
                // − 32) × 0.55556, which is about 20.0.
                sprayApplication!!.deltaT = Psychrometric.calcDeltaT(temperatureC, sprayApplication!!.humidity, pressure)

                // Reset first so that a blank obsTimeLocal does not leave the previous station's
                // time in the alert.
                observationTime = ""
                val obsTimeLocal = jsonObject.getJSONArray("observations").getJSONObject(0).getString("obsTimeLocal")
                if (obsTimeLocal.isNotEmpty()) {
                    observationTime = obsTimeLocal
                }
                activity?.runOnUiThread {
                    dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                    var outputStr = "$weatherStationName\n$weatherStationId\n$observationTime"
                    outputStr += "\n\nApproximately ${GeneralHelper.doubleToString(station.distanceKms,1)} kms (${GeneralHelper.doubleToString(station.distanceMiles,1)} miles) away"

                    GeneralHelper.displayAlert(context, "Weather Station", outputStr)

                    // Redraws the form so the new readings appear in the fields and their edit
                    // listeners get the new baselines.
                    setupSprayApplicationDetails(dialogView)
                }
            } catch (e: Throwable) {
                activity?.runOnUiThread {
                    dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                    GeneralHelper.displayErrorAlert(activity, "An error occurred retrieving the weather station data.\nPlease check your internet connection and try again")
                }
            }
        } else {
            activity?.runOnUiThread {
                dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                GeneralHelper.displayErrorAlert(activity, "An error occurred retrieving the weather station data.\nPlease check your internet connection and try again")
            }
        }
    }

    /**
     * The picker starts at the stored date and returns one combined seconds value; both labels are
     * refreshed from it.
     */
    private fun dateTimeClicked() {
        val listener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                sprayApplication!!.date = date
                dialogView.findViewById<TextView>(R.id.spray_application_started_date_text_view).text = sprayApplication!!.dateString()
                dialogView.findViewById<TextView>(R.id.spray_application_started_time_text_view).text = sprayApplication!!.timeString()
            }
        }
        val fragment = DateAndTimeFragment(sprayApplication!!.date, listener)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * The index order of items matches the when mappings: 0 Celsius, 1 Fahrenheit. Only the unit
     * changes; the temperature number already entered is kept as it is, not converted.
     */
    private fun temperatureUnitsClicked() {
        var selectedUnits = 1
        val items = arrayOf<CharSequence>(TemperatureUnits.Celsius.string(), TemperatureUnits.Fahrenheit.string())
        selectedUnits = when(sprayApplication!!.temperatureUnits) {
            TemperatureUnits.Celsius -> 0
            TemperatureUnits.Fahrenheit -> 1
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Temperature Units")
        // The selection is held in a local until OK is pressed, so Cancel leaves sprayApplication
        // unchanged.
        builder.setSingleChoiceItems(items, selectedUnits) { _, which ->
            selectedUnits = which
        }
        builder.setPositiveButton("OK") { _, _ ->
            sprayApplication!!.temperatureUnits = when(selectedUnits) {
                0 -> TemperatureUnits.Celsius
                1 -> TemperatureUnits.Fahrenheit
                else -> TemperatureUnits.Celsius
            }

            dialogView.findViewById<TextView>(R.id.air_temp_units_text_view).text = sprayApplication!!.temperatureUnits.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Same pattern with 0 for km/h and 1 for miles per hour. The wind speed number is not
     * converted when the unit changes.
     */
    private fun windSpeedUnitsClicked() {
        var selectedUnits = 1
        val items = arrayOf<CharSequence>(WindSpeedUnits.KmHr.string(), WindSpeedUnits.MilesHr.string())
        selectedUnits = when(sprayApplication!!.windSpeedUnits) {
            WindSpeedUnits.KmHr -> 0
            WindSpeedUnits.MilesHr -> 1
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Wind Speed Units")
        builder.setSingleChoiceItems(items, selectedUnits) { _, which ->
            selectedUnits = which
        }
        builder.setPositiveButton("OK") { _, _ ->
            sprayApplication!!.windSpeedUnits = when(selectedUnits) {
                0 -> WindSpeedUnits.KmHr
                1 -> WindSpeedUnits.MilesHr
                else -> WindSpeedUnits.KmHr
            }

            dialogView.findViewById<TextView>(R.id.wind_speed_units_text_view).text = sprayApplication!!.windSpeedUnits.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * The 16 compass points run clockwise from N, and each one's position in items is the index
     * used by both when blocks.
     */
    private fun windDirectionFromClicked() {
        var selectedUnits = 0
        val items = arrayOf<CharSequence>(WindDirection.N.string(), WindDirection.Nne.string(),
                WindDirection.Ne.string(), WindDirection.Ene.string(),
                WindDirection.E.string(), WindDirection.Ese.string(),
                WindDirection.Se.string(), WindDirection.Sse.string(),
                WindDirection.S.string(), WindDirection.Ssw.string(),
                WindDirection.Sw.string(), WindDirection.Wsw.string(),
                WindDirection.W.string(), WindDirection.Wnw.string(),
                WindDirection.Nw.string(), WindDirection.Nnw.string())

        selectedUnits = when(sprayApplication!!.windDirection) {
            WindDirection.N -> 0
            WindDirection.Nne -> 1
            WindDirection.Ne -> 2
            WindDirection.Ene -> 3
            WindDirection.E -> 4
            WindDirection.Ese -> 5
            WindDirection.Se -> 6
            WindDirection.Sse -> 7
            WindDirection.S -> 8
            WindDirection.Ssw -> 9
            WindDirection.Sw -> 10
            WindDirection.Wsw -> 11
            WindDirection.W -> 12
            WindDirection.Wnw -> 13
            WindDirection.Nw -> 14
            WindDirection.Nnw -> 15
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Wind Direction From")
        builder.setSingleChoiceItems(items, selectedUnits) { dialog, which ->
            selectedUnits = which
        }
        builder.setPositiveButton("OK") { _, _ ->
            sprayApplication!!.windDirection = when(selectedUnits) {
                0 -> WindDirection.N
                1 -> WindDirection.Nne
                2 -> WindDirection.Ne
                3 -> WindDirection.Ene
                4 -> WindDirection.E
                5 -> WindDirection.Ese
                6 -> WindDirection.Se
                7 -> WindDirection.Sse
                8 -> WindDirection.S
                9 -> WindDirection.Ssw
                10 -> WindDirection.Sw
                11 -> WindDirection.Wsw
                12 -> WindDirection.W
                13 -> WindDirection.Wnw
                14 -> WindDirection.Nw
                15 -> WindDirection.Nnw
                else -> WindDirection.Nne
            }

            dialogView.findViewById<TextView>(R.id.wind_direction_from_text_view).text = sprayApplication!!.windDirection.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Index 0 is Psi and 1 is Bar. Changing the unit keeps the pressure number as it is.
     */
    private fun operatingPressureUnitsClicked() {
        var selectedUnits = 1
        val items = arrayOf<CharSequence>(OperatingPressureUnits.Psi.string(), OperatingPressureUnits.Bar.string())
        selectedUnits = when(sprayApplication!!.operatingPressureUnits) {
            OperatingPressureUnits.Psi -> 0
            OperatingPressureUnits.Bar -> 1
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Operating Pressure Units")
        builder.setSingleChoiceItems(items, selectedUnits) { _, which ->
            selectedUnits = which
        }
        builder.setPositiveButton("OK") { _, _ ->
            sprayApplication!!.operatingPressureUnits = when(selectedUnits) {
                0 -> OperatingPressureUnits.Psi
                1 -> OperatingPressureUnits.Bar
                else -> OperatingPressureUnits.Psi
            }

            dialogView.findViewById<TextView>(R.id.operating_pressure_units_text_view).text = sprayApplication!!.operatingPressureUnits.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * The nine sizes are listed from None upward, and each position in items maps to the same
     * constant in both when blocks.
     */
    private fun dropletSizeClicked() {
        var selectedUnits = 1
        val items = arrayOf<CharSequence>(DropletSizes.None.string(), DropletSizes.ExtremelyFine.string(),
                DropletSizes.VeryFine.string(), DropletSizes.Fine.string(),
                DropletSizes.Medium.string(), DropletSizes.Coarse.string(),
                DropletSizes.VeryCoarse.string(), DropletSizes.ExtremelyCoarse.string(),
                DropletSizes.UltraCoarse.string())
        selectedUnits = when(sprayApplication!!.dropletSize) {
            DropletSizes.None -> 0
            DropletSizes.ExtremelyFine -> 1
            DropletSizes.VeryFine -> 2
            DropletSizes.Fine -> 3
            DropletSizes.Medium -> 4
            DropletSizes.Coarse -> 5
            DropletSizes.VeryCoarse -> 6
            DropletSizes.ExtremelyCoarse -> 7
            DropletSizes.UltraCoarse -> 8
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Droplet Size")
        builder.setSingleChoiceItems(items, selectedUnits) { _, which ->
            selectedUnits = which
        }
        builder.setPositiveButton("OK") { _, _ ->
            sprayApplication!!.dropletSize = when(selectedUnits) {
                0 -> DropletSizes.None
                1 -> DropletSizes.ExtremelyFine
                2 -> DropletSizes.VeryFine
                3 -> DropletSizes.Fine
                4 -> DropletSizes.Medium
                5 -> DropletSizes.Coarse
                6 -> DropletSizes.VeryCoarse
                7 -> DropletSizes.ExtremelyCoarse
                8 -> DropletSizes.UltraCoarse
                else -> DropletSizes.ExtremelyCoarse
            }

            dialogView.findViewById<TextView>(R.id.droplet_size_text_view).text = sprayApplication!!.dropletSize.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Requires the log to use the new paddock specification. The choices are every paddock of
     * every farm in the log, and the current paddock is preselected by paddockId. Selecting a
     * paddock updates currentPaddock and only the application_paddock_text_view label.
     */
    private fun paddockClicked() {
        if (!sprayLog!!.newPaddockSpec()) {
            GeneralHelper.displayErrorAlert(context, "Old ${GeneralHelper.general.paddockNomenclature().string()} Specification.\nPlease re-select ${GeneralHelper.general.paddockNomenclature().strings()} to fix")
            return
        }

        // Create a list of paddocks from the spray log
        val paddockList = ArrayList<ShiftPaddock>()
        // Every farm's paddocks are flattened into one list. id is left unset on each ShiftPaddock
        // built here, and only paddockId carries the paddock.
        for (sprayFarm in sprayLog!!.sprayFarms) {
            for (sprayPaddock in sprayFarm.paddocks) {
                var shiftPaddock = ShiftPaddock()
                shiftPaddock.paddockId = sprayPaddock.id
                shiftPaddock.farmId = sprayFarm.id
                shiftPaddock.name = sprayPaddock.name
                shiftPaddock.farmName = sprayPaddock.farmName
                shiftPaddock.areaCovered = sprayPaddock.actualArea
                shiftPaddock.areaUnits = PaddockUnits.fromInt(sprayPaddock.actualUnits)
                paddockList.add(shiftPaddock)
            }
        }
        if (paddockList.isEmpty()) {
            GeneralHelper.displayErrorAlert(context, "No ${GeneralHelper.general.paddockNomenclature().strings()} in Spray Log")
            return
        }

        // Select the Paddock
        val fragment = SelectShiftPaddockFragment(object: SelectShiftPaddockFragment.OnFragmentInteractionListener {
            // The selection is copied field by field into a new ShiftPaddock. id is also set to
            // the paddock's id, so the preselection check below and the saved record both see it.
            override fun onShiftPaddockSelected(pad: ShiftPaddock) {
                currentPaddock = ShiftPaddock()
                currentPaddock!!.id = pad.paddockId
                currentPaddock!!.paddockId = pad.paddockId
                currentPaddock!!.name = pad.name
                currentPaddock!!.farmId = pad.farmId
                currentPaddock!!.farmName = pad.farmName
                currentPaddock!!.areaCovered = pad.areaCovered
                currentPaddock!!.areaUnits = pad.areaUnits

                dialogView.findViewById<TextView>(R.id.application_paddock_text_view)?.text = currentPaddock!!.description()
            }
        })
        // Preselection needs a non-empty id, which any paddock chosen in this dialog has.
        if (currentPaddock != null) {
            if (currentPaddock!!.id.isNotEmpty()) {
                fragment.selectedPaddockId = currentPaddock!!.paddockId
            }
        }
        fragment.setPaddockList(paddockList)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Checks the text fields but computes from sprayApplication, whose values change only when an
     * edit is committed by the done key or by a loss of focus.
     */
    private fun calcDeltaTClicked() {
        // Validation to make sure a temperature and relative humidity value has been provided
        val airTemp = dialogView.findViewById<TextView>(R.id.air_temp_edit_text).text.toString()
        val relativeHumidity = dialogView.findViewById<TextView>(R.id.relative_humidity_edit_text).text.toString()
        when {
            airTemp.isEmpty() || airTemp == "." -> GeneralHelper.displayErrorAlert(context, "The temperature was not specified")
            relativeHumidity.isEmpty() || relativeHumidity == "." -> GeneralHelper.displayErrorAlert(context, "The relative humidity was not specified")
            else -> {
                val fragment = CalcDeltaTFragment.newInstance(object: CalcDeltaTFragment.OnFragmentInteractionListener {
                    // The calculator reports a pressure in whole units. Delta T is recomputed from
                    // the stored temperature, converted to Celsius when needed, and the stored
                    // humidity, then shown.
                    override fun atmosphericPressureListener(newAtmosphericPressure: Int) {
                        atmosphericPressure = newAtmosphericPressure
                        val temperatureC = if (sprayApplication!!.temperatureUnits == TemperatureUnits.Fahrenheit) {
                            (sprayApplication!!.temperature - 32.0) * 0.55556
                        } else {
                            sprayApplication!!.temperature
                        }
                        sprayApplication!!.deltaT = Psychrometric.calcDeltaT(temperatureC, sprayApplication!!.humidity, atmosphericPressure.toDouble())

                        showDeltaT()
                    }
                }, atmosphericPressure)
                fragment.show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    }

    /**
     * Keeps the delta T field, the recommendation text and its colour in step with
     * sprayApplication.deltaT. -1.0 clears all of them; any other value fills the field, looks up
     * the SprayConditions for it and fades the block in.
     */
    private fun showDeltaT() {
        val eText = dialogView.findViewById<EditText>(R.id.delta_t_edit_text)
        if (sprayApplication!!.deltaT == -1.0) {
            eText.setText("")
            dialogView.findViewById<TextView>(R.id.delta_t_separator_text).visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.delta_t_recommendation_text).visibility = View.GONE
        } else {
            dialogView.findViewById<TextView>(R.id.delta_t_separator_text).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.delta_t_recommendation_text).visibility = View.VISIBLE
            eText.setText(GeneralHelper.doubleToString(sprayApplication!!.deltaT))
            dialogView.findViewById<TextView>(R.id.delta_t_recommendation_text).text = SprayConditions.getConditions(sprayApplication!!.deltaT).string()
            dialogView.findViewById<TextView>(R.id.delta_t_recommendation_text).setTextColor(ContextCompat.getColor(requireContext(), SprayConditions.getConditions(sprayApplication!!.deltaT).colour()))

            // Got a delta T value so fade in the delta T layout
            val scaleAnim = AlphaAnimation(0.0f, 1.0f)
            // The fade goes from transparent to opaque over 300 ms after a 300 ms wait and plays
            // once.
            scaleAnim.duration = 300
            scaleAnim.startOffset = 300
            scaleAnim.repeatCount = 0
            val layout = dialogView.findViewById<LinearLayout>(R.id.delta_t_layout)
            layout.startAnimation(scaleAnim)
        }
    }

    /**
     * Offers the two default providers. The current one is found by ordinal, and a provider not in
     * the list preselects the first option.
     */
    private fun selectWeatherProvider() {
        val aOptions = arrayListOf(DefaultWeatherProvider.IbmWeather, DefaultWeatherProvider.UserDefined)

        val options = arrayOf<CharSequence>(DefaultWeatherProvider.IbmWeather.string(), DefaultWeatherProvider.UserDefined.string())
        var selectedWeatherProvider = aOptions.indexOfFirst { it.ordinal == currentProvider.ordinal }
        if (selectedWeatherProvider == -1) {
            selectedWeatherProvider = 0
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Weather Provider")
        builder.setSingleChoiceItems(options, selectedWeatherProvider) { _, which ->
            selectedWeatherProvider = which
        }
        // The button labelled OK is registered in the negative slot and applies the choice; the
        // one registered as positive is labelled Cancel and only dismisses.
        builder.setNegativeButton("OK") { dialog, _ ->
            if (aOptions[selectedWeatherProvider] != currentProvider) {
                // Changing the weather provider
                currentProvider = aOptions[selectedWeatherProvider]
                // Switching provider discards the current weather readings. They go back to -1.0,
                // the direction goes to W and the fields are cleared, while pressure, droplet size
                // and paddock are kept.
                currentStation = currentProvider.weatherProvider()
                dialogView.findViewById<ImageView>(R.id.imageView).setImageResource(currentStation.icon())
                chooseWeatherStation = false
                sprayApplication!!.temperature = -1.0
                sprayApplication!!.windSpeed = -1.0
                sprayApplication!!.windDirection = WindDirection.W
                sprayApplication!!.humidity = -1.0
                sprayApplication!!.deltaT = -1.0
                dialogView.findViewById<EditText>(R.id.air_temp_edit_text).setText("")
                dialogView.findViewById<EditText>(R.id.wind_speed_edit_text).setText("")
                dialogView.findViewById<TextView>(R.id.wind_direction_from_text_view).apply {
                    text = sprayApplication!!.windDirection.string()
                }
                dialogView.findViewById<EditText>(R.id.relative_humidity_edit_text).setText("")
                showDeltaT()
            }
            dialog.dismiss()
        }
        builder.setPositiveButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Builds the map saved for the application and hands it, together with a target reference, to
     * sprayApplication.update, then tells the listener. Enums are stored by ordinal, so reordering
     * any of those enum constants changes the meaning of records already saved. A date of 0.0 is
     * replaced by the current time in whole seconds.
     */
    private fun doneClicked(dialogView: View) {
        // Serialise the spray application to DB
        val data = hashMapOf<String, Any>(
                "date" to if (sprayApplication!!.date == 0.0) (Date().time / 1000).toDouble() else sprayApplication!!.date,
                "temperature" to sprayApplication!!.temperature,
                "temperatureUnits" to sprayApplication!!.temperatureUnits.ordinal,
                "windSpeed" to sprayApplication!!.windSpeed,
                "windSpeedUnits" to sprayApplication!!.windSpeedUnits.ordinal,
                "windDirection" to sprayApplication!!.windDirection.ordinal,
                "humidity" to sprayApplication!!.humidity,
                "deltaT" to sprayApplication!!.deltaT,
                "weatherProvider" to sprayApplication!!.weatherProvider,
                "weatherStationId" to sprayApplication!!.weatherStationId,
                "retrievedDataDate" to sprayApplication!!.retrievedDataDate,
                "operatingPressure" to sprayApplication!!.operatingPressure,
                "operatingPressureUnits" to sprayApplication!!.operatingPressureUnits.ordinal,
                "dropletSize" to sprayApplication!!.dropletSize.ordinal
        )
        // Without a selected paddock, the paddock key is left out of the map entirely.
        if (currentPaddock != null) {
            val paddockMap = hashMapOf(
                    "id" to currentPaddock!!.id,
                    "name" to currentPaddock!!.name,
                    "farmId" to currentPaddock!!.farmId,
                    "farmName" to currentPaddock!!.farmName,
                    "areaCovered" to currentPaddock!!.areaCovered,
                    "areaUnits" to currentPaddock!!.areaUnits.ordinal
            )

            // Only one paddock is stored for the application
            data["paddock"] = hashMapOf(
                    "-A1" to paddockMap
            )
        }
        // An empty id means the application has never been saved. A new child with a generated key
        // is then pushed under applications; otherwise the existing child applications/id is the
        // target.
        if (sprayApplication!!.id.isNotEmpty()) {
            // Update the existing spray application in the DB
            sprayApplication!!.update(
                    data,
                    FirebaseDatabase.getInstance().getReferenceFromUrl(sprayLog!!.url).child("applications/${sprayApplication!!.id}")
            )
        } else {
            // Add the spray application
            sprayApplication!!.update(
                    data,
                    FirebaseDatabase.getInstance().getReferenceFromUrl(sprayLog!!.url).child("applications").push()
            )
        }

        // Reports first, which was captured in onCreate from the count at creation time.
        mListener?.onSprayLogApplicationDone(first)
    }

    /**
     * Returns the text of the first text event that occurs inside a string element, itself inside
     * result inside response, or an empty string when there is none. Example:
     * <response><result><string>abc</string></result></response> gives abc. The three flags only
     * track open tags, so the order in which those elements are nested is not checked.
     */
    @Throws(IOException::class)
    fun getPorositySessionId(xml: String): String {
        var response = false
        var result = false
        var string = false
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val xpp = factory.newPullParser()

        xpp.setInput(StringReader(xml))
        var eventType = xpp.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> {
                }
                XmlPullParser.START_TAG -> if (xpp.name == "response") {
                    response = true
                } else if (xpp.name == "result") {
                    result = true
                } else if (xpp.name == "string") {
                    string = true
                }
                XmlPullParser.TEXT -> if (response) {
                    if (result) {
                        if (string) {
                            return xpp.text
                        }
                    }
                }
                XmlPullParser.END_TAG -> if (xpp.name == "response") {
                    response = false
                } else if (xpp.name == "result") {
                    result = false
                } else if (xpp.name == "string") {
                    string = false
                }
            }
            eventType = xpp.next()
        }
        return ""
    }

    /**
     * Walks the XML once and writes each node's value into sprayApplication. The field is chosen
     * by the PorosityNodeType of the station node whose nodeId equals the node's id attribute.
     * Nodes outside response, nodes without an id and ids not in ws.nodes are ignored, and
     * unparsable numbers become 0.0. Every v element inside a node is applied, so the last one
     * wins, and its t attribute replaces observationTime as raw text.
     */
    @Throws(IOException::class)
    fun parsePorosityWeatherStationData(ws: WeatherStation, xml: String) {
        weatherStationName = ws.name
        weatherStationId = "[${ws.deviceId}]"

        // Node values inside the response are saved to the spray application,
        // using the porosity type of the matching station node
        var value = false
        var response = false
        var porosityNodeType: PorosityNodeType? = null
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val xpp = factory.newPullParser()

        xpp.setInput(StringReader(xml))
        var eventType = xpp.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> {
                }
                XmlPullParser.START_TAG -> {
                    when (xpp.name) {
                        "response" -> {
                            response = true
                        }
                        "node" -> {
                            if (response) {
                                porosityNodeType = null
                                val nodeId: String? = xpp.getAttributeValue(null, "id")
                                if (nodeId != null) {
                                    for (node: WeatherNode in ws.nodes) {
                                        if (node.nodeId == nodeId) {
                                            porosityNodeType = node.getPorosityType()
                                            break
                                        }
                                    }
                                }
                            }
                        }
                        "v" -> {
                            // Only a v element inside a recognised node starts capturing text. A v
                            // element under an unknown node leaves value false.
                            if (porosityNodeType != null) {
                                // This is the node value so now get the value for the current node
                                val epoch = xpp.getAttributeValue(null, "t")
                                if (epoch != null) {
                                    observationTime = epoch
                                }
                                value = true
                            }
                        }
                    }
                }
                XmlPullParser.TEXT -> {
                    if (value) {
                        // Save the value into the spray application field for this node type
                        val valueStr = xpp.text
                        when (porosityNodeType) {
                            // Temperature arrives in Celsius and wind speed in km/h, and each is
                            // converted only when the application uses the other unit. Example:
                            // 20.0 with Fahrenheit units is stored as celsiusToFahrenheit(20.0).
                            PorosityNodeType.Temperature -> {
                                val temp = valueStr.toDoubleOrNull() ?: 0.0
                                if (sprayApplication!!.temperatureUnits == TemperatureUnits.Celsius) {
                                    sprayApplication!!.temperature = temp
                                } else {
                                    sprayApplication!!.temperature = GeneralHelper.celsiusToFahrenheit(temp)
                                }
                            }
                            PorosityNodeType.RelativeHumidity -> {
                                sprayApplication!!.humidity = valueStr.toDoubleOrNull() ?: 0.0
                            }
                            PorosityNodeType.WindDirection -> {
                                sprayApplication!!.windDirection = WindDirection.fromDeg(valueStr.toDoubleOrNull() ?: 0.0)
                            }
                            PorosityNodeType.WindSpeed -> {
                                val windSpeedKph = valueStr.toDoubleOrNull() ?: 0.0
                                if (sprayApplication!!.windSpeedUnits == WindSpeedUnits.KmHr) {
                                    sprayApplication!!.windSpeed = windSpeedKph
                                } else {
                                    sprayApplication!!.windSpeed = GeneralHelper.kphToMph(windSpeedKph)
                                }
                            }
                            PorosityNodeType.DeltaT -> {
                                sprayApplication!!.deltaT = valueStr.toDoubleOrNull() ?: 0.0
                            }
                            else -> {
                                // Other node types are ignored
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    when (xpp.name) {
                        "response" -> {
                            response = false
                        }
                        "node" -> {
                           // Clearing the type here stops a v element after the node closes from
                           // writing into the previous node's field.
                           porosityNodeType = null
                        }
                        "v" -> {
                            value = false
                        }
                        else -> {        
                        }
                    }
                }
            }
            eventType = xpp.next()
        }
    }

    companion object {
        const val ARG_SPRAY_LOG = "spray_log"
        const val ARG_SPRAY_APPLICATION_INDEX = "spray_application_index"
        const val ARG_FIRST_APPLICATION = "first_application"

        /**
         * Puts the log into the arguments as a Parcelable, along with the log's current
         * application count so that onCreate can compute first. Pass -1 as the index to create a
         * new application.
         */
        fun newInstance(mListener: OnSprayLogApplicationDoneListener?, sprayLog: SprayLog, sprayApplicationIndex: Int): SprayApplicationFragment {
            val fragment = SprayApplicationFragment(mListener)
            val args = Bundle()
            args.putParcelable(ARG_SPRAY_LOG, sprayLog)
            args.putInt(ARG_SPRAY_APPLICATION_INDEX, sprayApplicationIndex)
            args.putInt(ARG_FIRST_APPLICATION, sprayLog.sprayApplications.size)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Runs on the main thread for each value posted to stationQueried while the fragment is
     * active, and ignores false. True redraws the form from sprayApplication, hides the progress
     * indicator, and shows the station name, id, observation time and distance in an alert.
     */
    private val stationQueriedObserver = Observer<Boolean> { hasBeenQueried ->
        if (hasBeenQueried) {
            setupSprayApplicationDetails(dialogView)
            // Hide the progress indicator and show the station details
            dialogView.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
            var outputStr = "$weatherStationName\n$weatherStationId\n$observationTime"
            // A distance of exactly 30000.0 is shown as an unknown distance. The miles figure is
            // converted from kilometres.
            if (stationDistanceKms == SelectWeatherStationDialogFragment.NO_DISTANCE) {
                outputStr += "\n\nAn unknown distance away"
            } else {
                outputStr += "\n\nApproximately ${GeneralHelper.doubleToString(stationDistanceKms,1)} kms (${GeneralHelper.doubleToString(GeneralHelper.kphToMph(stationDistanceKms),1)} miles) away"
            }

            GeneralHelper.displayAlert(context, "Weather Station", outputStr)

            setupSprayApplicationDetails(dialogView)
        }
    }
}
