/*
 * Holds barcode strings for a RecyclerView and shows each one as a row with a black-tinted barcode
 * icon and its text. A click on a row sends the barcode at that position to the listener. The list
 * is sorted in descending order after every add. None of the list methods notifies the adapter, so
 * callers must do that after adding, removing or clearing.
 */
package com.milenia.farmsimple.general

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

class BarcodesRecyclerViewAdapter(private val mListener: OnListInteractionListener?)
    : RecyclerView.Adapter<BarcodesRecyclerViewAdapter.ViewHolder>()
{
    private var barcodes: ArrayList<String> = ArrayList()

    fun addBarcode(barcode: String)
    {
        barcodes.add(barcode)
        // The comparison is character by character, so adding "A10" to ["B2","A2"] gives
        // ["B2","A2","A10"].
        barcodes.sortDescending()
    }

    fun removeBarcode(barcode: String)
    {
        // Only the first matching entry is removed, so any duplicates stay in the list.
        val index = barcodes.indexOfFirst { it == barcode }
        if (index > -1)
        {
            barcodes.removeAt(index)
        }
    }

    fun getBarcode(position: Int): String?
    {
        // Only positions at or beyond the size give null; a negative position is not checked.
        return if (position < barcodes.size)
        {
            barcodes[position]
        }
        else
        {
            null
        }
    }

    fun clearBarcodes()
    {
        barcodes.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_oneline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val barcode = barcodes[position]

        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.colourFsBlack)))
        holder.icon.setImageResource(R.drawable.ic_barcode)

        // An empty string shows a fixed placeholder label instead of blank text.
        if (barcode.isNotEmpty())
        {
            holder.name.text = barcode
        }
        else
        {
            holder.name.text = "Unknown barcode"
        }

        // The position is captured at bind time, so after the list shrinks the click can pass
        // null. The listener must be non-null when a row is clicked.
        holder.mView.setOnClickListener { mListener!!.onListInteraction(getBarcode(position)) }
    }

    override fun getItemCount() = barcodes.size

    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView)
    {
        val icon: ImageView = mView.findViewById(R.id.item_icon)    // item_icon_oneline_disclosure
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
    }

    interface OnListInteractionListener
    {
        fun onListInteraction(barcode: String?)
    }
}
