/*
 * Shows a list of water licences as rows with an icon, name and licence number, and can pass row
 * taps on to a listener by position. Callers fill the list with setLicences, may sort it with
 * sortLicences and set canEdit. None of these notify the adapter, so the caller must refresh the
 * RecyclerView for changes to appear. canEdit is read only when a row is bound, so rows bound
 * earlier keep their old tap state until they are rebound.
 */
package com.milenia.farmsimple.general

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
import com.milenia.farmsimple.inventory.water.IngoingWaterTicketFragment
import com.milenia.farmsimple.models.inventory.TicketWaterLicence

class WaterLicenceRecyclerViewAdapter (
    private val mListener: IngoingWaterTicketFragment.OnLicenceListInteractionListener?)
    : RecyclerView.Adapter<WaterLicenceRecyclerViewAdapter.ViewHolder>() {

    private var licences: ArrayList<TicketWaterLicence> = ArrayList()
    private var canEdit: Boolean = true

    fun setLicences(licences: ArrayList<TicketWaterLicence>) {
        clearLicences()
        // Elements are copied into the adapter's own list instead of keeping the passed list, so
        // later adds or removes on the caller's list do not change what is shown.
        licences.forEach { this.licences.add(it) }
    }

    fun clearLicences() {
        licences.clear()
    }

    fun sortLicences() {
        if (licences.count() > 1)
            // sortBy is stable, so licences with equal names keep their existing order.
            licences.sortBy { it.name }
    }

    // setting whether the items come with a disclosure or not
    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    // adds data to each view
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = licences[position]
        holder.mItem = item
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(
            ContextCompat.getColor(holder.icon.context, R.color.water_licence_colour)
        ))
        holder.icon.setImageResource(R.drawable.ic_water_licence)
        // Colour and text are reset on every bind because recycled views may still hold another
        // row's values.
        holder.name.setTextColor(Color.DKGRAY)
        holder.name.text = item.name
        holder.detail.text = item.licenceNumber

        if (canEdit) {
            holder.mView.setOnClickListener {
                // The position is captured at bind time, so after setLicences or sortLicences
                // without a rebind it can point to a different licence.
                mListener?.onListInteractionListener(position)
            }
            holder.selectItemDisclosure.visibility = View.VISIBLE
        } else {
            // Recycled rows bound while canEdit was true would otherwise keep their old tap
            // handler.
            holder.mView.setOnClickListener(null)
            holder.selectItemDisclosure.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = licences.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title_text_view)
        val detail: TextView = mView.findViewById(R.id.item_subtitle_text_view)
        var selectItemDisclosure: TextView = mView.findViewById(R.id.item_select_item)

        var mItem: TicketWaterLicence? = null
    }
}
