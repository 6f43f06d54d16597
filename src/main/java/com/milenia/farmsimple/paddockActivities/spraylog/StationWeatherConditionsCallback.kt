package com.milenia.farmsimple.paddockActivities.spraylog

import android.content.Context
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper
import java.io.IOException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// Note: Onfailure is not 'actually' on the main thread in the sense that it can't update the UI directly
// Needs to do a UI change using the run method
class StationWeatherConditionsCallback constructor(
    private val fragment: SprayApplicationFragment,
    private val station: WeatherStation
) : Callback {
    /**
     * OkHttp calls this on a background thread, so the alert is posted with runOnUiThread, while
     * postValue can be called from here directly.
     */
    override fun onFailure(call: Call, e: IOException) {
        // Let the user know
        fragment.activity?.runOnUiThread(java.lang.Runnable {
            GeneralHelper.displayErrorAlert(
                fragment.activity as Context?,
                "An error occurred validating Porosity API credentials.\nNo data returned"
            )
        })
        fragment.stationQueried.postValue(false)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // The body can only be read once; string() consumes it, so the session id must be
            // parsed from this one copy.
            val responseBody = response.body!!.string()
            val porositySessionId = fragment.getPorositySessionId(responseBody)
            // A failed response, an empty session id or an empty station id ends the chain here
            // with no second request, and true is posted so the waiting screen is released. Only
            // the failed response shows an alert, the same as a failed request.
            if (porositySessionId.isNotEmpty()) {
                val stationId = fragment.weatherStationId
                if (stationId.isNotEmpty()) {
                    val wthUrl =
                        GeneralHelper.getPorosityWeatherDataUrl(porositySessionId, stationId)
                    val url = URL(wthUrl)
                    val client = OkHttpClient()
                    val req: Request = Request.Builder().url(url).build()
                    val callback = PorosityWeatherCallback(fragment, station)
                    // The second request reuses the session id from this response, and
                    // PorosityWeatherCallback handles the weather data it returns.
                    client.newCall(req).enqueue(callback)
                    return
                }
            }
        } else {
            response.close()
            fragment.activity?.runOnUiThread(java.lang.Runnable {
                GeneralHelper.displayErrorAlert(
                    fragment.activity as Context?,
                    "An error occurred validating Porosity API credentials.\nNo data returned"
                )
            })
        }
        fragment.stationQueried.postValue(true)
    }
}
