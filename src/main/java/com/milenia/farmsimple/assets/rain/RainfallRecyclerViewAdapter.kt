/*
 * Shows a flat list of rain records and passes row taps to an optional listener. Each row has a
 * tinted amount icon, the record's date and its amount with units. The list lives in records and
 * changes through addRecord, updateRecord, removeRecord, clearRecords and sortItems, or through
 * the live list that getRecords returns. None of these methods notify the RecyclerView of the
 * change.
 */
package com.milenia.farmsimple.assets.rain

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.RainRecord
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Calendar
import java.util.Date

class RainfallRecyclerViewAdapter (
    private val mListener: RainGaugeDetailActivity.OnListInteractionListener?
) : RecyclerView.Adapter<RainfallRecyclerViewAdapter.ViewHolder>() {

    private var records: ArrayList<RainRecord> = arrayListOf()

    /**
     * Appends without checking ids, so a record added twice appears twice, and updateRecord and
     * removeRecord then reach only the first copy.
     */
    fun addRecord(record: RainRecord) {
        records.add(record)
    }

    fun updateRecord(record: RainRecord) {
        // indexOfFirst gives -1 when no id matches, so an unknown record is ignored rather than
        // added.
        records.indexOfFirst { it.id == record.id }.let {
            if (it > -1) {
                records[it] = record
            }
        }
    }

    fun removeRecord(record: RainRecord) {
        records.indexOfFirst { it.id == record.id }.let {
            if (it > -1) {
                records.removeAt(it)
            }
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it change what is
     * displayed.
     */
    fun getRecords(): ArrayList<RainRecord> {
        return records
    }

    /**
     * Puts the newest records first by their parsed date; a list of zero or one record is left
     * untouched.
     */
    fun sortItems() {
        if (records.size > 1) {
            records.sortByDescending {
                dateStringToDate(
                    it.date
                )
            }
        }

    }

    fun clearRecords() {
        records.clear()
    }

    /**
     * Turns a hyphen-separated year-month-day string into a Date. The month part is 1-based, so 3
     * becomes Calendar month 2. A string that does not split into exactly three parts maps to
     * Date(0), which sorts last in descending order. A non-numeric part makes toInt throw
     * NumberFormatException.
     */
    private fun dateStringToDate(dateString: String): Date {
        // Only the year, month and day are set below, so the time of day stays at the current
        // time.
        val cal = Calendar.getInstance()

        val dateArr = dateString.split("-")

        if (dateArr.size == 3) {
            cal.set(dateArr[0].toInt(), dateArr[1].toInt() - 1, dateArr[2].toInt())

            return cal.time
        }

        return Date(0)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: RainRecord? = null
        val mIcon: ImageView = itemView.findViewById(R.id.item_icon)
        val mDate: TextView = itemView.findViewById(R.id.item_name_text_view)
        val mAmount: TextView = itemView.findViewById(R.id.item_details_text_view)

    }


    @SuppressLint("SetTextI18n")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline, parent, false)

        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = records[position]
        holder.mItem = item

        ImageViewCompat.setImageTintList(
            holder.mIcon,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    holder.mIcon.context,
                    R.color.rain_record_colour
                )
            )
        )
        holder.mIcon.setImageResource(item.rainAmountIcon())

        holder.mDate.text = item.dateString()
        holder.mAmount.text = "Amount: ${GeneralHelper.Factory.doubleToString(
            item.rainAmount(), 2
        )} ${item.rainUnitsString()}"

        holder.itemView.setOnClickListener {
            mListener?.onListInteractionListener(item)
        }

    }

    override fun getItemCount(): Int {
        return records.size
    }


}
