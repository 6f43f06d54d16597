/*
 * Backs the client list. It holds SubscriptionListItem rows that the owning activity adds one at a
 * time, and binds each to a one-line row with an icon, a name and a tick. The row whose id matches
 * GeneralHelper.subscription.id is ticked. When the list is empty the adapter still reports one
 * row and binds it as a placeholder with no click handler. Callers must call notifyDataSetChanged
 * themselves after setItems, clearItems or addItem.
 */
package com.milenia.farmsimple.general

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.SubscriptionListItem
import com.milenia.farmsimple.utils.GeneralHelper
import kotlin.math.max

/**
 * mListener is typed Any; clicks are only wired when it implements
 * SwitchClientActivity.OnClientsListInteractionListener.
 */
class SwitchClientRecyclerViewAdapter(private val mListener: Any) : RecyclerView.Adapter<SwitchClientRecyclerViewAdapter.ViewHolder>() {
    private var clientsList: ArrayList<SubscriptionListItem> = arrayListOf()

    fun setItems(items: ArrayList<SubscriptionListItem>) {
        // Keeps the caller's list itself, so later clearItems or addItem calls change that same
        // list.
        clientsList = items
    }

    fun clearItems() {
        clientsList.clear()
    }

    /**
     * Returns null for a position past the end.
     */
    fun getItem(position: Int): SubscriptionListItem? {
        if (position < clientsList.size) {
            return clientsList[position]
        }
        return null
    }

    fun addItem(item: SubscriptionListItem) {
        clientsList.add(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_oneline_tick, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This is the single placeholder row that getItemCount reports for an empty list: icon and
        // tick hidden, click listener removed.
        if (clientsList.isEmpty()) {
            holder.icon.visibility = View.GONE
            holder.name.text = "No Alternate Clients"
            holder.ticked.visibility = View.GONE
            holder.mView.setOnClickListener(null)
        } else {
            val item = getItem(position)
            // Converts 25 dp to pixels, e.g. 50 px at density 2.0.
            val iconSize = (25 * holder.icon.context.resources.displayMetrics.density)
            ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(Color.BLACK))
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(R.drawable.ic_assets)
            holder.icon.layoutParams.width = iconSize.toInt()
            holder.icon.layoutParams.height = iconSize.toInt()
            if (item != null) {
                holder.name.text = item.name
                if (item.id == GeneralHelper.subscription.id) {
                    holder.ticked.visibility = View.VISIBLE
                } else {
                    holder.ticked.visibility = View.GONE
                }

                if (mListener is SwitchClientActivity.OnClientsListInteractionListener) {
                    holder.mView.setOnClickListener {
                        mListener.onListInteractionListener(item)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Always at least one row so the placeholder can show: 0 items gives 1, 3 items gives 3.
        return max(clientsList.size, 1)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon)
        val ticked: ImageView = mView.findViewById(R.id.item_ticked_image_view)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
    }
}
