/*
 * A section for a sectioned RecyclerView adapter that shows a header with the section title and
 * one checkbox row per JobCategory. A row is checked when its id is in selectedIds. A tap on the
 * checkbox reports the category type, id and a display label to the listener. The section never
 * updates selectedIds itself. Paddock, fuel tank and silo labels are prefixed with the section's
 * farm name, so a farm must be set before those rows can be tapped.
 */
package com.milenia.farmsimple.jobs.jobs

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.jobs.JobCategory
import com.milenia.farmsimple.models.jobs.JobCategoryType

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

/**
 * The builder supplies the layouts that the library inflates for this section's rows and its
 * header.
 */
class JobCategorySection(private val listener: SelectJobCategoryFragment.OnFragmentInteractionListener) :
        StatelessSection(SectionParameters.Builder(R.layout.item_select_job_category)
                .headerResourceId(R.layout.section_layout)
                .build()) {

    /**
     * Read with !! in the click handler for Paddock, FuelTank and Silo rows, so tapping one of
     * those while this is null throws a NullPointerException.
     */
    private var farm: Farm? = null
    private var title: String = ""
    private var itemList: java.util.ArrayList<JobCategory> = arrayListOf()
    /**
     * Only read here, to set each checkbox's initial state. Clicks do not add or remove ids, so
     * the new state is up to the listener's owner.
     */
    private var selectedIds: java.util.ArrayList<String> = arrayListOf()

    fun getTitle() : String {
        return title
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun getItemList() : java.util.ArrayList<com.milenia.farmsimple.models.jobs.JobCategory> {
        return itemList
    }

    fun setItemList(itemList: java.util.ArrayList<com.milenia.farmsimple.models.jobs.JobCategory>) {
        this.itemList = itemList
    }

    fun getSelectedIds() : java.util.ArrayList<String> {
        return selectedIds
    }

    fun setSelectedIds(selectedIds: java.util.ArrayList<String>) {
        this.selectedIds = selectedIds
    }

    fun getFarm() : com.milenia.farmsimple.models.assets.Farm? {
        return farm
    }

    fun setFarm(farm: com.milenia.farmsimple.models.assets.Farm?) {
        this.farm = farm
    }

    /**
     * Clears the existing item list in place rather than replacing it, so the section starts
     * empty. Items must then be added through getItemList or setItemList.
     */
    fun setSection(title: String,
                   farm: com.milenia.farmsimple.models.assets.Farm?,
                   selectedIds: java.util.ArrayList<String>) {
        this.title = title
        this.itemList.clear()
        this.selectedIds = selectedIds
        this.farm = farm
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return JobCategoryViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val section = this

        // The cast holds because getItemViewHolder creates every item holder for this section.
        val itemHolder = holder as JobCategoryViewHolder
        val category = itemList[position]

        ImageViewCompat.setImageTintList(itemHolder.image, ColorStateList.valueOf(ContextCompat
                .getColor(itemHolder.image.context,
                        category.type.colour())))

        itemHolder.image.setImageResource(category.icon)

        itemHolder.name.text = category.name
        itemHolder.details.text = category.details

        // Sets the checkbox state on every bind, so a recycled holder does not keep the previous
        // row's tick.
        itemHolder.checkBox.isChecked = selectedIds.contains(category.id)

        // Setting a new listener on every bind replaces the old one, so a recycled checkbox
        // reports the category now bound to it.
        itemHolder.checkBox.setOnClickListener{

            when (category.type) {
                // None reports an empty id and label.
                JobCategoryType.None -> listener
                        .onFragmentInteraction(JobCategoryType.None, "", "")

                // Equipment and Livestock use the category's details as the label. The farm-based
                // types build "farm name : category name"; for example, farm "North" with paddock
                // "P1" gives "North : P1".
                JobCategoryType.Equipment -> listener
                        .onFragmentInteraction(JobCategoryType.Equipment, category.id,
                                category.details)

                JobCategoryType.Paddock -> listener
                        .onFragmentInteraction(JobCategoryType.Paddock, category.id,
                                section.farm!!.name + " : " +
                                        category.name)

                JobCategoryType.FuelTank -> listener
                        .onFragmentInteraction(JobCategoryType.FuelTank, category.id,
                                section.farm!!.name + " : " +
                                        category.name)

                JobCategoryType.Silo -> {
                    listener
                            .onFragmentInteraction(JobCategoryType.Silo, category.id,
                                    section.farm!!.name + " : " +
                                            category.name)
                }

                JobCategoryType.Livestock -> listener
                        .onFragmentInteraction(JobCategoryType.Livestock, category.id,
                                category.details)

                else -> {

                }

            }

        }

    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerHolder = holder as HeaderViewHolder
        // The header shows the title as it was when the header was last bound.
        headerHolder.headerTitle.text = title
    }

}
