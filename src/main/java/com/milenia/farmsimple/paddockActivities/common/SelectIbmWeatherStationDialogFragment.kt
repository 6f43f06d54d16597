/*
 * Shows a dialog listing IBM weather stations and reports the station the user taps, or null on
 * Cancel, to a listener. Callers fill the station list through setWeatherStation, and onStart
 * copies it into the adapter that onCreateDialog builds.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.home.CurrentWeatherActivity
import com.milenia.farmsimple.models.IbmWeatherStation
import com.milenia.farmsimple.utils.GeneralHelper

class SelectIbmWeatherStationDialogFragment(listener: CurrentWeatherActivity.OnListInteractionListener? = null) : BaseDialogFragment() {
    /**
     * Row taps and Cancel dereference this with !!, so a listener must be passed before the user
     * interacts.
     */
    private val mListener: CurrentWeatherActivity.OnListInteractionListener?
    private var weatherStations = ArrayList<IbmWeatherStation?>()
    private var adapter: ArrayAdapter<IbmWeatherStation?>? = null

    init {
        mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Weather Stations")
        adapter = object : ArrayAdapter<IbmWeatherStation?>(
            requireContext(), android.R.layout.simple_list_item_1
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var v = convertView
                // Reuses a recycled row when one is given and inflates the custom row layout only
                // when there is none.
                if (v == null) {
                    val inflater = this@SelectIbmWeatherStationDialogFragment.layoutInflater
                    v = inflater.inflate(R.layout.item_weather_station, parent, false)
                }
                val item = getItem(position) as IbmWeatherStation
                val name = v!!.findViewById<TextView>(R.id.station_name_text)
                name.text = item.name
                val id = v.findViewById<TextView>(R.id.station_id_text)
                id.text = "[" + item.id + "]"
                val distance = v.findViewById<TextView>(R.id.station_distance_text)
                distance.text = "Approximately " + GeneralHelper.doubleToString(
                    item.distanceKms
                ) + " kms (" + GeneralHelper.doubleToString(item.distanceMiles) + " miles) away"
                // Set on every getView call, so a recycled row reports the station it currently
                // shows.
                v.setOnClickListener {
                    mListener!!.onListInteractionListener(item)
                    dismiss()
                }
                return v
            }
        }
        // Selection is handled by each row's click listener
        builder
            .setAdapter(adapter) { dialog: DialogInterface?, which: Int -> }
            .setNegativeButton(
                "Cancel"
            ) { dialogInterface: DialogInterface?, i: Int ->
                mListener!!.onListInteractionListener(null)
            }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // onStart can run more than once, and clearing first keeps stations from being added
        // again.
        adapter!!.clear()
        adapter!!.addAll(weatherStations)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Appends rather than replaces, so call clearWeatherStations first to avoid duplicate rows.
     */
    fun setWeatherStation(weatherStations: ArrayList<out IbmWeatherStation?>) {
        this.weatherStations.addAll(weatherStations)
    }

    fun clearWeatherStations() {
        weatherStations.clear()
    }
}
