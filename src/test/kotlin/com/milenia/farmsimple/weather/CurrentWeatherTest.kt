/*
 * Seeds an API key, a default weather provider and subscriber weather stations, then opens the
 * current-weather screen from home and gives it a fixed position so it picks a station. setUp runs
 * before each test: it resets app state, starts WeatherServers and grants fine location. Each test
 * writes its stations before the screen processes the position, because that step is where a
 * station is chosen. The last test keeps Robolectric's activity controller so it can recreate the
 * screen while the station picker is showing.
 */
package com.milenia.farmsimple.weather

import android.Manifest
import android.location.Location
import android.view.View
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.home.CurrentWeatherActivity
import com.milenia.farmsimple.paddockActivities.common.SelectWeatherStationDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weather.WeatherServers

/**
 * Current weather from the home screen: the nearest of the subscriber's stations, read through the
 * weather services' stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class CurrentWeatherTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        WeatherServers.start()
        // Fine location is granted on the application's shadow so the screen is allowed to use a
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val db = FirebaseDatabase.getInstance().reference
        // The key is stored under the common path as WeatherServers.GRAPHQL_KEY, and provider 1 is
        // made the subscriber's default, which matches the weatherProvider written for each
        // station.
        db.child("common/goannaAgApiKey").setValue(WeatherServers.GRAPHQL_KEY)
        db.child("subscribers/${AppUnderTest.SUBSCRIBER}/general/defaultWeatherProvider").setValue(1)
    }

    /**
     * Writes one station under the subscriber's weatherStations. Every station shares locationId
     * "101" and provider 1, so only name, deviceId and coordinates tell them apart.
     */
    private fun station(key: String, name: String, deviceId: String, lat: Double, lng: Double) =
        FirebaseDatabase.getInstance().getReference("subscribers/${AppUnderTest.SUBSCRIBER}/weatherStations/$key").setValue(
            mapOf("name" to name, "locationId" to "101", "deviceId" to deviceId, "weatherProvider" to 1, "lat" to lat, "lng" to lng))

    /** Opens the screen from home and hands it a position near Home Block, as the device's location would. */
    private fun openCurrentWeather(): CurrentWeatherActivity {
        val main = AppUnderTest.signIn()
        main.findViewById<View>(R.id.current_weather_button).performClick()
        val weather = AppUnderTest.launch<CurrentWeatherActivity>(AppUnderTest.nextStarted(main))
        weather.userLocation = Location("gps").apply { latitude = -27.56; longitude = 151.95 }
        // processLocation is called after userLocation is assigned, and it is the step that
        // chooses among the stations.
        weather.processLocation()
        return weather
    }

    @Test
    fun theNearestStationsLatestReadingShows() {
        // Home Block is about 0.0002 degrees from the position (-27.56, 151.95). River Flats at
        // (-26.0, 150.0) is more than a degree away, so Home Block must be chosen.
        station("ws1", "Home Block", "5001", -27.5598, 151.9507)
        station("ws2", "River Flats", "5002", -26.0, 150.0)
        val weather = openCurrentWeather()
        // The reading arrives asynchronously, so waitFor polls until the air temperature text is
        // filled before the name and the "%" suffix on humidity are checked.
        AppUnderTest.waitFor("the reading") { weather.findViewById<TextView>(R.id.air_temp_c_text).text.isNotEmpty() }
        assertEquals("Home Block", weather.findViewById<TextView>(R.id.station_name_text).text.toString())
        assertTrue(weather.findViewById<TextView>(R.id.relative_humidity_text).text.endsWith("%"))
    }

    @Test
    fun aStationWithNoDataShowsTheAppsAlert() {
        // Here River Flats is placed at Home Block's coordinates, so it becomes the nearest
        // station. Its device 5002 yields the no-data alert this test waits for.
        station("ws2", "River Flats", "5002", -27.5598, 151.9507)
        openCurrentWeather()
        AppUnderTest.waitFor("the alert") { AppUnderTest.dialogText().contains("Check station is online") }
    }

    @Test
    fun theStationPickerClosesWhenTheScreenIsTurned() {
        station("ws1", "Home Block", "5001", -27.5598, 151.9507)
        station("ws2", "River Flats", "5002", -26.0, 150.0)
        val main = AppUnderTest.signIn()
        main.findViewById<View>(R.id.current_weather_button).performClick()
        // buildActivity(...).setup() is used instead of launch so the controller is kept, which
        // recreate below needs.
        val screen = Robolectric.buildActivity(CurrentWeatherActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        val weather = screen.get()
        // The picker button is clicked before the position is processed. The test then waits until
        // the fragment tagged "dialog" is the station picker.
        weather.findViewById<View>(R.id.choose_station_button).performClick()
        weather.userLocation = Location("gps").apply { latitude = -27.56; longitude = 151.95 }
        weather.processLocation()
        AppUnderTest.waitFor("the station picker") { weather.supportFragmentManager.findFragmentByTag("dialog") is SelectWeatherStationDialogFragment }
        // recreate rebuilds the activity as a rotation would. idle lets pending work run before
        // the new instance's fragment manager is checked.
        screen.recreate()
        AppUnderTest.idle()
        // Turned, the picker would come back empty and its Cancel would crash: it closes instead
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("dialog"))
    }
}
