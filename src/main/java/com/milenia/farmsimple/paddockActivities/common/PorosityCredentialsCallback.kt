/*
 * Handles the reply to a Porosity credential request and, when it yields a session id, chains a
 * second asynchronous request for that station's weather data, which the fragment then parses.
 * Both requests complete on OkHttp's callback thread, so error alerts go to the UI thread through
 * runOnUiThread and completion is signalled with postValue on the fragment's stationQueried. Every
 * success and failure branch ends by posting true, so observers learn that the query finished, not
 * whether it succeeded.
 */
package com.milenia.farmsimple.paddockActivities.common

import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper

import java.io.IOException
import java.net.URL

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PorosityCredentialsCallback internal constructor(internal val activityFragment: ActivityConditionsFragment, internal val weatherStation: WeatherStation) : Callback {

    override fun onFailure(call: Call, e: IOException) {

        activityFragment.requireActivity().runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred validating Porosity API credentials.\nNo data returned\n(PR 2)") }
        // Posts true even on a network failure, so stationQueried marks the query as finished
        // rather than successful.
        activityFragment.stationQueried.postValue(true)

    }

    override fun onResponse(call: Call, response: Response) {

        if (response.isSuccessful) {

            // The fragment extracts the session id from the raw body; string() reads the whole
            // body, which also closes it.
            val sessionId: String = activityFragment.getPorositySessionId(response.body!!.string())

            // An empty session id or an empty device id stops here with the credentials alert,
            // because the data URL is built from both.
            if (sessionId.isNotEmpty() && weatherStation.deviceId.isNotEmpty()) {

                val weatherDataUrl: String = GeneralHelper.getPorosityWeatherDataUrl(sessionId, weatherStation.deviceId)

                val url = URL(weatherDataUrl)
                // A new client is built for this request, and the nested callback below handles
                // the weather data response.
                val client = OkHttpClient()
                val request: Request = Request.Builder().url(url).build()

                client.newCall(request).enqueue(object : Callback {

                    override fun onFailure(call: Call, e: IOException) {
                        activityFragment.requireActivity().runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred validating Porosity Weather Station.\nNo data returned") }
                        activityFragment.stationQueried.postValue(true)
                    }

                    override fun onResponse(call: Call, response: Response) {

                        if (response.isSuccessful) {

                            val jsonData = response.body!!.string()
                            activityFragment.parsePorosityWeatherStationData(weatherStation, jsonData)
                            activityFragment.stationQueried.postValue(true)

                        } else {
                            // Closes the unread body of the unsuccessful response so that its
                            // connection is released.
                            response.close()
                            activityFragment.activity?.runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred validating Porosity Weather Station.\nNo data returned") }
                            activityFragment.stationQueried.postValue(true)
                        }

                    }
                })
            } else {
                activityFragment.activity?.runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred validating Porosity API credentials.\nNo data returned") }
                activityFragment.stationQueried.postValue(true)
            }
        } else {
            // The unread body of a failed credential response is closed before the alert is shown.
            response.close()
            activityFragment.activity?.runOnUiThread { GeneralHelper.displayErrorAlert(activityFragment.activity, "An error occurred validating Porosity API credentials.\nNo data returned") }
            activityFragment.stationQueried.postValue(true)
        }
    }

}
