/*
 * Caches the views of one contract row, found once by id when the holder is created, so binding
 * only sets their content. ContractSection fills these views and records the bound contract in
 * mItem.
 */
package com.milenia.farmsimple.inventory.grain

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.Contract

class ContractHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mStatusIconImageView: ImageView = itemView.findViewById(R.id.item_status_icon)
    val mIconImageView: ImageView = itemView.findViewById(R.id.item_icon)
    val mDescriptionView: TextView = itemView.findViewById(R.id.item_name_text_view)
    val mBuyerView: TextView = itemView.findViewById(R.id.item_details_text_view)
    val mCommodityView: TextView = itemView.findViewById(R.id.item_details_second_text_view)
    val mQuantityView: TextView = itemView.findViewById(R.id.item_details_third_text_view)
    val mRemainingView: TextView = itemView.findViewById(R.id.item_details_fourth_text_view)
    /**
     * Null until a contract is bound, and replaced on each bind as the holder is reused.
     */
    var mItem: Contract? = null
}
