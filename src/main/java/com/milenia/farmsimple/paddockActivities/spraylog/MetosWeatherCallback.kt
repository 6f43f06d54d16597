/*
 * Receives the OkHttp result of a Metos weather station request and copies the station's latest
 * readings into the fragment's spray application. A successful body is parsed as JSON: the station
 * name and id are stored first, then the observation time, then each entry in "data" is matched to
 * a station node by its code and written as temperature, wind speed, wind direction, humidity or
 * delta T in the app's own units. Errors show an alert through runOnUiThread because OkHttp calls
 * back on a background thread. stationQueried is posted false on a transport failure and true
 * after any response.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.activities.TemperatureUnits
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.activities.WindSpeedUnits
import com.milenia.farmsimple.models.assets.MetosDataResponseCodes
import com.milenia.farmsimple.models.assets.MetosNodeType
import com.milenia.farmsimple.models.assets.MetosWindSpeedUnits
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.milenia.farmsimple.utils.GeneralHelper.Factory.displayErrorAlert
import com.milenia.farmsimple.utils.GeneralHelper.Factory.getMetosWindSpeedUnits
import java.io.IOException
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class MetosWeatherCallback(private val fragment: SprayApplicationFragment, private val ws: WeatherStation): Callback{
    /**
     * A transport failure leaves the spray application untouched; postValue is used because this
     * runs off the main thread.
     */
    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread{
            displayErrorAlert(fragment.activity, "Validation Failed\n\n${e.message}")
        }
        fragment.stationQueried.postValue(false)
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.isSuccessful){
            // string() reads the whole body and closes it, so this branch needs no explicit close,
            // unlike the error branch below.
            val json = JSONObject(response.body!!.string())
            fragment.weatherStationName = ws.name
            // The Metos id is the device id alone in brackets, e.g. device 42 gives "[42]", while
            // fetchStationWeatherConditions stores "[locationId, deviceId]".
            fragment.weatherStationId = "[${ws.deviceId}]"
            fragment.sprayApplication!!.weatherStationId = fragment.weatherStationId
            fragment.sprayApplication!!.weatherProvider = ws.weatherProvider.ordinal
            if(json.has("dates")) {
                val dates = json.getJSONArray("dates")
                // Only the first date is used; the raw string is shown as the observation time and
                // converted separately for storage.
                fragment.observationTime =  dates.getString(0)
                fragment.sprayApplication!!.retrievedDataDate = Factory.convertMetosDateTimestamp(fragment.observationTime)
            }else{
                // Without dates the current time is used: Date().time is in milliseconds, so
                // dividing by 1000 gives seconds with a fraction, e.g. 1500 ms becomes 1.5.
                val now = Date()
                fragment.observationTime =  Factory.getShortDateTimeString(now.time.toDouble() / 1000)
                fragment.sprayApplication!!.retrievedDataDate = now.time.toDouble() / 1000
            }
            if(json.has("data")) {
                val data = json.getJSONArray("data")
                // An empty data array only shows an alert, then still reaches the post of true at
                // the end.
                if(data.length() == 0) {
                    fragment.activity?.runOnUiThread{
                        displayErrorAlert(fragment.activity, "An error occurred retrieving the weather station data\nNo Data in response")
                    }
                }else {
                    for (i in 0 until data.length()) {
                        val info = data.getJSONObject(i)
                        if(info.has("code")) {
                            // Each entry's numeric code, written as a string, is compared with the
                            // nodeId of every node; entries without a code or with no matching
                            // node are skipped.
                            val node = ws.nodes.find { it.nodeId == info.getInt("code").toString() }
                            if (node != null) {
                                when (node.getMetosType()) {
                                    null -> continue
                                    MetosNodeType.Temperature -> {
                                        // Celsius is assumed unless the unit is exactly "°F"; any
                                        // other unit text counts as Celsius.
                                        var units = TemperatureUnits.Celsius
                                        if (info.has("unit")) {
                                            val unitName = info.getString("unit")
                                            if (unitName == "°F") {
                                                units = TemperatureUnits.Fahrenheit
                                            }
                                        }
                                        if (info.has("values")) {
                                            val values = info.getJSONObject("values")
                                            val value = values.getJSONArray("avg").getDouble(0)
                                            // The reading is converted only when its unit differs
                                            // from the app's, e.g. a 68 °F reading with the app in
                                            // Celsius is stored as fahrenheitToCelsius(68), which
                                            // is 20.
                                            if (fragment.sprayApplication!!.temperatureUnits == units) {
                                                fragment.sprayApplication!!.temperature = value
                                            } else if (fragment.sprayApplication!!.temperatureUnits == TemperatureUnits.Celsius) {
                                                fragment.sprayApplication!!.temperature =
                                                        Factory.fahrenheitToCelsius(value)
                                            } else {
                                                fragment.sprayApplication!!.temperature =
                                                        Factory.celsiusToFahrenheit(value)
                                            }
                                        }
                                    }
                                    MetosNodeType.WindSpeed -> {
                                        // Metres per second is used when the unit is missing or
                                        // empty; otherwise getMetosWindSpeedUnits maps the unit
                                        // text.
                                        var units = MetosWindSpeedUnits.MetresSecond
                                        if (info.has("unit")) {
                                            val unitName = info.getString("unit")
                                            if (unitName.isNotEmpty()) {
                                                units = getMetosWindSpeedUnits(unitName)
                                            }
                                        }
                                        if (info.has("values")) {
                                            val values = info.getJSONObject("values")
                                            val value = values.getJSONArray("avg").getDouble(0)
                                            if (fragment.sprayApplication!!.windSpeedUnits == WindSpeedUnits.KmHr) {
                                                fragment.sprayApplication!!.windSpeed = units.convertToKph(value)
                                            } else {
                                                fragment.sprayApplication!!.windSpeed = units.convertToMph(value)
                                            }
                                        }
                                    }
                                    MetosNodeType.WindDirection -> {
                                        if (info.has("values")) {
                                            val values = info.getJSONObject("values")
                                            // Direction takes the "last" value rather than the
                                            // average, and fromDeg maps those degrees to a
                                            // WindDirection.
                                            val value = values.getJSONArray("last").getDouble(0)
                                            fragment.sprayApplication!!.windDirection = WindDirection.fromDeg(value)
                                        }
                                    }
                                    MetosNodeType.RelativeHumidity -> {
                                        if (info.has("values")) {
                                            val values = info.getJSONObject("values")
                                            val value = values.getJSONArray("avg").getDouble(0)
                                            fragment.sprayApplication!!.humidity = value
                                        }
                                    }
                                    MetosNodeType.DeltaT -> {
                                        if (info.has("values")) {
                                            val values = info.getJSONObject("values")
                                            val value = values.getJSONArray("avg").getDouble(0)
                                            fragment.sprayApplication!!.deltaT = value
                                        }
                                    }
                                    else -> {}
                                }
                            }
                        }
                    }
                }
            }else{
                fragment.activity?.runOnUiThread{
                    displayErrorAlert(fragment.activity, "An error occurred retrieving the weather station data\n\nNo Data")
                }
            }
        }else {
            // The response code becomes readable text when MetosDataResponseCodes knows it,
            // otherwise the bare number, e.g. "404".
            val reason = MetosDataResponseCodes.valueOf(response.code)?.string() ?: response.code.toString()
            // The body is never read on this path, so the response is closed here to release it.
            response.close()
            fragment.activity?.runOnUiThread{
                displayErrorAlert(fragment.activity, "An error occurred retrieving the weather station data\n\n${reason}")
            }
        }
        // Reached by every response, successful or not, so observers of stationQueried see true
        // after any reply.
        fragment.stationQueried.postValue(true)
    }
}
