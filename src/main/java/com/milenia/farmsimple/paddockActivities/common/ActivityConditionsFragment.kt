/*
 * Lets the user type in, or fetch from a weather station, the conditions (date, temperature, wind
 * and humidity) for a Planting, Spreading, Harvest or Maintenance record, and saves them under
 * that record in Firebase. onCreate builds the working Conditions, onCreateDialog binds the form,
 * and onStart mirrors the subscriber's stored stations into weatherStations. Once that list has
 * loaded and a device location is known, processLocation sends the lookup to the IbmWeather route
 * or to the user-station providers. The Davis and OzForecast readers post true to stationQueried
 * when done, and the IbmWeather reader redraws the form itself. OK checks three fields, then
 * doneClicked saves and notifies OnConditionsDoneListener.
 */
package com.milenia.farmsimple.paddockActivities.common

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
import android.view.inputmethod.EditorInfo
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
import com.milenia.farmsimple.paddockActivities.spraylog.QueryAuthInterceptor
import com.milenia.farmsimple.models.IbmWeatherStation
import com.milenia.farmsimple.models.activities.Conditions
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.TemperatureUnits
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.activities.WindSpeedUnits
import com.milenia.farmsimple.models.assets.DefaultWeatherProvider
import com.milenia.farmsimple.models.assets.PorosityNodeType
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper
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
import java.util.ArrayList
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The listener is passed straight to the constructor and may be null, in which case doneClicked
 * still saves but notifies no one. Build instances through newInstance so that the arguments
 * onCreate reads are present.
 */
class ActivityConditionsFragment(private val mListener: OnConditionsDoneListener? = null) : BaseDialogFragment() {




    /**
     * At most one of these four is expected to be set. Wherever they are tested in turn (copying
     * conditions, finding the record url), planting wins over spreading, then harvest, then
     * maintenance. If all four are null, setupConditionsDetails binds nothing.
     */
    private var planting: Planting? = null
    private var spreading: Spreading? = null
    private var harvest: Harvest? = null
    private var maintenance: Maintenance? = null
    /**
     * A value of -1 makes onCreate create a new Conditions. Any other value indexes the record's
     * conditions list and must be in range, or the list access throws.
     */
    private var conditionsIndex: Int = 0
    /**
     * True when the record had no conditions entries at the time newInstance built the arguments.
     * It is handed unchanged to onConditionsDone.
     */
    private var first: Boolean = false

    /**
     * Holds the working values shown by the form: either a fresh Conditions or the result of
     * copy() on the indexed entry. Edits, fetches and doneClicked all reach it with !!, so
     * onCreate must have set it before any of those run.
     */
    var conditions: Conditions? = null

    /**
     * Rebuilt from scratch on each IbmWeather near-location lookup. Entries keep the response
     * order, and duplicate ids are dropped.
     */
    private val ibmWeatherStations = ArrayList<IbmWeatherStation>()
    /**
     * Mirrors the subscriber's stored stations. The child listener in setupWeatherStationObservers
     * keeps it current, and the user-station route reads it.
     */
    private val weatherStations = ArrayList<WeatherStation>()

    /**
     * Set by the station buttons just before getUserLocation runs. True opens a station list to
     * pick from; false takes the nearest station automatically.
     */
    private var chooseWeatherStation = false

    /**
     * Holds the distance shown in the station alert, set by getClosestWeatherStation or by a list
     * selection. A value equal to SelectWeatherStationDialogFragment.NO_DISTANCE prints an unknown
     * distance instead.
     */
    private var stationDistanceKms = 0.0

    /**
     * Inflated once in onCreateDialog. Most later code dereferences it with !!, so those paths
     * need the dialog to have been created first.
     */
    var dialogView: View? = null

    /**
     * Kept so the show listener can reach the positive button and dismiss the dialog itself once
     * the checks pass.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Created in onCreate, before any button can call getUserLocation.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created the first time lastLocation comes back null, then reused. onDestroy removes it from
     * the client if it exists.
     */
    var locationCallback: LocationCallback? = null
    /**
     * Holds the latest device fix; processLocation does nothing while it is null.
     */
    var userLocation: Location? = null

    /**
     * Decided once in onCreate from the GPS and network providers. When it is false, onStart
     * points the three station buttons at a warning instead.
     */
    private var locationEnabled = true

    /**
     * Starts at the app-wide default and is replaced by the stored provider when an existing entry
     * is edited. processLocation chooses its route from this value.
     */
    private var currentProvider: DefaultWeatherProvider = GeneralHelper.general.defaultWeatherProvider()
    /**
     * The provider whose icon is shown. Once a fetch starts, it follows the station actually
     * queried.
     */
    private var currentStation: WeatherProvider = GeneralHelper.general.defaultWeatherProvider().weatherProvider()

    /**
     * The first callback of the station value listener clears this flag, whether it reports data
     * or a cancel. checkInitialLoadComplete then clears initialLoad, and processLocation waits for
     * initialLoad to be false.
     */
    private var weatherStationsInitialLoad = true
    private var initialLoad = true

    /**
     * Text for the station alert, written by whichever fetch ran last.
     */
    var weatherStationName = ""
    var weatherStationId = ""
    var observationTime = ""

    /**
     * Posted false when a station fetch starts and true when it ends, whether it succeeded or not.
     * postValue is used because the fetches run off the main thread; LiveData delivers the value
     * to the observer on the main thread.
     */
    val stationQueried = MutableLiveData<Boolean>(false)

    /**
     * Assigned in init and attached in onCreate with this fragment as lifecycle owner. LiveData
     * detaches it when that lifecycle is destroyed, so no manual removal is needed.
     */
    private val stationQueriedObserver : Observer<Boolean>

    init {
        // Acts only on true. By that point the fetch has written conditions and the station name,
        // id, observation time and distance fields. The observer rebinds the form from conditions
        // and shows an alert naming the station that supplied the data.
        stationQueriedObserver = Observer { res->
            if(res == true) {

                setupConditionsDetails(dialogView!!)

                // Hide progress
                dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE

                // Display alert with station details
                var alertMsg = "$weatherStationName\n$weatherStationId\n$observationTime"
                if (stationDistanceKms == SelectWeatherStationDialogFragment.NO_DISTANCE) {
                    alertMsg += "\n\nAn unknown distance away"
                } else {
                    // The miles figure divides kilometres by 1.6, so 8.0 kms appears as 5.0 miles.
                    // Both figures pass a precision argument of 1 to doubleToString.
                    alertMsg += "\n\nApproximately ${GeneralHelper.doubleToString(stationDistanceKms, 1)} kms (${GeneralHelper.doubleToString(
                        stationDistanceKms.div(1.6), 1)} miles) away"
                }

                GeneralHelper.displayAlert(context, "Weather Station", alertMsg)

