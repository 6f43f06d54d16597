/*
 * Keeps the list of weather stations behind a RecyclerView, and callers can add to it, replace in
 * it, remove from it and sort it. Each row shows a tinted station icon, the station name or "No
 * name", and the provider's string. Update and remove match stations by id, act on the first
 * match, and do nothing when there is none. No method here notifies RecyclerView, so callers do
 * that after changing the list. Tapping a row passes that row's station to the listener.
 */
package com.milenia.farmsimple.assets.farms

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.WeatherStation

class WeatherStationRecyclerViewAdapter(private val mListener: FarmActivity.OnWeatherStationListInteractionListener?)
    : RecyclerView.Adapter<WeatherStationRecyclerViewAdapter.ViewHolder>() {

    private var weatherStations: ArrayList<WeatherStation> = arrayListOf()

    fun weatherStationCount(): Int {
        return weatherStations.count()
    }

    fun addWeatherStation(weatherStation: WeatherStation) {
        weatherStations.add(weatherStation)
    }

    fun updateWeatherStation(weatherStation: WeatherStation) {
        val index = weatherStations.indexOfFirst { it.id == weatherStation.id }
        // indexOfFirst gives -1 when no station has this id, so an unknown station is ignored
        // rather than appended.
        if (index > -1) {
            weatherStations[index] = weatherStation
        }
    }

    fun removeWeatherStation(weatherStation: WeatherStation) {
        val index = weatherStations.indexOfFirst { it.id == weatherStation.id }
        if (index > -1) weatherStations.removeAt(index)
    }

    /**
     * Positions at or past the end return null instead of throwing; a negative position still
     * throws.
     */
    fun getWeatherStation(position: Int): WeatherStation? {
        return if (position < weatherStations.size) {
            weatherStations[position]
        } else null
    }

    fun sortItems() {
        if (weatherStations.count() > 1) {
            // Sorts by name with plain String comparison, which is case-sensitive; for example,
            // "Zeta" sorts before "alpha".
            weatherStations.sortBy { it.name }
        }
    }

    fun clearWeatherStations() {
        weatherStations.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The tint and icon are set on every bind, so each recycled row looks the same.
        ImageViewCompat.setImageTintList(holder.icon,
            ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context,
                R.color.weather_station_colour)))
        holder.icon.setImageResource(R.drawable.ic_weather_station)
        val weatherStation = weatherStations[position]
        if (weatherStation.name.isEmpty()) {
            holder.name.text = "No name"
        } else {
            holder.name.text = weatherStation.name
        }
        holder.details.text = weatherStation.weatherProvider.string()

        // The click handler captures this row's station, and binding a recycled row replaces the
        // handler with one for the new station.
        with(holder.mView) {
            setOnClickListener {
                mListener!!.onListInteractionListener(weatherStation)
            }
        }
    }

    override fun getItemCount(): Int {
        return weatherStations.count()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
        val details: TextView = mView.findViewById(R.id.item_details_text_view)
    }
}
