/*
 * Keeps a full list of Livestock and shows RecyclerView only the rows allowed by showArchived,
 * with archived entries hidden unless it is true. getItemCount, livestockCount, getLivestock and
 * onBindViewHolder all apply the same filter, so a position always means the nth visible item. The
 * add, update, remove and clear methods change only the backing list and never notify the
 * RecyclerView, so callers must trigger a refresh themselves. Tapping a row passes its Livestock
 * to the listener.
 */
package com.milenia.farmsimple.assets.livestock

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Livestock

class LivestockRecyclerViewAdapter(
    private val mListener: LivestockActivity.OnListInteractionListener?
): RecyclerView.Adapter<LivestockRecyclerViewAdapter.ViewHolder>() {

    private var livestockList: ArrayList<Livestock> = ArrayList()

    private var showArchived: Boolean = false

    /**
     * Changes which item each position maps to. For example, with [A, B archived, C], hidden mode
     * gives 0→A and 1→C, while shown mode gives 0→A, 1→B and 2→C.
     */
    fun setShowArchived(showArchived: Boolean) {
        this.showArchived = showArchived
    }

    /**
     * Gives the same value as getItemCount.
     */
    fun livestockCount() = if (showArchived) livestockList.count() else livestockList.filter { !it.archived }.count()

    /**
     * Appends without checking for an existing id, so a duplicate id produces two rows.
     */
    fun addLivestock(livestock: Livestock) {
        livestockList.add(livestock)
    }

    /**
     * Replaces only the first entry with a matching id and does nothing if there is no match.
     */
    fun updateLivestock(livestock: Livestock) {
        val id = livestock.id
        val index = livestockList.indexOfFirst{it.id == id}
        if (index > -1) {
            livestockList[index] = livestock
        }
    }

    fun removeLivestock(livestock: Livestock) {
        val id = livestock.id
        val index = livestockList.indexOfFirst{it.id == id}
        if (index > -1) {
            livestockList.removeAt(index)
        }
    }

    /**
     * Works on the filtered view, so position means the same thing as in onBindViewHolder. It
     * returns null when position is at or past the visible count.
     */
    fun getLivestock(position: Int): Livestock? {
        if (showArchived) {
            if (position < livestockList.count()) {
                return livestockList[position]
            }
        } else {
            val activeTasks = livestockList.filter { !it.archived }
            if (position < activeTasks.count()) {
                return activeTasks[position]
            }
        }
        return null
    }

    fun clearLivestock() {
        livestockList.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_icon_twoline_disclosure, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This is the same filter getItemCount uses, which keeps position inside items.
        val items = livestockList.filter { showArchived || !it.archived }
        val livestock = items[position]

        // Archived entries only reach this point when showArchived is true, and they get a suffix
        // and grey styling.
        if (livestock.archived) {
            holder.name.text = livestock.name + " (archived)"
            holder.name.setTextColor(Color.GRAY)
            ImageViewCompat.setImageTintList(
                holder.icon,
                ColorStateList.valueOf(
                    ContextCompat.getColor(holder.icon.context, R.color.grey)))
        } else {
            holder.name.text = livestock.name
            holder.name.setTextColor(Color.BLACK)
            ImageViewCompat.setImageTintList(
                holder.icon,
                ColorStateList.valueOf(
                    ContextCompat.getColor(holder.icon.context, R.color.livestock_colour)))
        }

        // The icon and subtitle come from the Livestock's own typeIcon and descriptionText.
        holder.icon.setImageResource(livestock.typeIcon().icon())
        holder.type.text = livestock.descriptionText()

        // The shared layout has a tick image that this list never uses.
        holder.tickBox.visibility = View.GONE

        // The listener receives the Livestock captured at bind time, not a lookup by position at
        // click time.
        holder.mView.setOnClickListener {
            mListener!!.onListInteractionListener(livestock)
        }
    }

    override fun getItemCount(): Int {
        return if (showArchived) livestockList.count()
        else livestockList.filter { !it.archived }.count()
    }

    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_title_text_view)
        /**
         * itemView is the same view as mView, because mView is what was passed to the superclass.
         */
        val type: TextView = itemView.findViewById(R.id.item_subtitle_text_view)
        val tickBox: ImageView = mView.findViewById(R.id.item_ticked_image_view)
    }
}
