/*
 * Lists paddocks in a plain RecyclerView, each row showing a tinted icon, display name and a
 * details line built from cultivar, varieties and size, and passes a tapped paddock to mListener.
 * The adapter owns a private list kept sorted by Paddock's natural order on add and update. None
 * of the State methods notifies the adapter, so the owner must refresh it after each change.
 */
package com.milenia.farmsimple.assets.farms

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.utils.GeneralHelper
import kotlin.math.floor

class PaddocksRecyclerViewAdapter(
        private val mListener: FarmActivity.OnPaddockListInteractionListener?
) : RecyclerView.Adapter<PaddocksRecyclerViewAdapter.ViewHolder>() {

    private var paddocks : ArrayList<Paddock> = arrayListOf<Paddock>()

// **********************************************************************************************
// State
// **********************************************************************************************

    fun paddocksCount(): Int {
        return paddocks.count()
    }

    /**
     * Re-sorts the whole list after each add, so positions of existing rows can shift; Paddock
     * must be Comparable for sort() to compile.
     */
    fun addPaddock(paddock: Paddock) {
        paddocks.add(paddock)
        paddocks.sort()
    }

    /**
     * Matches by id, replaces the element and re-sorts, since the new data may change its order;
     * an unknown id leaves the list unchanged.
     */
    fun updatePaddock(paddock: Paddock) {
        val i = paddocks.indexOfFirst { it.id == paddock.id }
        if (i > -1) {
            paddocks[i] = paddock
            paddocks.sort()
        }
    }

    fun removePaddock(paddock: Paddock) {
        // Removal keeps the remaining elements in order, so no re-sort is needed.
        val i = paddocks.indexOfFirst { it.id == paddock.id }
        if (i > -1)
            paddocks.removeAt(i)
    }

    /**
     * Returns null for positions at or past the end rather than throwing.
     */
    fun getPaddock(position: Int): Paddock? {
        return if (position < paddocks.count()) paddocks[position] else null
    }

    fun clearPaddocks() {
        paddocks.clear()
    }

// **********************************************************************************************
// ViewHolder
// **********************************************************************************************

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_twoline, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val paddock = paddocks[position]

        // Fill in view
        ImageViewCompat.setImageTintList(
                holder.icon,
                ColorStateList.valueOf(
                        ContextCompat.getColor(
                                holder.icon.context,
                                paddock.iconColour()
                        )
                )
        )
        holder.icon.setImageResource(R.drawable.ic_paddocks)

        holder.name.text = paddock.displayName()
        holder.name.setTextColor(ContextCompat.getColor(holder.name.context, paddock.textColour()))

        var detailsList = arrayListOf<String>()
        detailsList.add(paddock.getCultivarName())
        if (paddock.varieties.isNotEmpty())
            detailsList.add("(${paddock.varietyNames()})")

        val paddockSize = paddock.convert(GeneralHelper.general.paddockUnits())
        // Whole sizes print without decimals and others with one, so 12.0 gives "12 " and 12.34
        // gives "12.3 "; since %.1f rounds, 12.96 gives "13.0 ".
        val sizeText = if (paddockSize == floor(paddockSize)) {
            "${String.format("%.0f ", paddockSize) }${GeneralHelper.general.paddockUnits().string()}"
        } else
            "${String.format("%.1f ", paddockSize) }${GeneralHelper.general.paddockUnits().string()}"
        detailsList.add(sizeText)

        // Cultivar, "(varieties)" and size are joined with commas; the varieties part is left out
        // when the paddock has none.
        holder.details.text = detailsList.joinToString(", ")

        with(holder.mView) {
            this.setOnClickListener {
                // mListener is nullable but dereferenced with !!, so a tap throws unless a
                // listener was passed in.
                mListener!!.onListInteractionListener(paddock)
            }
        }
    }

    override fun getItemCount(): Int {
        return paddocks.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById<View>(R.id.item_name_text_view) as TextView
        val details: TextView = mView.findViewById<View>(R.id.item_details_text_view) as TextView
    }
}
