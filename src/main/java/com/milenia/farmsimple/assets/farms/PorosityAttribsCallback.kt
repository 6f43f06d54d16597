/*
 * Validates a Porosity station from the station-config reply and saves the resulting nodes onto
 * the activity's weather station. A new station gets its fields set directly. An existing one is
 * changed through two update calls with maps. On any failure it shows an alert on the UI thread
 * and posts false to beingValidated, which ends validation. The success path leaves that flag
 * untouched, because the attributes request is still in flight.
 */
package com.milenia.farmsimple.assets.farms

import android.widget.EditText
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import java.io.IOException
import java.net.URL
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Second step: turn the station data into nodes, store them on the weather station, then request
 * the device attributes through PorosityLocationCallback.
 */
class PorosityAttribsCallback(private var activity: WeatherStationDetailActivity, private var nameEditText: EditText, private var stationId: String, private var sessionId: String) : Callback {
    /**
     * OkHttp calls this on a background thread, so the alert is moved to the UI thread and the
     * flag is set with postValue.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            Factory.displayErrorAlert(activity, "An error occurred validating Porosity Weather Station.\nNo data returned")
        }
        activity.beingValidated.postValue(false)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // string() reads and closes the body, so it is consumed once here and handed to the
            // parser.
            val body = response.body!!.string()
            val nodes = activity.parsePorosityWeatherStationData(body)
            if (nodes.isNotEmpty()) {
                // Milliseconds become seconds with a fraction; for example, 5,250 ms becomes 5.25.
                val now: Double = Date().time.toDouble() / 1000
                // A name already held in porosityDeviceName is shown in the field on the UI
                // thread; otherwise the user's typed text becomes the device name.
                if (activity.porosityDeviceName.isNotEmpty()) {
                    activity.runOnUiThread {
                        nameEditText.setText(activity.porosityDeviceName)
                    }
                } else {
                    activity.porosityDeviceName = nameEditText.text.toString()
                }
                // For a new station, the fields are set only on the local object, and nodes are
                // kept as the parsed list.
                if (activity.addWeatherStation) {
                    activity.weatherStation!!.name = activity.porosityDeviceName
                    activity.weatherStation!!.locationId = activity.porosityDeviceId
                    activity.weatherStation!!.deviceId = stationId
                    activity.weatherStation!!.verifiedDate = now
                    activity.weatherStation!!.nodes = nodes
                } else {
                    // For an existing station, these fields plus the provider ordinal go in one
                    // update, and the nodes follow in a second update.
                    activity.weatherStation!!.update(
                        hashMapOf(
                            "name" to activity.porosityDeviceName,
                            "locationId" to activity.porosityDeviceId,
                            "deviceId" to stationId,
                            "verifiedDate" to now,
                            "weatherProvider" to WeatherProvider.Porosity.ordinal
                        )
                    )
                    // Nodes are stored as a map from node id to node type; if a node id repeats,
                    // the type of the last node with that id wins.
                    val nodeTypes: HashMap<String, Int> = hashMapOf()
                    for (node in nodes) {
                        nodeTypes[node.nodeId] = node.nodeType
                    }
                    activity.weatherStation!!.update(hashMapOf("nodes" to nodeTypes))
                }
                // The attributes request needs a device id, so without one the chain stops after
                // the nodes are saved and reports the failure.
                if (activity.porosityDeviceId.isNotEmpty()) {
                    val porosityWeatherStationAttribsUrl = Factory.getPorosityWeatherStationAttribsUrl(sessionId, activity.porosityDeviceId)
                    val url = URL(porosityWeatherStationAttribsUrl)
                    val request = Request.Builder().url(url).build()
                    // A new OkHttpClient is made for each request; the reply is handled by
                    // PorosityLocationCallback, which receives only the activity.
                    OkHttpClient().newCall(request).enqueue(PorosityLocationCallback(activity))
                } else {
                    activity.runOnUiThread {
                        Factory.displayErrorAlert(activity, "An error occurred validating Porosity Weather Station.\nNo device id was found")
                    }
                    activity.beingValidated.postValue(false)
                }
            } else {
                activity.runOnUiThread {
                    Factory.displayErrorAlert(activity, "An error occurred validating Porosity Weather Station.\nNo weather nodes were found")
                }
                activity.beingValidated.postValue(false)
            }
        } else {
            // The body is never read on this path, so it is closed explicitly to release the
            // connection.
            response.close()
            activity.runOnUiThread {
                Factory.displayErrorAlert(activity, "An error occurred validating Porosity Weather Station.\nNo data returned")
            }
            activity.beingValidated.postValue(false)
        }
    }
}
