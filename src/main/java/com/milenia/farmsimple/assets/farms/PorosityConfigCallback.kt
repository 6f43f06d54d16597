/*
 * Handles the credentials reply by parsing a session id from its body. When both that id and the
 * station id are non-empty, it queues the station-config request, whose reply goes to
 * PorosityAttribsCallback. Every other outcome falls through to one shared alert and posts false
 * to beingValidated.
 */
package com.milenia.farmsimple.assets.farms

import android.widget.EditText
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class PorosityConfigCallback(private var activity: WeatherStationDetailActivity, private var stationId: String, private var nameEditText: EditText) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            Factory.displayErrorAlert(activity, "An error occurred validating Porosity API credentials.\nNo data returned")
        }
        activity.beingValidated.postValue(false)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val body = response.body!!.string()
            val sessionId = activity.getPorositySessionId(body)
            if (sessionId.isNotEmpty() && stationId.isNotEmpty()) {
                val porosityWeatherStationConfigUrl = Factory.getPorosityWeatherStationConfigUrl(sessionId, stationId)
                val url = URL(porosityWeatherStationConfigUrl)
                val request = Request.Builder().url(url).build()
                OkHttpClient().newCall(request).enqueue(PorosityAttribsCallback(activity, nameEditText, stationId, sessionId))
                // Returning here skips the shared error path. A successful reply with an empty
                // session id or station id still reaches that path.
                return
            }
        } else {
            response.close()
        }
        activity.runOnUiThread {
            Factory.displayErrorAlert(activity, "An error occurred validating Porosity API credentials.")
        }
        activity.beingValidated.postValue(false)
    }
}
