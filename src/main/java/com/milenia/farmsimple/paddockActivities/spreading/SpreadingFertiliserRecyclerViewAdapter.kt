/*
 * Shows a spreading activity's fertiliser inputs as two-line rows: a fertiliser name above a line
 * giving the rate, the tank and the total. The owner supplies data through the setters, and these
 * do not notify the RecyclerView, so the owner must trigger a refresh itself. The fertiliser list
 * is used only to look up names, and the total size feeds the estimated amount. While editing is
 * allowed, row taps go to the listener with the row position.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.FertilisingInput
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that displays [FertilisingInput] items and reports clicks to the
 * specified [SpreadingDetailFragment.OnFertiliserListInteractionListener].
 */
class SpreadingFertiliserRecyclerViewAdapter(
    private val mListener: SpreadingDetailFragment.OnFertiliserListInteractionListener?
) : RecyclerView.Adapter<SpreadingFertiliserRecyclerViewAdapter.ViewHolder>() {

    private var spreading: Spreading? = null
    /**
     * This size is passed to computeAmount to build the estimated total whenever no actual amount
     * is recorded.
     */
    private var totalSize = 0.0
    /**
     * The setter keeps the caller's list object, so clearSpreadingInputs empties that same list
     * for the caller too.
     */
    private var spreadingInputs: ArrayList<FertilisingInput> = ArrayList()
    /**
     * The same sharing applies here, so clearFertilisers empties the caller's list.
     */
    private var fertilisers: ArrayList<Fertiliser> = ArrayList()
    /**
     * When this is false, rows lose their click handler and the list becomes read-only.
     */
    private var canEdit = true

    fun setSpreadingInputs(inputs: ArrayList<FertilisingInput>) {
        spreadingInputs = inputs
    }

    fun clearSpreadingInputs() {
        spreadingInputs.clear()
    }

    fun setFertilisers(fertilisers: ArrayList<Fertiliser>) {
        this.fertilisers = fertilisers
    }

    fun clearFertilisers() {
        this.fertilisers.clear()
    }

    fun setSpreading(spreading: Spreading) {
        this.spreading = spreading
    }

    fun setTotalSize(totalSize: Double) {
        this.totalSize = totalSize
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = spreadingInputs[position]
        holder.mItem = item

        holder.description.setTextColor(Color.DKGRAY)
        var fertiliserName = ""
        // The name comes from the input's own name first, then from a lookup by fertiliserId, and
        // is otherwise empty.
        fertiliserName =
            when {
                item.name.isNotEmpty() -> {
                    item.name
                }
                item.fertiliserId.isNotEmpty() -> {
                    // For example, fertiliserId "b" with fertilisers [a, b] finds index 1, and the
                    // row shows fertilisers[1].name; if nothing matches, find returns null and the
                    // name is empty.
                    val foundFertiliser = fertilisers.withIndex().find { x -> x.value.id == item.fertiliserId }
                    if (foundFertiliser?.index != null) fertilisers[foundFertiliser.index].name else ""
                }
                else -> {
                    ""
                }
            }


        // Any empty result, including a matched fertiliser that has a blank name, is shown as the
        // placeholder.
        fertiliserName = if (fertiliserName.isEmpty()) "Unknown fertiliser" else fertiliserName

        holder.description.text = fertiliserName
        var secondRow =
            "${GeneralHelper.doubleToString(item.rate)} ${
                item.rateUnits.string()
            }"

        // The tank part appears only when tankCapacity is positive, and it shows computeArea.
        if (item.tankCapacity > 0) {
            secondRow += ", Tank: " + item.computeArea()
        }

        // If actualAmount is above 0 (for example 250), the row shows that amount with short
        // units; at 0, it shows the estimate from totalSize instead.
        secondRow +=
            if (item.actualAmount > 0)
                ", Act. Total: ${
                    GeneralHelper.doubleToString(item.actualAmount)
                } ${item.actualUnits.short()}"
            else
                ", Est. Total: ${item.computeAmount(totalSize)}"
        holder.detail.text = secondRow
        with(holder.mView) {

            // The click handler captures the position at bind time, and mListener must be non-null
            // whenever canEdit is true.
            if (canEdit) {
                setOnClickListener {
                    mListener!!.onListInteractionListener(position)
                }
            } else {
                // The handler must be cleared because a recycled view keeps the one it was given
                // in an earlier, editable bind.
                setOnClickListener(null)
            }
        }
    }

    override fun getItemCount(): Int = spreadingInputs.size

    /**
     * The two TextViews are looked up once per holder, from the item_twoline_disclosure layout.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val description: TextView = mView.findViewById(R.id.item_title)
        val detail: TextView = mView.findViewById(R.id.item_subtitle)

        var mItem: FertilisingInput? = null
    }
}
