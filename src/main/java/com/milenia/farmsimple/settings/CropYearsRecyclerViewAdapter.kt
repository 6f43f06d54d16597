/*
 * Keeps its own list of crop years and binds each one to a row showing the display name, the code
 * and a tick for the default id. Which click handler a row gets depends on canEdit and canSelect.
 * An edit tap reports the row's id, and a select tap toggles the default and reports it.
 * setCropYears, sortCropYears and the setters do not notify the RecyclerView, so rows change only
 * after the caller notifies the adapter.
 */
package com.milenia.farmsimple.settings

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.settings.CropYear

/**
 * [RecyclerView.Adapter] that can display a [CropYear] and makes a call to the
 * specified [GrainSettingsFragment.OnCropYearListInteractionListener].
 */
class CropYearsRecyclerViewAdapter(private val mListener: GrainSettingsFragment.OnCropYearListInteractionListener?) :
    RecyclerView.Adapter<CropYearsRecyclerViewAdapter.ViewHolder>() {

    private var cropYears: ArrayList<CropYear> = arrayListOf()
    private var defaultCropYear = ""
    private var canEdit = true
    private var canSelect = false

    /**
     * Copies the elements into the adapter's own list, so later changes to the passed list do not
     * reach the adapter.
     */
    fun setCropYears(cropYears: ArrayList<CropYear>) {
        clearCropYears()

        cropYears.forEach {
            this.cropYears.add(it)
        }
    }

    fun setDefaultCropYear(id: String) {
        defaultCropYear = id
    }

    fun clearCropYears() {
        cropYears.clear()
    }

    fun sortCropYears() {
        if (cropYears.count() > 1) {
            // Sorts by the display string in plain string order, which puts uppercase before
            // lowercase.
            cropYears.sortBy{ it.display }
        }
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    fun setCanSelect(canSelect: Boolean) {
        this.canSelect = canSelect
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cropYear = cropYears[position]
        holder.mItem = cropYear
        holder.icon.visibility = View.GONE
        holder.name.setTextColor(Color.DKGRAY)
        holder.name.text = cropYear.display
        holder.detail.text = cropYear.code

        if (cropYear.id == defaultCropYear) {
            holder.itemTicked.visibility = View.VISIBLE
        }
        else {
            holder.itemTicked.visibility = View.GONE
        }

        if (canEdit) {
            holder.mView.setOnClickListener {
                mListener?.onListInteractionListener(cropYear.id)
            }
            holder.selectItemDisclosure.visibility = View.VISIBLE
        }
        else {
            holder.selectItemDisclosure.visibility = View.GONE
        }

        // When both flags are true, this listener replaces the edit listener set just above, so
        // taps select rather than edit.
        if (canSelect) {
            holder.mView.setOnClickListener {
                // Tapping toggles the default. With the default "a", tapping row "b" makes it "b",
                // and tapping "b" again sets it to "". The listener then receives the empty
                // string.
                defaultCropYear = if (defaultCropYear != holder.mItem!!.id) {
                    holder.mItem!!.id
                }
                else "" // If what was tapped was ticked, untick it
                // Rebinds every row so that the tick moves to the new default, or disappears when
                // the default was cleared.
                notifyDataSetChanged()

                mListener?.onListInteractionListener(defaultCropYear)
            }
        }
    }

    override fun getItemCount(): Int = cropYears.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title_text_view)
        val detail: TextView = mView.findViewById(R.id.item_subtitle_text_view)
        var itemTicked: ImageView = mView.findViewById(R.id.item_ticked_image_view)
        var selectItemDisclosure: TextView = mView.findViewById(R.id.item_select_item)

        var mItem: CropYear? = null
    }
}
