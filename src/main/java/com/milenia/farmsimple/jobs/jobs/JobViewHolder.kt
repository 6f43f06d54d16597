/*
 * Holds one job row's icon and text views, found once in item_job when the holder is built so
 * later binds skip the lookup.
 */
package com.milenia.farmsimple.jobs.jobs

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.jobs.Job

class JobViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * JobSection sets this on each bind to the job the row shows; it is null until the first bind.
     */
    var mItem: Job? = null
    val mStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView)
    val mPriorityImageView: ImageView = itemView.findViewById(R.id.priorityImageView)
    val mIdView: TextView = itemView.findViewById(R.id.id)
    val mContentView: TextView = itemView.findViewById(R.id.content)
    val mDueDateView: TextView = itemView.findViewById(R.id.dueDate)
}
