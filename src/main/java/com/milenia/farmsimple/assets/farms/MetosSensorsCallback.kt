/*
 * Handles the reply to a Metos station sensor request. Each listed sensor whose name matches a
 * known node type becomes a WeatherNode, and the resulting list is stored on the activity's
 * weather station. OkHttp calls these methods on a background thread, so alerts are shown through
 * runOnUiThread and the LiveData flags are set with postValue. In add mode the node list is kept
 * on the local station object; otherwise it is sent through update as a map from node id to node
 * type.
 */
package com.milenia.farmsimple.assets.farms

import com.milenia.farmsimple.models.assets.MetosNodeType
import com.milenia.farmsimple.models.assets.MetosStationResponseCodes
import com.milenia.farmsimple.models.assets.WeatherNode
import com.milenia.farmsimple.utils.GeneralHelper
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the detail activity whose weatherStation, addWeatherStation flag and validation LiveData
 * are read or written by every branch.
 */
class MetosSensorsCallback(private val activity: WeatherStationDetailActivity): Callback {
    /**
     * A transport failure shows the exception message and clears beingValidated so the screen
     * leaves its validating state; deviceValidated is not changed.
     */
    override fun onFailure(call: Call, e: IOException) {

            activity.runOnUiThread {
                GeneralHelper.displayErrorAlert(
                    activity,
                    "Sensor Validation Failed\n\n${e.message}"
                )
            }
            activity.beingValidated.postValue(false)
        }

    override fun onResponse(call: Call, response: Response) {

        if( response.isSuccessful ) {
            var nodes = ArrayList<WeatherNode>()

            // body!! assumes a successful response carries a body; string() reads it fully and
            // closes it, and the JSONArray constructor throws if the text is not a top-level
            // array.
            val jsonArray = JSONArray(response.body!!.string())
            val count = jsonArray.length()

            var jsonObject: JSONObject

            for(i in 0 until count) {
                jsonObject = jsonArray.getJSONObject(i)
                // Entries without a name are skipped silently.
                if( jsonObject.has("name")) {
                    // Lowercasing with Locale.ROOT keeps the match independent of the device
                    // language, so the lookup strings are compared against lowercase text.
                    val name = jsonObject.getString("name").lowercase(Locale.ROOT)
                    // Branches are tested in order and only the first whose lookup appears in the
                    // name is taken, so a name containing two lookups is classed by the earlier
                    // branch. Example: an entry with code 506 whose name contains the Temperature
                    // lookup becomes WeatherNode("506", Temperature.ordinal).
                    when {
                        name.contains(MetosNodeType.Temperature.nameLookup()) -> {
                            // An entry without a code is dropped; getInt throws if the code is
                            // present but not numeric.
                            if (jsonObject.has("code")) {
                                nodes.add(
                                    WeatherNode(
                                        jsonObject.getInt("code").toString(),
                                        MetosNodeType.Temperature.ordinal
                                    )
                                )
                            }
                        }
                        name.contains(MetosNodeType.RelativeHumidity.nameLookup()) -> {
                            if (jsonObject.has("code")) {
                                nodes.add(
                                    WeatherNode(
                                        jsonObject.getInt("code").toString(),
                                        MetosNodeType.RelativeHumidity.ordinal
                                    )
                                )
                            }
                        }
                        name.contains(MetosNodeType.WindDirection.nameLookup()) -> {
                            if (jsonObject.has("code")) {
                                nodes.add(
                                    WeatherNode(
                                        jsonObject.getInt("code").toString(),
                                        MetosNodeType.WindDirection.ordinal
                                    )
                                )
                            }
                        }
                        name.contains(MetosNodeType.WindSpeed.nameLookup()) -> {
                            if (jsonObject.has("code")) {
                                nodes.add(
                                    WeatherNode(
                                        jsonObject.getInt("code").toString(),
                                        MetosNodeType.WindSpeed.ordinal
                                    )
                                )
                            }
                        }
                        name.contains(MetosNodeType.Precipitation.nameLookup()) -> {
                            if (jsonObject.has("code")) {
                                nodes.add(
                                    WeatherNode(
                                        jsonObject.getInt("code").toString(),
                                        MetosNodeType.Precipitation.ordinal
                                    )
                                )
                            }
                        }
                        name.contains(MetosNodeType.DeltaT.nameLookup()) -> {
                            if (jsonObject.has("code")) {
                                nodes.add(
                                    WeatherNode(
                                        jsonObject.getInt("code").toString(),
                                        MetosNodeType.DeltaT.ordinal
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // weatherStation must be non-null in either mode. In add mode the list replaces nodes
            // on the local object and nothing is sent.
            if( activity.addWeatherStation ) {
                activity.weatherStation!!.nodes = nodes
            }
            else {
                // An empty result in edit mode sends no update, so the stored nodes stay as they
                // were.
                if (nodes.isNotEmpty()) {

                    val nodeTypes = HashMap<String, Int>()
                    // The map is keyed by node id, so two sensors with the same code keep only the
                    // type of the later one.
                    for (node in nodes) {
                        nodeTypes[node.nodeId] = node.nodeType
                    }

                    val updateNodes = hashMapOf<String, Any>(
                        "nodes" to nodeTypes
                    )
                    activity.weatherStation!!.update(updateNodes)
                }
            }

            // Both flags are posted only on the success path; deviceValidated marks the end of the
            // two-stage Metos check, station info and then sensors.
            activity.deviceValidated.postValue(true)
            activity.beingValidated.postValue(false)
        }
        else {
            // A status with no matching entry falls back to the numeric code, e.g. 418 is shown as
            // "418".
            val errorCode = MetosStationResponseCodes.valueOf(response.code)
            val errorString = errorCode?.string() ?: response.code.toString()
            // The body is never read on this path, so the response is closed explicitly to release
            // the connection.
            response.close()

            activity.runOnUiThread {
                GeneralHelper.displayErrorAlert(
                    activity,
                    "Sensor Validation Failed\n\n${errorString}"
                )
            }
        }
    }
}
