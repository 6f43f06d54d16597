/*
 * Shows a dialog of weather stations sorted nearest first from a location the caller supplies.
 * Each row gives the station's name, id, approximate distance in km and miles, and provider. Call
 * setUserLocation before setWeatherStations, because distances are worked out as stations are
 * added, and the stations reach the adapter only in onStart. Tapping a row reports the station and
 * its distance and closes the dialog, while Cancel reports null and -1.0.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.app.AlertDialog
import android.app.Dialog
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper

class SelectWeatherStationDialogFragment(
    private val mListener: OnListInteractionListener? = null
): BaseDialogFragment() {

    companion object {
        // Distance marker for stations whose distance to the user is unknown
        const val NO_DISTANCE = (30 * 1000).toDouble()
    }

    private var adapter: ArrayAdapter<DistanceWeatherStation>? = null
    private var userLocation: Location? = null
    private val weatherStations = ArrayList<DistanceWeatherStation>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener and stations are not saved, so a copy re-created after rotation or process
        // restore closes itself rather than show an empty list whose Cancel would crash.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Weather Stations")

        adapter = object : ArrayAdapter<DistanceWeatherStation>(requireContext(),
            android.R.layout.simple_list_item_1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView
                    ?: layoutInflater.inflate(R.layout.item_weather_station, parent, false)

                (getItem(position) as DistanceWeatherStation).let {
                    view.findViewById<TextView>(R.id.station_name_text).text = it.name
                    // OzForecast stations are labelled by locationId and stations of every other
                    // provider by deviceId.
                    if (it.weatherProvider == WeatherProvider.OzForecast) {
                        view.findViewById<TextView>(R.id.station_id_text)
                            .text = "[${it.locationId}]"
                    } else {
                        view.findViewById<TextView>(R.id.station_id_text)
                            .text = "[${it.deviceId}]"
                    }

                    // Exact equality holds because setWeatherStations assigns this constant
                    // directly instead of computing it.
                    if (it.distanceKms == NO_DISTANCE) {
                        view.findViewById<TextView>(R.id.station_distance_text).visibility = View.GONE
                    } else {
                        view.findViewById<TextView>(R.id.station_distance_text).text =
                            "Approximately ${GeneralHelper.doubleToString(it.distanceKms)} kms (${GeneralHelper.doubleToString(it.distanceKms / 1.609344)} miles) away"
                        view.findViewById<TextView>(R.id.station_distance_text).visibility = View.VISIBLE
                    }

                    view.findViewById<TextView>(R.id.station_provider_text).text =
                        "Provider: ${it.weatherProvider.string()}"

                    // The row's own click handler does the work, which is why the builder's item
                    // handler below is empty; a listener must have been passed to the constructor.
                    view.setOnClickListener { _ ->
                        mListener!!.onWeatherStationSelected(it, it.distanceKms)
                        dismiss()
                    }
                }

                return(view)
            }
        }

        builder.setAdapter(adapter) { _, _ -> }
            .setNegativeButton("Cancel") { _, _ ->
                mListener!!.onWeatherStationSelected(null, -1.0)
            }

        return(builder.create())
    }

    interface OnListInteractionListener {
        fun onWeatherStationSelected(weatherStation: WeatherStation?, distanceKms: Double)
    }

    override fun onStart() {
        super.onStart()

        adapter!!.apply {
            clear()
            // Shows whatever setWeatherStations gathered; stations added after this start appear
            // only at the next onStart.
            addAll(weatherStations)
            notifyDataSetChanged()
        }
    }

    fun setUserLocation(userLocation: Location) {
        this.userLocation = userLocation
    }

    fun setWeatherStations(weatherStations: ArrayList<out WeatherStation?>) {
        // Appends to any stations already held, so call clearWeatherStations first to replace
        // them.
        for (ws in weatherStations) {
            val dws = DistanceWeatherStation(ws!!)

            if (userLocation != null && dws.lat != null && dws.lng != null) {
                val stationLocation = Location("station")
                stationLocation.latitude = dws.lat!!
                stationLocation.longitude = dws.lng!!
                // distanceTo gives metres, so 2500 m becomes 2.5 km.
                dws.distanceKms = userLocation!!.distanceTo(stationLocation).toDouble() / 1000
            } else dws.distanceKms = NO_DISTANCE

            this.weatherStations.add(dws)
        }

        if (this.weatherStations.size > 1)
            // The sort is stable, so stations at NO_DISTANCE stay at the end in their input order.
            this.weatherStations.sortBy { it.distanceKms }
    }

    fun clearWeatherStations() {
        weatherStations.clear()
    }
}
