/*
 * Shows each planting input as a two-line row: the name as title, and a subtitle built from the
 * rate, a tank area when the input has a tank capacity, and either the actual total or a total
 * estimated from the planting's total size. The owning screen pushes inputs, total size, planting
 * and the edit flag in through setters, which only store values and do not notify the adapter, so
 * a change shows on the next bind. When editing is allowed, tapping a row passes its position to
 * the listener.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingInput
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [PlantingInput].
 */
class PlantingInputRecyclerViewAdapter(
    private val mListener: PlantingDetailFragment.OnInputListInteractionListener?
) : RecyclerView.Adapter<PlantingInputRecyclerViewAdapter.ViewHolder>() {

    /**
     * clearPlantingInputs empties this same list object, so after setPlantingInputs it also
     * empties the list the caller passed in.
     */
    private var plantingInputs: ArrayList<PlantingInput> = arrayListOf()
    /**
     * Only read for the estimated total, which is used when the input has no actual amount.
     */
    private var totalSize = 0.0
    private var planting: Planting? = null
    /**
     * Rows are tappable unless setCanEdit(false) has been called.
     */
    private var canEdit: Boolean = true

    fun setPlantingInputs(inputs: ArrayList<PlantingInput>) {
        plantingInputs = inputs
    }

    fun clearPlantingInputs() {
        plantingInputs.clear()
    }

    fun setPlanting(planting: Planting) {
        this.planting = planting
    }

    fun setTotalSize(totalSize: Double) {
        this.totalSize = totalSize
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val plantingInput = plantingInputs[position]
        holder.mItem = plantingInput
        holder.description.setTextColor(Color.DKGRAY)
        holder.description.text =
            if (plantingInput.name.count() > 0) plantingInput.name else "Unknown"
        var detailLabel =
            "${GeneralHelper.doubleToString(plantingInput.rate)} ${plantingInput.rateUnits.string()}"
        when {
            // With a tank capacity of 0 the subtitle is just the rate, for example "2.5 kg/ha"
            // followed by the total.
            plantingInput.tankCapacity > 0 -> {
                val area = plantingInput.computeArea()
                detailLabel += ", Tank: $area"
            }
        }
        detailLabel += when {
            // An actual amount above 0 takes precedence over the estimate; 0 or less falls back to
            // computeAmount(totalSize).
            plantingInput.actualAmount > 0 ->
                ", Act. Total: ${GeneralHelper.doubleToString(plantingInput.actualAmount)} ${plantingInput.actualUnits.short_()}"
            else ->
                ", Est. Total: ${plantingInput.computeAmount(totalSize)}"
        }
        holder.detail.text = detailLabel

        if (canEdit) {
            with(holder.mView) {
                setOnClickListener {
                    // The listener must be non-null whenever canEdit is true, or the tap throws.
                    mListener!!.onListInteractionListener(position)
                }
            }
        } else {
            // Recycled holders may still carry a listener from an earlier editable bind, so it is
            // removed explicitly here.
            holder.mView.setOnClickListener(null)
            holder.mView.isClickable = false
        }
    }

    override fun getItemCount(): Int = plantingInputs.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val description: TextView = mView.findViewById<View>(R.id.item_title) as TextView
        val detail: TextView = mView.findViewById<View>(R.id.item_subtitle) as TextView
        var mItem: PlantingInput? = null
    }
}
