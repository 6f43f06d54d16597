/*
 * Shows a list of ActivityShiftLog rows, each with the operator name, the start time (plus the
 * finish time and hours when the shift has finished) and the paddocks it covered. The owner hands
 * in the list with setActivityShiftLogs and must then trigger a refresh itself, since neither
 * setter notifies the adapter. When canEdit is true, a row tap reports the row's position to
 * mListener, but only if mListener implements one of six detail-fragment listener interfaces. When
 * canEdit is false, rows are made unclickable.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.ActivityShiftLog
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailFragment
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [ActivityShiftLog]
 */
class ShiftLogRecyclerViewAdapter(private val mListener: Any?) : RecyclerView.Adapter<ShiftLogRecyclerViewAdapter.ViewHolder>() {

    /**
     * Holds the caller's list by reference, not a copy, so clearActivityShiftLogs also empties the
     * list the caller passed in.
     */
    private var shiftLogs: ArrayList<ActivityShiftLog> = ArrayList()

    /**
     * Read at bind time, so after changing it the owner must rebind rows for taps to be enabled or
     * disabled.
     */
    var canEdit = true

    fun setActivityShiftLogs(shiftLogs: ArrayList<ActivityShiftLog>){
        this.shiftLogs = shiftLogs
    }
    fun clearActivityShiftLogs(){
        this.shiftLogs.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_activity_shifts, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = shiftLogs[position]
        holder.mItem = item
        holder.operator.text = item.userName
        var dateTime = item.startDateTimeString()

        // A finishDate of zero or less counts as unfinished, so only the start is shown; otherwise
        // the text becomes "start to finish (hours)".
        if(item.finishDate > 0.0){
            dateTime += " to " + item.finishDateTimeString() + " (" + item.hoursWorkedString() + ")"
        }
        holder.dateTime.text = dateTime

        // Each paddock renders as "name (area units)" and entries are joined by ", ", so two
        // paddocks give "A (2 u), B (3 u)"; an empty list falls back to a "No … Specified"
        // message.
        val paddocksText = if(item.paddocks.size > 0) {
            val paddocksStringList = ArrayList<String>()
            for(paddock in item.paddocks){
                paddocksStringList.add(paddock.name + " (" + GeneralHelper.doubleToString(paddock.areaCovered) + " " + paddock.areaUnits.short() + ")" )
            }
            paddocksStringList.joinToString(", ")
        }else{
            "No " + GeneralHelper.general.paddockNomenclature().strings() + " Specified"
        }

        holder.paddocks.text = paddocksText

        // Colours are reset on every bind because holders are recycled, so a row must not keep
        // styling from an earlier item.
        holder.operator.setTextColor(Color.DKGRAY)
        holder.dateTime.setTextColor(Color.DKGRAY)
        holder.paddocks.setTextColor(Color.DKGRAY)

        // The first interface that mListener matches wins, and the position captured is the index
        // into shiftLogs at bind time.
        if(canEdit) {
            when {
                mListener is SprayLogDetailFragment.OnActivityShiftLogListInteractionListener -> {
                    with(holder.mView) {
                        setOnClickListener {
                            mListener.onListInteractionListener(position)
                        }
                    }
                }
                mListener is PlantingDetailFragment.OnActivityShiftLogListInteractionListener -> {
                    with(holder.mView) {
                        setOnClickListener {
                            mListener.onListInteractionListener(position)
                        }
                    }
                }
                mListener is SpreadingDetailFragment.OnActivityShiftLogListInteractionListener -> {
                    with(holder.mView) {
                        setOnClickListener {
                            mListener.onListInteractionListener(position)
                        }
                    }
                }
                mListener is HarvestDetailFragment.OnActivityShiftLogListInteractionListener -> {
                    with(holder.mView) {
                        setOnClickListener {
                            mListener.onListInteractionListener(position)
                        }
                    }
                }
                mListener is MaintenanceDetailFragment.OnActivityShiftLogListInteractionListener -> {
                    with(holder.mView) {
                        setOnClickListener {
                            mListener.onListInteractionListener(position)
                        }
                    }
                }
                mListener is IrrigationDetailFragment.OnActivityShiftLogListInteractionListener -> {
                    with(holder.mView) {
                        setOnClickListener {
                            mListener.onListInteractionListener(position)
                        }
                    }
                }
            }
        } else {
            // setOnClickListener marks a view clickable even when the listener is null, so
            // clickability is switched off afterwards; the reset is needed because a recycled row
            // may still carry a listener from an editable bind.
            holder.mView.setOnClickListener(null)
            holder.mView.isClickable = false
        }
    }

    override fun getItemCount(): Int = shiftLogs.size

    /**
     * Looks up the three text views once per inflated row so that binds do not repeat
     * findViewById.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val operator: TextView = mView.findViewById(R.id.activity_shift_title)
        val dateTime: TextView = mView.findViewById(R.id.activity_shift_subtitle1)
        val paddocks: TextView = mView.findViewById(R.id.activity_shift_subtitle2)

        /**
         * Set to the row's log on each bind.
         */
        var mItem: ActivityShiftLog? = null

    }
}
