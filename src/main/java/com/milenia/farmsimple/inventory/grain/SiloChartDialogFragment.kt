/*
 * Builds a dialog that charts what a silo holds, using the silo and ticket list passed in as
 * fragment arguments. onCreate reads those arguments and looks up the silo's cultivar.
 * onCreateDialog inflates the layout and calls setupChartDetails. setupChartDetails replays the
 * tickets in order, adding amounts coming in and taking amounts going out from the newest entries
 * first. It fills a set of index-aligned lists that feed the recycler adapter and one stacked bar
 * drawn by showBarChart. The toggle button switches the colouring mode and redraws the chart from
 * the same lists without replaying the tickets.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentSiloChartBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.TraitAverages
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.settings.GrowerRegistration
import com.milenia.farmsimple.utils.GeneralHelper
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

/** Show Silo contents as a chart */
class SiloChartDialogFragment: BaseDialogFragment() {
    /**
     * Set in onCreateDialog and cleared in onDismiss, so the binding getter throws if it is read
     * outside that window.
     */
    private var _binding: FragmentSiloChartBinding? = null
    private val binding: FragmentSiloChartBinding
        get() = _binding!!

    private var farm: Farm? = null
    private var silo: Silo? = null
    /**
     * Found from the silo in onCreate, and used only to turn a cubic-metre capacity into tonnes.
     */
    private var cultivar: Cultivar? = null

    private var chart: BarChart? = null
    private var recyclerView: RecyclerView? = null

    /**
     * values, labels, traits, validTickets, regoNames and regoColours each get one item per
     * remaining incoming entry. Outgoing tickets remove from the end of all six together, so the
     * same index points to the same entry in each list.
     */
    private val labels = ArrayList<String>()
    private val traits = ArrayList<String>()
    private val regoNames = ArrayList<String>()
    private val regoColours = ArrayList<Int>()
    /**
     * The position of a registration in this list picks its colour, and slot 0 is the placeholder
     * for grain with no registration.
     */
    private val growerRegos = ArrayList<GrowerRegistration>()
    private val values = ArrayList<Double>()
    private var allTickets = ArrayList<Ticket>()
    private var validTickets = ArrayList<Ticket>()
    /**
     * Decides whether the bar segments use the general palette in order or the per-registration
     * colours.
     */
    private var chartViewType = SiloChartViewType.Tickets

    /**
     * Net tonnage, including the silo adjustment, which has no bar segment of its own.
     */
    private var total = 0.0
    private var capacity = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            farm = requireArguments().getParcelable(ARG_SILO_FARM_IN_CHART)
            silo = requireArguments().getParcelable(ARG_SILO_IN_CHART)
            // The ticket list must be present whenever arguments are set, or this throws.
            allTickets = requireArguments().getParcelableArrayList(ARG_SILO_TICKETS_IN_CHART)!!

