/*
 * Binds one letter group of equipment rows for the sectioned adapter, with a header showing the
 * section title. EquipmentActivity creates one section per first brand letter, names it through
 * setSection and fills itemList. Each bound row shows a tinted type icon, a description that is
 * greyed and suffixed when archived, and a type line, and it forwards taps to the shared listener.
 */
package com.milenia.farmsimple.assets.equipment

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.EquipmentType

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class EquipmentSection(private val mListener: EquipmentActivity.OnListInteractionListener?) : StatelessSection(SectionParameters.Builder(R.layout.item_icon_twoline).headerResourceId(R.layout.section_layout).build()) {

    var title = ""
    var itemList = ArrayList<Equipment>()

    /**
     * Also empties itemList, so call it before adding items.
     */
    fun setSection(title: String) {
        this.title = title
        itemList.clear()
    }

    override fun getContentItemsTotal(): Int = itemList.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = EquipmentViewHolder(view)

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder: EquipmentViewHolder = holder as EquipmentViewHolder
        val equipment = itemList[position]
        itemHolder.item = equipment
        ImageViewCompat.setImageTintList(itemHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.icon.context, R.color.equipment_colour)))
        itemHolder.icon.setImageResource(equipment.equipmentType().icon())
        if (equipment.archived) {
            itemHolder.description.text = "${equipment.description()} (archived)"
            itemHolder.description.setTextColor(Color.GRAY)
        } else {
            itemHolder.description.text = equipment.description()
            itemHolder.description.setTextColor(Color.BLACK)
        }
        // Non-General types show the type name plus the free-text type; for example, a name
        // "Vehicle" with type "Utility" gives "Vehicle; Utility". General shows only the free
        // text, or "Type Unknown" when it is empty.
        if (equipment.equipmentType != EquipmentType.General.ordinal) {
            var description = equipment.equipmentType().string()
            if (equipment.type.isNotEmpty()) {
                description += "; " + equipment.type
            }
            itemHolder.type.text = description
        } else
        itemHolder.type.text = equipment.type.ifEmpty { "Type Unknown" }
        // The click handler captures this row's Equipment, and each rebind replaces it with the
        // newly bound item.
        itemHolder.itemView.setOnClickListener { mListener!!.onListInteractionListener(equipment) }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder
        headerHolder.headerTitle.text = title
    }
}
