/*
 * Binds a shift's paddocks into rows showing each paddock's name, the area covered in this shift,
 * and a total that adds the area already logged for the same paddock in the job. Callers pass both
 * lists in through the setters and must notify the adapter of changes themselves. The job list is
 * only read, to look paddocks up. When editing is allowed, clicking a row reports its position to
 * the listener.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.ShiftPaddock
import com.milenia.farmsimple.utils.GeneralHelper

class ShiftLogPaddockRecyclerViewAdapter(private val mListener: ShiftLogFragment.OnShiftLogPaddockListInteractionListener?) : RecyclerView.Adapter<ShiftLogPaddockRecyclerViewAdapter.ViewHolder>() {
    /**
     * Holds the caller's own list, not a copy, so clearShiftLogPaddocks empties it for the caller
     * as well.
     */
    private var shiftPaddocks: ArrayList<ShiftPaddock> = ArrayList()
    private var paddocksInJob: ArrayList<ShiftPaddock> = ArrayList()
    /**
     * Read at bind time, so rows already bound keep their earlier behaviour until they are
     * rebound.
     */
    private var canEdit = true

    fun setShiftLogPaddocks(shiftPaddocks: ArrayList<ShiftPaddock>) {
        this.shiftPaddocks = shiftPaddocks
    }

    fun setPaddocksInJob(paddocksInJob: ArrayList<ShiftPaddock>) {
        this.paddocksInJob = paddocksInJob
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    fun clearShiftLogPaddocks() {
        this.shiftPaddocks.clear()
    }

    fun clearPaddocksInJob() {
        this.paddocksInJob.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Reuses the chemical calculation row layout; its three text views hold the name, this
        // shift's area and the total area.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chemical_calculation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val thisPaddock: ShiftPaddock = shiftPaddocks[position]

        holder.mItem = thisPaddock

        val shiftCoverage = thisPaddock.areaCovered

        holder.paddockName.text = thisPaddock.name
        holder.thisArea.text = GeneralHelper.doubleToString(shiftCoverage) + " " + thisPaddock.areaUnits.short()

        // Rows are matched by id. For example, 2.5 in this shift plus 10.0 already in the job
        // shows a total of 12.5; with no match, the total equals this shift's area.
        val inJob: ShiftPaddock? = paddocksInJob.find { it.id == thisPaddock.id }

        val totalPaddockCoverage = when (inJob) {
            null -> shiftCoverage
            else -> shiftCoverage + inJob.areaCovered
        }

        holder.totalArea.text = GeneralHelper.doubleToString(totalPaddockCoverage) + " " + thisPaddock.areaUnits.short()

        // Colours are set on every bind because row views are recycled.
        holder.paddockName.setTextColor(Color.DKGRAY)
        holder.thisArea.setTextColor(Color.DKGRAY)
        holder.totalArea.setTextColor(Color.DKGRAY)

        if (canEdit) {
            holder.mView.setOnClickListener {
                // The position is captured at bind time; mListener must not be null while editing
                // is allowed.
                mListener!!.onListInteractionListener(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return shiftPaddocks.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: ShiftPaddock? = null
        val paddockName: TextView = mView.findViewById(R.id.chemical_name_text_view)
        val thisArea: TextView = mView.findViewById(R.id.chemical_rate_text_view)
        val totalArea: TextView = mView.findViewById(R.id.chemical_amount_text_view)
    }

}
