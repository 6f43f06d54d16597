/*
 * Shows Qualification items in rows of the item_asset_history layout, with the largest issuedDate
 * first once sortItems has run. Callers fill the list with addItem and clearItems, and none of
 * these methods notify RecyclerView, so the caller must refresh the view after changing or sorting
 * the list. Tapping a row passes its qualification to the listener.
 */
package com.milenia.farmsimple.assets.users

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.Qualification

class UserQualificationsRecyclerViewAdapter(
    private val mListener: UserDetailActivity.OnListInteractionListener?
) : RecyclerView.Adapter<UserQualificationsRecyclerViewAdapter.ViewHolder>() {

    private var items: ArrayList<Qualification> = ArrayList()

    fun addItem(item: Qualification) {
        items.add(item)
    }

    fun clearItems() {
        items.clear()
    }

    /**
     * Lists of zero or one item are left alone; sortByDescending is stable, so qualifications with
     * equal dates keep the order they were added in.
     */
    fun sortItems() {
        if (items.size > 1) {
            items.sortByDescending { it.issuedDate }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_asset_history, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.mItem = item

        // An issuedDate of exactly 0.0 is treated as not set, so the row shows a placeholder
        // instead of a formatted date.
        if (item.issuedDate == 0.0) {
            holder.date.text = "No Issued Date"
        } else {
            holder.date.text = item.issuedDateString()
        }

        holder.description.text = if (item.name.isEmpty()) "No Name" else item.name

        holder.imageView.visibility = View.VISIBLE
        // The tint colour and the icon both come from the qualification itself, so every row's
        // look is set fresh on each bind.
        holder.imageView.setColorFilter(ContextCompat.getColor(holder.imageView.context, item.colour()))
        holder.imageView.setImageResource(item.type().icon())

        // The click reports the item captured at bind time, so a recycled row that gets rebound
        // also gets a new listener for its new item.
        holder.mView.setOnClickListener {
            mListener!!.onListInteractionListener(item)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val date: TextView = mView.findViewById(R.id.asset_history_date_text_view)
        val description: TextView = mView.findViewById(R.id.asset_history_description_text_view)
        val imageView: ImageView = mView.findViewById(R.id.asset_history_image_view)
        var mItem: Qualification? = null
    }
}
