/*
 * Holds the icon and three text views of one meeting row, found once when the holder is created,
 * plus the meeting last bound to it.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.ToolboxMeeting

class ToolboxMeetingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val mIconImageView: ImageView = view.findViewById(R.id.item_icon)
    val mTitleTextView: TextView = view.findViewById(R.id.item_name_text_view)
    val mSubtitle1TextView: TextView = view.findViewById(R.id.item_details_text_view)
    val mSubtitle2TextView: TextView = view.findViewById(R.id.item_details_second_text_view)

    /**
     * Null until the section binds a meeting.
     */
    var mItem: ToolboxMeeting? = null
}
