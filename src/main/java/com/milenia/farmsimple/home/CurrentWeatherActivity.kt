/*
 * Finds where the user is, picks a weather station near them, fetches that station's current
 * readings and shows them in metric and imperial units, with a spray recommendation based on delta
 * T. The station comes either from an IBM Weather nearby-station search or from the subscriber's
 * own stations, which are held in Firebase. The location and the station list arrive at different
 * times, so processLocation does its work only once both are present, triggered by whichever
 * arrives second. Each provider branch fills the shared reading fields on a worker thread or in an
 * HTTP callback, then posts to stationQueried. The main-thread observer of stationQueried renders
 * those fields. The public XML parsers at the end read the Porosity replies: first a session id,
 * then the station data.
 */
package com.milenia.farmsimple.home

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.network.okHttpClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.milenia.farmsimple.databinding.ActivityCurrentWeatherBinding
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.IbmWeatherStation
import com.milenia.farmsimple.models.activities.SprayConditions
import com.milenia.farmsimple.models.activities.TemperatureUnits
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.activities.WindSpeedUnits
import com.milenia.farmsimple.models.assets.DefaultWeatherProvider
import com.milenia.farmsimple.models.assets.PorosityNodeType
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.paddockActivities.common.SelectIbmWeatherStationDialogFragment
import com.milenia.farmsimple.paddockActivities.common.SelectWeatherStationDialogFragment
import com.milenia.farmsimple.paddockActivities.spraylog.QueryAuthInterceptor
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.Psychrometric
import java.io.IOException
import java.io.StringReader
import java.net.URL
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Shows the current weather at the station nearest the user, or at one the user picks, from IBM
 * Weather or from the subscriber's own stations. Temperature is held in °C, wind speed in km/h and
 * rainfall in mm. A reading of -1.0 means unset and is shown empty.
 */
class CurrentWeatherActivity : BaseActivity() {

    private lateinit var binding: ActivityCurrentWeatherBinding

    /**
     * Filled by processLocationForIbm on a worker thread, with duplicate ids skipped. Entries keep
     * the service's order, so index 0 is the station queried when the user hasn't asked to choose.
     */
    private val ibmWeatherStations = ArrayList<IbmWeatherStation?>()
    /**
     * Mirror of the subscriber's Firebase stations, kept current by the child listener.
     * setupWeatherStationObservers clears it on every onStart, so re-attached listeners, which
     * replay every existing child, don't add duplicates.
     */
    private val weatherStations = ArrayList<WeatherStation?>()

    /**
     * When true, the next completed location lookup opens a picker dialog instead of querying the
     * nearest station. The choose button sets it; onStart and a provider change reset it.
     */
    private var chooseWeatherStation = false
    /**
     * Read once in onCreate from the GPS and network providers. When false, onStart starts no
     * lookup and both buttons only show an alert.
     */
    private var locationEnabled = true

    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created lazily and then reused, so repeated lookups register the same object and onStop
     * removes the one that was registered.
     */
    var locationCallback: LocationCallback? = null
    /**
     * Set from either a cached fix or a fresh fix. processLocation does nothing while this is
     * null.
     */
    var userLocation: Location? = null

    /**
     * Decides which search processLocation runs. currentStation is the specific provider whose
     * icon is shown; it can differ from currentProvider after a subscriber station with its own
     * provider is queried.
     */
    private var currentProvider: DefaultWeatherProvider = GeneralHelper.general.defaultWeatherProvider()
    private var currentStation: WeatherProvider = currentProvider.weatherProvider()

    /**
     * These fields are written off the main thread by the fetchers and read on the main thread by
     * showWeatherDetails once stationQueried fires. resetWeatherDetails clears them before each
     * query, so a failed query shows blanks rather than the previous station's values.
     */
    var weatherStationName = ""
    var weatherStationId = ""
    var observationTime = ""
    var temp = -1.0
    var windSpeed = -1.0
    var windDir = ""
    var rainfall = -1.0
    var relHumidity = -1.0
    var deltaT = -1.0

    /**
     * Workers post true when a station query has finished (with or without data) and false when
     * it failed; either way the progress bar is hidden.
     */
    val stationQueried = MutableLiveData<Boolean>()

    interface OnListInteractionListener {
        fun onListInteractionListener(weatherStation: IbmWeatherStation?)
    }