            silo?.let {
                cultivar = GeneralHelper.getSiloCultivar(it, GeneralHelper.cultivars)
            }
        }
    }

    /**
     * Needs a non-null silo, because its name becomes the title. The chart and list are filled
     * here, before the dialog is returned.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentSiloChartBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(silo!!.name)
        builder.setView(binding.root)

        recyclerView = binding.siloChartTicketList
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = siloChartTicketsAdapter

        val view = binding.root

        setupChartDetails(view)

        val chartTypeButton = binding.chartTypeButton
        // Only the colouring mode changes here. The lists built earlier are reused, and the
        // adapter is told the new mode before the chart is redrawn and the list refreshed.
        chartTypeButton.setOnClickListener {
            chartViewType = chartViewType.toggleNextViewType()
            chartTypeButton.text = chartViewType.buttonText()
            siloChartTicketsAdapter.setChartViewType(chartViewType)

            showBarChart(binding.root)
            siloChartTicketsAdapter.notifyDataSetChanged()
        }

        builder.setPositiveButton("DONE") {
                dialog, _ ->  dialog.dismiss() }

        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // Done in onStart because the dialog's window exists by then, and the dialog is stretched
        // to full width.
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Rebuilds every list from scratch on each call, so calling it again never doubles the
     * entries. Tickets are taken in list order, so their order decides which incoming entries an
     * outgoing ticket uses up.
     */
    private fun setupChartDetails(view: View) {
        values.clear()
        labels.clear()
        traits.clear()
        validTickets.clear()
        regoNames.clear()
        regoColours.clear()
        growerRegos.clear()

        total = 0.0

        siloChartTicketsAdapter.clearTickets()

        // Add an empty NGR to store all of the non-NGR grain
        growerRegos.add(GrowerRegistration("", "None", "", 0.0))

        silo?.let {
            // Add adjustment amount first
            val adjustment = it.useAdj
            // The adjustment changes the displayed total but is never put into values, so it gets
            // no bar segment and is never used up by outgoing tickets.
            total += adjustment

            for (ticket in allTickets) {
                // Ingoing tickets and transfers into this silo add to its contents
                var siloAmount = ticket.getAmount().first
                // A transfer counts as incoming only when its siloId is this silo. Any other
                // transfer, like any outgoing ticket, goes to the deduction branch below.
                if (ticket.type == TicketType.Ingoing ||
                    (ticket.type == TicketType.Transfer &&
                            ticket.siloId == silo!!.id)) {
                    val label = ticket.buildIdentifier()
                    val timestamp = ticket.dateString() +
                            " @ " + ticket.timeString()

                    // Handle Multiple Silos ticket types
                    if (ticket.subType == TicketSubType.MultipleSilos) {
                        // For a ticket split across several silos, only this silo's share counts.
                        // If this silo is not in the split, the share is 0.0 and the entry adds
                        // nothing.
                        siloAmount = ticket.ticketSilos.find {
                            it.id == silo!!.id
                        }
                            ?.actualAmount(ticket.siloAmountsType, siloAmount) ?: 0.0
                    }

                    values.add(siloAmount)
                    // Tickets without an identifier are labelled by date and time alone.
                    if (label.isEmpty()) {
                        labels.add(timestamp)
                    } else {
                        labels.add("$label : $timestamp")
                    }
                    validTickets.add(ticket)
                    total += siloAmount

                    if (ticket.traits.isNotEmpty()) {
                        val traitTexts = ArrayList<String>()
                        ticket.traits.forEach {
                            // String traits are shown as their text, and any other trait value is
                            // cast to Double and formatted.
                            val value = if (it.type.valueIsString()) {
                                it.value.toString()
                            }
                            else {
                                GeneralHelper.doubleToString(it.value as Double)
                            }
                            value.let { tvalue ->
                                traitTexts.add("${it.type.description()}: $tvalue")
                            }
                        }
                        traits.add(traitTexts.joinToString())
                    } else {
                        traits.add("")
                    }
                    if (ticket.growerRegoId.isNotEmpty()) {
                        regoNames.add(
                            "${ticket.growerRegoName} (${ticket.growerRegoNumber})"
                        )
                        // Do Bar Chart colours!!!
                        var index = growerRegos.indexOfFirst {
                            it.id == ticket.growerRegoId
                        }
                        // A registration seen before gets the colour of its list position. A new
                        // one gets colour growerRegos.size % 12 before it is added, which is the
                        // position it then takes. For example, the first new registration gets
                        // colour 1, since the placeholder sits at 0.
                        if (index > -1) {
                            regoColours.add(
                                GeneralHelper.chartColours[index % 12]
                            )
                        } else {
                            regoColours.add(
                                GeneralHelper.chartColours[growerRegos.size % 12]
                            )
                            growerRegos.add(
                                GrowerRegistration(
                                    ticket.growerRegoId,
                                    ticket.growerRegoName,
                                    ticket.growerRegoNumber,
                                    0.0
                                )
                            )
                        }
                    } else {
                        // Entries without a registration share colour 0, the same colour as the
                        // placeholder slot.
                        regoNames.add("None")
                        regoColours.add(
                            GeneralHelper.chartColours[0]
                        )
                    }
                }
                // Applies to transfers and outgoing tickets
                else {
                    // Handle Multiple Silos ticket types
                    if (ticket.subType == TicketSubType.MultipleSilos) {
                        siloAmount = ticket.ticketSilos.find {
                            it.id == silo!!.id
                        }
                            ?.actualAmount(ticket.siloAmountsType, siloAmount) ?: 0.0
                    }
                    // The total drops by the whole outgoing amount, even when fewer incoming
                    // entries remain than are needed.
                    total -= siloAmount
                    // Take the amount off the most recent entries, deleting whole entries
                    // until the remainder only reduces the latest one.
                    while (siloAmount > 0.0 && values.isNotEmpty()) {
                        // Worked example: with values [10, 5] and 7 going out, the 5 is used up
                        // and removed with its matching items, leaving 2, and then 10 becomes 8,
                        // giving [8].
                        if (values[values.size - 1] > siloAmount) {
                            values[values.size - 1] = values[values.size - 1] - siloAmount
                            siloAmount = 0.0
                        } else {
                            siloAmount -= values[values.size - 1]
                            values.removeAt(values.size - 1)
                            labels.removeAt(labels.size - 1)
                            validTickets.removeAt(validTickets.size - 1)
                            traits.removeAt(traits.size - 1)
                            regoNames.removeAt(regoNames.size - 1)
                            regoColours.removeAt(regoColours.size - 1)
                        }
                    }
                }
            }
            // Average the numeric traits and sum the amounts per registration
            val accumulatedTraitList = ArrayList<TraitAverages>()
            // Only what is left of each entry counts here, because values already reflects the
            // deductions. Numeric traits are collected once per trait type, and each entry's
            // remaining amount is passed along with its value.
            validTickets.forEachIndexed { index, ticket ->
                for (trait in ticket.traits) {
                    if (!trait.type.valueIsString()) {
                        var foundIndex = accumulatedTraitList.indexOfFirst {
                            it.type == trait.type
                        }
                        if (foundIndex > -1) {
                            accumulatedTraitList[foundIndex].addToAverage(
                                trait.value as Double,
                                values[index]
                            )
                        } else {
                            val type = trait.type
                            accumulatedTraitList.add(
                                TraitAverages(
                                    type,
                                    trait.value as Double,
                                    values[index]
                                )
                            )
                        }
                    }
                }

                // NGR
                val ngr = growerRegos.find {
                    it.id == ticket.growerRegoId
                }
                ngr?.let {
                    it.amount = ngr.amount + values[index]
                }
            }

            // Build Traits string
            val tempTraitList = ArrayList<String>()
            accumulatedTraitList.forEach {
                tempTraitList.add("${it.type.description()}: ${GeneralHelper.doubleToString(it.value)}")
            }

            // Add the totals entry at the start of the data
            validTickets.add(0, Ticket())
            values.add(0, 0.0)
            traits.add(0, tempTraitList.joinToString("\n"))
            regoNames.add(0, "")
            regoColours.add(0, GeneralHelper.chartColours[0])
        }

        // Hands the finished lists to the adapter, which shows them alongside the chart.
        siloChartTicketsAdapter.setTickets(validTickets)
        siloChartTicketsAdapter.setValues(values)
        siloChartTicketsAdapter.setTraitTotals(traits)
        siloChartTicketsAdapter.setNgrTotals(growerRegos)
        siloChartTicketsAdapter.setChartColours(regoColours)
        siloChartTicketsAdapter.setChartViewType(chartViewType)

        view.findViewById<TextView>(R.id.total_text_view).text =
            "Total: " + GeneralHelper.doubleToString(total) + " t"

        val capacityTextView = view.findViewById<TextView>(R.id.capacity_text_view)
        // The stored capacity is used unless the units setting is cubic metres and the cultivar
        // has a positive grainWeight. In that case it is converted to tonnes using grainWeight /
        // 100.
        capacity = silo!!.capacity.toDouble()
        if (GeneralHelper.general.siloUnits() == SiloUnits.CubicMetres &&
            cultivar != null && cultivar!!.grainWeight > 0.0) {
            capacity = silo!!.convertCapacity(
                SiloUnits.Tonnes,
                cultivar!!.grainWeight / 100
            )
        }
        capacityTextView.text =
            "Capacity: " + GeneralHelper.doubleToString(capacity)

        showBarChart(view)

        siloChartTicketsAdapter.notifyDataSetChanged()
    }


    /**
     * Draws all remaining amounts as one stacked bar at x = 0. It is safe to call again after a
     * mode change, because it replaces the chart's data each time.
     */
    private fun showBarChart(view: View) {
        chart = view.findViewById(R.id.silo_chart)
        chart!!.setTouchEnabled(false)
        chart!!.setNoDataText("No tickets")
        chart!!.description.text = ""
        
        // Create data series for the chart
        val chartEntries = ArrayList<BarEntry>()
        chartEntries.add(getTicketDataEntry())

        // Set the data entry colours
        val tempColours = ArrayList<Int>()
        // In Tickets mode the whole palette is handed over and the chart library repeats it across
        // the segments. Otherwise regoColours, which lines up with values, colours each segment by
        // registration.
        if (chartViewType == SiloChartViewType.Tickets) {
            GeneralHelper.chartColours.forEach {
                tempColours.add(ContextCompat.getColor(chart!!.context, it))
            }
        } else {
            regoColours.forEach {
                tempColours.add(ContextCompat.getColor(chart!!.context, it))
            }
        }

        val barDataSet = BarDataSet(chartEntries, "")
        barDataSet.setColors(tempColours)
        barDataSet.setDrawIcons(false)
        barDataSet.setDrawValues(false)

        val data = BarData(barDataSet)
        data.setDrawValues(false)
        chart!!.data = data

        // Display properties etc...
        chart!!.xAxis.setDrawLabels(false)
        chart!!.xAxis.setDrawGridLines(false)
        chart!!.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart!!.axisLeft.axisMinimum = 0f

        // Scales the y axis to the silo's capacity, so the bar's height shows how full the silo
        // is.
        chart!!.axisLeft.axisMaximum = capacity.toFloat()
        chart!!.axisRight.setEnabled(false)
        chart!!.legend.setEnabled(false)
        chart!!.animateY(1000)
    }

    /**
     * Turns values, summary row included, into the stack of one bar entry, in the same order as
     * the list and the colours.
     */
    private fun getTicketDataEntry(): BarEntry {
        val tempArray = FloatArray(values.size)

        var index = 0
        values.forEach {
            tempArray[index++] = it.toFloat()
        }

        return BarEntry(
                0f,
                tempArray
        )
    }

    interface OnSiloChartTicketListInteractionListener {
        fun onListInteractionListener(ticket: Ticket)
    }

    /**
     * Tapping a ticket in the list opens it read-only in TicketDetailActivity.
     */
    private val siloChartTicketsAdapter = SiloChartTicketsRecyclerViewAdapter(
        object : OnSiloChartTicketListInteractionListener {

            override fun onListInteractionListener(ticket: Ticket) {
                val intent = Intent(context, TicketDetailActivity::class.java)
                intent.putExtra("grain_ticket", ticket)
                intent.putExtra("read_only", true)
                startActivity(intent)
            }
        }
    )

    companion object {
        const val ARG_SILO_FARM_IN_CHART = "silo_farm_in_chart"
        const val ARG_SILO_IN_CHART = "silo_in_chart"
        const val ARG_SILO_TICKETS_IN_CHART = "silo_tickets_in_chart"

        // Bundles the farm, silo and tickets under the keys that onCreate reads back.
        fun newInstance(farm: Farm?, silo: Silo?, siloTickets: ArrayList<Ticket>): SiloChartDialogFragment {
            return SiloChartDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SILO_FARM_IN_CHART, farm)
                    putParcelable(ARG_SILO_IN_CHART, silo)
                    putParcelableArrayList(ARG_SILO_TICKETS_IN_CHART, siloTickets)
                }
            }
        }
    }
}
