/*
 * Keeps an in-memory list of ActivityLivestock and binds each entry to a row showing a tinted
 * icon, the name and a summary of type and number. Callers fill the list with addLivestock and
 * clearLivestock and may call sortLivestock; none of these notifies the RecyclerView, so the
 * caller has to trigger a refresh afterwards. Tapping a row passes its entry to mListener.
 */
package com.milenia.farmsimple.livestockActivities.grazing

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
import com.milenia.farmsimple.models.activities.ActivityLivestock

/**
 * [RecyclerView.Adapter] that can display an [ActivityLivestock].
 */
class GrazingLivestockRecyclerViewAdapter(private val mListener: OnLivestockListInteractionListener) :
    RecyclerView.Adapter<GrazingLivestockRecyclerViewAdapter.ViewHolder>() {

    private var livestock: ArrayList<ActivityLivestock> = ArrayList()

    interface OnLivestockListInteractionListener {
        fun onListInteractionListener(activityLivestock: ActivityLivestock)
    }

    /**
     * Appends without any notify call, so rows appear only after the caller refreshes the adapter.
     */
    fun addLivestock(livestock: ActivityLivestock) {
        this.livestock.add(livestock)
    }

    fun clearLivestock() {
        this.livestock.clear()
    }

    /**
     * Returns null for an index at or past the end; a negative index reaches the list and throws.
     */
    fun getLivestock(position: Int): ActivityLivestock? {
        if (position < this.livestock.size) {
            return this.livestock[position]
        }
        return null
    }

    fun sortLivestock() {
        if (this.livestock.size > 1) {
            // Sorts by name in natural String order, so upper case comes before lower case, for
            // example "Zebu" before "angus".
            this.livestock.sortBy { it.name }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val livestock = getLivestock(position)

        ImageViewCompat.setImageTintList(
            holder.icon,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    holder.icon.context,
                    R.color.livestock_colour
                )
            )
        )
        // The RecyclerView binds only positions below getItemCount, so the !! here holds.
        holder.icon.setImageResource(livestock!!.typeIcon().icon())
        val scale = holder.icon.context.resources.displayMetrics.density
        // Converts 25 dp to pixels; for example, density 2.0 gives 50 px for both height and
        // width.
        val desiredPixels = (25 * scale).toInt()
        holder.icon.layoutParams.height = desiredPixels
        holder.icon.layoutParams.width = desiredPixels

        holder.title.text = livestock.name
        var labelText = ""
        if (livestock.type.isNotEmpty()) {
            labelText += "Type: ${livestock.type}"
        } else {
            labelText = "Type: Not specified"
        }
        // The number is added only when it is positive, giving for example "Type: Beef, Number:
        // 12"; 0 or -1 leaves only the type part.
        if (livestock.number > 0) {
            labelText += ", Number: ${livestock.number}"
        }
        holder.subtitle.text = labelText
        holder.mView.setOnClickListener {
            mListener.onListInteractionListener(livestock)
        }
    }

    override fun getItemCount(): Int = this.livestock.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_title_text_view)
        val subtitle: TextView = mView.findViewById(R.id.item_subtitle_text_view)

    }
}
