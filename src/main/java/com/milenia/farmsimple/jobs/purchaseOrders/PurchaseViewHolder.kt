/*
 * Holds the views of one purchase-order row: the status icon, the description, the supplier text
 * and the date. PurchaseSection fills them in on each bind. It also records the description's
 * initial text colours so that greyed rows can be restored.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.jobs.PurchaseOrder

class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by PurchaseSection to the order bound to this row.
     */
    var mItem: PurchaseOrder? = null
    val mStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView)
    val mDescriptionView: TextView = itemView.findViewById(R.id.description)
    // Taken from the freshly inflated row, so a recycled row can be set back from grey.
    val defaultDescriptionColours: ColorStateList = mDescriptionView.textColors
    /**
     * Shows the supplier line written by PurchaseSection.
     */
    val mDetailsView: TextView = itemView.findViewById(R.id.paddocks)
    val mDateView: TextView = itemView.findViewById(R.id.dueDate)

}
