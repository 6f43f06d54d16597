/*
 * Holds the child views of one grain ticket row, so that a RecyclerView adapter can fill them on
 * each bind without searching the layout again. The constructor looks up every view once by its id
 * and casts it. The row layout must therefore contain each of these ids with the matching widget
 * type.
 */
package com.milenia.farmsimple.inventory.grain

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.Ticket

/**
 * The LinearLayout fields wrap the split line and the third line. This lets each of those lines be
 * shown or hidden as a unit, apart from its header and value text views.
 */
class TicketGrainHolder : RecyclerView.ViewHolder {
    val mDescriptionView: TextView
    val mStatusIconView: ImageView
    val mIconImageView: ImageView
    val mCellLinearLayout: LinearLayout
    val mFirstLineHeaderView: TextView
    val mFirstLineView: TextView
    val mFirstLineSplitLinearLayout: LinearLayout
    val mFirstLineSplitHeaderView: TextView
    val mFirstLineSplitView: TextView
    val mLine2HeaderView: TextView
    val mLine2View: TextView
    val mLine3LinearLayout: LinearLayout
    val mLine3HeaderView: TextView
    val mLine3View: TextView
    /**
     * Starts as null and is not set by the constructor, so whoever binds the row has to assign the
     * Ticket it shows.
     */
    var mItem: Ticket? = null

    /**
     * Each lookup uses a non-null cast. A missing id, or a view of another type, throws while the
     * holder is being created rather than later during binding.
     */
    constructor(itemView: View) : super(itemView) {

        mCellLinearLayout = itemView.findViewById<View>(R.id.item_cell) as LinearLayout
        mStatusIconView = itemView.findViewById<View>(R.id.item_status_icon) as ImageView
        mIconImageView = itemView.findViewById<View>(R.id.item_icon) as ImageView
        mDescriptionView = itemView.findViewById<View>(R.id.item_name_text_view) as TextView
        mFirstLineHeaderView = itemView.findViewById<View>(R.id.item_details_header_text_view) as TextView
        mFirstLineView = itemView.findViewById<View>(R.id.item_details_text_view) as TextView
        mFirstLineSplitLinearLayout = itemView.findViewById<View>(R.id.item_details_split_linear_layout) as LinearLayout
        mFirstLineSplitHeaderView = itemView.findViewById<View>(R.id.item_details_split_header_text_view) as TextView
        mFirstLineSplitView = itemView.findViewById<View>(R.id.item_details_split_text_view) as TextView
        mLine2HeaderView = itemView.findViewById<View>(R.id.item_details_second_header_text_view) as TextView
        mLine2View = itemView.findViewById<View>(R.id.item_details_second_text_view) as TextView
        mLine3LinearLayout = itemView.findViewById<View>(R.id.item_details_third_linear_layout) as LinearLayout
        mLine3HeaderView = itemView.findViewById<View>(R.id.item_details_third_header_text_view) as TextView
        mLine3View = itemView.findViewById<View>(R.id.item_details_third_text_view) as TextView
    }

}
