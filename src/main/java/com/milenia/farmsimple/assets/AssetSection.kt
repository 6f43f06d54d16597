/*
 * Presents one asset type as a section of the sectioned RecyclerView library. The section has a
 * header with the type's title and a single row with its tinted icon and one or two numbers.
 * Callers set the type and first number with setSection and the optional second number with
 * setSectionAsset2 before binding, since both bind methods read those fields. Tapping the row
 * reports the type's ordinal to the listener.
 */
package com.milenia.farmsimple.assets

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.HeaderViewHolder

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class AssetSection(private val mListener: AssetsActivity.OnListInteractionListener?) : StatelessSection(
        SectionParameters.Builder(R.layout.fragment_asset)
                .headerResourceId(R.layout.section_layout)
                .build()) {

    private var asset1Number: String = ""
    private var asset2Number: String = ""

    /**
     * Stays Farms until setSection is called.
     */
    var type: AssetType = AssetType.Farms

    fun setSection(number: String, type: AssetType) {
        this.asset1Number = number
        this.type = type
    }

    fun setSectionAsset2(number: String) {
        this.asset2Number = number
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return AssetItemViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = holder as AssetItemViewHolder

        ImageViewCompat.setImageTintList(item.image, ColorStateList.valueOf(ContextCompat.getColor(item.image.context, type.colour())))
        item.image.setImageResource(type.image())
        item.asset1Number.text = asset1Number
        // An empty second number hides its view. VISIBLE is set explicitly because a recycled
        // holder may have been hidden earlier.
        if (asset2Number.length > 0) {
            item.asset2Number.text = asset2Number
            item.asset2Number.visibility = View.VISIBLE
        } else {
            item.asset2Number.visibility = View.GONE
        }

        with(item.itemView) {
            setOnClickListener {
                // The ordinal follows AssetType's declaration order, so Equipment gives 4. The
                // listener must be non-null when the row is tapped.
                mListener!!.onListInteractionListener(type.ordinal)
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val header = holder as HeaderViewHolder?
        header!!.headerTitle.text = type.title()
    }

    /**
     * Each section always has exactly one item row beneath its header.
     */
    override fun getContentItemsTotal(): Int = 1
}
