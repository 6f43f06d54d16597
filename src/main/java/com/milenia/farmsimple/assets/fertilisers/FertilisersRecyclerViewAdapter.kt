/*
 * Holds the fertiliser list shown by FertilisersActivity and binds each item to a two-line row
 * with an icon. The activity's database listener changes the list through the add, update, remove
 * and clear methods, then calls notifyDataSetChanged itself, because none of those methods notify.
 * Each row shows the name, marked when archived, and a subtitle with the form and the inventory in
 * its current units. A row tap forwards the item and the whole list to the listener.
 */
package com.milenia.farmsimple.assets.fertilisers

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
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper

class FertilisersRecyclerViewAdapter(
    private val mListener: FertilisersActivity.OnListInteractionListener?
) : RecyclerView.Adapter<FertilisersRecyclerViewAdapter.ViewHolder>() {

    private var fertiliserList: ArrayList<Fertiliser> = arrayListOf()

    /**
     * Returns the backing list itself rather than a copy, so later edits show through it.
     */
    fun allFertilisers(): ArrayList<Fertiliser> {
        return fertiliserList
    }

    fun addFertiliser(fertiliser: Fertiliser) {
        fertiliserList.add(fertiliser)
    }

    /**
     * Matches by id; a fertiliser that is not already in the list is ignored rather than added.
     */
    fun updateFertiliser(fertiliser: Fertiliser) {
        val index: Int = fertiliserList.indexOfFirst { it.id == fertiliser.id }
        if (index > -1) {
            fertiliserList[index] = fertiliser
        }
    }

    /**
     * Matching by id lets a newly built instance from a removed snapshot find its row; nothing
     * happens when no row matches.
     */
    fun removeFertiliser(fertiliser: Fertiliser) {
        val index: Int = fertiliserList.indexOfFirst { it.id == fertiliser.id }
        if (index > -1) {
            fertiliserList.removeAt(index)
        }
    }

    /**
     * Returns null for positions at or past the end of the list, which the swipe handlers use to
     * skip drawing or acting.
     */
    fun getFertiliser(position: Int): Fertiliser? {
        return if (position < fertiliserList.size) {
            fertiliserList[position]
        } else {
            null
        }
    }

    fun clearFertilisers() {
        fertiliserList.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fertiliser = fertiliserList[position]
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.fertiliser_colour)))
        holder.icon.setImageResource(fertiliser.icon())
        if (fertiliser.archived) {
            holder.name.text = "${fertiliser.name} (Archived)"
        } else {
            holder.name.text = fertiliser.name
        }
        holder.name.setTextColor(fertiliser.textColour())
        // The subtitle is the form, a comma, then the inventory followed by the short name of the
        // current inventory units.
        var desc = "${fertiliser.form.string()}, ${GeneralHelper.doubleToString(fertiliser.inventory)} ${fertiliser.currentInventoryUnits().short()}"
        holder.type.text = desc
        // Each bind sets a new click listener, so a recycled view always reports the item bound to
        // it now, along with the live list.
        holder.mView.setOnClickListener {
            mListener!!.onListInteractionListener(fertiliser, fertiliserList)
        }
    }

    override fun getItemCount() = fertiliserList.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title_text_view)
        val type: TextView = itemView.findViewById(R.id.item_subtitle_text_view)
    }
}
