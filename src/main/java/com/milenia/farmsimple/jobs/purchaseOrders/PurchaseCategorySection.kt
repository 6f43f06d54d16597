/*
 * One section of a sectioned RecyclerView that lists purchase-category choices under a header
 * showing title. Each row shows a tinted icon for its type, a name, details and a checkbox that is
 * ticked when the row's id equals selectedId. Tapping a checkbox reports the choice to the
 * listener. Callers must call setSection first and then fill itemList, because setSection empties
 * the list.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder
import com.milenia.farmsimple.jobs.jobs.JobCategoryViewHolder
import com.milenia.farmsimple.models.jobs.PurchaseCategory
import com.milenia.farmsimple.models.jobs.PurchaseCategorySelector
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class PurchaseCategorySection(
        private val listener: PurchaseItemCategoryDialogFragment.OnFragmentInteractionListener)
    : StatelessSection(SectionParameters.Builder(R.layout.item_select_job_category)
                .headerResourceId(R.layout.section_layout)
                .build()) {
    var title = ""
    var itemList = ArrayList<PurchaseCategorySelector>()
    var selectedId = ""

    /**
     * Section builder for the Purchase Category Dialog
     * @param title Title of the section
     */
    fun setSection(title: String, selectedId: String) {
        this.title = title
        // The list is emptied here, so items must be added after this call or the section shows no
        // rows.
        this.itemList.clear()
        this.selectedId = selectedId
    }

    //** Item Adapter
    override fun getContentItemsTotal(): Int = itemList.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return JobCategoryViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as JobCategoryViewHolder
        val item = itemList[position]

        // The tint colour and the image both come from the item's category type, so every row of
        // the same type looks the same.
        ImageViewCompat.setImageTintList(itemHolder.image, ColorStateList.valueOf(ContextCompat.getColor(itemHolder.image.context,
                item.type.colour())))
        itemHolder.image.setImageResource(item.type.image())
        itemHolder.name.text = item.name
        itemHolder.details.text = item.details
        // Rows are recycled, so the checked state is set on every bind and an old row's state
        // never carries over.
        itemHolder.checkBox.isChecked = selectedId == item.id

        // This handler only notifies the listener. It does not change selectedId, so the ticks on
        // other rows change only if the section is rebound.
        itemHolder.checkBox.setOnClickListener {
            when(item.type) {
                // None always reports an empty id and name, whatever the row holds.
                PurchaseCategory.None -> listener.onFragmentInteraction(PurchaseCategory.None, "", "")
                PurchaseCategory.Equipment -> listener
                        .onFragmentInteraction(PurchaseCategory.Equipment, item.id, item.name)
                PurchaseCategory.Livestock -> listener
                        .onFragmentInteraction(PurchaseCategory.Livestock, item.id, item.name)
                PurchaseCategory.Cultivar -> listener
                        .onFragmentInteraction(PurchaseCategory.Cultivar, item.id, item.name)
                else -> {}
            }
        }
    }

    //** Header Adapter
    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The header holder is assumed non-null, and `!!` throws if it is null.
        val headerHolder = holder as HeaderViewHolder?

        headerHolder!!.headerTitle.text = title
    }
}
