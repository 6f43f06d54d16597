/*
 * Shows one farm's paddocks as a titled section of a sectioned RecyclerView, each row with an
 * icon, name, rounded size and a checkbox, and records ticked paddocks in sprayFarms as
 * SprayLogFarm entries holding ActivityPaddock copies. setSection sets the title, farm and
 * selectedId and empties itemList, which callers then fill. Each bind takes the checkbox state
 * from sprayFarms rather than from the row, so ticks survive view recycling. Ticking a box adds
 * the paddock under the entry whose id matches farm, creating that entry if needed, and unticking
 * removes it again, so farm must be set before any row is tapped.
 */
package com.milenia.farmsimple.assets.farms

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import kotlin.math.roundToInt

class PaddockSection: StatelessSection(
        SectionParameters.Builder(R.layout.item_icon_twoline_checkbox)
                .headerResourceId(R.layout.section_layout)
                .build()) {

    /**
     * Farm whose id keys this section's entry in sprayFarms; the click listener dereferences it
     * with !!, so a tap throws unless it is non-null.
     */
    var farm: Farm? = null
    var title : String = ""
    var itemList : ArrayList<Paddock> = arrayListOf<Paddock>()
    /**
     * Per-row checked flags indexed like itemList; onBindItemViewHolder writes into it by
     * position, so it needs at least as many elements as itemList.
     */
    var selectedPaddocks : ArrayList<Boolean> = arrayListOf<Boolean>()
    var selectedId : String = ""
    /**
     * Selection result, one SprayLogFarm per farm id listing the chosen paddocks; binding reads
     * it, so paddocks already in it show as ticked.
     */
    var sprayFarms : ArrayList<SprayLogFarm> = arrayListOf<SprayLogFarm>()

    fun setSection(title: String,
                   farm: Farm?,
                   selectedId: String){
        this.title = title
        // Only itemList is cleared here; sprayFarms and selectedPaddocks keep their contents
        // across calls.
        itemList.clear()
        this.selectedId = selectedId
        this.farm = farm
    }

// **********************************************************************************************
// ViewHolder
// **********************************************************************************************

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PaddockViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as PaddockViewHolder

        ImageViewCompat.setImageTintList(itemHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.icon.context, R.color.paddock_colour)))
        itemHolder.icon.setImageResource(R.drawable.ic_paddocks)

        val paddock = itemList[position]

        // Recomputed on every bind because views are recycled: a row scrolled back into view takes
        // its tick from sprayFarms, not from whatever the reused checkbox last showed.
        selectedPaddocks[position] = isPaddockSelected(paddock)

        itemHolder.name.text = paddock.name

        // Size converted to the user's paddock units and rounded to a whole number, so 12.6 shows
        // as 13.
        itemHolder.details.text = "${paddock.convert(GeneralHelper.general.paddockUnits()).roundToInt()} ${GeneralHelper.general.paddockUnits()}"

        itemHolder.checkBox.isChecked = selectedPaddocks[position]
        itemHolder.checkBox.visibility = View.VISIBLE

        // The CheckBox has already toggled itself when its click listener runs, so isChecked here
        // is the new state.
        itemHolder.checkBox.setOnClickListener {
            if (itemHolder.checkBox.isChecked) {

                var sprayFarm = SprayLogFarm()
                var checkedFarm = false
                for (firm in sprayFarms){
                    // Only the first entry whose id matches farm is used; the break below stops
                    // the scan there.
                    if (firm.id == farm!!.id){
                        sprayFarm = firm
                        checkedFarm = true
                        var checkedPaddock = false
                        for (activityPaddock in sprayFarm.paddocks) {
                            if (activityPaddock.id == paddock.id) {
                                checkedPaddock = true
                                break
                            }
                        }
                        // Add it only if not already in the list
                        if (!checkedPaddock) {
                            val activityPaddock = ActivityPaddock()
                            activityPaddock.id = paddock.id
                            activityPaddock.name = paddock.name
                            activityPaddock.farmName = farm!!.name
                            activityPaddock.cultivarName = paddock.getCultivarName()
                            activityPaddock.cultivarId = paddock.cultivarId
                            activityPaddock.actualArea = paddock.size
                            activityPaddock.actualUnits = paddock.units
                            activityPaddock.rotation = paddock.rotation
                            activityPaddock.year = paddock.year
                            sprayFarm.paddocks.add(activityPaddock)
                        }
                        break
                    }
                }
                // No entry for this farm yet, so the fresh SprayLogFarm created above gets the
                // paddock and the farm id and is appended.
                if (!checkedFarm){
                    val activityPaddock = ActivityPaddock()
                    activityPaddock.id = paddock.id
                    activityPaddock.name = paddock.name
                    activityPaddock.farmName = farm!!.name
                    activityPaddock.cultivarName = paddock.getCultivarName()
                    activityPaddock.cultivarId = paddock.cultivarId
                    activityPaddock.actualArea = paddock.size
                    activityPaddock.actualUnits = paddock.units
                    activityPaddock.rotation = paddock.rotation
                    activityPaddock.year = paddock.year
                    sprayFarm.paddocks.add(activityPaddock)
                    sprayFarm.id = farm!!.id
                    sprayFarms.add(sprayFarm)
                }
            }

            else {
                // Unticking removes the paddock from every matching farm entry but leaves the
                // entry itself in sprayFarms, even when its paddock list ends up empty.
                for (firm in sprayFarms) {
                    if (firm.id == farm!!.id) {
                        var i = 0
                        for (activityPaddock in firm.paddocks) {
                            if (activityPaddock.id == paddock.id) {
                                // The break right after removeAt matters, because continuing the
                                // for-each over the modified ArrayList would throw
                                // ConcurrentModificationException.
                                firm.paddocks.removeAt(i)
                                break
                            }
                            i++
                        }
                    }
                }
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val titleHolder = holder as HeaderViewHolder
        titleHolder.headerTitle.text = title
    }

    /**
     * Linear search across all farm entries by paddock id, so a matching id under any farm entry
     * counts as selected.
     */
    private fun isPaddockSelected(p: Paddock): Boolean {
        var selected = false

        for (farm in sprayFarms) {
            for (paddock in farm.paddocks)
                if (paddock.id == p.id)
                    return true
        }

        return selected
    }
}
