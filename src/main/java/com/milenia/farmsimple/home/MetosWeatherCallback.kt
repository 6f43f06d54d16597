/*
 * OkHttp callback that turns a Metos station's JSON reply into the activity's current weather
 * fields. onResponse sets the station name and id, then takes the first date as the observation
 * time. It walks the data array and matches each item's numeric code to one of the station's
 * mapped nodes to learn which reading the item holds. Values are converted so that temperature is
 * in Celsius, wind in km/h and rain in millimetres. Errors are shown as alerts on the UI thread.
 * stationQueried receives false on a network failure and true after any response, whether
 * successful or not.
 */
package com.milenia.farmsimple.home

import com.milenia.farmsimple.models.activities.TemperatureUnits
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.assets.MetosDataResponseCodes
import com.milenia.farmsimple.models.assets.MetosNodeType
import com.milenia.farmsimple.models.assets.MetosPrecipitationUnits
import com.milenia.farmsimple.models.assets.MetosWindSpeedUnits
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * ws supplies the name, device id and node mappings used to read the response; activity receives
 * every parsed value.
 */
class MetosWeatherCallback(
    private val activity: CurrentWeatherActivity,
    private val ws: WeatherStation) : Callback {

    /**
     * OkHttp calls this when no response arrives at all, for example on a connection error or
     * timeout; the exception message is appended to the alert.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            GeneralHelper.displayErrorAlert(
                activity, "Validation Failed\n\n" + e.message
            )
        }

        activity.stationQueried.postValue(false)
    }

    /**
     * {"dates":["2018-01-22T09:10:00Z"],"data":[{
     * "unit":"°C","code":1,"values":{"avg":[17.53]},
     * "sensor":{"sensorId":1,"name":"temp","type":"REAL","min":null,
     * "max":null}},  {"unit":"m/s","code":2,"values":{"avg":[0.98]},
     * "sensor":{"sensorId":2,"name":"windspeed","type":"REAL","min":null,
     * "max":null}},  {"code":3,"values":{"last":[270.5]},
     * "sensor":{"sensorId":3,"name":"winddirection","type":"REAL","min":null,
     * "max":null}},  {"unit":"mm","code":4,"values":{"sum":[1]},
     * "sensor":{"sensorId":4,"name":"rain","type":"ACCUM","min":null,
     * "max":null}},  {"unit":"%","code":14,"values":{"avg":[75.3]},
     * "sensor":{"sensorId":5,"name":"humidity","type":"REAL","min":null,
     * "max":null}},  {"code":15,"values":{"avg":[6.4]},
     * "sensor":{"sensorId":6,"name":"delta_t","type":"REAL","min":null,
     * "max":null}}]}
     */

    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status skips parsing and goes to the response code alert at the end.
        if (response.isSuccessful) {
            val body = response.body!!
            // string() reads the whole body and closes it, so it can be read only once.
            val json = body.string()
            val rootObject = JSONObject(json)

            // Name and id are set before parsing, so they are filled in even when the data turns
            // out to be missing.
            this.activity.weatherStationName = ws.name
            this.activity.weatherStationId = "[" + ws.deviceId + "]"

            if (rootObject.has("dates")) {
                val dateArr = rootObject.getJSONArray("dates")
                // Only the first date is used, and it is stored as the raw string, for example
                // 2018-01-22T09:10:00Z, without formatting.
                val dateStr = dateArr.getString(0)
                this.activity.observationTime = dateStr
            }

            if (rootObject.has("data")) {
                val dataArray = rootObject.getJSONArray("data")
                // An empty data array shows an alert but still reaches the final post of true.
                if (dataArray.length() == 0) {
                    this.activity.runOnUiThread {
                        GeneralHelper.displayErrorAlert(
                            activity,
                            "An error occurred retrieving the weather station data\nNo Data in response"
                        )
                    }
                } else {
                    // metos responds with number codes to identify values in json
                    val length = dataArray.length()
                    for (index in 0 until length) {
                        val dataItem = dataArray.getJSONObject(index)
                        // Items without a code cannot be matched to a node and are skipped.
                        if (dataItem.has("code")) {

                            val code = dataItem.getInt("code")
                            // used mapped nodes to obtain metos type, then can just use value code from response
                            val mn = ws.nodes.firstOrNull { it.nodeId == code.toString() }
                            if (mn != null) {

                                // Each branch reads only the first element of its values array,
                                // and getJSONArray throws if the expected avg, last or sum key is
                                // absent.
                                when (mn.getMetosType()) {
                                    MetosNodeType.Temperature -> {
                                        var temperatureUnits = TemperatureUnits.Celsius
                                        // Only the exact unit "°F" switches to Fahrenheit; any
                                        // other unit, or none, is read as Celsius.
                                        if (dataItem.has("unit") && dataItem.getString("unit") == "°F") {
                                            temperatureUnits = TemperatureUnits.Fahrenheit
                                        }

                                        if (dataItem.has("values")) {
                                            val values = dataItem.getJSONObject("values")
                                            val avgArray = values.getJSONArray("avg")
                                            val temp = avgArray.getDouble(0)
                                            // The result is always stored in Celsius, converting
                                            // from Fahrenheit when needed.
                                            this.activity.temp =
                                                if (temperatureUnits == TemperatureUnits.Celsius) temp else GeneralHelper.fahrenheitToCelsius(
                                                    temp
                                                )

                                        }
                                    }
                                    MetosNodeType.WindSpeed -> {
                                        // Metres per second is the default when the unit is absent
                                        // or empty, as in the sample's "m/s" case; the value is
                                        // then converted with convertToKph.
                                        var windSpeedUnits = MetosWindSpeedUnits.MetresSecond
                                        if (dataItem.has("unit")) {
                                            val unitStr = dataItem.getString("unit")
                                            if (unitStr.isNotEmpty()) windSpeedUnits =
                                                GeneralHelper.getMetosWindSpeedUnits(unitStr)
                                        }

                                        if (dataItem.has("values")) {
                                            val values = dataItem.getJSONObject("values")
                                            val avgArray = values.getJSONArray("avg")

                                            val windSpeed = avgArray.getDouble(0)
                                            this.activity.windSpeed =
                                                windSpeedUnits.convertToKph(windSpeed)

                                        }
                                    }
                                    MetosNodeType.WindDirection -> {
                                        if (dataItem.has("values")) {
                                            val values = dataItem.getJSONObject("values")
                                            // Direction uses the last value rather than an
                                            // average; for example, 270.5 degrees is turned into
                                            // its label by WindDirection.fromDeg.
                                            val lastArray = values.getJSONArray("last")

                                            val windDir = lastArray.getDouble(0)
                                            this.activity.windDir =
                                                WindDirection.fromDeg(windDir)
                                                    .string()
                                        }
                                    }
                                    MetosNodeType.Precipitation -> {
                                        // Millimetres is the default unit, and the accumulated sum
                                        // is converted to millimetres whatever unit was reported.
                                        var precipitationUnits = MetosPrecipitationUnits.Millimetres
                                        if (dataItem.has("unit")) {
                                            val unitStr = dataItem.getString("unit")
                                            if (unitStr.isNotEmpty()) precipitationUnits =
                                                GeneralHelper.getMetosPrecipitationUnits(unitStr)
                                        }

                                        if (dataItem.has("values")) {
                                            val values = dataItem.getJSONObject("values")
                                            val sumArray = values.getJSONArray("sum")

                                            val rainfall = sumArray.getDouble(0)
                                            this.activity.rainfall =
                                                precipitationUnits.convertToMillimetres(rainfall)

                                        }
                                    }
                                    MetosNodeType.RelativeHumidity -> {
                                        // Humidity is stored as reported, with no unit conversion,
                                        // for example 75.3 from the sample.
                                        if (dataItem.has("values")) {
                                            val values = dataItem.getJSONObject("values")
                                            val avgArray = values.getJSONArray("avg")

                                            val relHumidity = avgArray.getDouble(0)
                                            this.activity.relHumidity = relHumidity

                                        }
                                    }
                                    // Delta T is taken straight from the station reading instead
                                    // of being computed from temperature and humidity.
                                    MetosNodeType.DeltaT -> {
                                        if (dataItem.has("values")) {
                                            val values = dataItem.getJSONObject("values")
                                            val avgArray = values.getJSONArray("avg")

                                            val deltaT = avgArray.getDouble(0)
                                            this.activity.deltaT = deltaT

                                        }
                                    }
                                    else -> {
                                        // other node types are ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // A body without a data key shows an alert, then still posts true below.
                this.activity.runOnUiThread {
                    GeneralHelper.displayErrorAlert(
                        activity,
                        "An error occurred retrieving the weather station data\n\nNo Data"
                    )
                }
            }
        } else {
            // The HTTP status is mapped to a known Metos code for a readable message; a status
            // with no matching entry is shown as its plain number.
            val code = MetosDataResponseCodes.valueOf(response.code)
            val codeStr = code?.string() ?: response.code.toString()
            // The body is never read in this branch, so the response is closed here to release it.
            response.close()

            this.activity.runOnUiThread {
                GeneralHelper.displayErrorAlert(
                    activity, "An error occurred retrieving the weather station data\n\n" + codeStr
                )
            }
        }

        // True is posted after every response branch, including those that showed an error alert.
        this.activity.stationQueried.postValue(true)
    }
}
