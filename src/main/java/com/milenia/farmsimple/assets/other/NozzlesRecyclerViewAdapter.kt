/*
 * Keeps an in-memory list of Nozzle objects and shows each one as a row with a tinted spray icon,
 * the nozzle name and a description line. The caller fills and edits the list through the add,
 * update, remove and clear methods, which match entries by id. None of these methods notifies the
 * RecyclerView, so the caller triggers redraws. Tapping a row hands that row's Nozzle to the
 * listener given to the constructor.
 */
package com.milenia.farmsimple.assets.other

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Nozzle

class NozzlesRecyclerViewAdapter(private val mListener: OtherAssetsActivity.OnNozzleListInteractionListener?)
    : RecyclerView.Adapter<NozzlesRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list; its order is the display order, and update and remove find entries by id
     * rather than by position.
     */
    private val nozzles = arrayListOf<Nozzle>()

    fun nozzlesCount(): Int {
        return nozzles.size
    }

    fun addNozzle(nozzle: Nozzle) {
        nozzles.add(nozzle)
    }

    fun updateNozzle(nozzle: Nozzle) {
        // indexOfFirst gives -1 when no entry shares the id, so an unknown nozzle is ignored
        // rather than appended; if ids repeat, only the first match is replaced.
        val pos = nozzles.indexOfFirst { it.id == nozzle.id }

        if (pos > -1) {
            nozzles[pos] = nozzle
        }
    }

    fun removeNozzle(nozzle: Nozzle){
        // Removes only the first entry with a matching id and does nothing when none matches.
        val pos = nozzles.indexOfFirst { it.id == nozzle.id }

        if (pos > -1) {
            nozzles.removeAt(pos)
        }
    }

    fun getNozzle(position: Int): Nozzle? {
        // Positions at or past the end give null instead of throwing, e.g. with three nozzles,
        // position 3 returns null.
        return if (position < nozzles.size) {
            nozzles[position]
        } else {
            null
        }
    }

    fun clearNozzles() {
        nozzles.clear()
    }

    /**
     * The four row views are looked up once per holder, so binding only sets their values.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title)
        val details: TextView = mView.findViewById(R.id.item_subtitle)
        val checkBox: CheckBox = mView.findViewById(R.id.item_check_box)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_twoline_checkbox, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val img = holder.icon

        // Tint and image are set on every bind because holders are reused across rows.
        with(img) {
            ImageViewCompat.setImageTintList(this,
                    ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.nozzle_colour)))

            this.setImageResource(R.drawable.ic_spray_assets)
        }

        val nozzle = nozzles[position]
        holder.name.text = nozzle.name

        val description = nozzle.description()

        // An empty description falls back to placeholder text so the second line is never blank.
        if (description.isNotEmpty()) {
            holder.details.text = description
        } else {
            holder.details.text = "No Details"
        }

        // The shared row layout has a checkbox that this list does not use, so it is hidden.
        holder.checkBox.visibility = View.GONE

        // The listener receives the nozzle captured when this row was bound, not a later lookup by
        // position.
        holder.mView.setOnClickListener {
            mListener!!.onNozzleListInteractionListener(nozzle)
        }
    }

    override fun getItemCount(): Int = nozzles.size
}
