/*
 * Holds the title TextView of a RecyclerView header row, looked up once when the holder is built.
 */
package com.milenia.farmsimple.jobs.jobs

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var headerTitle: TextView = itemView.findViewById(R.id.header_id)
}
