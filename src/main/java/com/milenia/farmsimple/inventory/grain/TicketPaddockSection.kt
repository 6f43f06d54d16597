/*
 * Shows one farm's paddocks as a header and a row of checkboxes inside a sectioned RecyclerView,
 * so the user can choose the paddocks for a grain ticket. Each choice is written straight into
 * ticketFarms, a list of TicketFarm entries matched by farm id. Every bind recomputes the checkbox
 * from that list rather than trusting selectedPaddocks. The caller has to call setSection, then
 * fill itemList, give selectedPaddocks at least as many entries, and set ticketFarms and a
 * non-null farm before any row is bound or clicked.
 */
package com.milenia.farmsimple.inventory.grain

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.utils.GeneralHelper

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import kotlin.math.roundToInt

class TicketPaddockSection : StatelessSection {

    var title: String = String()

    /**
     * setSection clears this list but does not refill it, so rows appear only after the caller
     * adds paddocks.
     */
    var itemList: ArrayList<Paddock> = ArrayList()

    var selectedId: String

    var farm: Farm? = null
    /**
     * Indexed by row position and overwritten on each bind. It must hold at least itemList.size
     * entries, or the indexed assignment throws.
     */
    var selectedPaddocks: ArrayList<Boolean> = ArrayList()

    /**
     * When empty, no row is bolded. Otherwise, rows whose paddock cultivarId equals this value are
     * shown in bold.
     */
    var ticketCultivarId: String = ""

    /**
     * The selections of the ticket, which the checkbox listener changes in place by adding and
     * removing paddock ids.
     */
    var ticketFarms: ArrayList<TicketFarm> = ArrayList()

    var cultivars: ArrayList<Cultivar> = GeneralHelper.cultivars

    constructor() : super(
        SectionParameters.Builder(R.layout.item_icon_twoline_checkbox)
            .headerResourceId(R.layout.section_layout)
            .build()
    ) {
        this.selectedId = ""
    }

    fun setSection(title: String, farm: Farm?, selectedId: String, cultivarId: String) {
        this.title = title
        this.itemList.clear()
        this.selectedId = selectedId
        this.farm = farm
        ticketCultivarId = cultivarId
    }

    override fun getContentItemsTotal(): Int {

        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PaddockViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as PaddockViewHolder

        ImageViewCompat.setImageTintList(
            itemHolder.icon,
            ColorStateList.valueOf(
                ContextCompat.getColor(itemHolder.icon.context, R.color.paddock_colour)
            )
        )
        itemHolder.icon.setImageResource(R.drawable.ic_paddocks)

        val item = itemList[position]

        // Rebuilt from ticketFarms on every bind, so a recycled row shows the stored selection
        // rather than the state of whatever row it held before.
        selectedPaddocks[position] = isPaddockSelected(item)

        itemHolder.name.setText(item.name)

        // For example, a converted area of 12.6 with units U gives "13 U". roundToInt throws if
        // the conversion returns NaN.
        val size =
            item.convert(GeneralHelper.getGeneral().paddockUnits()).roundToInt().toString() + " " + GeneralHelper.getGeneral()
                .paddockUnits()

        // A paddock with no matching cultivar in the list is labelled Fallow.
        val cultivar = GeneralHelper.getPaddockCultivar(item, cultivars)
        val details = if (cultivar != null)
            cultivar.name + " (" + size + ")"
        else
            "Fallow (" + size + ")"

        // highlight paddocks growing the ticket's cultivar
        if (ticketCultivarId.isNotEmpty() && item.cultivarId == ticketCultivarId) {
            itemHolder.name.setTypeface(null, Typeface.BOLD)
            itemHolder.details.setTypeface(null, Typeface.BOLD)
        } else {
            // Recycled views keep the typeface of their previous row, so the normal style has to
            // be set back explicitly.
            itemHolder.name.setTypeface(null, Typeface.NORMAL)
            itemHolder.details.setTypeface(null, Typeface.NORMAL)
        }
        itemHolder.details.setText(details)

        itemHolder.checkBox.isChecked = selectedPaddocks[position]
        itemHolder.checkBox.visibility = View.VISIBLE
        // The listener is replaced on each bind, so it always refers to this row's item. When it
        // runs, isChecked already holds the new state.
        itemHolder.checkBox.setOnClickListener( View.OnClickListener {

            val checked = itemHolder.checkBox.isChecked
            if (checked) {

                var ticketFarm: TicketFarm
                var foundFarm = false
                // farm!! throws if the section was given no farm. The TicketFarm entry is matched
                // by the farm's id.
                var existingFarm = ticketFarms.find { ticketFarm -> ticketFarm.id == farm!!.id }

                ticketFarm = if (existingFarm != null) {
                    foundFarm = true
                    existingFarm
                } else
                    TicketFarm()

                var found = false

                // Scans the existing entry so that the same paddock id is not added twice.
                if (existingFarm != null) {

                    var idx = 0
                    for (s in existingFarm.paddocks) {
                        if (s == item.id) {
                            if (idx > -1) {
                                found = true
                                break
                            }
                        }
                        idx++
                    }
                }

                if (!found) {
                    ticketFarm.paddocks.add(item.id)
                }

                // A new entry takes the farm's id and is appended to the list. An existing entry
                // was changed in place, so it is not added again.
                if (!foundFarm) {
                    ticketFarm.id = farm!!.id

                    ticketFarms.add(ticketFarm)
                }

            } else {

                // If no entry exists for this farm, unchecking changes nothing. Otherwise only the
                // first occurrence of the paddock id is removed, and the entry stays in the list
                // even when its paddocks become empty.
                val ticketFarm = ticketFarms.find { ticketFarm -> ticketFarm.id == farm!!.id }
                if (ticketFarm != null) {

                    var idx = -1
                    var i = 0
                    for (s in ticketFarm.paddocks) {
                        if (s == item.id) {
                            idx = i
                            break
                        }
                        i++
                    }

                    if (idx > -1)
                        ticketFarm.paddocks.removeAt(idx)
                }
            }
        })
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * The cast and the !! throw if the adapter passes null or a holder of another type.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.setText(title)
    }

    /**
     * Searches the entries of every farm, not only this section's farm, so a paddock id listed
     * under any farm counts as selected.
     */
    private fun isPaddockSelected(item: Paddock): Boolean {
        for (f in ticketFarms) {
            for (s in f.paddocks) {
                if (s == item.id) {
                    return true
                }
            }
        }

        return false
    }
}
