/*
 * Shows a dialog with a bar chart of one rain gauge's rainfall per month for a single year, plus a
 * line with the yearly total. newInstance packs the gauge and records into arguments, onCreate
 * reads them back, and onCreateDialog inflates the layout and builds the chart through
 * setupRainChartDetails. getRainRecords calls getRainfallTotal for each of the twelve months and,
 * as a side effect, resets and refills the shared total field that the total text reads. Tapping
 * the year text opens a year picker whose callback rebuilds the single data set for the chosen
 * year and redraws the chart.
 */
package com.milenia.farmsimple.assets.rain

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.YearFragment
import com.milenia.farmsimple.models.assets.RainGauge
import com.milenia.farmsimple.models.assets.RainRecord
import com.milenia.farmsimple.models.assets.RainUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

import java.util.Calendar

/**
 * A full window [DialogFragment] that renders a graph showing [RainRecord] details for a [RainGauge].
 *
 */
class RainChartDialogFragment : BaseDialogFragment() {

    private var rainGauge: RainGauge? = null
    private var rainRecords: ArrayList<RainRecord>? = null
    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null
    /**
     * Holds exactly one data set at a time; a year change swaps the set at index 0.
     */
    internal val barData = BarData()

    /**
     * Year whose records are charted; set to the current year during setup and changed by the year
     * picker.
     */
    private var year: Int = 0
    internal var chart: BarChart? = null
    /**
     * Sum of all twelve monthly bars, written by getRainRecords and read right after each call to
     * build the total text.
     */
    internal var total: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            rainGauge = it.getParcelable(ARG_RAIN_GAUGE)
            rainRecords = it.getParcelableArrayList(ARG_RAIN_RECORDS)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater
                .inflate(R.layout.fragment_rain_chart, null)

        val builder = AlertDialog.Builder(activity)

        // The gauge argument must be present here, since its name becomes the dialog title.
        builder.setTitle(rainGauge!!.name)
        builder.setView(dialogView)

        // The view must be inflated first because chart setup looks up its children.
        setupRainChartDetails(dialogView!!)

        builder.setPositiveButton("DONE") { di, _ -> di.dismiss()}

        alertDialog = builder.create()
        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog to the full screen width while keeping its height to the content.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun setupRainChartDetails(view: View) {
        year = Calendar.getInstance().get(Calendar.YEAR)

        val yearTextView = view.findViewById<TextView>(R.id.year_text_view)

        yearTextView.text = "$year"

        yearTextView.setOnClickListener {
            YearFragment(year, object : YearFragment.OnYearChangeListener {
                override fun onDateRangeChange(year: Int) {
                    this@RainChartDialogFragment.year = year

                    yearTextView.text = year.toString()

                    // Rebuilding the set also recomputes total for the new year before the total
                    // text below reads it.
                    val set = getRainRecords()
                    set.setColor(ContextCompat.getColor(requireContext(), R.color.rain_chart_blue), 255)

                    // Index 0 is the only set, the one added during setup, so after this swap the
                    // chart holds just the new year's data.
                    barData.removeDataSet(0)
                    barData.addDataSet(set)

                    chart!!.data = barData
                    chart!!.animateY(1000)
                    chart!!.notifyDataSetChanged()
                    chart!!.invalidate()

                    view.findViewById<TextView>(R.id.total_text_view)
                            .text = "Total: ${GeneralHelper.doubleToString(total)}${RainUnits.Millimetres.string()}"
                }
            }).show(requireActivity().supportFragmentManager, "dialog")
        }

        chart = view.findViewById(R.id.rain_chart)

        chart!!.setTouchEnabled(false)
        chart!!.setNoDataText("No rain records")

        val description = Description()
        description.text = ""
        chart!!.description = description

        // Label indices 0 to 11 match the x values of the bar entries.
        val months = ArrayList<String>()
        months.add("Jan")
        months.add("Feb")
        months.add("Mar")
        months.add("Apr")
        months.add("May")
        months.add("Jun")
        months.add("Jul")
        months.add("Aug")
        months.add("Sep")
        months.add("Oct")
        months.add("Nov")
        months.add("Dec")

        chart!!.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart!!.axisLeft.axisMinimum = 0.0f
        chart!!.axisRight.axisMinimum = 0.0f
        chart!!.animateY(1000) // 1000ms

        chart!!.xAxis.valueFormatter = object:  ValueFormatter(){
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                // X values are month indices, so a value of 2.0 becomes index 2 and the label
                // "Mar".
                return months[value.toInt()]
            }
        }

        val set = getRainRecords()
        set.setColor(ContextCompat.getColor(requireContext(), R.color.rain_chart_blue), 255)
        barData.addDataSet(set)

        chart!!.data = barData

        view.findViewById<TextView>(R.id.total_text_view)
            .text = "Total: ${GeneralHelper.doubleToString(total)}${RainUnits.Millimetres.string()}"
    }

    internal fun getRainRecords(): BarDataSet {
        val entries = ArrayList<BarEntry>()
        // Reset before summing so a previous year's figure is not carried into the new one.
        total = 0.0

        for (i in 0..11) {
            // This local shadows the field; this.total below refers to the field.
            val total = getRainfallTotal(i)
            entries.add(BarEntry(i.toFloat(), total.toFloat()))
            this.total += total
        }

        // The legend label includes the year being charted.
        return BarDataSet(entries, "Year: $year")
    }

    /**
     * month is zero-based, 0 for January to 11 for December.
     */
    private fun getRainfallTotal(month: Int): Double {
        var total = 0.0

        for (record in rainRecords!!) {
            // Dates are read as year-month-day separated by hyphens.
            val split = record.date.split("-")

            // Records whose date does not split into exactly three parts are skipped.
            if (split.size == 3) {
                val recordYear = split[0].toInt()
                // Shifted to zero-based, so a month part of "03" gives 2 and counts toward the
                // March bar.
                val recordMonth = split[1].toInt() - 1

                if (year == recordYear && month == recordMonth) {
                    total += record.amount
                }
            }
        }

        return total
    }

    companion object {
        const val ARG_RAIN_GAUGE = "rain_gauge"
        const val ARG_RAIN_RECORDS = "rain_records"

        /**
         * The gauge is nullable here, but onCreateDialog needs it to be set.
         */
        fun newInstance(rainGauge: RainGauge?, rainRecords: ArrayList<RainRecord>) =
                RainChartDialogFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_RAIN_GAUGE, rainGauge)
                        putParcelableArrayList(ARG_RAIN_RECORDS, rainRecords)
                    }
                }
    }
}
