/*
 * Runs a two-step Porosity request chain. The first response body is passed to the activity's
 * getPorositySessionId. A non-empty session id, together with the activity's weatherStationId,
 * builds the URL for a second request, and that request's body is handed to
 * parsePorosityWeatherStationData. stationQueried receives true only when the second request
 * succeeds; every other path posts false.
 */
package com.milenia.farmsimple.home

import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper
import java.io.IOException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PorosityWeatherCallback(
    private val activity: CurrentWeatherActivity,
    private val ws: WeatherStation) : Callback {
    /**
     * Runs when the first request gets no response; only this path and the inner onFailure show an
     * alert, while the other false paths post silently.
     */
    override fun onFailure(call: Call, e: IOException) {

        activity.runOnUiThread {
            GeneralHelper.displayErrorAlert(
                activity, "An error occurred validating Porosity API credentials.\nNo data returned"
            )
        }

        this.activity.stationQueried.postValue(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // If this response is unsuccessful, or either id is empty, false is posted to
        // stationQueried.
        if (response.isSuccessful) {
            val body = response.body!!
            val sessionId = this.activity.getPorositySessionId(body.string())
            // weatherStationId is read from the activity, so it must already be set before this
            // response arrives; ws.deviceId is not used to build the URL.
            if (sessionId.isNotEmpty() && this.activity.weatherStationId.isNotEmpty()) {
                val url = URL(GeneralHelper.getPorosityWeatherDataUrl(sessionId, this.activity.weatherStationId))

                // with a valid session, request the station's weather data
                val thisCall = OkHttpClient().newCall(Request.Builder()
                    .url(url).build())
                thisCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {

                        activity.runOnUiThread {
                            GeneralHelper.displayErrorAlert(
                                activity, "An error occurred validating Porosity Weather Station.\nNo data returned"
                            )
                        }

                        activity.stationQueried.postValue(false)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // An unsuccessful data response also posts false to stationQueried.
                        if (response.isSuccessful) {
                            val body = response.body!!
                            // The qualified this@PorosityWeatherCallback reaches the outer class's
                            // ws from inside the anonymous Callback.
                            activity.parsePorosityWeatherStationData(this@PorosityWeatherCallback.ws,
                                body.string()
                            )
                            activity.stationQueried.postValue(true)
                        } else {
                            // The body is not read here, so the response is closed explicitly.
                            response.close()
                            activity.stationQueried.postValue(false)
                        }
                    }
                })
            } else {
                activity.stationQueried.postValue(false)
            }
        } else {
            // The first response's body is not read on failure, so it is closed before false is
            // posted.
            response.close()
            activity.stationQueried.postValue(false)
        }
    }
}
