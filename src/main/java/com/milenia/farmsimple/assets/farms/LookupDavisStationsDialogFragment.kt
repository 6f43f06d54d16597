/*
 * Shows a dialog listing Davis weather stations fetched from a web service, and reports to the
 * listener given at construction the station the user taps, or null on Cancel. onCreateDialog
 * builds the list adapter. Each onStart empties the adapter, downloads and parses the stations
 * JSON on a background thread, then on the UI thread fills the adapter with the stations set
 * through setWeatherStations followed by the fetched ones. Stations passed in therefore appear
 * only after a fetch returns at least one station, and they must be set before the dialog starts.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.app.Dialog
import android.os.AsyncTask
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

import java.net.URL

import org.json.JSONObject

class LookupDavisStationsDialogFragment(private val mListener: OnListInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Caller-supplied stations, listed ahead of the fetched ones. For example, two set here and
     * three fetched give five rows, with these two first.
     */
    private var weatherStations = ArrayList<WeatherStation>()
    private var adapter: ArrayAdapter<WeatherStation>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than show stations it cannot hand back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle("Weather Stations")

        adapter = object : ArrayAdapter<WeatherStation>(requireContext(),
                android.R.layout.simple_list_item_1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Rows use item_weather_station, not the layout given to the constructor, and a
                // recycled convertView is reused as is.
                val view = convertView ?: layoutInflater.inflate(R.layout.item_weather_station, parent, false)

                val item = getItem(position)!!
                view.findViewById<TextView>(R.id.station_name_text).text = item.name
                view.findViewById<TextView>(R.id.station_id_text).text = "[${item.deviceId}]"
                view.findViewById<TextView>(R.id.station_distance_text).visibility = View.GONE

                // Row clicks are handled here because the builder's own item callback does
                // nothing. The tapped station goes to the listener and the dialog closes.
                view.setOnClickListener {
                    mListener!!.onWeatherStationSelected(item)
                    dismiss()
                }

                return view
            }
        }

        // Cancel reports null so the listener can tell that no station was chosen.
        builder.setAdapter(adapter) { _, _ -> }.setNegativeButton("Cancel") { _, _ ->
            mListener!!.onWeatherStationSelected(null)
        }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Emptied on every start, so reopening the dialog never stacks a second copy of the list.
        adapter!!.clear()
        adapter!!.notifyDataSetChanged()

        if (GeneralHelper.general.davisApiAvailable) {
            // The download and parsing run off the main thread. The adapter is only touched inside
            // runOnUiThread.
            AsyncTask.execute {
                try {
                    val urlString = GeneralHelper.getDavisStationsUrl()
                    val urlConnection = URL(urlString)

                    // The whole response body is read at once and decoded as UTF-8.
                    val stationsJson = urlConnection.readBytes().toString(Charsets.UTF_8)

                    val json = JSONObject(stationsJson)
                    // A missing "stations" key or a missing station field throws, and the catch
                    // below reports it.
                    val stationsArray = json.getJSONArray("stations")

                    if (stationsArray.length() > 0) {
                        val fetched = ArrayList<WeatherStation>()
                        for (i in 0 until stationsArray.length()) {
                            val ws = stationsArray.getJSONObject(i)
                            val weatherStation = WeatherStation()
                            weatherStation.weatherProvider = WeatherProvider.DavisInstruments
                            weatherStation.id = ws.getString("station_id_uuid")
                            weatherStation.name = ws.getString("station_name")
                            // The numeric station_id is kept as text and shown in brackets under
                            // the name.
                            weatherStation.deviceId = ws.getInt("station_id").toString()
                            weatherStation.lat = ws.getDouble("latitude")
                            weatherStation.lng = ws.getDouble("longitude")
                            fetched.add(weatherStation)
                        }
                        // If the fragment is no longer attached to an activity, the result is
                        // silently dropped.
                        activity?.runOnUiThread {
                            adapter!!.clear()
                            // clear comes first so the presets plus the fetch replace whatever the
                            // list held.
                            adapter!!.addAll(weatherStations)
                            adapter!!.addAll(fetched)
                            adapter!!.notifyDataSetChanged()
                        }
                    } else {
                        activity?.runOnUiThread {
                            GeneralHelper.displayErrorAlert(context, "Account has no weather stations")
                        }
                    }
                } catch (e: Throwable) {
                    activity?.runOnUiThread {
                        GeneralHelper.displayErrorAlert(context, "An error occurred validating Davis API credentials.\n" +
                                e.localizedMessage)
                    }
                }
            }
        } else {
            GeneralHelper.displayErrorAlert(context, "Adding a Davis weather station requires API Keys attached to " +
                    "your account.\n\n" +
                    "You can obtain your API keys through your WeatherLink account\n" +
                    "https://www.weatherlink.com")
        }
    }

    /**
     * Appends to the existing presets rather than replacing them, so call clearWeatherStations
     * first to start over.
     */
    fun setWeatherStations(weatherStations: ArrayList<WeatherStation>) {
        weatherStations.forEach {
            this.weatherStations.add(it)
        }
    }

    fun clearWeatherStations() {
        weatherStations.clear()
    }

    interface OnListInteractionListener {
        fun onWeatherStationSelected(davisStation: WeatherStation?)
    }

}
