/*
 * Keeps an in-memory list of WaterLicence objects and shows each one as a row with a tinted
 * licence icon, the licence name and its licence number. The caller edits the list through the
 * add, update, remove and clear methods, which match entries by id. None of these methods notifies
 * the RecyclerView, so the caller triggers redraws. Tapping a row passes that row's licence to the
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
import com.milenia.farmsimple.models.assets.WaterLicence

class WaterLicencesRecyclerViewAdapter(private val mListener: OtherAssetsActivity.OnWaterLicencesListInteractionListener?)
    : RecyclerView.Adapter<WaterLicencesRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list in display order; update and remove locate entries by id.
     */
    private val licences = arrayListOf<WaterLicence>()

    fun licencesCount(): Int {
        return licences.size
    }

    fun addLicence(licence: WaterLicence) {
        licences.add(licence)
    }

    fun updateLicence(licence: WaterLicence) {
        // A licence whose id is not in the list is ignored, not added; only the first matching
        // entry is replaced.
        val pos = licences.indexOfFirst { it.id == licence.id }

        if (pos > -1) {
            licences[pos] = licence
        }
    }

    fun removeLicence(licence: WaterLicence) {
        // Removes at most one entry: the first with the same id.
        val pos = licences.indexOfFirst { it.id == licence.id }

        if (pos > -1) {
            licences.removeAt(pos)
        }
    }

    fun getLicence(position: Int): WaterLicence? {
        // Returns null for positions at or beyond the end, e.g. position 2 when two licences are
        // held.
        return if (position < licences.size) {
            licences[position]
        } else {
            null
        }
    }

    fun clearLicences() {
        licences.clear()
    }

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

        // Tint and icon are set on each bind because holders are recycled between rows.
        with(img) {
            ImageViewCompat.setImageTintList(this,
                    ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.water_licence_colour)))

            this.setImageResource(R.drawable.ic_water_licence)
        }

        val licence = licences[position]
        holder.name.text = licence.name
        // The licence number is shown as-is, with no placeholder when it is empty.
        holder.details.text = licence.licenceNumber

        // The checkbox from the shared row layout is hidden for this list.
        holder.checkBox.visibility = View.GONE

        // The click hands over the licence captured at bind time.
        holder.mView.setOnClickListener {
            mListener!!.onWaterLicenceListInteractionListener(licence)
        }
    }

    override fun getItemCount(): Int = licences.size
}
