/*
 * Parses a JSON reply from a Metos weather station into the fragment's conditions. The body holds
 * an optional dates array, whose first entry becomes the observation time, and a data array of
 * sensor entries. Each entry's numeric code is matched against the station's nodes, and the
 * matched node's type decides whether its first value goes to temperature, humidity, wind speed or
 * wind direction, converted to the units that conditions use. A network failure posts false to
 * stationQueried, while every handled response path, including JSON errors, falls through to a
 * final post of true.
 */
package com.milenia.farmsimple.paddockActivities.common

import com.milenia.farmsimple.models.activities.TemperatureUnits
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.activities.WindSpeedUnits
import com.milenia.farmsimple.models.assets.MetosDataResponseCodes
import com.milenia.farmsimple.models.assets.MetosNodeType
import com.milenia.farmsimple.models.assets.MetosWindSpeedUnits
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class WeatherStationCallback constructor(internal val activityFragment: ActivityConditionsFragment, internal val weatherStation: WeatherStation) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activityFragment.activity?.runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "Validation Failed\n\n" + e.message) }
        // A transport failure is the only path that posts false.
        activityFragment.stationQueried.postValue(false)
    }

    override fun onResponse(call: Call, response: Response) {

        if (response.isSuccessful) {
            try {

            val jsonData = response.body!!.string()
            val jObject = JSONObject(jsonData)

            activityFragment.weatherStationName = weatherStation.name
            // The id is stored as the bracketed device id, such as "[123]", unlike the
            // "[locationId, deviceId]" form that queryStationWeather sets.
            activityFragment.weatherStationId = "[${weatherStation.deviceId}]"

            activityFragment.conditions!!.weatherStationId = activityFragment.weatherStationId
            activityFragment.conditions!!.weatherProvider = weatherStation.weatherProvider.ordinal

            // Only the first date string is used, and it is stored exactly as received.
            if (jObject.has("dates")) activityFragment.observationTime = jObject.getJSONArray("dates").getString(0)

            if (jObject.has("data")) {

                val dataArray = jObject.getJSONArray("data")

                // An empty data array only shows an alert; the name, id and provider set above
                // stay written.
                if (dataArray.length() == 0) {
                    activityFragment.requireActivity().runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred retrieving the weather station data\n" + "No Data in response") }
                } else {

                    for (i in 0 until dataArray.length()) {

                        val json: JSONObject = dataArray.getJSONObject(i)

                        // attempt to match nodeCode to this nodeType on this weatherStation
                        if (json.has("code")) {

                            // The code is compared as a decimal string, so a code of 506 matches
                            // only a nodeId of exactly "506". Entries with no matching node are
                            // skipped, and when several entries map to the same type, the later
                            // one overwrites the earlier.
                            val nodeType = weatherStation.nodes.firstOrNull{ it.nodeId == json.getInt("code").toString()  } ?: continue

                            when (nodeType.getMetosType()) {

                                MetosNodeType.Temperature -> {

                                    var units: TemperatureUnits = TemperatureUnits.Celsius

                                    // The source unit defaults to Celsius; only a unit string of
                                    // exactly "°F" switches it.
                                    if (json.has("unit") && json.getString("unit") == "°F") units = TemperatureUnits.Fahrenheit

                                    if (json.has("values")) {
                                        val temperature: ArrayList<Double> = arrayListOf()
                                        temperature.add(json.getJSONObject("values").getJSONArray("avg").getDouble(0))

                                        // When the units match, the value is copied. Otherwise the
                                        // target decides the conversion: a Celsius target means
                                        // the source was Fahrenheit, and a Fahrenheit target means
                                        // the source was Celsius.
                                        if (activityFragment.conditions!!.temperatureUnits == units) activityFragment.conditions!!.temperature = temperature[0]
                                        else if (activityFragment.conditions!!.temperatureUnits == TemperatureUnits.Celsius) activityFragment.conditions!!.temperature = GeneralHelper.fahrenheitToCelsius(temperature[0])
                                        else activityFragment.conditions!!.temperature = GeneralHelper.celsiusToFahrenheit(temperature[0])
                                    }

                                }

                                MetosNodeType.RelativeHumidity -> {

                                    if (json.has("values")) {
                                        val avg: ArrayList<Double> = arrayListOf()
                                        avg.add(json.getJSONObject("values").getJSONArray("avg").getDouble(0))

                                        activityFragment.conditions!!.humidity = avg[0]
                                    }

                                }

                                MetosNodeType.WindSpeed -> {

                                    // Metres per second is assumed when the unit is missing or
                                    // empty.
                                    var units: MetosWindSpeedUnits = MetosWindSpeedUnits.MetresSecond

                                    if (json.has("unit")) {
                                        val wspeedUnit: String = json.getString("unit")
                                        if (wspeedUnit.isNotEmpty()) units = GeneralHelper.getMetosWindSpeedUnits(wspeedUnit)
                                    }

                                    if (json.has("values")) {
                                        val speed: ArrayList<Double> = arrayListOf()

                                        speed.add(json.getJSONObject("values").getJSONArray("avg").getDouble(0))

                                        // The value is converted to km/h or to mph, depending on
                                        // which units conditions use.
                                        if (activityFragment.conditions!!.windSpeedUnits == WindSpeedUnits.KmHr) activityFragment.conditions!!.windSpeed = units.convertToKph(speed[0])
                                        else activityFragment.conditions!!.windSpeed = units.convertToMph(speed[0])
                                    }

                                }

                                MetosNodeType.WindDirection -> {

                                    if (json.has("values")) {
                                        val direction: ArrayList<Double> = arrayListOf()

                                        // Direction takes the latest reading from "last" rather
                                        // than the average.
                                        direction.add(json.getJSONObject("values").getJSONArray("last").getDouble(0))

                                        activityFragment.conditions!!.windDirection = WindDirection.fromDeg(direction[0])
                                    }

                                }

                                else -> {
                                }

                            }
                        }
                    }
                }

            } else activityFragment.requireActivity().runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred retrieving the weather station data\n\nNo Data") }

            } catch (e: JSONException) {
                // A JSONException, such as one from a missing "avg" array, lands here and leaves
                // any fields that were already assigned in place.
                activityFragment.activity?.runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred retrieving the weather station data\n\n" + e.message) }
            }

        } else {
            // Uses the text of MetosDataResponseCodes for the HTTP status when that type
            // recognises it, and otherwise the bare number, such as "404".
            val errorString = MetosDataResponseCodes.valueOf(response.code)?.string() ?: response.code.toString()
            response.close()
            activityFragment.requireActivity().runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred retrieving the weather station data\n\n$errorString") }
        }

        // Reached by every onResponse path unless an exception other than JSONException is thrown.
        activityFragment.stationQueried.postValue(true)
    }
}
