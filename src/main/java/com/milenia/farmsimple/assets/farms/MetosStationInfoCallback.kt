/*
 * Handles the reply to a Metos station info request. It reads the station's custom name and
 * optional position and records them, with the current time as the verification time, on the
 * activity's weather station. It then sends a signed request for the station's sensors, whose
 * reply goes to MetosSensorsCallback. It runs on an OkHttp background thread and touches the UI
 * only through runOnUiThread and postValue. Success here only starts the second stage;
 * deviceValidated is set by the sensor callback.
 */
package com.milenia.farmsimple.assets.farms

import android.os.AsyncTask
import com.milenia.farmsimple.models.assets.MetosStationResponseCodes
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.utils.GeneralHelper
import java.io.IOException
import java.net.URL
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * stationId is stored as the station's deviceId and is also used to build the sensor request.
 */
class MetosStationInfoCallback(private val activity: WeatherStationDetailActivity,
                               private val stationId: String): Callback {

    override fun onFailure(call: Call, e: IOException) {

        activity.runOnUiThread {
            GeneralHelper.displayErrorAlert (
                activity,
                "Validation Failed\n\n${e.message}"
            )
        }
        activity.beingValidated.postValue(false)
    }

    override fun onResponse(call: Call, response: Response) {
        if( response.isSuccessful ) {
            val jsonObject = JSONObject(response.body!!.string())
            // name.custom is required; getJSONObject or getString throws if either is missing.
            val stationName  = jsonObject.getJSONObject("name").getString("custom")
            var latitude:Double? = null
            var longitude:Double? = null

            // Position is optional; without it lat and lng stay null and are written as null.
            if( jsonObject.has("position")) {
                val coordinates =
                    jsonObject.getJSONObject("position").getJSONObject("geo").getJSONArray("coordinates")

                // The coordinates array is read longitude first and latitude second, as in
                // GeoJSON.
                latitude = coordinates.getDouble(1)
                longitude = coordinates.getDouble(0)
            }

            // Seconds since the epoch with a fraction, e.g. 1234567 ms becomes 1234.567.
            val verifiedDate = Date().time.toDouble()/1000

            if( activity.addWeatherStation ) {
                // In add mode an empty custom name keeps the name already on the station, while
                // the edit-mode map below sends the name even when it is empty.
                if( stationName.isNotEmpty()) {
                    activity.weatherStation!!.name = stationName
                }
                activity.weatherStation!!.locationId = ""
                activity.weatherStation!!.deviceId = stationId
                activity.weatherStation!!.lat = latitude
                activity.weatherStation!!.lng = longitude
                activity.weatherStation!!.verifiedDate = verifiedDate
            }
            else {
                // Only this edit-mode map sets weatherProvider; in add mode the provider already
                // on the station object is left alone.
                val updateProperties = hashMapOf(
                    "name" to stationName,
                    "locationId" to "",
                    "deviceId" to stationId,
                    "lat" to latitude,
                    "lng" to longitude,
                    "verifiedDate" to verifiedDate,
                    "weatherProvider" to WeatherProvider.Metos.ordinal
                ) as HashMap<String, Any>

                activity.weatherStation!!.update(updateProperties)
            }

            // Fetch the station's sensors to build its node list
            AsyncTask.execute {
                val stationUrl = GeneralHelper.getMetosStationSensorsRequest(stationId)
                // The same date string goes into both the authorisation header and the Date
                // header, so the signature is computed over the value the server receives.
                val metosDate = GeneralHelper.getMetosApiDateHeader()
                val metosAuthorisationHeader =
                    GeneralHelper.getMetosApiAuthorisationHeader(stationUrl, metosDate)
                val url = URL(GeneralHelper.getMetosStationUrl(stationUrl))
                val client = OkHttpClient()

                val request =
                    Request.Builder()
                        .url(url)
                        .header("Authorization", metosAuthorisationHeader)
                        .header("Date", metosDate)
                        .addHeader("Accept", "application/json")
                        .build()

                // enqueue returns at once; the sensor reply arrives later in MetosSensorsCallback
                // on another thread.
                client.newCall(request).enqueue(MetosSensorsCallback(activity))
            }
        }
        else {
            // A status with no matching entry falls back to the numeric code, and the unread
            // response is closed.
            val errorCode = MetosStationResponseCodes.valueOf(response.code)
            val errorString = errorCode?.string() ?: response.code.toString()
            response.close()

            activity.runOnUiThread {
                GeneralHelper.displayErrorAlert(
                    activity,
                    "Validation Failed\n\n${errorString}"
                )
            }
        }
        // This runs after either branch, so beingValidated is cleared when this stage ends, before
        // the sensor reply arrives; the sensor callback posts it again.
        activity.beingValidated.postValue(false)
    }
}
