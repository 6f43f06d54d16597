/*
 * Holds the views of one vet treatment row, each looked up once from the item view, together with
 * the treatment that row shows; mItem starts null until whoever binds the row assigns it.
 */
package com.milenia.farmsimple.livestockActivities.vet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.VetTreatment

class VetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val mStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView)
    val mDescriptionView: TextView = itemView.findViewById(R.id.description)
    val mLivestockView: TextView = itemView.findViewById(R.id.paddocks)
    val mDueDateView: TextView = itemView.findViewById(R.id.dueDate)

    var mItem: VetTreatment? = null
}
