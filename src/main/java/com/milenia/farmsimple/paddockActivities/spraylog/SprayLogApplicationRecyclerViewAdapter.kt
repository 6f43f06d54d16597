/*
 * Shows a spray log's recorded applications as two-line rows: the title is the date and time, and
 * the subtitle is a weather summary of temperature, wind, humidity and, if recorded, delta T.
 * Callers supply the list and the edit flag through setters. Nothing here notifies the
 * RecyclerView, so changes appear only after the caller refreshes it. When editing is on, tapping
 * a row reports its position to the listener.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.SprayApplication
import com.milenia.farmsimple.utils.GeneralHelper

class SprayLogApplicationRecyclerViewAdapter constructor(
    private val mListener: SprayLogDetailFragment.OnApplicationListInteractionListener?
) : RecyclerView.Adapter<SprayLogApplicationRecyclerViewAdapter.ViewHolder>() {
    // The applications recorded within this spray log
    private var applications = ArrayList<SprayApplication>()

    private var canEdit: Boolean = true

    /**
     * Keeps the caller's list by reference, so later changes to that list appear on the next bind.
     */
    fun setSprayLogApplications(applications: ArrayList<SprayApplication>) {
        this.applications = applications
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    /**
     * Empties the held list in place, which also empties the list passed to
     * setSprayLogApplications.
     */
    fun clearSprayLogApplications() {
        applications.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val application = applications[position]
        holder.mItem = application
        holder.description.text = "${application.dateString()} at ${application.timeString()}"

        var weatherString = "${GeneralHelper.doubleToString(application.temperature)} ${application.temperatureUnits.string()}"
        weatherString = weatherString + ", ${application.windDirection.string()}"
        weatherString = weatherString + " @ ${GeneralHelper.doubleToString(application.windSpeed)} ${application.windSpeedUnits.string()}"
        weatherString = weatherString + ", ${GeneralHelper.doubleToString(application.humidity)} %RH"
        // -1.0 marks a delta T that was not recorded, so that part is left out. A recorded value
        // is printed raw, without doubleToString.
        if (application.deltaT != -1.0) {
            weatherString = weatherString + ", ${application.deltaT} \u0394T"
        }

        holder.detail.text = weatherString

        holder.description.setTextColor(Color.DKGRAY)
        holder.detail.setTextColor(Color.DKGRAY)

        if (canEdit) {
            with(holder.mView) {
                setOnClickListener {
                    // The captured position is the one at bind time. mListener must be non-null
                    // whenever editing is enabled, or the tap throws.
                    mListener!!.onListInteractionListener(position)
                }
            }
        } else {
            // Holders are reused, so a row bound as editable earlier must have its listener and
            // clickable flag cleared here.
            holder.mView.setOnClickListener(null)
            holder.mView.isClickable = false
        }

    }

    override fun getItemCount(): Int = applications.size

    inner class ViewHolder constructor(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: SprayApplication? = null
        val description: TextView = mView.findViewById(R.id.item_title)
        val detail: TextView = mView.findViewById(R.id.item_subtitle)
    }
}
