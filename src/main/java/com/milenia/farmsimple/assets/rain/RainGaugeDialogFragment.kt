/*
 * Shows an alert dialog that lists rain gauges, each row with an icon, name and checkbox, and
 * records which gauge ids are ticked in selectedRainGaugeIds. onCreateDialog builds the adapter,
 * and onStart fills it from gaugeList, so onCreateDialog must run first. Ticking a box changes the
 * id list and redraws every row from it. Done passes the list to the listener, and Cancel does
 * nothing. With canSelectMultiple false or null, at most one id is kept.
 */
package com.milenia.farmsimple.assets.rain

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.RainGauge

class RainGaugeDialogFragment (private val mListener: RainRecordDetailActivity.OnRainGaugeListInteractionListener? = null, private val gaugeList: ArrayList<RainGauge>? = null, private val canSelectMultiple: Boolean? = false) : BaseDialogFragment() {
    private var adapter: ArrayAdapter<RainGauge>? = null
    /**
     * The checkbox handlers and the Done button share this list; any ids already in it when rows
     * are drawn appear ticked.
     */
    var selectedRainGaugeIds: ArrayList<String> = ArrayList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Rain Gauge")

        // This getView inflates its own row from item_icon_twoline_checkbox, so the layout id
        // passed to the constructor is not used for rows.
        adapter = object : ArrayAdapter<RainGauge>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.item_icon_twoline_checkbox, parent, false)
                } else {
                    view = convertView
                }

                val rainGaugeIcon = view.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(rainGaugeIcon, ColorStateList.valueOf(ContextCompat.getColor(rainGaugeIcon.context,
                    R.color.rain_gauge_colour)))
                rainGaugeIcon.setImageResource(R.drawable.ic_rain_gauge)

                val rainGauge = getItem(position)!!
                view.findViewById<TextView>(R.id.item_title).text = rainGauge.name
                val rainGaugeSubtitle = view.findViewById<TextView>(R.id.item_subtitle)
                rainGaugeSubtitle.visibility = View.GONE

                val check = view.findViewById<CheckBox>(R.id.item_check_box)
                // Checked state is recomputed from the id list on every bind, so a recycled row
                // never keeps the previous gauge's tick.
                check.isChecked = selectedRainGaugeIds.contains(rainGauge.id)

                // In single mode, ticking A on an empty list gives [A], and then ticking B
                // overwrites index 0 to give [B]. Unticking in single mode leaves the list
                // unchanged, so the redraw shows the box ticked again.
                check.setOnClickListener {
                    if (check.isChecked) {
                        if (canSelectMultiple == true) {
                            selectedRainGaugeIds.add(rainGauge.id)
                        } else if (selectedRainGaugeIds.isEmpty()) {
                            selectedRainGaugeIds.add(rainGauge.id)
                        } else {
                            selectedRainGaugeIds[0] = rainGauge.id
                        }
                    } else if (canSelectMultiple == true) {
                        selectedRainGaugeIds.remove(rainGauge.id)
                    }
                    // A full redraw is needed so the row that was ticked before shows its new
                    // state after a single-mode replacement.
                    adapter!!.notifyDataSetChanged()
                }
                return view
            }
        }

        // The item click handler is empty, so a gauge can only be selected through its checkbox.
        builder.setAdapter(adapter) { _, _ ->
        }.setPositiveButton("Done") { _, _ ->
            if (mListener != null) {
                mListener.onRainGaugesSelected(selectedRainGaugeIds)
            }
        }.setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Clearing before adding stops the gauges being listed twice when the dialog starts again.
        // The !! depends on onCreateDialog having created the adapter.
        adapter!!.clear()
        if (gaugeList != null) {
            adapter!!.addAll(gaugeList)
        }
    }
}
