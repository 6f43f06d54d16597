/*
 * Renders one row per JobCategoryLink by finding the item that the link's id points to and filling
 * a fixed row layout from it. A single category type, set for the whole adapter, picks where that
 * item is looked up: the equipment list, the livestock list, or the paddocks, fuel tanks or silos
 * nested inside each farm. Callers set the type, the links and the lookup lists through the
 * setters before binding. None of the setters or clearItems notify the RecyclerView of changes.
 * Only the links set the row count; the lookup lists only supply a row's content, so a link with
 * no match still takes up an empty row.
 */
package com.milenia.farmsimple.jobs.jobs

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.jobs.JobCategoryLink
import com.milenia.farmsimple.models.jobs.JobCategoryType

class JobCategoryDetailRecyclerViewAdapter :
        RecyclerView.Adapter<JobCategoryDetailRecyclerViewAdapter.ViewHolder>() {

    // ********** Properties **********
    private var categoryType: JobCategoryType = JobCategoryType.None
    /**
     * Only this list sets getItemCount. Each link's id is matched against the id of an item in the
     * lookup list for the current categoryType.
     */
    private var categoryLinks: ArrayList<JobCategoryLink> = arrayListOf()

    /**
     * Searched directly when categoryType is Equipment.
     */
    private var equipment: ArrayList<Equipment> = arrayListOf()
    /**
     * Used for the Paddock, FuelTank and Silo types, which search the matching nested list of each
     * farm in order.
     */
    private var farms: ArrayList<Farm> = arrayListOf()
    /**
     * Searched directly when categoryType is Livestock.
     */
    private var livestock: ArrayList<Livestock> = arrayListOf()


    // ********** Functions **********
    fun setCategoryType(categoryType: JobCategoryType) {
        this.categoryType = categoryType
    }

    fun setLinks(links: ArrayList<JobCategoryLink>) {
        // Keeps a reference to the caller's list rather than a copy, so the caller's later changes
        // show up here. clearItems also empties the caller's list.
        this.categoryLinks = links
    }

    fun setEquipment(equip: ArrayList<Equipment>) {
        this.equipment = equip
    }

    fun setFarms(f: ArrayList<Farm>) {
        this.farms = f
    }

    fun setLivestock(l: ArrayList<Livestock>) {
        this.livestock = l
    }

    /**
     * Empties the current list objects in place, which also empties any list a caller passed to a
     * setter. categoryType is left unchanged.
     */
    fun clearItems() {
        this.categoryLinks.clear()
        this.equipment.clear()
        this.farms.clear()
        this.livestock.clear()
    }

    /**
     * Returns null for a position at or past the end of categoryLinks. onBindViewHolder then
     * leaves the row empty.
     */
    private fun getLink(position: Int) : JobCategoryLink? {
        // Guards against a position outside the link list. This keeps the lookup from throwing if
        // the list shrinks between the count and the bind.
        return if (position < this.categoryLinks.size) {
            this.categoryLinks[position]
        } else
            null
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only so the layout's params resolve against it.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_job_category_detail, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val categoryLink = getLink(position)

        // The row is cleared first, so a link whose item is no longer in the lookup lists shows
        // an empty row rather than a recycled holder's old item.
        holder.icon.setImageDrawable(null)
        holder.title.text = ""
        holder.line1Title.text = ""
        holder.line1Detail.text = ""
        holder.line2Title.text = ""
        holder.line2Detail.text = ""
        holder.line3Layout.visibility = View.GONE
        holder.line4Layout.visibility = View.GONE

        // With a null link the row keeps the cleared state set above.
        if (categoryLink != null)

            when (this.categoryType) {

                // Equipment rows fill all four lines, with "Not specified" or "None" standing in
                // for missing values.
                JobCategoryType.Equipment -> {

                    // The first equipment item with a matching id wins. If nothing matches, the
                    // row stays empty.
                    val selectedEquip = this.equipment.firstOrNull {it.id == categoryLink.id}

                    if (selectedEquip != null) {

                        // The tint is set from a per-category colour resource. The icon itself
                        // comes from the equipment's type, so rows of the same category share a
                        // colour but can differ in shape.
                        ImageViewCompat.setImageTintList(holder.icon,
                                ColorStateList.valueOf(ContextCompat
                                        .getColor(holder.icon.context,
                                                R.color.equipment_colour)))
                        holder.icon.setImageResource(selectedEquip.equipmentType().icon())

                        // Converts 25 dp to pixels. At density 2.0 this gives 50 px. At density
                        // 1.5 it gives 37.5, and toInt truncates that to 37 px.
                        val dps = 25 * holder.icon.context.resources.displayMetrics.density

                        holder.icon.layoutParams.height = dps.toInt()
                        holder.icon.layoutParams.width = dps.toInt()

                        holder.title.text = selectedEquip.description()

                        holder.line1Title.text = "YEAR"
                        // A year of 0 or below counts as unset.
                        if (selectedEquip.year > 0)
                            holder.line1Detail.text = selectedEquip.year.toString()
                        else
                            holder.line1Detail.text = "Not specified"

                        holder.line2Title.text = "SERIAL NO."
                        if (selectedEquip.serial.isNotEmpty())
                            holder.line2Detail.text = selectedEquip.serial
                        else
                            holder.line2Detail.text = "Not specified"

                        holder.line3Layout.visibility = View.VISIBLE
                        holder.line3Title.text = "TYPE"
                        if (selectedEquip.type.isNotEmpty())
                            holder.line3Detail.text = selectedEquip.type
                        else
                            holder.line3Detail.text = "Not specified"

                        holder.line4Layout.visibility = View.VISIBLE
                        holder.line4Title.text = "NOTES"
                        if (selectedEquip.notes.isNotEmpty())
                            holder.line4Detail.text = selectedEquip.notes
                        else
                            holder.line4Detail.text = "None"
                    }

                }

                JobCategoryType.Paddock -> {

                    for (farm in this.farms) {

                        val selectedPaddock = farm.paddocks
                                .firstOrNull {it.id == categoryLink.id}

                        if (selectedPaddock != null) {

                            ImageViewCompat.setImageTintList(holder.icon,
                                    ColorStateList.valueOf(ContextCompat
                                            .getColor(holder.icon.context,
                                                    R.color.paddock_colour)))
                            holder.icon.setImageResource(R.drawable.ic_paddocks)

                            val dps = 25 * holder.icon.context.resources.displayMetrics.density

                            holder.icon.layoutParams.height = dps.toInt()
                            holder.icon.layoutParams.width = dps.toInt()

                            holder.title.text = selectedPaddock.name

                            holder.line1Title.text = "FARM"
                            if (farm.name.isNotEmpty())
                                holder.line1Detail.text = farm.name
                            else
                                holder.line1Detail.text = "Not specified"

                            holder.line2Title.text = "CULTIVAR"
                            holder.line2Detail.text = selectedPaddock.getCultivarName()

                            holder.line3Layout.visibility = View.VISIBLE
                            holder.line3Title.text = "SIZE"
                            holder.line3Detail.text = selectedPaddock.getSize()

                            // Paddock rows use only three lines.
                            holder.line4Layout.visibility = View.GONE

                            break

                        }

                    }

                }

                JobCategoryType.FuelTank -> {

                    // Uses the same first-farm-wins search as paddocks, but over each farm's fuel
                    // tanks.
                    for (farm in this.farms) {

                        val selectedTank = farm.fuelTanks
                                .firstOrNull {it.id == categoryLink.id}

                        if (selectedTank != null) {

                            ImageViewCompat.setImageTintList(holder.icon,
                                    ColorStateList.valueOf(ContextCompat
                                            .getColor(holder.icon.context,
                                                    R.color.fuel_colour)))
                            holder.icon.setImageResource(R.drawable.ic_fuel_drum)

                            val dps = 25 * holder.icon.context.resources.displayMetrics.density

                            holder.icon.layoutParams.height = dps.toInt()
                            holder.icon.layoutParams.width = dps.toInt()

                            holder.title.text = selectedTank.name

                            holder.line1Title.text = "FARM"
                            if (farm.name.isNotEmpty())
                                holder.line1Detail.text = farm.name
                            else
                                holder.line1Detail.text = "Not specified"

                            holder.line2Title.text = "FUEL TYPE"
                            holder.line2Detail.text = selectedTank.type().string()

                            holder.line3Layout.visibility = View.VISIBLE
                            holder.line3Title.text = "CAPACITY"
                            holder.line3Detail.text = selectedTank.capacityString()

                            // Fuel tank rows use only three lines.
                            holder.line4Layout.visibility = View.GONE

                            break

                        }

                    }

                }

                JobCategoryType.Silo -> {

                    for (farm in this.farms) {

                        val selectedSilo = farm.silos
                                .firstOrNull {it.id == categoryLink.id}

                        if (selectedSilo != null) {

                            ImageViewCompat.setImageTintList(holder.icon,
                                    ColorStateList.valueOf(ContextCompat
                                            .getColor(holder.icon.context,
                                                    R.color.silo_colour)))
                            holder.icon.setImageResource(R.drawable.ic_silos)

                            val dps = 25 * holder.icon.context.resources.displayMetrics.density

                            holder.icon.layoutParams.height = dps.toInt()
                            holder.icon.layoutParams.width = dps.toInt()

                            holder.title.text = selectedSilo.name

                            holder.line1Title.text = "FARM"
                            if (farm.name.isNotEmpty())
                                holder.line1Detail.text = farm.name
                            else
                                holder.line1Detail.text = "Not specified"

                            holder.line2Title.text = "CULTIVAR"
                            holder.line2Detail.text = selectedSilo.getCultivarName()

                            holder.line3Layout.visibility = View.VISIBLE
                            holder.line3Title.text = "CAPACITY"
                            holder.line3Detail.text = selectedSilo.capacityString()

                            holder.line4Layout.visibility = View.VISIBLE
                            holder.line4Title.text = "NOTES"
                            if (selectedSilo.notes.isNotEmpty())
                                holder.line4Detail.text = selectedSilo.notes
                            else
                                holder.line4Detail.text = "None"

                            break

                        }

                    }

                }

                // Livestock is looked up in its own top-level list rather than through the farms,
                // so the row shows no farm name.
                JobCategoryType.Livestock -> {

                    val selectedLivestock = this.livestock
                            .firstOrNull {it.id == categoryLink.id}

                    if (selectedLivestock != null) {

                        ImageViewCompat.setImageTintList(holder.icon,
                            ColorStateList.valueOf(ContextCompat
                                    .getColor(holder.icon.context,
                                            R.color.livestock_colour)))
                        // The icon comes from the livestock's typeIcon(), while the tint is shared
                        // by all livestock rows.
                        holder.icon.setImageResource(selectedLivestock.typeIcon().icon())

                        val dps = 25 * holder.icon.context.resources.displayMetrics.density

                        holder.icon.layoutParams.height = dps.toInt()
                        holder.icon.layoutParams.width = dps.toInt()

                        holder.title.text = selectedLivestock.name

                        holder.line1Title.text = "TYPE"
                        if (selectedLivestock.type.isNotEmpty())
                            holder.line1Detail.text = selectedLivestock.type
                        else
                            holder.line1Detail.text = "Not specified"

                        holder.line2Title.text = "NUMBER"
                        // A count of 0 or below shows "Not specified" rather than "0".
                        if (selectedLivestock.number > 0)
                            holder.line2Detail.text = selectedLivestock.number.toString()
                        else
                            holder.line2Detail.text = "Not specified"

                        holder.line3Layout.visibility = View.VISIBLE
                        holder.line3Title.text = "NOTES"
                        if (selectedLivestock.notes.isNotEmpty())
                            holder.line3Detail.text = selectedLivestock.notes
                        else
                            holder.line3Detail.text = "None"

                        holder.line4Layout.visibility = View.GONE

                    }

                }

                else -> {

                }

            }

    }

    override fun getItemCount(): Int {
        // Counts links even when no matching item exists, so unmatched links appear as blank rows.
        return this.categoryLinks.size
    }

    /**
     * Looks up each child view once, when the holder is created, so binds reuse the references.
     * The field names must match the ids in item_job_category_detail.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        /**
         * itemView is the same view as mView, because RecyclerView.ViewHolder stores the view
         * passed to its constructor.
         */
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_title)
            val line1Title: TextView = mView.findViewById(R.id.item_line_1_title)
            val line1Detail: TextView = mView.findViewById(R.id.item_line_1_detail)
            val line2Title: TextView = mView.findViewById(R.id.item_line_2_title)
            val line2Detail: TextView = mView.findViewById(R.id.item_line_2_detail)
            val line3Layout: LinearLayout = mView.findViewById(R.id.item_line_3_layout)
            val line3Title: TextView = mView.findViewById(R.id.item_line_3_title)
            val line3Detail: TextView = mView.findViewById(R.id.item_line_3_detail)
            val line4Layout: LinearLayout = mView.findViewById(R.id.item_line_4_layout)
            val line4Title: TextView = mView.findViewById(R.id.item_line_4_title)
            val line4Detail: TextView = mView.findViewById(R.id.item_line_4_detail)

    }



}