                // Update the screen with weather
                setupConditionsDetails(dialogView!!)


            }
        }
    }





    /**
     * Reads the arguments set by newInstance. When there are none, conditions stays null and the
     * form fields are left unbound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            planting = requireArguments().getParcelable(ARG_PLANTING)
            spreading = requireArguments().getParcelable(ARG_SPREADING)
            harvest = requireArguments().getParcelable(ARG_HARVEST)
            maintenance = requireArguments().getParcelable(ARG_MAINTENANCE)
            conditionsIndex = requireArguments().getInt(ARG_CONDITIONS_INDEX)
            // For a new entry, the date is now in seconds as a Double: milliseconds divided by
            // 1000, so 5 500 ms becomes 5.5.
            if (conditionsIndex == -1) {
                conditions = Conditions()
                conditions!!.date = Date().time.toDouble()/1000
            } else {
                // When editing, the first non-null record supplies the entry, so conditionsIndex
                // must be valid for that record's list.
                if (planting != null) {
                    conditions = planting!!.conditions[conditionsIndex].copy()
                } else if (spreading != null) {
                    conditions = spreading!!.conditions[conditionsIndex].copy()
                } else if (harvest != null) {
                    conditions = harvest!!.conditions[conditionsIndex].copy()
                } else if (maintenance != null) {
                    conditions = maintenance!!.conditions[conditionsIndex].copy()
                }
                // Restores the provider that was stored as an int with the entry, then derives the
                // matching default provider. That default provider decides the lookup route in
                // processLocation.
                if (conditions != null) {
                    currentStation = WeatherProvider.fromInt(conditions!!.weatherProvider)
                    currentProvider = currentStation.correspondingDefaultProvider()
                }
            }

            // A stored count of 0 means this is the record's first conditions entry.
            first = (requireArguments().getInt(ARG_FIRST_APPLICATION) == 0)
        }

        // Check to see if location services are enabled
        val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location is treated as off only when both providers are off; either one being on keeps
        // locationEnabled true.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = false
            Toast.makeText(this.activity, "Enable location services for accurate data", Toast.LENGTH_SHORT).show()
        }

        // Initialise location services
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())

        // Wait for station to be queried and then update screen
        stationQueried.observe(this, stationQueriedObserver)

    }






    /**
     * The view is inflated with no parent because the AlertDialog built here hosts it. The form is
     * bound before the dialog is built, so values and listeners are already in place when it first
     * shows.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_conditions, null)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Conditions")
        builder.setView(dialogView)

        // Setup details display
        setupConditionsDetails(dialogView!!)
        //
        // Add cancel button
        //
        builder.setNegativeButton("CANCEL") { thisDialog, _ ->
            thisDialog.dismiss()
        }
        //
        // Add OK button. Override on show to prevent auto dismiss
        //
        builder.setPositiveButton("OK", null)
        // Cancel closes the dialog without saving. Only doneClicked writes to the database, so any
        // edits to conditions are dropped with the dialog.
        alertDialog = builder.create()

        // AlertDialog creates its buttons when it is shown, so the positive button can only be
        // reached here. Its new click listener replaces the default one that closes the dialog on
        // every click.
        alertDialog!!.setOnShowListener {
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                //
                // Save details
                //
                val airTempString = dialogView!!.findViewById<TextView>(R.id.air_temp_edit_text).text.toString()
                val windSpeedString = dialogView!!.findViewById<TextView>(R.id.wind_speed_edit_text).text.toString()
                val humidityString = dialogView!!.findViewById<TextView>(R.id.relative_humidity_edit_text).text.toString()
                // Each check only makes sure the text exists and is not a lone decimal point. The
                // numbers that get saved come from conditions, which the edit-text listeners fill,
                // not from this text. The checks run in order, so only the first missing field is
                // reported.
                if (airTempString.isEmpty() || airTempString == ".") {
                    GeneralHelper.displayErrorAlert(context, "The temperature was not specified")
                } else if (windSpeedString.isEmpty() || windSpeedString == ".") {
                    GeneralHelper.displayErrorAlert(context, "The wind speed was not specified")
                } else if (humidityString.isEmpty() || humidityString == ".") {
                    GeneralHelper.displayErrorAlert(context, "The relative humidity was not specified")
                } else {
                    // Clearing focus fires the focus listener of the field being typed in. That
                    // commits a value not yet confirmed with Done into conditions before
                    // doneClicked reads it.
                    dialogView!!.findFocus()?.clearFocus()
                    doneClicked()
                    // The dialog is dismissed only after doneClicked has run. A failed check
                    // leaves it open.
                    alertDialog!!.dismiss()
                }
            }
        }
        return alertDialog!!
    }



    /**
     * Runs each time the fragment starts. The station list is cleared and the station listeners
     * are attached again.
     */
    override fun onStart() {
        super.onStart()

        // Set children first observer
        setupWeatherStationObservers()

        // Set dialog size
        val window = dialog!!.window
        // Set after the dialog exists, so the window spans the screen width while its height
        // follows its content.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // With location on, the three buttons keep the listeners from setupConditionsDetails and
        // nearest-station mode is the default. With location off, those listeners are replaced so
        // each button only shows a warning.
        if (locationEnabled) {
            // Set defaults for getting user location
            chooseWeatherStation = false
        } else {
            // Location services disabled. Show alert if buttons clicked
            dialogView!!.findViewById<Button>(R.id.nearest_station_button).setOnClickListener {
                showLocationServicesDisabledAlert()
            }
            dialogView!!.findViewById<Button>(R.id.choose_station_button).setOnClickListener {
                showLocationServicesDisabledAlert()
            }
            dialogView!!.findViewById<Button>(R.id.change_provider_button).setOnClickListener {
                showLocationServicesDisabledAlert()
            }
        }
    }





    /**
     * Informational only: it offers no route to settings and changes no state.
     */
    private fun showLocationServicesDisabledAlert() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Warning")
        builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
        builder.setPositiveButton("OK") { thisDialog, _ ->
            thisDialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }






    /**
     * Puts two listeners on the same path. The child listener keeps weatherStations in step with
     * each addition, change and removal. The value listener only signals that data has arrived, so
     * a pending location lookup may go ahead.
     */
    private fun setupWeatherStationObservers() {

        weatherStations.clear()

        // Stations are stored under the current subscription id.
        val weatherStationsRef = db.child("subscribers/${GeneralHelper.getSubscription().id}/weatherStations")
        val weatherStationsChildrenListener = object :  ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                // Getting record failed
            }
            // Appends without a duplicate check; the snapshot key becomes the id given to
            // WeatherStation.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // New record
                val stationKey = dataSnapshot.key!!
                val weatherStation = WeatherStation(stationKey, dataSnapshot)
                weatherStations.add(weatherStation)
            }
            // Replaces the entry in place, so list order is kept. A change for an id not in the
            // list is ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Changed record
                val stationKey = dataSnapshot.key!!
                val weatherStation = WeatherStation(stationKey, dataSnapshot)
                val index = weatherStations.indexOfFirst { it.id == weatherStation.id }
                if (index > -1) {
                    weatherStations[index] = weatherStation
                }
            }
            // Matched by id; the removed snapshot is rebuilt only to obtain that id.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Removed record
                val stationKey = dataSnapshot.key!!
                val weatherStation = WeatherStation(stationKey, dataSnapshot)
                val index = weatherStations.indexOfFirst { it.id == weatherStation.id }
                if (index > -1) {
                    weatherStations.removeAt(index)
                }
            }
            // Order changes are not mirrored, so the list stays in arrival order. That order
            // decides ties in getClosestWeatherStation.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }
        }
        weatherStationsRef.addChildEventListener(weatherStationsChildrenListener)

        // Append to observers
        appendChildFirebaseObserver(weatherStationsRef, weatherStationsChildrenListener)

        // Either outcome ends the initial wait, and a cancel also hides the progress indicator.
        // The listener keeps firing on later changes to the list. Each call reaches
        // processLocation again, which starts a new fetch once a location is known.
        val weatherStationsDataListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                dialogView?.findViewById<View>(R.id.retrieve_weather_progress)?.visibility = View.GONE
                weatherStationsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                weatherStationsInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        weatherStationsRef.addValueEventListener(weatherStationsDataListener)

        // Append to observers
        appendValueFirebaseObserver(weatherStationsRef, weatherStationsDataListener)


    }






    /**
     * Only the station load is waited for. Clearing initialLoad lets processLocation run, and
     * calling it here resumes a lookup that was requested before the stations arrived.
     */
    private fun checkInitialLoadComplete() {
        if (!weatherStationsInitialLoad) {
            initialLoad = false
            processLocation()
        }
    }







    /**
     * Binds conditions to the form and wires every control. It is called from onCreateDialog, from
     * the stationQueried observer and after an IbmWeather fetch. Each call replaces all listeners
     * and restarts the edit-text baselines at the current values. Nothing is bound unless a record
     * and conditions both exist.
     */
    private fun setupConditionsDetails(v: View) {
        // Check an activity record exists
        if (planting != null || spreading != null || harvest != null || maintenance != null) {
            // Show remote weather station data view
            v.findViewById<LinearLayout>(R.id.remote_weather_linear_layout).visibility = View.VISIBLE
            // Make sure we have conditions
            if (conditions != null) {
                // Setup date
                val dateTextView = v.findViewById<TextView>(R.id.conditions_date_text_view)
                // The date and time labels are styled as links, and both open the same combined
                // date and time picker.
                with (dateTextView) {
                    text = conditions!!.dateString()
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    setOnClickListener {
                        dateTimeClicked()
                    }
                }

                val timeTextView = v.findViewById<TextView>(R.id.conditions_time_text_view)
                with (timeTextView) {
                    text = conditions!!.timeString()
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    setOnClickListener{
                        dateTimeClicked()
                    }
                }

                // Temperature
                val temperatureEditText = v.findViewById<EditText>(R.id.air_temp_edit_text)
                with(temperatureEditText) {
                    // A value of -1.0 marks an unset reading. The field text is then left
                    // untouched, so the field is blank on the first bind.
                    if (conditions!!.temperature != -1.0) {
                        setText(GeneralHelper.doubleToString(conditions!!.temperature))
                    }
                }
                // The baseline passed here is the stored value, so typing 0 into an empty field
                // (the -1.0 "unset" marker) is written.
                setupEditTextListeners(temperatureEditText, conditions!!.temperature, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        conditions!!.temperature = value
                    }
                })
                // Tapping the label changes only the unit; the number is not converted.
                val temperatureUnitsTextView = v.findViewById<TextView>(R.id.air_temp_units_text_view)
                with(temperatureUnitsTextView) {
                    text = conditions!!.temperatureUnits.string()
                    setOnClickListener{
                        temperatureUnitsClicked()
                    }
                }

                // Wind speed
                val windSpeedEditText = v.findViewById<EditText>(R.id.wind_speed_edit_text)
                with(windSpeedEditText) {
                    if (conditions!!.windSpeed != -1.0) {
                        setText(GeneralHelper.doubleToString(conditions!!.windSpeed))
                    }
                }
                // Wind speed is committed to conditions by the same rules as temperature.
                setupEditTextListeners(windSpeedEditText, conditions!!.windSpeed, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        conditions!!.windSpeed = value
                    }
                })
                val windSpeedUnitsTextView = v.findViewById<TextView>(R.id.wind_speed_units_text_view)
                with(windSpeedUnitsTextView) {
                    text = conditions!!.windSpeedUnits.string()
                    setOnClickListener{
                        windSpeedUnitsClicked()
                    }
                }

                // Wind direction
                val windDirectionTextView = v.findViewById<TextView>(R.id.wind_direction_from_text_view)
                // Wind direction is picked from a fixed list rather than typed, so it has no
                // edit-text listener.
                with (windDirectionTextView) {
                    text = conditions!!.windDirection.string()
                    setOnClickListener{
                        windDirectionFromClicked()
                    }
                }

                // Relative humidity
                val humidityEditText = v.findViewById<EditText>(R.id.relative_humidity_edit_text)
                with (humidityEditText) {
                    if (conditions!!.humidity != -1.0) {
                        setText(GeneralHelper.doubleToString(conditions!!.humidity))
                    }
                }
                // Humidity follows the same commit rules as the other two numeric fields.
                setupEditTextListeners(humidityEditText, conditions!!.humidity, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        conditions!!.humidity = value
                    }
                })

                // Shows progress straight away; the observer or an error path hides it again.
                v.findViewById<Button>(R.id.nearest_station_button).setOnClickListener {
                    v.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.VISIBLE
                    chooseWeatherStation = false
                    getUserLocation()
                }
                v.findViewById<Button>(R.id.choose_station_button).setOnClickListener {
                    // Progress is shown only for IbmWeather, because its station list must be
                    // fetched before the chooser can open. The user-station chooser opens from
                    // weatherStations, which is already in memory.
                    if (currentProvider == DefaultWeatherProvider.IbmWeather) {
                        v.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.VISIBLE
                    }
                    chooseWeatherStation = true
                    getUserLocation()
                }

                // Setup change weather provider button
                v.findViewById<Button>(R.id.change_provider_button).visibility = View.VISIBLE
                // Switching provider clears the current readings; see selectWeatherProvider.
                v.findViewById<Button>(R.id.change_provider_button).setOnClickListener {
                    selectWeatherProvider()
                }

                // Setup icon
                val iconImageView = v.findViewById<ImageView>(R.id.imageView)
                // Shows the icon of currentStation, which follows the stored provider or the last
                // station queried.
                iconImageView.setImageResource(currentStation.icon())

            }
        }
    }







    /**
     * currentValue is captured when the listeners are attached. Only text that parses to a number
     * other than the last one passed on (at first currentValue) is passed on, and text that doesn't
     * parse is ignored. Returning false lets the keyboard's own Done handling still run.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        // Each call has its own savedValue, shared by both listeners below. A value already
        // committed by Done is therefore not sent again when focus later leaves the field.
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = v as EditText
                if (editText.text.isNotEmpty()) {
                    val newValue = editText.text.toString().toDoubleOrNull()
                    // Example: with a baseline of 20.0, typing 20 sends nothing. Typing 21.5 sends
                    // 21.5 and makes it the new baseline. Text such as a lone minus sign fails to
                    // parse and is ignored.
                    if (newValue != null && newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            false
        }
        // Leaving the field by tapping elsewhere commits through this path, and so does the
        // clearFocus call in the OK handler.
        editText.setOnFocusChangeListener{ v, hasFocus ->
            if (!hasFocus) {
                val editText = v as EditText
                if (editText.text.isNotEmpty()) {
                    val newValue = editText.text.toString().toDoubleOrNull()
                    if (newValue != null && newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }










    /**
     * Receives each parsed number that differs from the field's last committed value.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }







    /**
     * Argument keys shared by newInstance and onCreate.
     */
    companion object {
        const val ARG_PLANTING = "planting"
        const val ARG_SPREADING = "spreading"
        const val ARG_HARVEST = "harvest"
        const val ARG_MAINTENANCE = "maintenance"
        const val ARG_CONDITIONS_INDEX = "conditions_index"
        const val ARG_FIRST_APPLICATION = "first_application"

        /**
         * Pass exactly one record, or none for a bare form; a conditionsIndex of -1 creates a new
         * entry. The listener goes into the constructor, and everything else travels in the
         * arguments bundle.
         */
        fun newInstance(
            mListener: OnConditionsDoneListener?,
            planting: Planting? = null,
            spreading: Spreading? = null,
            harvest: Harvest? = null,
            maintenance: Maintenance? = null,
            conditionsIndex: Int
        ) = ActivityConditionsFragment(mListener).apply {
            arguments = Bundle().apply {
                putParcelable(ARG_PLANTING, planting)
                putParcelable(ARG_SPREADING, spreading)
                putParcelable(ARG_HARVEST, harvest)
                putParcelable(ARG_MAINTENANCE, maintenance)
                putInt(ARG_CONDITIONS_INDEX, conditionsIndex)
                // Stores the record's current conditions count, which onCreate reads as first when
                // it is 0. Example: a planting with 2 entries stores 2, so first is false.
                if (planting != null) {
                    putInt(ARG_FIRST_APPLICATION, planting.conditions.size)
                } else if (spreading != null) {
                    putInt(ARG_FIRST_APPLICATION, spreading.conditions.size)
                } else if (harvest != null) {
                    putInt(ARG_FIRST_APPLICATION, harvest.conditions.size)
                } else if (maintenance != null) {
                    putInt(ARG_FIRST_APPLICATION, maintenance.conditions.size)
                } else {
                    putInt(ARG_FIRST_APPLICATION, 0)
                }
            }
        }
    }






    /**
     * Only one permission is ever requested, so only grantResults[0] is examined and the request
     * code is not checked. An empty result, as Android returns when the request is interrupted,
     * changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty()) {
            // When granted, the lookup is retried and now passes the permission check.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocation()
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // If the system still allows asking again, an explanation is shown and progress is
                // hidden, leaving the buttons able to ask again. Otherwise progress is hidden and
                // the three buttons are rewired to show only a warning, until
                // setupConditionsDetails next rebinds them.
                if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Display explanation rationale
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Warning")
                    builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nIf you do not allow this service then this app cannot retrieve the weather details.")
                    builder.setPositiveButton("OK") { thisDialog, _ ->
                        thisDialog.dismiss()
                    }
                    val alertDialog = builder.create()
                    alertDialog.show()
                    dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                } else {
                    // Hide progress
                    dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                    // Permission denied without rationale. Show alert if buttons clicked
                    dialogView!!.findViewById<Button>(R.id.nearest_station_button).setOnClickListener {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning")
                        builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
                        builder.setPositiveButton("OK") { thisDialog, _ ->
                            thisDialog.dismiss()
                        }
                        val alertDialog = builder.create()
                        alertDialog.show()
                    }
                    dialogView!!.findViewById<Button>(R.id.choose_station_button).setOnClickListener {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning")
                        builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
                        builder.setPositiveButton("OK") { thisDialog, _ ->
                            thisDialog.dismiss()
                        }
                        val alertDialog = builder.create()
                        alertDialog.show()
                    }
                    dialogView!!.findViewById<Button>(R.id.change_provider_button).setOnClickListener {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Warning")
                        builder.setMessage("Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
                        builder.setPositiveButton("OK") { thisDialog, _ ->
                            thisDialog.dismiss()
                        }
                        val alertDialog = builder.create()
                        alertDialog.show()
                    }
                }
            }
        }
    }

    /**
     * Stops the repeating updates started in getUserLocation, if any were requested.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }







    /**
     * Entry point for both station buttons. Without fine-location permission it only asks for it,
     * and onRequestPermissionsResult calls back here once the permission is granted.
     */
    private fun getUserLocation() {

        // Request location permission if required
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                51)
        } else {
            // Get user location
            val locationResult = fusedLocationClient.lastLocation
            // lastLocation returns the cached fix, which can be null, for example when no fix has
            // been taken yet. That case starts live updates instead.
            locationResult.addOnSuccessListener {

                if (it == null) {

                    // Try again to get device location
                    val request = LocationRequest()
                    // Asks for updates every 1000 ms at high accuracy, delivered on the main
                    // looper to UserLocationCallback.
                    request.interval = 1000
                    request.fastestInterval = 1000
                    request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

                    // A single callback object is kept so onDestroy can remove it, and later
                    // button presses reuse it.
                    if (locationCallback == null) {
                        locationCallback = UserLocationCallback(this)
                    }

                    fusedLocationClient.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())

                } else {
                    // A cached fix continues straight away, but processLocation still waits for
                    // the station list to load.
                    userLocation = it

                    processLocation()
                }
            }

        }
    }







    /**
     * Runs only when a location is known and the station list's first load has finished; otherwise
     * it returns and waits for another caller, such as checkInitialLoadComplete. currentProvider
     * picks the route. IbmWeather searches the online station list near the location; any other
     * provider uses weatherStations.
     */
    fun processLocation() {
        if (userLocation != null && !initialLoad) {
            // Query for nearest weather station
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
     * Works from the weatherStations already loaded. An empty list hides progress and reports that
     * no stations were found.
     */
    private fun processLocationForUserStations() {
        if (weatherStations.size > 0) {
            if (chooseWeatherStation) {
                // The chooser reports the picked station and its distance. A null station starts
                // no fetch.
                val weatherStationListener: SelectWeatherStationDialogFragment.OnListInteractionListener = object: SelectWeatherStationDialogFragment.OnListInteractionListener {
                    override fun onWeatherStationSelected(weatherStation: WeatherStation?, distanceKms: Double) {
                        if (weatherStation != null) {
                            stationDistanceKms = distanceKms
                            getStationWeatherConditions(weatherStation)
                        }
                    }
                }
                val fragment = SelectWeatherStationDialogFragment(weatherStationListener)
                // The chooser gets the device location and the station list, with its previous
                // list cleared first.
                fragment.setUserLocation(userLocation!!)
                fragment.clearWeatherStations()
                fragment.setWeatherStations(weatherStations)
                fragment.show(requireActivity().supportFragmentManager, "dialog")
            } else {
                // Picks the nearest station by straight-line distance. The result is null when no
                // station has a location, and that case is reported separately from an empty list.
                val nearestStation = getClosestWeatherStation(userLocation!!)
                if (nearestStation !=null) {
                    getStationWeatherConditions(nearestStation!!)
                } else {
                    dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                    GeneralHelper.displayErrorAlert(context, "No weather stations with a location were found.")
                }
            }
        } else {
            dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
            GeneralHelper.displayErrorAlert(context, "No weather stations were found.\nPlease check your internet connection and try again")
        }
    }






    /**
     * Starts the fetch for one user station, using the route its provider needs. Posting false
     * first means the observer, which acts only on true, sees a fresh true when this fetch reports
     * back.
     */
    private fun getStationWeatherConditions(ws: WeatherStation) {
        // Change icon to selected provider
        currentStation = ws.weatherProvider
        dialogView!!.findViewById<ImageView>(R.id.imageView).setImageResource(currentStation.icon())

        // Setup reset station queried
        stationQueried.postValue(false)

        // Get user weather station provider type
        when (ws.weatherProvider) {
            // AsyncTask.execute runs the blocking read on a background thread, because network
            // access is not allowed on the main thread.
            WeatherProvider.DavisInstruments -> {
                AsyncTask.execute { getDavisStationWeatherConditions(ws) }
            }
            // Builds a GraphQL client over OkHttp with QueryAuthInterceptor attached, then runs
            // queryStationWeather in a coroutine on GlobalScope.
            WeatherProvider.GoannaAg -> {
                val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                    .addInterceptor(QueryAuthInterceptor())
                    .build()
                val apolloClient = ApolloClient.Builder()
                    .serverUrl(GeneralHelper.serverUrl("graphql", "https://weather-gateway.example/prod"))
                    .okHttpClient(okHttpClient)
                    .build()
                GlobalScope.launch {
                    queryStationWeather(ws, apolloClient)
                }
            }
            // OzForecast, Porosity and Metos start the same background way. Porosity and Metos
            // then hand off to OkHttp callbacks.
            WeatherProvider.OzForecast -> {
                AsyncTask.execute { getOzForecastStationWeatherConditions(ws) }
            }
            WeatherProvider.Porosity -> {
                AsyncTask.execute { getPorosityStationWeatherConditions(ws) }
            }
            WeatherProvider.Metos -> {
                AsyncTask.execute { getMetosStationWeatherConditions(ws) }
            }
            else -> {
                // For an unknown provider, the error is reported and true is posted so the
                // observer hides the progress indicator.
                GeneralHelper.displayErrorAlert(this.activity, "Unknown weather station provider")
                stationQueried.postValue(true)
            }
        }
    }








    /**
     * Scans weatherStations in order for the located station nearest userLocation.
     * Location.distanceTo gives metres. The winner's distance is stored in stationDistanceKms,
     * which is left untouched when no station has a location.
     */
    private fun getClosestWeatherStation(userLocation: Location): WeatherStation? {
        var weatherStation: WeatherStation? = null
        var done = false
        // -1.0 means no located station has been found yet; done records that the first located
        // station has set the baseline.
        var closestDistance = -1.0
        weatherStations.forEach { ws ->
            if (ws.hasLocation()) {
                val stationLocation = Location("station")
                stationLocation.latitude = ws.lat!!
                stationLocation.longitude = ws.lng!!
                val distanceTo = userLocation.distanceTo(stationLocation)
                if (!done) {
                    weatherStation = ws
                    closestDistance = distanceTo.toDouble()
                    done = true
                } else {
                    // The comparison is strictly less-than, so of two stations at equal distance
                    // the earlier one in the list wins.
                    if (distanceTo < closestDistance) {
                        weatherStation = ws
                        closestDistance = distanceTo.toDouble()
                    }
                }
            }
        }
        if (closestDistance != -1.0) {
            // Converts metres to kilometres. Example: with stations at 4200 m and 1500 m, the
            // second is picked and 1.5 is stored.
            stationDistanceKms = closestDistance / 1000
        }
        return weatherStation
    }







    /**
     * Background lookup of public stations near the device for the IbmWeather provider. The
     * response holds four parallel arrays under location, aligned by index, which become
     * IbmWeatherStation entries. Any error thrown by the network, the JSON or the later fetch is
     * caught and shown on the UI thread.
     */
    private fun processLocationForIbm() {
        AsyncTask.execute {
            try {
                // Get list of weather stations
                val weatherStationUrl = "${GeneralHelper.serverUrl("ibm", "https://api.weather.com")}/v3/location/near?geocode=${userLocation!!.latitude},${userLocation!!.longitude}&product=pws&format=json&apiKey=${GeneralHelper.commonSettings.ibmWeatherApiKey}"
                // The query is built from the configured server url, the device coordinates and
                // the API key from common settings.
                val url = URL(weatherStationUrl)
                // This is a blocking read, allowed here because the block runs on AsyncTask's
                // background thread.
                val response = url.readText()
                val root = JSONObject(response)

                // The list is cleared before filling, so a second lookup does not mix with the
                // first.
                ibmWeatherStations.clear()

                // Get objects
                val idsArray = root.getJSONObject("location").getJSONArray("stationId")
                // Each getJSONArray call throws if its key is missing, and the catch below handles
                // it.
                val namesArray = root.getJSONObject("location").getJSONArray("stationName")
                val kmsArray = root.getJSONObject("location").getJSONArray("distanceKm")
                val milesArray = root.getJSONObject("location").getJSONArray("distanceMi")

                // Build stations array
                for (index in 0 until idsArray.length()) {
                    // Each entry reads the same index from all four arrays.
                    val weatherStation = IbmWeatherStation()
                    weatherStation.id = idsArray[index].toString()
                    weatherStation.name = namesArray[index].toString()
                    // JSONArray returns numbers as Double, Long or Int depending on how they
                    // parsed, so each form is converted. Any other type leaves the distance as
                    // IbmWeatherStation initialised it.
                    when (val kmsNode = kmsArray[index]) {
                        is Double -> weatherStation.distanceKms = kmsNode
                        is Long -> weatherStation.distanceKms = kmsNode.toDouble()
                        is Int -> weatherStation.distanceKms = kmsNode.toDouble()
                    }
                    when (val milesNode = milesArray[index]) {
                        is Double -> weatherStation.distanceMiles = milesNode
                        is Long -> weatherStation.distanceMiles = milesNode.toDouble()
                        is Int -> weatherStation.distanceMiles = milesNode.toDouble()
                    }
                    // Entries that isEmpty rejects are skipped, and a repeated id keeps only its
                    // first occurrence.
                    if (!weatherStation.isEmpty()) {
                        val index = ibmWeatherStations.indexOfFirst { it.id == weatherStation.id }
                        if (index == -1) {
                            ibmWeatherStations.add(weatherStation)
                        }
                    }
                }

                if (ibmWeatherStations.size > 0) {
                    if (chooseWeatherStation) {
                        // Show list dialog and allow user to choose
                        // The IbmWeatherStation overload reads the network synchronously, so
                        // the listener runs it through AsyncTask instead of inside its callback.
                        val fragment = SelectIbmWeatherStationDialogFragment(StationListInteractionListener(this@ActivityConditionsFragment))
                        fragment.clearWeatherStations()
                        fragment.setWeatherStation(ibmWeatherStations)
                        fragment.show(requireActivity().supportFragmentManager, "dialog")
                    } else {
                        // Choose closest weather station
                        val station = ibmWeatherStations[0]
                        // This resolves to the IbmWeatherStation overload, which fetches
                        // synchronously on this background thread.
                        getStationWeatherConditions(station)
                    }
                } else {
                    requireActivity().runOnUiThread {
                        dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                        GeneralHelper.displayErrorAlert(activity, "No weather stations were found.\nPlease check your internet connection and try again")
                    }
                }
            } catch (e: Throwable) {
                requireActivity().runOnUiThread {
                    dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                    GeneralHelper.displayErrorAlert(activity, "An error occurred retrieving the weather station data.\nPlease check your internet connection and try again")
                }
            }
        }
    }







    /**
     * Fetches current observations for one IbmWeather station and blocks while doing so, so
     * callers must be off the main thread. The read sits outside the try, so a network failure
     * propagates to the caller. Values come from the first observation and are stored in
     * conditions. The form and alert are then updated on the UI thread directly, without
     * stationQueried.
     */
    internal fun getStationWeatherConditions(station: IbmWeatherStation) {
        // units=m asks for metric values, which are read from each observation's metric block.
        val weatherStationUrl = "${GeneralHelper.serverUrl("ibm", "https://api.weather.com")}/v2/pws/observations/current?stationId=${station.id}&format=json&units=m&apiKey=${GeneralHelper.commonSettings.ibmWeatherApiKey}"
        var response: String?
        val url = URL(weatherStationUrl)
        response = url.readText()
        response?.let { data ->
            if (data.isNotEmpty()) {
                try {
                    // Get weather details
                    val root = JSONObject(data)
                    // Store
                    weatherStationId = "[${station.id}]"
                    weatherStationName = station.name
                    conditions!!.weatherStationId = "[${station.id}]"
                    // Stored by ordinal, the same int form that WeatherProvider.fromInt reads back
                    // in onCreate.
                    conditions!!.weatherProvider = WeatherProvider.IbmWeather.ordinal
                    conditions!!.temperature = root.getJSONArray("observations").getJSONObject(0).getJSONObject("metric").getDouble("temp")
                    conditions!!.windSpeed = root.getJSONArray("observations").getJSONObject(0).getJSONObject("metric").getDouble("windSpeed")
                    val windDirection = root.getJSONArray("observations").getJSONObject(0).getDouble("winddir")
                    // WindDirection.fromDeg turns the degree value into one of the compass values.
                    conditions!!.windDirection = WindDirection.fromDeg(windDirection)
                    conditions!!.humidity = root.getJSONArray("observations").getJSONObject(0).getDouble("humidity")
                    // The retrieval date is now, in seconds, not the station's own observation
                    // time.
                    conditions!!.retrievedDataDate = (Date().time.toDouble()/1000)
                    observationTime = ""
                    val observationTimeString = root.getJSONArray("observations").getJSONObject(0).getString("obsTimeLocal")
                    // An empty local observation time leaves observationTime blank rather than
                    // keeping a previous station's time.
                    if (observationTimeString.isNotEmpty()) {
                        observationTime = observationTimeString
                    }
                    requireActivity().runOnUiThread {
                        dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                        var alertMsg = "$weatherStationName\n$weatherStationId\n$observationTime"
                        // The distance comes from the station entry's own km and mile values, not
                        // from stationDistanceKms.
                        alertMsg += "\n\nApproximately ${GeneralHelper.doubleToString(station.distanceKms, 1)} kms (${GeneralHelper.doubleToString(station.distanceMiles, 1)} miles) away"
                        GeneralHelper.displayAlert(context, "Weather Station", alertMsg)
                        // Show details
                        setupConditionsDetails(dialogView!!)
                    }
                } catch (e: Throwable) {
                    requireActivity().runOnUiThread {
                        dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                        GeneralHelper.displayErrorAlert(activity, "An error occurred retrieving the weather station data.\nPlease check your internet connection and try again")
                    }
                }
            } else {
                requireActivity().runOnUiThread {
                    dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
                    GeneralHelper.displayErrorAlert(activity, "An error occurred retrieving the weather station data.\nPlease check your internet connection and try again")
                }
            }
        }
    }










    // Davis station

    private fun getDavisStationWeatherConditions(ws: WeatherStation) {
        // Reads current sensor data for a DavisInstruments station into conditions. Sensors are
        // scanned in order, and the first of structure type 1, 2 or 10 supplies the values before
        // the loop stops. Raw values are Fahrenheit and mph, converted to the units conditions
        // already uses. True is posted to stationQueried whether or not a sensor matched, and also
        // after errors.
        try {
            // Query Davis
            val weatherConditionsUrl = GeneralHelper.getDavisCurrentConditionsUrl(ws.deviceId)
            val url = URL(weatherConditionsUrl)
            val response = url.readText()

            // Process result
            val root = JSONObject(response)

            // Store data
            weatherStationId = "[${ws.deviceId}]"
            // The station id is stored in brackets, the same form the other providers use.
            weatherStationName = ws.name
            conditions!!.weatherStationId = "[${ws.deviceId}]"
            conditions!!.weatherProvider = ws.weatherProvider.ordinal

            val sensorDataArray = root.getJSONArray("sensors")

            for (index in 0 until sensorDataArray.length()) {
                val sensorDataType = sensorDataArray.getJSONObject(index).getInt("data_structure_type")
                // Types 1 and 2 carry every field under fixed names, so each is read
                // unconditionally; a missing field throws into the catch.
                if (sensorDataType == 1 || sensorDataType == 2) {
                    val sensorData = sensorDataArray.getJSONObject(index).getJSONArray("data").getJSONObject(0)
                    val temperatureF = sensorData.getDouble("temp_out")
                    val temperatureC = GeneralHelper.fahrenheitToCelsius(temperatureF)
                    if (conditions!!.temperatureUnits == TemperatureUnits.Fahrenheit) {
                        conditions!!.temperature = temperatureF
                    } else {
                        conditions!!.temperature = temperatureC
                    }
                    val windSpeedImp = sensorData.getInt("wind_speed_10_min_avg")
                    if (conditions!!.windSpeedUnits == WindSpeedUnits.MilesHr) {
                        conditions!!.windSpeed = windSpeedImp.toDouble()
                    } else {
                        val windSpeedMetric = GeneralHelper.mphTpKph(windSpeedImp.toDouble())
                        conditions!!.windSpeed = windSpeedMetric
                    }
                    val windDirection = sensorData.getInt("wind_dir")
                    conditions!!.windDirection = WindDirection.fromDeg(windDirection.toDouble())
                    conditions!!.humidity = sensorData.getInt("hum_out").toDouble()
                    // The top-level generated_at is preferred and the sensor's ts is the fallback.
                    // If neither is present, the previous observation time and retrieval date
                    // stay.
                    if (root.has("generated_at")) {
                        val retrievedTimestamp = root.getInt("generated_at")
                        conditions!!.retrievedDataDate = retrievedTimestamp.toDouble()
                        observationTime = GeneralHelper.getShortDateTimeString(retrievedTimestamp.toDouble())
                    } else {
                        if (sensorData.has("ts")) {
                            val retrievedTimestamp = sensorData.getInt("ts")
                            conditions!!.retrievedDataDate = retrievedTimestamp.toDouble()
                            observationTime = GeneralHelper.getShortDateTimeString(retrievedTimestamp.toDouble())
                        }
                    }
                    break
                } else if (sensorDataType == 10) {
                    // Each type 10 field is optional. Wind speed tries the 10, then 2, then 1
                    // minute average. Direction does the same and falls back last to the latest
                    // single reading. Example: a record with only the 2 minute speed uses that
                    // value.
                    val sensorData = sensorDataArray.getJSONObject(index).getJSONArray("data").getJSONObject(0)
                    if (sensorData.has("temp")) {
                        val temperatureF = sensorData.getDouble("temp")
                        val temperatureC = GeneralHelper.fahrenheitToCelsius(temperatureF)
                        if (conditions!!.temperatureUnits == TemperatureUnits.Fahrenheit) {
                            conditions!!.temperature = temperatureF
                        } else {
                            conditions!!.temperature = temperatureC
                        }
                    }
                    if (sensorData.has("wind_speed_avg_last_10_min")) {
                        val windSpeedImp = sensorData.getInt("wind_speed_avg_last_10_min")
                        if (conditions!!.windSpeedUnits == WindSpeedUnits.MilesHr) {
                            conditions!!.windSpeed = windSpeedImp.toDouble()
                        } else {
                            val windSpeedMetric = GeneralHelper.mphTpKph(windSpeedImp.toDouble())
                            conditions!!.windSpeed = windSpeedMetric
                        }
                    } else {
                        if (sensorData.has("wind_speed_avg_last_2_min")) {
                            val windSpeedImp = sensorData.getInt("wind_speed_avg_last_2_min")
                            if (conditions!!.windSpeedUnits == WindSpeedUnits.MilesHr) {
                                conditions!!.windSpeed = windSpeedImp.toDouble()
                            } else {
                                val windSpeedMetric = GeneralHelper.mphTpKph(windSpeedImp.toDouble())
                                conditions!!.windSpeed = windSpeedMetric
                            }
                        } else {
                            if (sensorData.has("wind_speed_avg_last_1_min")) {
                                val windSpeedImp = sensorData.getInt("wind_speed_avg_last_1_min")
                                if (conditions!!.windSpeedUnits == WindSpeedUnits.MilesHr) {
                                    conditions!!.windSpeed = windSpeedImp.toDouble()
                                } else {
                                    val windSpeedMetric = GeneralHelper.mphTpKph(windSpeedImp.toDouble())
                                    conditions!!.windSpeed = windSpeedMetric
                                }
                            }
                        }
                    }
                    if (sensorData.has("wind_dir_scalar_avg_last_10_min")) {
                        val windDirection = sensorData.getInt("wind_dir_scalar_avg_last_10_min")
                        conditions!!.windDirection = WindDirection.fromDeg(windDirection.toDouble())
                    } else {
                        if (sensorData.has("wind_dir_scalar_avg_last_2_min")) {
                            val windDirection = sensorData.getInt("wind_dir_scalar_avg_last_2_min")
                            conditions!!.windDirection = WindDirection.fromDeg(windDirection.toDouble())
                        } else {
                            if (sensorData.has("wind_dir_scalar_avg_last_1_min")) {
                                val windDirection = sensorData.getInt("wind_dir_scalar_avg_last_1_min")
                                conditions!!.windDirection = WindDirection.fromDeg(windDirection.toDouble())
                            } else {
                                if (sensorData.has("wind_dir_last")) {
                                    val windDirection = sensorData.getInt("wind_dir_last")
                                    conditions!!.windDirection = WindDirection.fromDeg(windDirection.toDouble())
                                }
                            }
                        }
                    }
                    if (sensorData.has("hum")) {
                        conditions!!.humidity = sensorData.getInt("hum").toDouble()
                    }

                    // Unlike types 1 and 2, this branch sets only observationTime and leaves
                    // retrievedDataDate as it was.
                    if (root.has("generated_at")) {
                        val retrievedTimestamp = root.getInt("generated_at").toDouble()
                        observationTime = GeneralHelper.getShortDateTimeString(retrievedTimestamp)
                    } else {
                        if (sensorData.has("ts")) {
                            val retrievedTimestamp = sensorData.getInt("ts").toDouble()
                            observationTime = GeneralHelper.getShortDateTimeString(retrievedTimestamp)
                        }
                    }
                    break
                }
            }
            // Posted after the loop even when no sensor matched; in that case only the station id
            // and provider have changed.
            stationQueried.postValue(true)
        } catch (e: Throwable) {
            requireActivity().runOnUiThread {
                // The alert includes the exception message.
                GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather station details.\n Check station has been verified.\n" + e.message + "\n(DAV 1)")
            }
            stationQueried.postValue(true)
        }

    }








    // OzForecast station

    private fun getOzForecastStationWeatherConditions(ws: WeatherStation) {
        // Reads a station's recent readings for the OzForecast provider, keyed by location and
        // device ids, and stores the newest one in conditions. A status other than ok shows the
        // service's msg instead. Every outcome ends by posting true.
        try {
            // Query OzForecast
            val weatherConditionsUrl = GeneralHelper.getOzForecastCurrentConditionsUrl(ws.locationId, ws.deviceId)
            val url = URL(weatherConditionsUrl)
            val response = url.readText()

            // Process result
            val root = JSONObject(response)

            // Store data
            if (root.getString("status") == "ok") {

                weatherStationId = "[${ws.locationId}]"
                weatherStationName = ws.name
                conditions!!.weatherStationId = "[${ws.locationId}]"
                conditions!!.weatherProvider = ws.weatherProvider.ordinal

                // Search for latest record
                val dataArray = root.getJSONArray("data")
                // The newest record is found by comparing tslocal strings. This orders by time
                // when every string shares one fixed-width digit layout, as the baseline does. If
                // no string sorts later than the baseline, index 0 is used; an empty data array
                // throws into the catch.
                var lastWeatherIndex = 0
                var lastWeatherDateString = "00000000-0000"
                for (index in 0 until dataArray.length()) {
                    val dateString = dataArray.getJSONObject(index).getString("tslocal")
                    if (dateString > lastWeatherDateString) {
                        lastWeatherDateString = dateString
                        lastWeatherIndex = index
                    }
                }

                // Process last weather data
                val latestWeather = dataArray.getJSONObject(lastWeatherIndex)
                // Source values are Celsius and km/h, converted only when conditions uses the
                // other unit.
                val temperatureC = latestWeather.getDouble("temp")
                if (conditions!!.temperatureUnits == TemperatureUnits.Celsius) {
                    conditions!!.temperature = temperatureC
                } else {
                    val temperatureF = GeneralHelper.celsiusToFahrenheit(temperatureC)
                    conditions!!.temperature = temperatureF
                }

                val windSpeedKph = latestWeather.getDouble("wspd")
                if (conditions!!.windSpeedUnits == WindSpeedUnits.KmHr) {
                    conditions!!.windSpeed = windSpeedKph
                } else {
                    val windSpeedMph = GeneralHelper.kphToMph(windSpeedKph)
                    conditions!!.windSpeed = windSpeedMph
                }

                val windDirection = latestWeather.getDouble("wdir")
                conditions!!.windDirection = WindDirection.fromDeg(windDirection)
                conditions!!.humidity = latestWeather.getDouble("rh")

                // The chosen tslocal string is converted to seconds and used as both the retrieval
                // date and the shown time.
                val retrievedTimestampSeconds = GeneralHelper.convertOzForecastTimestamp(lastWeatherDateString)
                conditions!!.retrievedDataDate = retrievedTimestampSeconds
                observationTime = GeneralHelper.getShortDateTimeString(retrievedTimestampSeconds)
                stationQueried.postValue(true)
            } else {
                val errorMessage = root.getString("msg")
                requireActivity().runOnUiThread {
                    GeneralHelper.displayErrorAlert(activity, "An error occurred retrieving the weather station data.\n\n$errorMessage\n(OZ 3)")
                }
                stationQueried.postValue(true)
            }
        } catch (e: Throwable) {
            requireActivity().runOnUiThread {
                GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather station details.\n Check station has been verified.\n(OZ 1)")
            }
            stationQueried.postValue(true)
        }
    }








    // Porosity station

    private fun getPorosityStationWeatherConditions(ws: WeatherStation) {
        // First step for the Porosity provider: it requests a session through OkHttp's enqueue.
        // enqueue runs on OkHttp's own threads and reports to PorosityCredentialsCallback, which
        // gets this fragment and the station. The catch covers only building the request, because
        // network failures go to the callback.
        try {
            val porositySessionIdUrl = GeneralHelper.getPorositySessionIdUrl()
            val url = URL(porositySessionIdUrl)
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(url)
                .build()
            client.newCall(request).enqueue(PorosityCredentialsCallback(this@ActivityConditionsFragment, ws))
        } catch (e: Throwable) {
            requireActivity().runOnUiThread {
                GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather station details.\n Check station has been verified.\n(PR 1)")
            }
            stationQueried.postValue(true)
        }
    }








    // Metos station

    private fun getMetosStationWeatherConditions(ws: WeatherStation) {
        // Requests the latest Metos data with a signed request. The Date header carries the same
        // value that was used to compute the Authorization header. WeatherStationCallback handles
        // the response asynchronously, and the catch covers only building the request.
        try {
            val stationLatestRequest = GeneralHelper.getMetosStationLatestRequest(ws.deviceId)
            val apiDateHeader = GeneralHelper.getMetosApiDateHeader()
            val authHeader = GeneralHelper.getMetosApiAuthorisationHeader(stationLatestRequest, apiDateHeader)
            val stationUrl = GeneralHelper.getMetosStationUrl(stationLatestRequest)

            val url = URL(stationUrl)
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(url)
                .header("Authorization", authHeader)
                .header("Date", apiDateHeader)
                .addHeader("Accept", "application/json")
                .build()
            client.newCall(request).enqueue(WeatherStationCallback(this, ws))
        } catch (e: Throwable) {
            requireActivity().runOnUiThread {
                GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather station details.\n Check station has been verified.\n(ME 1)")
            }
            stationQueried.postValue(true)
        }
    }








    /**
     * Extracts the session id from an XML reply: the first text met while inside response, result
     * and string elements at once. Returns an empty string when there is no such text. Each flag
     * is set at a start tag and cleared at an end tag with the same name, with no depth counting.
     */
    @Throws(IOException::class)
    fun getPorositySessionId(xml: String): String {
        var result = ""
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val xpp = factory.newPullParser()
        xpp.setInput(StringReader(xml))

        var eventType = xpp.eventType
        var foundValue = false
        var foundValType = false
        var foundValTime = false
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_DOCUMENT) {
            } else if(eventType == XmlPullParser.START_TAG) {
                if (xpp.name == "response"){
                    foundValue = true
                } else if (xpp.name == "result"){
                    foundValType = true
                } else if (xpp.name == "string"){
                    foundValTime = true
                }
            } else if(eventType == XmlPullParser.END_TAG) {
                if (xpp.name == "response"){
                    foundValue = false
                } else if (xpp.name == "result"){
                    foundValType = false
                } else if (xpp.name == "string"){
                    foundValTime = false
                }
            } else if(eventType == XmlPullParser.TEXT) {
                // The break stops at the first match, so any later matching text is ignored.
                if (foundValue && foundValType && foundValTime) {
                    result = xpp.text
                    break
                }
            }
            eventType = xpp.next()
        }
        return result
    }









    /**
     * Parses a Porosity XML reply into conditions for station ws. Inside response, each node's id
     * attribute is looked up in ws.nodes to get its PorosityNodeType, and text inside that node's
     * v elements is stored by that type. Unmatched nodes and other types are skipped. Later v
     * values overwrite earlier ones. This method does not post stationQueried.
     */
    @Throws(IOException::class)
    fun parsePorosityWeatherStationData(ws: WeatherStation, xml: String) {

        weatherStationName = ws.name
        weatherStationId = "[${ws.deviceId}]"
        conditions!!.weatherStationId = "[${ws.deviceId}]"
        conditions!!.weatherProvider = ws.weatherProvider.ordinal

        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val xpp = factory.newPullParser()
        xpp.setInput(StringReader(xml))

        var eventType = xpp.eventType
        var foundValue = false
        var foundId = false
        var nodeType: PorosityNodeType? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_DOCUMENT) {
            } else if(eventType == XmlPullParser.START_TAG) {
                if (xpp.name == "response") {
                    foundId = true
                } else if (xpp.name == "node") {
                    if (foundId) {
                        // Get node id property
                        val nodeId = xpp.getAttributeValue(null, "id")
                        // Reads the attribute with a null namespace, which means a plain
                        // unprefixed attribute.
                        if (nodeId != null) {
                            val weatherNode = ws.nodes.firstOrNull { it.nodeId == nodeId }
                            if (weatherNode != null) {
                                nodeType = weatherNode.getPorosityType()
                            } else {
                                nodeType = null
                            }
                        } else {
                            nodeType = null
                        }
                    }
                } else if (xpp.name == "v") {
                    if (nodeType !=null) {
                        // The t attribute is stored as given, with no date conversion, so
                        // observationTime ends up as the last one seen on a matched node.
                        val weatherTimestamp = xpp.getAttributeValue(null, "t")
                        if (weatherTimestamp != null) {
                            observationTime = weatherTimestamp
                        }
                        foundValue = true
                    }
                }
            } else if(eventType == XmlPullParser.END_TAG) {
                if (xpp.name == "response") {
                    foundId = false
                } else if (xpp.name == "node") {
                    // Leaving a node clears its type, so v elements outside a matched node are not
                    // stored.
                    nodeType = null
                } else if (xpp.name == "v") {
                    foundValue = false
                }
            } else if(eventType == XmlPullParser.TEXT) {
                if (foundValue) {
                    val nodeText = xpp.text
                    when (nodeType) {
                        PorosityNodeType.Temperature -> {
                            // Unparseable text becomes 0.0. Temperature arrives in Celsius and
                            // wind speed in km/h, and each is converted only when conditions uses
                            // the other unit.
                            val temperatureC = nodeText.toDoubleOrNull() ?: 0.0
                            if (conditions!!.temperatureUnits == TemperatureUnits.Celsius) {
                                conditions!!.temperature = temperatureC
                            } else {
                                val temperatureF = GeneralHelper.celsiusToFahrenheit(temperatureC)
                                conditions!!.temperature = temperatureF
                            }
                        }
                        PorosityNodeType.WindDirection -> {
                            val windDirection = nodeText.toDoubleOrNull() ?: 0.0
                            conditions!!.windDirection = WindDirection.fromDeg(windDirection)
                        }
                        PorosityNodeType.WindSpeed -> {
                            val windSpeedKph = nodeText.toDoubleOrNull() ?: 0.0
                            if (conditions!!.windSpeedUnits == WindSpeedUnits.KmHr) {
                                conditions!!.windSpeed = windSpeedKph
                            } else {
                                val windSpeedMph = GeneralHelper.kphToMph(windSpeedKph)
                                conditions!!.windSpeed = windSpeedMph
                            }
                        }
                        PorosityNodeType.RelativeHumidity -> {
                            conditions!!.humidity = nodeText.toDoubleOrNull() ?: 0.0
                        }
                        else -> {
                        }
                    }
                }
            }
            eventType = xpp.next()
        }
    }






    /**
     * Opens the picker seeded with the current date in seconds. A change updates conditions.date
     * and both labels at once, without rebinding the rest of the form.
     */
    private fun dateTimeClicked() {
        val dateTimeListener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                conditions!!.date = date
                dialogView!!.findViewById<TextView>(R.id.conditions_date_text_view).text = conditions!!.dateString()
                dialogView!!.findViewById<TextView>(R.id.conditions_time_text_view).text = conditions!!.timeString()
            }
        }
        val mDateAndTimeFragment = DateAndTimeFragment(conditions!!.date, dateTimeListener)
        mDateAndTimeFragment.show(requireActivity().supportFragmentManager, "dialog")
    }








    /**
     * Shows a single-choice list whose index maps to the unit: 0 is Celsius, 1 is Fahrenheit. A
     * tap is only remembered; it is applied when OK is pressed, and Cancel leaves the unit
     * unchanged.
     */
    private fun temperatureUnitsClicked() {

        val units = arrayOf(TemperatureUnits.Celsius.string(), TemperatureUnits.Fahrenheit.string())

        var selectedItem = when (conditions!!.temperatureUnits) {
            TemperatureUnits.Celsius -> 0
            TemperatureUnits.Fahrenheit -> 1
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Temperature Units")
        builder.setSingleChoiceItems(units, selectedItem) { _, i ->
            selectedItem = i
        }
        builder.setPositiveButton("OK"){ _, _ ->

            val newSelection = when (selectedItem) {
                0 -> TemperatureUnits.Celsius
                1 -> TemperatureUnits.Fahrenheit
                else -> TemperatureUnits.Celsius
            }

            conditions!!.temperatureUnits = newSelection

            // Note: Don't recalc temperature

            // Update text label
            dialogView!!.findViewById<TextView>(R.id.air_temp_units_text_view).text = conditions!!.temperatureUnits.string()
        }
        builder.setNegativeButton("Cancel") { thisDialog, _ ->
            thisDialog.dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.show()

    }






    /**
     * Same pattern for wind speed: 0 is km/h, 1 is mph. Only the unit and its label change. The
     * stored speed keeps its number, so 10 in km/h reads as 10 in mph.
     */
    private fun windSpeedUnitsClicked() {

        val units = arrayOf(WindSpeedUnits.KmHr.string(), WindSpeedUnits.MilesHr.string())

        var selectedItem = when (conditions!!.windSpeedUnits) {
            WindSpeedUnits.KmHr -> 0
            WindSpeedUnits.MilesHr -> 1
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Wind Speed Units")
        builder.setSingleChoiceItems(units, selectedItem) { _, i ->
            selectedItem = i
        }
        builder.setPositiveButton("OK"){ _, _ ->
            val newSelection = when (selectedItem) {
                0 -> WindSpeedUnits.KmHr
                1 -> WindSpeedUnits.MilesHr
                else -> WindSpeedUnits.KmHr
            }
            conditions!!.windSpeedUnits = newSelection
            dialogView!!.findViewById<TextView>(R.id.wind_speed_units_text_view).text = conditions!!.windSpeedUnits.string()
        }
        builder.setNegativeButton("Cancel") { thisDialog, _ ->
            thisDialog.dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.show()

    }






    private fun windDirectionFromClicked() {

        // The order of this array must match both index mappings below: sixteen compass points
        // clockwise from N, at indexes 0 to 15.
        val directions = arrayOf(WindDirection.N.string(),
            WindDirection.Nne.string(),
            WindDirection.Ne.string(),
            WindDirection.Ene.string(),
            WindDirection.E.string(),
            WindDirection.Ese.string(),
            WindDirection.Se.string(),
            WindDirection.Sse.string(),
            WindDirection.S.string(),
            WindDirection.Ssw.string(),
            WindDirection.Sw.string(),
            WindDirection.Wsw.string(),
            WindDirection.W.string(),
            WindDirection.Wnw.string(),
            WindDirection.Nw.string(),
            WindDirection.Nnw.string())

        var selectedItem = when (conditions!!.windDirection) {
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
        builder.setSingleChoiceItems(directions, selectedItem) { _, i ->
            selectedItem = i
        }
        builder.setPositiveButton("OK"){ _, _ ->
            val newSelection = when (selectedItem) {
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
            conditions!!.windDirection = newSelection
            dialogView!!.findViewById<TextView>(R.id.wind_direction_from_text_view).text = conditions!!.windDirection.string()
        }
        builder.setNegativeButton("Cancel") { thisDialog, _ ->
            thisDialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()

    }






    /**
     * Switches between the IbmWeather and UserDefined default providers. The OK label sits in the
     * negative button slot and Cancel in the positive slot, so the apply logic is in
     * setNegativeButton's handler.
     */
    private fun selectWeatherProvider() {

        val providers = arrayOf(DefaultWeatherProvider.IbmWeather, DefaultWeatherProvider.UserDefined)
        val units = arrayOf(DefaultWeatherProvider.IbmWeather.string(), DefaultWeatherProvider.UserDefined.string())

        // Finds currentProvider's index by ordinal. A provider outside the two listed preselects
        // the first.
        var i = 0
        while (i < providers.size && providers[i].ordinal != currentProvider.ordinal) i++
        var selectedIndex = if (i < providers.size) i else -1

        if (selectedIndex == -1) {
            selectedIndex = 0
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Weather Provider")
        builder.setSingleChoiceItems(units, selectedIndex) { _, which ->
            selectedIndex = which
        }
        builder.setNegativeButton("OK") { thisDialog, _ ->
            if (providers[selectedIndex] != currentProvider) {
                // State is reset only on an actual change. Readings go back to the -1.0 unset
                // marker, direction goes to W, and the fields are cleared, leaving the form blank
                // until a fetch or manual entry under the new provider.
                currentProvider = providers[selectedIndex]
                currentStation = currentProvider.weatherProvider()
                dialogView!!.findViewById<ImageView>(R.id.imageView).setImageResource(currentStation.icon())
                // Reset current values
                chooseWeatherStation = false
                conditions!!.temperature = -1.0
                conditions!!.windSpeed = -1.0
                conditions!!.windDirection = WindDirection.W
                conditions!!.humidity = -1.0
                dialogView!!.findViewById<EditText>(R.id.air_temp_edit_text).setText("")
                dialogView!!.findViewById<EditText>(R.id.wind_speed_edit_text).setText("")
                dialogView!!.findViewById<TextView>(R.id.wind_direction_from_text_view).text = conditions!!.windDirection.string()
                dialogView!!.findViewById<EditText>(R.id.relative_humidity_edit_text).setText("")
            }
            thisDialog.dismiss()
        }
        builder.setPositiveButton("Cancel") { thisDialog, _ ->
            thisDialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()

    }







    /**
     * Saves conditions under the parent record, then notifies the listener. Enum fields are stored
     * as their ordinals.
     */
    private fun doneClicked() {
        // A date of 0.0 is replaced by now in seconds; any other value, including one set through
        // the picker, is kept.
        val timestamp = if (conditions!!.date != 0.0) conditions!!.date else (Date().time / 1000).toDouble()
        val values = hashMapOf<String, Any>(
            "date" to timestamp,
            "temperature" to conditions!!.temperature,
            "temperatureUnits" to conditions!!.temperatureUnits.ordinal,
            "windSpeed" to conditions!!.windSpeed,
            "windSpeedUnits" to conditions!!.windSpeedUnits.ordinal,
            "windDirection" to conditions!!.windDirection.ordinal,
            "humidity" to conditions!!.humidity,
            "weatherProvider" to conditions!!.weatherProvider,
            "weatherStationId" to conditions!!.weatherStationId,
            "retrievedDataDate" to conditions!!.retrievedDataDate
        )

        // Find the url of the parent activity record
        val recordUrl = planting?.url ?: (spreading?.url ?: (harvest?.url ?: (maintenance?.url)))
        // The first non-null record's url is used. An entry that has an id updates
        // conditions/<id>, and one without gets a new push() key. With no record, nothing is
        // saved.
        if (recordUrl != null) {
            // Update conditions
            if (conditions!!.id.isNotEmpty()) {
                // Existing record. Edit conditions
                conditions!!.update(values, FirebaseDatabase.getInstance().getReferenceFromUrl(recordUrl).child("conditions/${conditions!!.id}"))
            } else {
                // Create new conditions
                conditions!!.update(values, FirebaseDatabase.getInstance().getReferenceFromUrl(recordUrl).child("conditions").push())
            }
        }

        // Called whether or not a save happened, passing the first flag computed in onCreate.
        mListener?.onConditionsDone(first)

    }








    /**
     * Tells the host that the dialog closed through OK; first says whether the entry was the
     * record's first.
     */
    interface OnConditionsDoneListener {
        fun onConditionsDone(first: Boolean)
    }

}
