/*
 * Binds weather condition records to two-line list rows, with the date and time as the title and
 * temperature, wind and humidity as the subtitle. The host screen supplies a listener and fills
 * `conditions`. Rows respond to taps only when `canEdit` is true and the listener implements one
 * of the four detail-fragment listener interfaces. In that case a tap reports the row's position
 * back to the listener.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.Conditions
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailFragment
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * mListener is typed Any? so one adapter can serve several detail screens; any other value,
 * including null, leaves every row unclickable.
 */
class ActivityConditionsRecyclerViewAdapter(private val mListener: Any?): RecyclerView.Adapter<ActivityConditionsRecyclerViewAdapter.ViewHolder>() {

    var conditions = ArrayList<Conditions>()
    var canEdit: Boolean = true

    /**
     * No notify call is made here, so the list on screen changes only once the adapter is told of
     * the change.
     */
    fun clearConditions() {
        conditions.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = conditions[position]
        holder.mItem = item

        holder.description.text = "${item.dateString()} at ${item.timeString()}"
        // The subtitle is built in pieces, so with parts rendered as "21.5", "C", "NE", "10",
        // "km/h" and "60" it reads "21.5 C, NE @ 10 km/h, 60 %RH".
        var temperatureString = "${GeneralHelper.doubleToString(item.temperature)} ${item.temperatureUnits.string()}"
        temperatureString += ", ${item.windDirection.string()}"
        temperatureString += " @ ${GeneralHelper.doubleToString(item.windSpeed)} ${item.windSpeedUnits.string()}"
        temperatureString += ", ${GeneralHelper.doubleToString(item.humidity)} %RH"
        holder.detail.text = temperatureString

        holder.description.setTextColor(Color.DKGRAY)
        holder.detail.setTextColor(Color.DKGRAY)

        // Holders are recycled, so any click handler from an earlier binding is removed first;
        // without this a read-only row could keep an old handler.
        holder.mView.setOnClickListener(null)
        holder.mView.isClickable = false
        if (canEdit) {
            // Every branch makes the same call, but each needs its own type check so the smart
            // cast exposes onListInteractionListener.
            when (mListener) {
                is PlantingDetailFragment.OnConditionsListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        mListener.onListInteractionListener(position)
                    }
                }
                is SpreadingDetailFragment.OnConditionsListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        mListener.onListInteractionListener(position)
                    }
                }
                is HarvestDetailFragment.OnConditionsListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        mListener.onListInteractionListener(position)
                    }
                }
                is MaintenanceDetailFragment.OnConditionsListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        mListener.onListInteractionListener(position)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int = conditions.size

    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView) {
        val description: TextView = mView.findViewById(R.id.item_title)
        val detail: TextView = mView.findViewById(R.id.item_subtitle)
        /**
         * Keeps the record bound to this row alongside its views.
         */
        var mItem: Conditions? = null
    }
}
