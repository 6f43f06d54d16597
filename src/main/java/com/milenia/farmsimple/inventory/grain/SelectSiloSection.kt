/*
 * Shows a list of silos as one titled block of a sectioned RecyclerView, where each row lets the
 * user pick a single silo with a checkbox. Each row shows the silo name and a detail line: the
 * resolved cultivar name, or else the silo's own contents text, or else a fixed placeholder. A box
 * is ticked when the silo's id equals selectedId, and a tap reports either that id or an empty
 * string to the listener. The section never changes selectedId itself, so the caller must update
 * it and rebind for the ticks to move, and must refill itemList after setSection.
 */
package com.milenia.farmsimple.inventory.grain

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Cultivars
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.ArrayList

class SelectSiloSection(listener: OnSiloSelectedListener? = null): StatelessSection(
    SectionParameters.Builder(R.layout.item_icon_twoline_checkbox)
        .headerResourceId(R.layout.section_layout)
        .build()){

    var title = ""
    var itemList = ArrayList<Silo>()
    var selectedId = ""
    private var listener: OnSiloSelectedListener? = null
    /**
     * This is the cultivar list that getSiloCultivar searches when it resolves each silo's
     * cultivar while a row is bound.
     */
    private var cultivars = Cultivars(false, true)

    init {
        this.listener = listener
    }

    /**
     * This clears the items but adds none, so calling it after itemList has been filled would
     * empty the section.
     */
    fun setSection(title: String, selectedId: String){
        this.title = title
        itemList.clear()
        this.selectedId = selectedId
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return SiloViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as SiloViewHolder

        ImageViewCompat.setImageTintList(itemHolder.icon, ColorStateList.valueOf(
            ContextCompat.getColor(itemHolder.icon.context, R.color.silo_colour)));
        itemHolder.icon.setImageResource(R.drawable.ic_silos)

        val siloSelected = itemList[position]
        itemHolder.name.text = siloSelected.name
        // The detail line falls back in this order: cultivar name, then silo contents, then
        // "Cultivar not specified". A null cultivar goes to the contents branch, while a found
        // cultivar with a blank name goes straight to the placeholder.
        val cultivar = GeneralHelper.getSiloCultivar(siloSelected, cultivars.items)
        if (cultivar != null){
            if (cultivar.name.isNotEmpty()){
                itemHolder.details.text = cultivar.name
            }
            else{
                itemHolder.details.text = "Cultivar not specified"
            }
        }
        else{
            if (siloSelected.contents.isNotEmpty()){
                itemHolder.details.text = siloSelected.contents
            }
            else{
                itemHolder.details.text = "Cultivar not specified"
            }
        }

        // Recycled holders keep their old check state, so it is reset on every bind from the
        // current selectedId.
        itemHolder.checkBox.isChecked = isSiloSelected(siloSelected)
        itemHolder.checkBox.visibility = View.VISIBLE
        // The click listener runs after the checkbox has already toggled, so isChecked is the new
        // state: checking reports the silo id, and unchecking reports "" to mean no silo.
        itemHolder.checkBox.setOnClickListener {
            if (itemHolder.checkBox.isChecked){
                listener?.onSiloSelected(siloSelected.id)
            }
            else {
                listener?.onSiloSelected("")
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }

    /**
     * This is an exact, case-sensitive string match against the id supplied through setSection or
     * assigned to selectedId.
     */
    private fun isSiloSelected(siloSelected: Silo): Boolean {
        if (siloSelected.id == selectedId){
            return true
        }
        return false
    }

    interface OnSiloSelectedListener {
        fun onSiloSelected(siloId: String)
    }

}
