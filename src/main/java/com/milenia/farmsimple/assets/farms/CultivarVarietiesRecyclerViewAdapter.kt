/*
 * Shows cultivar varieties as single-line rows with a tinted icon and a tick beside the row whose
 * id equals `selectedId`. A caller fills the list with `setVarieties` and can order it with
 * `sortVarieties` and preset the tick with `setSelectedId`. None of these three calls notifies the
 * RecyclerView, so the caller decides when the list redraws. Tapping a row toggles the selection,
 * redraws every row and reports the new id and name to the listener.
 */
package com.milenia.farmsimple.assets.farms

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.CultivarVariety

class CultivarVarietiesRecyclerViewAdapter(
    private val mListener: SelectCultivarVarietyFragment.OnCultivarVarietyListInteractionListener?
) : RecyclerView.Adapter<CultivarVarietiesRecyclerViewAdapter.ViewHolder>() {

    /**
     * Private copy of the caller's list, so later changes to the caller's list do not reach this
     * adapter.
     */
    private var varieties: ArrayList<CultivarVariety> = ArrayList()
    private var selectedId: String = ""
    /**
     * Set only by a tap, so after `setSelectedId` alone it stays empty until a row is tapped.
     */
    private var selectedName: String = ""

    /**
     * Clears the list first, so each call replaces the contents rather than adding to them.
     */
    fun setVarieties(inVarieties: ArrayList<CultivarVariety>) {
        this.clearVarieties()

        for (variety in inVarieties) {
            this.varieties.add(variety)
        }
    }

    fun setSelectedId(id: String) {
        this.selectedId = id
    }

    fun clearVarieties() {
        this.varieties.clear()
    }

    fun sortVarieties() {
        // Lists with zero or one entries are already in order and are left as they are.
        if(this.varieties.size > 1){
            varieties.sortBy { it.name }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_oneline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val selection = varieties[position]
        holder.mItem = selection

        holder.icon.visibility = View.VISIBLE
        holder.icon.setImageResource(R.drawable.ic_cultivars)
        ImageViewCompat.setImageTintList(
            holder.icon,
            ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.cultivar_colour)))

        holder.name.setTextColor(Color.DKGRAY)
        holder.name.text = selection.name

        if (selection.id == this.selectedId) {
            holder.itemTicked.visibility = View.VISIBLE
        }
        else {
            holder.itemTicked.visibility = View.GONE
        }

        holder.mView.setOnClickListener {
            mListener?.onListInteractionListener(selection.id, selection.name)
        }

        // Rows here pick an item directly, so the "select" hint text is hidden.
        holder.selectItemDisclosure.visibility = View.GONE

        holder.mView.setOnClickListener {

            // Toggle: tapping "A" when nothing is selected selects "A", and tapping "A" again
            // clears the selection to empty strings, which the listener then receives.
            if(this.selectedId != holder.mItem!!.id) {
                this.selectedId = holder.mItem!!.id
                this.selectedName = holder.mItem!!.name
            } else {
                this.selectedId = ""
                this.selectedName = ""
            }

            // Rebinds every row so the tick leaves the row that was selected before.
            notifyDataSetChanged()

            mListener?.onListInteractionListener(this.selectedId, this.selectedName)
        }

    }

    override fun getItemCount(): Int = varieties.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        var mItem: CultivarVariety? = null

        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view) as TextView
        var itemTicked: ImageView = mView.findViewById(R.id.item_ticked_image_view) as ImageView
        var selectItemDisclosure: TextView = mView.findViewById(R.id.item_select_item) as TextView
    }

}