    /**
     * Wires up the views, the listeners and the observer but starts no lookup; onStart does that,
     * so the lookup repeats each time the activity returns to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCurrentWeatherBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActivityTitle("Current Weather")

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With both the GPS and network providers off, no location can be obtained. The flag then
        // suppresses the automatic lookup, and the final showProgress call keeps the spinner
        // hidden.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = false
            Toast.makeText(this, "Enable location services for accurate data", Toast.LENGTH_SHORT).show()
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The observer runs on the main thread, so values posted from worker threads land here.
        // True renders the fields; false or null only hides the spinner.
        stationQueried.observe(this) { res ->
            if (res == true) showWeatherDetails() else showProgress(false)
        }

        // The flag is set before the lookup so that processLocation, once it runs, routes to the
        // picker dialog rather than the nearest station.
        binding.chooseStationButton.setOnClickListener {
            if (locationEnabled) {
                chooseWeatherStation = true
                getUserLocation()
            } else showLocationServicesDisabledAlert()
        }
        binding.changeProviderButton.setOnClickListener {
            if (locationEnabled) selectWeatherProvider() else showLocationServicesDisabledAlert()
        }
        binding.imageView.setImageResource(currentStation.icon())
        // The spinner shows only when onStart is about to start a lookup; otherwise the empty
        // details view is shown at once.
        showProgress(locationEnabled)
    }

    override fun onStart() {
        super.onStart()

        // Setting the flag holds processLocation back until the first Firebase value event has
        // delivered the station list. That event clears the flag and calls processLocation, so a
        // location fix that arrives first simply waits.
        initialLoad = true
        // Listeners are attached here and detached in onStop, so the list is tracked only while
        // the activity is visible.
        setupWeatherStationObservers()

        // The nearest station is queried as soon as both the location and the stations are known
        if (locationEnabled) {
            chooseWeatherStation = false
            getUserLocation()
        }
    }

    override fun onStop() {
        super.onStop()
        // Removes the Firebase listeners registered through the append helpers and stops any
        // location updates requested in getUserLocation, so neither reaches a stopped activity.
        removeAllFirebaseObservers()
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showLocationServicesDisabledAlert() {
        GeneralHelper.displayAlert(this, "Warning", "Location Services are required by this App to show weather closest to your current position.\n\nThis feature is currently disabled, you will need to enable it in Settings.")
    }

    private fun showProgress(show: Boolean) {
        // The spinner and the details view are always shown one at a time, never together.
        binding.currentWeatherProgressBar.visibility = if (show) View.VISIBLE else View.GONE
        binding.currentWeatherDetailsView.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Returns an empty string for the -1.0 unset value; otherwise the value is formatted with
     * decimalPlaces digits, one by default, by GeneralHelper.doubleToString.
     */
    private fun reading(value: Double, decimalPlaces: Int = 1) = if (value == -1.0) "" else GeneralHelper.doubleToString(value, decimalPlaces)

