/*
 * Holds the views of one job category row, each found once by id when the holder is built, so
 * binding code can set them without repeating lookups.
 */
package com.milenia.farmsimple.jobs.jobs

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R

class JobCategoryViewHolder internal constructor(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    var image: ImageView = itemView.findViewById(R.id.job_category_image)
    val name: TextView = itemView.findViewById(R.id.job_category_name)
    val details: TextView = itemView.findViewById(R.id.job_category_details)
    val checkBox: CheckBox = itemView.findViewById(R.id.job_category_checkbox)
}
