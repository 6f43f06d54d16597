/*
 * Shows a dialog that charts a contract's outgoing tickets. onCreate reads the contract that
 * newInstance stored in the arguments. onCreateDialog then inflates the binding, attaches the
 * ticket adapter and calls setupChartDetails to fill the list, the totals and a single stacked
 * bar. Each ticket adds one amount, one label and one trait summary at the same index, so these
 * lists stay aligned with the date-sorted ticket list. Tapping a ticket opens TicketDetailActivity
 * with it, and the binding exists only from onCreateDialog until onDismiss clears it.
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
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.utils.GeneralHelper
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class ContractChartDialogFragment : BaseDialogFragment() {

    /**
     * Called by the ticket list adapter when a row is tapped, with that row's ticket.
     */
    interface OnContractChartTicketListInteractionListener {
        fun onListInteractionListener(ticket: Ticket)
    }

    private var contract: Contract? = null
    private var alertDialog: AlertDialog? = null
    private var recyclerView: RecyclerView? = null
    private var chart: BarChart? = null
    /**
     * total is the running sum of ticket amounts, and values and traits hold one entry per ticket
     * in sorted order.
     */
    private var total: Double = 0.0
    private var labels = ArrayList<String>()
    private var traits = ArrayList<String>()
    private var values = ArrayList<Double>()
    private var allTickets = ArrayList<Ticket>()

    /**
     * Opens the ticket detail screen with the tapped ticket passed under the key "grain_ticket".
     */
    private var contractChartTicketsAdapter = ContractChartTicketsRecyclerViewAdapter(object: OnContractChartTicketListInteractionListener{
        override fun onListInteractionListener(ticket: Ticket) {
            val intent = Intent(context, TicketDetailActivity::class.java)
            intent.putExtra("grain_ticket", ticket)
            startActivity(intent)
        }
    })

    private var _binding: FragmentSiloChartBinding? = null
    /**
     * Throws if read before onCreateDialog or after onDismiss, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments contract stays null, and onCreateDialog then throws at contract!!.
        if (arguments != null) {
            contract = requireArguments().getParcelable(ARG_CONTRACT_IN_CHART)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentSiloChartBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(contract!!.contractNo)
        builder.setView(binding.root)
        recyclerView = binding.siloChartTicketList
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = contractChartTicketsAdapter
        val view = binding.root
        // Runs after the adapter is attached, so its notifyDataSetChanged call at the end reaches
        // a list that is already showing.
        setupChartDetails(view)
        builder.setPositiveButton("DONE") { dialog, which -> dialog.dismiss() }
        alertDialog = builder.create()
        return alertDialog!!
    }



    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Drops the binding so the dialog's views are not kept after dismissal.
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Sets the dialog window to full width with content height. This is done in onStart, once
        // the dialog and its window exist.
        val window = dialog!!.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /***
     * Fills the ticket list with the contract's outgoing tickets and draws them as one
     * stacked bar against the contract quantity
     */
    private fun setupChartDetails(view: View) {
        // Resets every accumulator so that a repeat call rebuilds the lists and does not append to
        // them.
        values.clear()
        labels.clear()
        traits.clear()
        total = 0.0

        // Sorted by date, so the list rows and the bar segments follow the same time order.
        allTickets = ArrayList(contract!!.outgoingTickets.sortedBy { it.date })

        contractChartTicketsAdapter.clearTickets()
        if (contract != null) {

            var identifier: String
            var labelDate: String
            for (ticket in allTickets) {
                identifier = ticket.buildIdentifier()
                labelDate = "${ticket.dateString()} @ ${ticket.timeString()}"

                values.add(ticket.amount)
                // A ticket without an identifier gets "date @ time", and one with an identifier
                // gets "identifier : date @ time".
                if (identifier.isEmpty()) {
                    labels.add(labelDate)
                } else {
                    labels.add("$identifier : $labelDate")
                }
                total += ticket.amount

                // An empty string is added for tickets without traits so that traits keeps one
                // entry per ticket. Otherwise each trait becomes "description: value", and all of
                // them are joined with ", ".
                traits.add( if (ticket.traits.isNotEmpty()) {
                    val traitArr = ArrayList<String>()
                    for (trait in ticket.traits) {
                        val traitDisplay = if (trait.type.valueIsString()){
                            trait.value.toString()
                        } else {
                            // Assumes a non-string trait value is a Double, and the cast throws
                            // for any other type.
                            GeneralHelper.doubleToString(trait.value as Double)
                        }
                        traitArr.add("${trait.type.description()}: $traitDisplay")
                    }
                    traitArr.joinToString()
                } else
                    ""
                )

            }
        }

        contractChartTicketsAdapter.setTickets(allTickets)
        contractChartTicketsAdapter.setTraitTotals(traits)
        // The total is shown in tonnes, and the contract quantity is shown beside it for
        // comparison.
        view.findViewById<TextView>(R.id.total_text_view).text = "Total: ${GeneralHelper.doubleToString(total)} t"
        view.findViewById<TextView>(R.id.capacity_text_view).text = "Quantity: ${GeneralHelper.doubleToString(contract!!.quantity)}"

        chart = view.findViewById(R.id.silo_chart)

        chart!!.setTouchEnabled(false)
        chart!!.setNoDataText("No tickets")
        chart!!.description.text = ""

        // A single BarEntry carries every amount, so all tickets appear as segments of one stacked
        // bar.
        val barEntryList = arrayListOf(getTicketDataEntry())

        val barDataSet = BarDataSet(barEntryList, "")
        // Twelve colours are applied by segment index and reused in order, so a thirteenth
        // ticket's segment takes the first colour again.
        barDataSet.setColors(*intArrayOf(
                ContextCompat.getColor(chart!!.context, R.color.chart1),
                ContextCompat.getColor(chart!!.context, R.color.chart2),
                ContextCompat.getColor(chart!!.context, R.color.chart3),
                ContextCompat.getColor(chart!!.context, R.color.chart4),
                ContextCompat.getColor(chart!!.context, R.color.chart5),
                ContextCompat.getColor(chart!!.context, R.color.chart6),
                ContextCompat.getColor(chart!!.context, R.color.chart7),
                ContextCompat.getColor(chart!!.context, R.color.chart8),
                ContextCompat.getColor(chart!!.context, R.color.chart9),
                ContextCompat.getColor(chart!!.context, R.color.chart10),
                ContextCompat.getColor(chart!!.context, R.color.chart11),
                ContextCompat.getColor(chart!!.context, R.color.chart12)
        ))
        barDataSet.setDrawIcons(false)
        barDataSet.setDrawValues(false)

        val dataSets = arrayOf<IBarDataSet>(barDataSet)

        val data = BarData(*dataSets)
        data.setDrawValues(false)

        chart!!.data = data

        chart!!.xAxis.setDrawLabels(false)
        chart!!.xAxis.setDrawGridLines(false)
        chart!!.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart!!.axisLeft.axisMinimum = 0f
        // Fixes the y axis from zero to the contract quantity, so the bar's height shows how much
        // of the quantity the tickets have filled.
        chart!!.axisLeft.axisMaximum = contract!!.quantity.toFloat()
        chart!!.axisRight.isEnabled = false
        chart!!.legend.isEnabled = false
        // Grows the bar upward over 1000 milliseconds when the dialog opens.
        chart!!.animateY(1000)
        contractChartTicketsAdapter.notifyDataSetChanged()
    }

    /**
     * Copies the amounts into a FloatArray in ticket order and returns them as one stacked entry
     * at x = 0. For example, amounts 10.0 and 5.5 become [10f, 5.5f], which gives a bar reaching
     * 15.5. With no tickets the array is empty.
     */
    private fun getTicketDataEntry(): BarEntry {
        val valuesArray = FloatArray(values.size)
        var counter = 0
        for (value in values) {
            valuesArray[counter] = value.toFloat()
            counter++
        }
        return BarEntry(0f, valuesArray)
    }

    companion object {
        const val ARG_CONTRACT_IN_CHART = "contract_in_chart"

        /**
         * Stores the contract, which may be null, in the arguments. onCreateDialog needs it to be
         * non-null.
         */
        fun newInstance(contract: Contract?): ContractChartDialogFragment {
            val fragment = ContractChartDialogFragment()
            val args = Bundle()
            args.putParcelable(ARG_CONTRACT_IN_CHART, contract)
            fragment.arguments = args
            return fragment
        }
    }
}
