/*
 * Shows a soil test's properties as two-line rows, with each property's name as the title and its
 * value text as the subtitle. When there are no properties, it still reports one row, and that row
 * reads "None". The caller hands over a list with setSoilTestProperties or empties it with
 * clearSoilTestProperties. Neither call notifies the RecyclerView, so the caller has to trigger
 * the refresh itself.
 */
package com.milenia.farmsimple.paddockActivities.soilTesting

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.SoilTestProperty

class SoilTestPropertyRecyclerViewAdapter() : RecyclerView.Adapter<SoilTestPropertyRecyclerViewAdapter.ViewHolder>() {

    /**
     * setSoilTestProperties stores the caller's list object itself, so clearSoilTestProperties
     * also empties the caller's list.
     */
    private var soilTestProperties: ArrayList<SoilTestProperty> = arrayListOf()

    fun setSoilTestProperties(inProperties: ArrayList<SoilTestProperty>) {
        soilTestProperties = inProperties
    }

    fun clearSoilTestProperties() {
        soilTestProperties.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType:Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position:Int) {
        // With an empty list, getItemCount still returns 1, so position 0 becomes the placeholder
        // row with the subtitle and the disclosure hidden.
        if (soilTestProperties.isEmpty()) {
            holder.mItem = null
            holder.title.text = "None"
            holder.subtitle.visibility = View.GONE
            holder.disclosure.visibility = View.GONE
        } else if (position > -1 && position < soilTestProperties.size) {
            val property = soilTestProperties[position]
            holder.mItem = property
            holder.title.text = property.name
            holder.title.setTextColor(Color.DKGRAY)

            holder.subtitle.text = property.valueText()
            holder.subtitle.setTextColor(Color.BLACK)
            // Visibility is restored here because a recycled row may have been the placeholder,
            // whose subtitle was hidden.
            holder.subtitle.visibility = View.VISIBLE

            holder.disclosure.visibility = View.GONE
        }
    }

    /**
     * For example, zero properties give 1 row and three properties give 3 rows.
     */
    override fun getItemCount(): Int {
        // Min 1 for no soil test property entries
        return maxOf(1, soilTestProperties.size)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val title: TextView = mView.findViewById<View>(R.id.item_title) as TextView
        val subtitle: TextView = mView.findViewById<View>(R.id.item_subtitle) as TextView
        val disclosure: TextView = mView.findViewById<View>(R.id.activity_select_item) as TextView

        var mItem: SoilTestProperty? = null
    }
}
