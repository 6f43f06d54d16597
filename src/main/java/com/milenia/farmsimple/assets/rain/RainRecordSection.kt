/*
 * Supplies one titled section of rain records to a sectioned RecyclerView adapter, drawing rows
 * with RainRecordViewHolder and the header with HeaderViewHolder. A caller sets the title, date
 * and gauges through setSection, which also empties itemList, and then fills itemList. The row
 * count and the binding both read that list. Each bound row looks up its gauge name in rainGauges
 * and passes taps to the optional listener.
 */
package com.milenia.farmsimple.assets.rain

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.models.assets.RainGauge
import com.milenia.farmsimple.models.assets.RainRecord
import com.milenia.farmsimple.utils.GeneralHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class RainRecordSection(private val mListener: RainActivity.OnListInteractionListener?) : StatelessSection(
    SectionParameters.Builder(R.layout.item_icon_twoline) //Layout of the CHILD items
        .headerResourceId(R.layout.section_layout) //Layout of the section header
        .build()) {

    /**
     * Stored by setSection; nothing in this class reads it.
     */
    var date: Double = 0.0
    var title: String = ""
    /**
     * Lookup table for the gauge names shown on rows, matched to records by id.
     */
    var rainGauges: ArrayList<RainGauge> = arrayListOf()
    var itemList: ArrayList<RainRecord> = arrayListOf()

    /**
     * Replaces the header data and empties itemList, so records have to be added after this call
     * or the section shows no rows.
     */
    fun setSection(title: String, date: Double, rainGauges: ArrayList<RainGauge>) {
        this.title = title
        this.date = date
        this.rainGauges = rainGauges

        itemList.clear()
    }

    override fun getContentItemsTotal(): Int {
        return itemList.size //Size of the list of items under one section
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return RainRecordViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as RainRecordViewHolder
        val record = itemList[position]

        itemHolder.mItem = record

        ImageViewCompat.setImageTintList(
            itemHolder.mIcon,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    itemHolder.mIcon.context,
                    R.color.rain_record_colour
                )
            )
        )
        itemHolder.mIcon.setImageResource(record.rainAmountIcon())

        // Uses plain let rather than ?.let, so the block also runs when no gauge has the record's
        // gauge ID or the gauge's name is null. That case and an empty name both show the unknown
        // string.
        rainGauges.firstOrNull { (it.id == record.gaugeID) }?.name.let {
            if (!it.isNullOrEmpty()) {
                itemHolder.mGaugeName.text = it
            } else {
                itemHolder.mGaugeName.text =
                    itemHolder.mGaugeName.context.getString(R.string.unknown)
            }
        }

        // The text is built in code rather than taken from a resource, which is why SetTextI18n is
        // suppressed on this method.
        itemHolder.mAmount.text = "Amount: ${GeneralHelper.Factory.doubleToString(
            record.rainAmount(), 2
        )} ${record.rainUnitsString()}"

        // A new listener is set on every bind, so a recycled row reports the record it shows now
        // and not an earlier one.
        itemHolder.itemView.setOnClickListener {
            mListener?.onListInteractionListener(record)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view) //Header ViewHolder
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The header shows only the title given to setSection.
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.headerTitle.text = title
    }


}