    /**
     * Touches views, so it must run on the main thread; it is reached through the stationQueried
     * observer. The date and time lines show the device's current clock, while observationTime is
     * the station's own timestamp.
     */
    private fun showWeatherDetails() {
        showProgress(false)
        binding.imageView.setImageResource(currentStation.icon())
        binding.stationNameText.text = weatherStationName
        binding.stationIdText.text = weatherStationId
        binding.observationTimeText.text = observationTime
        binding.dateText.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date())
        binding.timeText.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
        binding.airTempCText.text = if (temp == -1.0) "" else "${reading(temp)} ${TemperatureUnits.Celsius.string()}"
        // The Fahrenheit, mph and inch values are derived from the stored metric values. The unset
        // check is therefore made on the metric value before converting, because a converted -1.0
        // would no longer equal the unset marker and would display as a number.
        binding.airTempFText.text = if (temp == -1.0) "" else "${reading(GeneralHelper.celsiusToFahrenheit(temp))} ${TemperatureUnits.Fahrenheit.string()}"
        binding.windSpeedKmhText.text = reading(windSpeed)
        binding.windSpeedKmhUnitsText.text = WindSpeedUnits.KmHr.string()
        binding.windSpeedMphText.text = if (windSpeed == -1.0) "" else reading(GeneralHelper.kphToMph(windSpeed))
        binding.windSpeedMphUnitsText.text = WindSpeedUnits.MilesHr.string()
        binding.windDirectionFromText.text = windDir
        binding.rainfallMmText.text = if (rainfall == -1.0) "" else "${reading(rainfall)} mm"
        // Two decimal places for inches, since 1 mm is about 0.04 in and one decimal would round
        // most small falls to zero.
        binding.rainfallInText.text = if (rainfall == -1.0) "" else "${reading(GeneralHelper.millimetresToInches(rainfall), 2)} in"
        binding.relativeHumidityText.text = if (relHumidity == -1.0) "" else "${reading(relHumidity, 0)}%"
        binding.deltaTText.text = reading(deltaT)
        // Without delta T there is no recommendation. Otherwise SprayConditions maps the same
        // delta T to both the text and its colour.
        if (deltaT == -1.0) {
            binding.deltaTRecommendationText.visibility = View.GONE
        } else {
            binding.deltaTRecommendationText.visibility = View.VISIBLE
            binding.deltaTRecommendationText.text = SprayConditions.getConditions(deltaT).string()
            binding.deltaTRecommendationText.setTextColor(ContextCompat.getColor(this, SprayConditions.getConditions(deltaT).colour()))
        }
    }

    /**
     * Called before every station query, so each query starts from all-unset readings.
     */
    private fun resetWeatherDetails() {
        weatherStationName = ""
        weatherStationId = ""
        observationTime = ""
        temp = -1.0
        windSpeed = -1.0
        windDir = ""
        rainfall = -1.0
        relHumidity = -1.0
        deltaT = -1.0
    }

    /**
     * Two listeners share one reference. The child listener maintains weatherStations entry by
     * entry. The value listener fires after the child events for the same data, so by its first
     * onDataChange the list already holds every existing station.
     */
    private fun setupWeatherStationObservers() {
        weatherStations.clear()
        val weatherStationsRef = ref.child("subscribers/${GeneralHelper.subscription.id}/weatherStations")
        val weatherStationsChildrenListener = object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                weatherStations.add(WeatherStation(dataSnapshot.key!!, dataSnapshot))
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A changed station replaces its entry in place by id. A change for an id not in
                // the list is ignored.
                val index = weatherStations.indexOfFirst { it?.id == dataSnapshot.key }
                if (index > -1) {
                    weatherStations[index] = WeatherStation(dataSnapshot.key!!, dataSnapshot)
                }
            }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Removes every entry with that id, not only the first.
                weatherStations.removeAll { it?.id == dataSnapshot.key }
            }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }
        }
        weatherStationsRef.addChildEventListener(weatherStationsChildrenListener)
        appendChildFirebaseObserver(weatherStationsRef, weatherStationsChildrenListener)

        val weatherStationsDataListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Only the first value event starts a lookup. Later changes update the list
                // without re-querying the weather.
                if (initialLoad) {
                    initialLoad = false
                    processLocation()
                }
            }
        }
        weatherStationsRef.addValueEventListener(weatherStationsDataListener)
        appendValueFirebaseObserver(weatherStationsRef, weatherStationsDataListener)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since getUserLocation requests a single permission. A
        // grant re-enters getUserLocation, which now takes the location path. A denial hides the
        // spinner and explains. An empty result array, as when the request is interrupted, changes
        // nothing.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocation()
            } else {
                showProgress(false)
                GeneralHelper.displayAlert(this, "Warning", "Location Services are required by this App to show weather closest to your current position.\n\nIf you do not allow this service then this app cannot retrieve the weather details.")
            }
        }
    }

    private fun getUserLocation() {
        // The spinner shows before either branch. The permission request resumes through
        // onRequestPermissionsResult, and the location branches end in processLocation.
        showProgress(true)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 51)
        } else {
            // A cached fix is used directly. Without one, a fresh fix is requested, and
            // UserLocationCallback takes over from there.
            fusedLocationClient.lastLocation.addOnSuccessListener {
                if (it == null) {
                    // No cached fix: ask for one update, handled by UserLocationCallback
                    val request = LocationRequest()
                    // Requests a high-accuracy fix every second. onStop removes this callback
                    // through locationCallback.
                    request.interval = 1000
                    request.fastestInterval = 1000
                    request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    if (locationCallback == null) {
                        locationCallback = UserLocationCallback(this)
                    }
                    fusedLocationClient.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())
                } else {
                    userLocation = it
                    processLocation()
                }
            }
        }
    }

    /**
     * Runs once both the user location and the station list are known; whichever arrives second
     * does the work.
     */
    fun processLocation() {
        // Both the location and the initial station list must be present. Every provider other
        // than IbmWeather searches the subscriber's own stations.
        if (userLocation != null && !initialLoad) {
            when (currentProvider) {
                DefaultWeatherProvider.IbmWeather -> processLocationForIbm()
                else -> processLocationForUserStations()
            }
        }
    }

    private fun processLocationForUserStations() {
        // With no subscriber stations, the spinner is hidden and an error is shown instead of
        // querying anything.
        if (weatherStations.size > 0) {
            if (chooseWeatherStation) {
                val fragment = SelectWeatherStationDialogFragment(object : SelectWeatherStationDialogFragment.OnListInteractionListener {
                    override fun onWeatherStationSelected(weatherStation: WeatherStation?, distanceKms: Double) {
                        if (weatherStation != null) getStationWeatherConditions(weatherStation) else showProgress(false)
                    }
                })
                // The dialog receives the user's location together with the full list, and its
                // selection callback either queries the chosen station or hides the spinner when
                // nothing was chosen.
                fragment.setUserLocation(userLocation!!)
                fragment.clearWeatherStations()
                fragment.setWeatherStations(weatherStations)
                fragment.show(supportFragmentManager, "dialog")
            } else {
                // Falls back to the first station in the list when no station has coordinates, so
                // a query is always made while the list is non-empty.
                getStationWeatherConditions(getClosestWeatherStation(userLocation!!) ?: weatherStations[0]!!)
            }
        } else {
            showProgress(false)
            GeneralHelper.displayErrorAlert(this, "No weather stations were found.\nPlease check your internet connection and try again")
        }
    }

    /**
     * Stations without a location are skipped; null when none has one.
     */
    private fun getClosestWeatherStation(userLocation: Location): WeatherStation? {
        // Distances come from Location.distanceTo in metres. For example, stations 3,200 m and
        // 12,000 m away yield the first. Ties keep the earlier entry in the list.
        return weatherStations.filter { it!!.hasLocation() }.minByOrNull { ws ->
            val stationLocation = Location("station")
            stationLocation.latitude = ws!!.lat!!
            stationLocation.longitude = ws.lng!!
            userLocation.distanceTo(stationLocation)
        }
    }

    /**
     * Shows the station's provider icon and clears the old readings before dispatching. Blocking
     * work runs off the main thread, and each branch shown either posts to stationQueried itself
     * or hands the response to a callback class.
     */
    private fun getStationWeatherConditions(ws: WeatherStation) {
        currentStation = ws.weatherProvider
        binding.imageView.setImageResource(currentStation.icon())
        resetWeatherDetails()

        when (ws.weatherProvider) {
            WeatherProvider.GoannaAg -> {
                // The GoannaAg query goes through Apollo over an OkHttp client that carries
                // QueryAuthInterceptor, and is launched as a coroutine.
                val okHttpClient = OkHttpClient.Builder().addInterceptor(QueryAuthInterceptor()).build()
                val apolloClient = ApolloClient.Builder()
                    .serverUrl(GeneralHelper.serverUrl("graphql", "https://weather-graphql.example/prod"))
                    .okHttpClient(okHttpClient)
                    .build()
                GlobalScope.launch {
                    getGoannaAgStationWeatherConditions(ws, apolloClient)
                }
            }
            WeatherProvider.DavisInstruments -> {
                // URL.readText blocks, so the Davis and OzForecast fetches run on AsyncTask's
                // background executor rather than the main thread.
                AsyncTask.execute { getDavisStationWeatherConditions(ws) }
            }
            WeatherProvider.OzForecast -> {
                AsyncTask.execute { getOzForecastStationWeatherConditions(ws) }
            }
            WeatherProvider.Metos -> {
                AsyncTask.execute {
                    try {
                        // One date value feeds both the signature and the Date header
                        val stationLatestRequest = GeneralHelper.getMetosStationLatestRequest(ws.deviceId)
                        val apiDateHeader = GeneralHelper.getMetosApiDateHeader()
                        val authHeader = GeneralHelper.getMetosApiAuthorisationHeader(stationLatestRequest, apiDateHeader)
                        val request = Request.Builder()
                            .url(URL(GeneralHelper.getMetosStationUrl(stationLatestRequest)))
                            .header("Authorization", authHeader)
                            .header("Date", apiDateHeader)
                            .addHeader("Accept", "application/json")
                            .build()
                        // The call is enqueued asynchronously. MetosWeatherCallback receives the
                        // activity and the station to handle the response.
                        OkHttpClient().newCall(request).enqueue(MetosWeatherCallback(this, ws))
                    } catch (e: Throwable) {
                        // Alerts must be shown on the UI thread. Posting true still reveals the
                        // details view, which shows the blanks left by resetWeatherDetails.
                        runOnUiThread {
                            GeneralHelper.displayErrorAlert(this, "Error in retrieving weather station details.\n Check station has been verified.\n(ME 1)")
                        }
                        stationQueried.postValue(true)
                    }
                }
            }
            WeatherProvider.Porosity -> {
                AsyncTask.execute {
                    try {
                        // The data request reads the station id from weatherStationId; the parse
                        // later replaces it with the bracketed form.
                        weatherStationName = ws.name
                        weatherStationId = ws.deviceId
                        val request = Request.Builder().url(URL(GeneralHelper.getPorositySessionIdUrl())).build()
                        // Only the session-id request is sent here. PorosityWeatherCallback
                        // handles its reply together with the station.
                        OkHttpClient().newCall(request).enqueue(PorosityWeatherCallback(this, ws))
                    } catch (e: Throwable) {
                        runOnUiThread {
                            GeneralHelper.displayErrorAlert(this, "Error in retrieving weather station details.\n Check station has been verified.\n(PR 1)")
                        }
                        stationQueried.postValue(true)
                    }
                }
            }
            else -> {
                // This branch is already on the main thread, so the alert is shown directly. The
                // post reveals an empty details view.
                GeneralHelper.displayErrorAlert(this, "Unknown weather station provider")
                stationQueried.postValue(true)
            }
        }
    }

    /**
     * Blocking; called on a background thread. Sensors are read in array order, so when two
     * sensors carry the same reading, the later one's value is kept.
     */
    private fun getDavisStationWeatherConditions(ws: WeatherStation) {
        try {
            val root = JSONObject(URL(GeneralHelper.getDavisCurrentConditionsUrl(ws.deviceId)).readText())
            weatherStationId = "[${ws.deviceId}]"
            weatherStationName = ws.name

            // Davis reports °F, mph and inHg
            var pressureMb = -1.0
            val sensors = root.getJSONArray("sensors")
            for (index in 0 until sensors.length()) {
                val sensor = sensors.getJSONObject(index)
                when (sensor.getInt("data_structure_type")) {
                    // For these sensor types every field is required. A missing key makes
                    // getDouble throw, and the catch reports the error.
                    1, 2 -> {
                        val data = sensor.getJSONArray("data").getJSONObject(0)
                        temp = GeneralHelper.fahrenheitToCelsius(data.getDouble("temp_out"))
                        windSpeed = GeneralHelper.mphTpKph(data.getDouble("wind_speed_10_min_avg"))
                        windDir = WindDirection.fromDeg(data.getDouble("wind_dir")).string()
                        relHumidity = data.getDouble("hum_out")
                        pressureMb = Psychrometric.inHgToMb(data.getDouble("bar"))
                    }
                    10 -> {
                        val data = sensor.getJSONArray("data").getJSONObject(0)
                        if (data.has("temp")) temp = GeneralHelper.fahrenheitToCelsius(data.getDouble("temp"))
                        // Each list is in order of preference. For example, when the 10-minute
                        // average is absent but the 2- and 1-minute ones are present, the 2-minute
                        // value is used.
                        listOf("wind_speed_avg_last_10_min", "wind_speed_avg_last_2_min", "wind_speed_avg_last_1_min")
                            .firstOrNull { data.has(it) }?.let { windSpeed = GeneralHelper.mphTpKph(data.getDouble(it)) }
                        listOf("wind_dir_scalar_avg_last_10_min", "wind_dir_scalar_avg_last_2_min", "wind_dir_scalar_avg_last_1_min", "wind_dir_last")
                            .firstOrNull { data.has(it) }?.let { windDir = WindDirection.fromDeg(data.getDouble(it)).string() }
                        if (data.has("hum")) relHumidity = data.getDouble("hum")
                        if (data.has("rainfall_day_mm")) rainfall = data.getDouble("rainfall_day_mm")
                    }
                    12 -> {
                        val data = sensor.getJSONArray("data").getJSONObject(0)
                        // Absolute pressure from this sensor type also sets pressureMb; whichever
                        // pressure-bearing sensor comes later in the array wins.
                        if (data.has("bar_absolute")) pressureMb = Psychrometric.inHgToMb(data.getDouble("bar_absolute"))
                    }
                }
            }
            // Delta T needs all three inputs. If any is missing it stays unset, and the
            // recommendation line is hidden.
            if (pressureMb != -1.0 && temp != -1.0 && relHumidity != -1.0) {
                deltaT = Psychrometric.calcDeltaT(temp, relHumidity, pressureMb)
            }
            if (root.has("generated_at")) {
                // generated_at is read as a whole number and then widened to the Double that the
                // formatting helper takes.
                observationTime = GeneralHelper.getShortDateTimeString(root.getLong("generated_at").toDouble())
            }
            stationQueried.postValue(true)
        } catch (e: Throwable) {
            runOnUiThread {
                GeneralHelper.displayErrorAlert(this, "Error in retrieving weather station details.\n Check station has been verified.\n(DAV 1)")
            }
            stationQueried.postValue(true)
        }
    }

    /**
     * Blocking; called on a background thread. A status other than "ok" shows the service's own
     * msg text instead of readings.
     */
    private fun getOzForecastStationWeatherConditions(ws: WeatherStation) {
        try {
            val root = JSONObject(URL(GeneralHelper.getOzForecastCurrentConditionsUrl(ws.locationId, ws.deviceId)).readText())
            if (root.getString("status") == "ok") {
                weatherStationId = "[${ws.locationId}]"
                weatherStationName = ws.name

                // tslocal strings share one fixed-width layout, so the greatest is the latest.
                // An empty data array throws below and is reported by the catch.
                val dataArray = root.getJSONArray("data")
                var lastWeatherIndex = 0
                // This starting value compares below any real timestamp in the same layout, so the
                // first entry always replaces it. After that, a later time compares greater
                // character by character.
                var lastWeatherDateString = "00000000-0000"
                for (index in 0 until dataArray.length()) {
                    val dateString = dataArray.getJSONObject(index).getString("tslocal")
                    if (dateString > lastWeatherDateString) {
                        lastWeatherDateString = dateString
                        lastWeatherIndex = index
                    }
                }
                // OzForecast reports °C and km/h
                val latestWeather = dataArray.getJSONObject(lastWeatherIndex)
                temp = latestWeather.getDouble("temp")
                windSpeed = latestWeather.getDouble("wspd")
                windDir = WindDirection.fromDeg(latestWeather.getDouble("wdir")).string()
                relHumidity = latestWeather.getDouble("rh")
                // dt and rain are optional and fall back to the unset value, while temp, wspd,
                // wdir and rh are required and throw when missing.
                deltaT = latestWeather.optDouble("dt", -1.0)
                rainfall = latestWeather.optDouble("rain", -1.0)
                observationTime = GeneralHelper.getShortDateTimeString(GeneralHelper.convertOzForecastTimestamp(lastWeatherDateString))
            } else {
                val errorMessage = root.getString("msg")
                runOnUiThread {
                    GeneralHelper.displayErrorAlert(this, "An error occurred retrieving the weather station data.\n\n$errorMessage\n(OZ 3)")
                }
            }
            // Posted on both the ok and the error status, so the spinner is hidden either way. On
            // error the readings stay blank.
            stationQueried.postValue(true)
        } catch (e: Throwable) {
            runOnUiThread {
                GeneralHelper.displayErrorAlert(this, "Error in retrieving weather station details.\n Check station has been verified.\n(OZ 1)")
            }
            stationQueried.postValue(true)
        }
    }

    /**
     * Finds the IBM stations near the user, then queries the nearest or lets the user choose.
     */
    private fun processLocationForIbm() {
        AsyncTask.execute {
            try {
                // Asks for stations near the user's coordinates. The reply holds parallel arrays,
                // where the same index in each array describes one station.
                val url = URL("${GeneralHelper.serverUrl("ibm", "https://api.weather.com")}/v3/location/near?geocode=${userLocation!!.latitude},${userLocation!!.longitude}&product=pws&format=json&apiKey=${GeneralHelper.commonSettings.ibmWeatherApiKey}")
                val location = JSONObject(url.readText()).getJSONObject("location")
                val idsArray = location.getJSONArray("stationId")
                val namesArray = location.getJSONArray("stationName")
                val kmsArray = location.getJSONArray("distanceKm")
                val milesArray = location.getJSONArray("distanceMi")

                // Cleared on each search, so results from an earlier location or an earlier call
                // never mix in.
                ibmWeatherStations.clear()
                for (index in 0 until idsArray.length()) {
                    val weatherStation = IbmWeatherStation()
                    weatherStation.id = idsArray.get(index).toString()
                    weatherStation.name = namesArray.get(index).toString()
                    weatherStation.distanceKms = kmsArray.getDouble(index)
                    weatherStation.distanceMiles = milesArray.getDouble(index)
                    // Stations are deduplicated by id, keeping the first
                    if (!weatherStation.isEmpty() && ibmWeatherStations.none { it!!.id == weatherStation.id }) {
                        ibmWeatherStations.add(weatherStation)
                    }
                }

                if (ibmWeatherStations.size > 0) {
                    if (chooseWeatherStation) {
                        // The dialog has to be created and shown on the main thread.
                        // IbmWeatherStationListener receives the selection.
                        runOnUiThread {
                            val fragment = SelectIbmWeatherStationDialogFragment(IbmWeatherStationListener(this))
                            fragment.clearWeatherStations()
                            fragment.setWeatherStation(ibmWeatherStations)
                            fragment.show(supportFragmentManager, "dialog")
                        }
                    } else {
                        // The service lists the nearest station first
                        getIbmStationWeatherConditions(ibmWeatherStations[0]!!)
                    }
                } else {
                    runOnUiThread {
                        showProgress(false)
                        GeneralHelper.displayErrorAlert(this, "No weather stations were found.\nPlease check your internet connection and try again")
                    }
                }
            } catch (e: Throwable) {
                // A failed search hides the spinner directly and posts nothing to stationQueried.
                runOnUiThread {
                    showProgress(false)
                    GeneralHelper.displayErrorAlert(this, "An error occurred retrieving the weather station data.\nPlease check your internet connection and try again")
                }
            }
        }
    }

    /**
     * Blocking read: call off the main thread. A station without current data answers with an
     * empty body, which is reported as an error.
     */
    fun getIbmStationWeatherConditions(station: IbmWeatherStation) {
        currentStation = WeatherProvider.IbmWeather
        resetWeatherDetails()
        try {
            val url = URL("${GeneralHelper.serverUrl("ibm", "https://api.weather.com")}/v2/pws/observations/current?stationId=${station.id}&format=json&units=m&apiKey=${GeneralHelper.commonSettings.ibmWeatherApiKey}")
            // Only the first observation is read. units=m makes the metric block hold °C, km/h, mm
            // and mb, matching the units the fields hold.
            val observation = JSONObject(url.readText()).getJSONArray("observations").getJSONObject(0)
            val metric = observation.getJSONObject("metric")
            weatherStationId = "[${station.id}]"
            weatherStationName = station.name
            temp = metric.getDouble("temp")
            windSpeed = metric.getDouble("windSpeed")
            windDir = WindDirection.fromDeg(observation.getDouble("winddir")).string()
            relHumidity = observation.getDouble("humidity")
            rainfall = metric.optDouble("precipTotal", -1.0)
            // Pressure from the metric block is already in millibars, the unit the Davis path
            // converts to before calling calcDeltaT.
            deltaT = Psychrometric.calcDeltaT(temp, relHumidity, metric.getDouble("pressure"))
            // The station's local time string is shown as received; optString yields an empty
            // string when it is absent.
            observationTime = observation.optString("obsTimeLocal")
            stationQueried.postValue(true)
        } catch (e: Throwable) {
            runOnUiThread {
                showProgress(false)
                GeneralHelper.displayErrorAlert(this, "An error occurred retrieving the weather station data.\nPlease check your internet connection and try again")
            }
        }
    }

    /**
     * Offers the two search modes. coerceAtLeast(0) preselects the first entry if currentProvider
     * is not among them. The click lambda updates the captured index, and OK applies it.
     */
    private fun selectWeatherProvider() {
        val providers = arrayOf(DefaultWeatherProvider.IbmWeather, DefaultWeatherProvider.UserDefined)
        var selectedIndex = providers.indexOf(currentProvider).coerceAtLeast(0)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Weather Provider")
        builder.setSingleChoiceItems(providers.map { it.string() }.toTypedArray(), selectedIndex) { _, which ->
            selectedIndex = which
        }
        builder.setPositiveButton("OK") { thisDialog, _ ->
            if (providers[selectedIndex] != currentProvider) {
                currentProvider = providers[selectedIndex]
                currentStation = currentProvider.weatherProvider()
                binding.imageView.setImageResource(currentStation.icon())
                // Show the nearest station of the new provider
                chooseWeatherStation = false
                getUserLocation()
            }
            thisDialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { thisDialog, _ ->
            thisDialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Returns the text of the first text event found while a response, a result and a string
     * element are all open. For example,
     * <response><result><string>abc</string></result></response> gives abc. If there is no such
     * text, it returns an empty string.
     */
    @Throws(IOException::class)
    fun getPorositySessionId(xml: String): String {
        val xpp = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
        xpp.setInput(StringReader(xml))
        var inResponse = false
        var inResult = false
        var inString = false
        var eventType = xpp.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG, XmlPullParser.END_TAG -> {
                    // Each flag is set by its start tag and cleared by the matching end tag. Only
                    // being inside all three counts; their nesting order is not checked.
                    val start = eventType == XmlPullParser.START_TAG
                    when (xpp.name) {
                        "response" -> inResponse = start
                        "result" -> inResult = start
                        "string" -> inString = start
                    }
                }
                XmlPullParser.TEXT -> if (inResponse && inResult && inString) return xpp.text
            }
            eventType = xpp.next()
        }
        return ""
    }

    /**
     * Reads each node's value into the reading of the station node type with that id. Porosity
     * reports °C and km/h.
     */
    @Throws(IOException::class)
    fun parsePorosityWeatherStationData(ws: WeatherStation, xml: String) {
        // Replaces the plain device id set before the session request with the bracketed form
        // shown on screen.
        weatherStationName = ws.name
        weatherStationId = "[${ws.deviceId}]"

        val xpp = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
        xpp.setInput(StringReader(xml))
        var inResponse = false
        var inValue = false
        var foundValue = false
        // Null for any node the station does not list, and between nodes, so values from those
        // places are ignored.
        var nodeType: PorosityNodeType? = null
        var eventType = xpp.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (xpp.name) {
                    "response" -> inResponse = true
                    "node" -> if (inResponse) {
                        // A node counts only inside a response. Its id is matched against the
                        // station's configured nodes to learn which reading it carries.
                        val nodeId = xpp.getAttributeValue(null, "id")
                        nodeType = ws.nodes.firstOrNull { it.nodeId == nodeId }?.getPorosityType()
                    }
                    "v" -> if (nodeType != null) {
                        // Each value tag's t attribute overwrites observationTime, so the last one
                        // carrying t wins.
                        xpp.getAttributeValue(null, "t")?.let { observationTime = it }
                        inValue = true
                    }
                }
                XmlPullParser.END_TAG -> when (xpp.name) {
                    "response" -> inResponse = false
                    "node" -> nodeType = null
                    "v" -> inValue = false
                }
                XmlPullParser.TEXT -> if (inValue) {
                    // Text that does not parse as a number is stored as 0.0 and still counts as a
                    // found value.
                    val value = xpp.text.toDoubleOrNull() ?: 0.0
                    foundValue = true
                    // Readings are stored in the units reported. Only wind direction is converted,
                    // from degrees to its compass label; other node types are skipped.
                    when (nodeType) {
                        PorosityNodeType.Temperature -> temp = value
                        PorosityNodeType.RelativeHumidity -> relHumidity = value
                        PorosityNodeType.WindDirection -> windDir = WindDirection.fromDeg(value).string()
                        PorosityNodeType.WindSpeed -> windSpeed = value
                        PorosityNodeType.Precipitation -> rainfall = value
                        PorosityNodeType.DeltaT -> deltaT = value
                        else -> {
                        }
                    }
                }
            }
            eventType = xpp.next()
        }
        // With no value found, an alert is shown. This method posts nothing to stationQueried.
        if (!foundValue) {
            runOnUiThread {
                GeneralHelper.displayErrorAlert(this, "An error occurred retrieving the weather station data\n\nNo Data")
            }
        }
    }
}
