/*
 * Holds the icon, name, hours and meter views of one pump reading row, looked up once per inflated
 * view, along with the reading currently bound to it.
 */
package com.milenia.farmsimple.jobs.pumpReadings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.jobs.PumpReading

class PumpReadingViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val mIconImageView: ImageView = view.findViewById(R.id.item_icon)
    val mTitleTextView: TextView = view.findViewById(R.id.item_name_text_view)
    val mHoursTextView: TextView = view.findViewById(R.id.item_details_text_view)
    val mMeterTextView: TextView = view.findViewById(R.id.item_details_second_text_view)

    /**
     * Set on each bind and null until the holder is first bound.
     */
    var mItem: PumpReading? = null
}
