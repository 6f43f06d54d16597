/*
 * A dialog for recording how much of a spray log's application was actually sprayed, and what
 * chemicals that used. The area and coverage controls share the sprayedArea and sprayPercentage
 * fields; every change pushes the effective area (area × coverage) into
 * ChemicalUsageRecyclerViewAdapter, which shows the per-chemical amounts. onCreate reads the
 * arguments and onCreateDialog builds the views. onStart attaches Firebase child listeners that
 * fill chemicalTickets and chemicalDepots. When DONE is pressed, doneClicked reads the adapter's
 * amounts, can write an outgoing ChemicalTicket, and reports the result to the optional listener.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChemicalDepotDialogFragment
import com.milenia.farmsimple.models.ChemicalDepotUsage
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.ChemicalTicketLinkType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import java.util.Date
import kotlin.math.roundToInt

/**
 * The listener comes through the constructor, not the arguments Bundle; when it is null,
 * doneClicked can still write a ticket but reports nothing.
 */
class SprayLogChemicalUsageFragment(private val mListener: OnSprayLogChemicalUsageDoneListener? = null) : BaseDialogFragment() {
    private var dialogView: View? = null

    private var sprayLog: SprayLog? = null

    /**
     * Starts as the application area from the arguments and is replaced by a saved areaSprayed
     * above zero; the area seek bar moves it in 0.5 steps.
     */
    private var sprayedArea = 0.0

    /**
     * Coverage from 0 to 100 in 0.1 steps; it scales sprayedArea before the adapter uses it.
     */
    private var sprayPercentage = 100.0

    /**
     * Upper bound for the area controls, fixed once in setupChemicalUsageDetails.
     */
    private var maxSprayedArea = 0

    private var chemicals: ArrayList<Chemical>? = null
    /**
     * Only tickets whose sprayLogId matches this spray log, added by setupChemicalTicketObservers;
     * doneClicked offers to replace the first one.
     */
    private var chemicalTickets = ArrayList<ChemicalTicket>()

    /**
     * Decides whether the depot row is shown and whether the Mandatory depot rule is enforced in
     * doneClicked.
     */
    private var depotsVisible = false
    private var chemicalDepots = ArrayList<ChemicalDepot>()
    private var selectedDepot: ChemicalDepot? = null

    private var chemicalsRecyclerView: RecyclerView? = null
    private var chemicalsAdapter = ChemicalUsageRecyclerViewAdapter()

    interface OnSprayLogChemicalUsageDoneListener {
        fun onSprayLogChemicalUsageDone(sprayedArea: Double, amountsUsed: ArrayList<Triple<String, Double, TankUnits>>, sprayPercentage: Double)
    }

    companion object {
        private const val ARG_SPRAY_LOG = "spray_log"
        private const val ARG_AREA_IN_APPLICATION = "area_in_application"
        private const val ARG_CHEMICALS = "chemicals"

        /**
         * Packs the spray log, application area and asset chemicals into the arguments so that
         * onCreate can read them back.
         */
        fun newInstance(mListener: OnSprayLogChemicalUsageDoneListener?, sprayLog: SprayLog, areaInApplication: Double, chemicals: ArrayList<Chemical>) =
            SprayLogChemicalUsageFragment(mListener).apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SPRAY_LOG, sprayLog)
                    putDouble(ARG_AREA_IN_APPLICATION, areaInApplication)
                    putParcelableArrayList(ARG_CHEMICALS, chemicals)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            sprayLog = it.getParcelable(ARG_SPRAY_LOG)
            sprayedArea = it.getDouble(ARG_AREA_IN_APPLICATION)
            chemicals = it.getParcelableArrayList(ARG_CHEMICALS)
        }

        // Depots need both enterprise availability and a depot usage setting other than Disabled.
        depotsVisible = GeneralHelper.Factory.enterpriseAvailable() && GeneralHelper.Factory.general.chemicalDepotUsage() != ChemicalDepotUsage.Disabled
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_chemicals_usage, null)

        val builder = AlertDialog.Builder(activity as Context)
        sprayLog?.let {
            builder.setTitle("Chemical Usage")
        }

        builder.setView(dialogView)
        // Called before create() so that the seek bars, depot row and adapter are filled in before
        // the dialog is first shown.
        setupChemicalUsageDetails(dialogView!!)

        // The null listener is replaced in the show listener below, so DONE closes the dialog only
        // when doneClicked returns true; otherwise the dialog stays open after the mandatory-depot
        // error.
        builder.setPositiveButton("DONE", null)
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }

        val alertDialog = builder.create()

        alertDialog.setOnShowListener {
            val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                if (doneClicked()) {
                    alertDialog.dismiss()
                }
            }
        }

        return alertDialog
    }

    override fun onStart() {
        super.onStart()

        // The listeners deliver data asynchronously; if the matching ticket has not arrived before
        // DONE is pressed, chemicalTickets is still empty and a new ticket is pushed.
        setupChemicalTicketObservers()
        if (depotsVisible)
            setupChemicalDepotsObservers()

        val dialog = dialog
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.setLayout(width, height)
    }

    private fun setupChemicalUsageDetails(view: View) {
        sprayLog?.let { sprayLog ->
            maxSprayedArea = (2 * sprayedArea).roundToInt()
            if (sprayLog.areaSprayed > 0) {
                // Rounds to one decimal: 7.26 × 10 = 72.6, which rounds to 73, giving 7.3.
                sprayedArea = (10 * sprayLog.areaSprayed).roundToInt() / 10.0
            }
            if (sprayLog.percentageSprayed > 0) {
                sprayPercentage = (10 * sprayLog.percentageSprayed).roundToInt() / 10.0
            }

            view.findViewById<TextView>(R.id.area_sprayed_title_text_view).text = "AREA SPRAYED (" + sprayLog.waterRateUnits.areaString() + ")"
            view.findViewById<TextView>(R.id.area_sprayed_actual_text_view).text = sprayedArea.toString()
            view.findViewById<TextView>(R.id.area_sprayed_min_text_view).text = "MIN 0"
            view.findViewById<TextView>(R.id.area_sprayed_max_text_view).text = "MAX " + maxSprayedArea
            val areaSeekBar = view.findViewById<SeekBar>(R.id.area_sprayed_seek_bar)
            areaSeekBar.max = maxSprayedArea * 2
            // Set before the listener is attached, so the unrounded value is kept (7.3 gives
            // progress 15) until the user moves the bar.
            areaSeekBar.progress = (2 * sprayedArea).roundToInt()
            areaSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                    // Progress counts half units, so 15 becomes 7.5; any value set by the buttons
                    // is snapped back to a 0.5 step here.
                    sprayedArea = i.toDouble() / 2
                    view.findViewById<TextView>(R.id.area_sprayed_actual_text_view)?.text = sprayedArea.toString()

                    // The adapter gets the covered area, e.g. 10 area units at 80% coverage gives
                    // 8.
                    chemicalsAdapter.setSprayedArea(sprayedArea * (sprayPercentage / 100))
                    chemicalsAdapter.notifyDataSetChanged()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // Do nothing
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Do nothing
                }
            })
            view.findViewById<ImageButton>(R.id.area_sprayed_minus_button).setOnClickListener{
                subtractFromAreaSprayed()
            }
            view.findViewById<ImageButton>(R.id.area_sprayed_add_button).setOnClickListener{
                addToAreaSprayed()
            }

            view.findViewById<TextView>(R.id.coverage_actual_text_view)?.text = "${GeneralHelper.Factory.doubleToString(sprayPercentage, 1)}%"
            val coverageSeekBar = view.findViewById<SeekBar>(R.id.coverage_seek_bar)
            // 1000 steps give 0.1% resolution; progress 875 means 87.5%.
            coverageSeekBar.max = 1000
            coverageSeekBar.progress = (10 * sprayPercentage).roundToInt()
            coverageSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    sprayPercentage = progress.toDouble() / 10
                    view.findViewById<TextView>(R.id.coverage_actual_text_view)?.text = "${GeneralHelper.Factory.doubleToString(sprayPercentage, 1)}%"

                    chemicalsAdapter.setSprayedArea(sprayedArea * (sprayPercentage / 100))
                    chemicalsAdapter.notifyDataSetChanged()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // Do nothing
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Do nothing
                }
            })
            view.findViewById<ImageButton>(R.id.coverage_minus_button).setOnClickListener{
                subtractFromCoveragePercentage()
            }
            view.findViewById<ImageButton>(R.id.coverage_add_button).setOnClickListener{
                addToCoveragePercentage()
            }

            if (depotsVisible) {
                val depotTextView = view.findViewById<TextView>(R.id.chemical_depot_text_view)
                depotTextView.text = getString(R.string.none)

                depotTextView.setOnClickListener {
                    chemicalDepotClicked()
                }
            } else {
                // With depots off, the row is hidden and selectedDepot stays null.
                view.findViewById<LinearLayout>(R.id.chemical_depot_view).visibility = View.GONE
            }

            chemicalsRecyclerView = view.findViewById(R.id.chemical_usage_list)
            chemicalsRecyclerView?.let {
                it.layoutManager = LinearLayoutManager(activity as Context)
                it.adapter = chemicalsAdapter
            }
            // The adapter needs the chemicals, water rate, effective area and both unit types
            // before it can compute amounts, so notifyDataSetChanged comes last.
            chemicalsAdapter.setSprayLogChemicals(sprayLog.chemicals)
            chemicalsAdapter.setWaterRate(sprayLog.waterRate)
            chemicalsAdapter.setSprayedArea(sprayedArea * (sprayPercentage / 100))
            chemicalsAdapter.setTankUnits(sprayLog.tankUnits)
            chemicalsAdapter.setWaterRateUnits(sprayLog.waterRateUnits)
            chemicalsAdapter.notifyDataSetChanged()
        }
    }

    private fun subtractFromAreaSprayed() {
        // Setting the progress fires onProgressChanged, which re-derives sprayedArea from the
        // rounded progress: 7.3 − 0.5 = 6.8 gives progress 14, so the area becomes 7.0.
        if (sprayedArea > 0) {
            sprayedArea -= 0.5
            dialogView?.findViewById<SeekBar>(R.id.area_sprayed_seek_bar)?.progress = (2 * sprayedArea).roundToInt()
        }
    }

    private fun addToAreaSprayed() {
        // Also bounded by the seek bar max (maxSprayedArea × 2), so progress cannot pass
        // maxSprayedArea.
        if (sprayedArea < maxSprayedArea) {
            sprayedArea += 0.5
            dialogView?.findViewById<SeekBar>(R.id.area_sprayed_seek_bar)?.progress = (2 * sprayedArea).roundToInt()
        }
    }

    private fun subtractFromCoveragePercentage() {
        if (sprayPercentage > 0) {
            // Floating-point drift from repeated 0.1 steps is removed when onProgressChanged
            // recomputes the value from the integer progress.
            sprayPercentage -= 0.1
            dialogView?.findViewById<SeekBar>(R.id.coverage_seek_bar)?.progress = (10 * sprayPercentage).roundToInt()
        }
    }

    private fun addToCoveragePercentage() {
        if (sprayPercentage < 100) {
            sprayPercentage += 0.1
            dialogView?.findViewById<SeekBar>(R.id.coverage_seek_bar)?.progress = (10 * sprayPercentage).roundToInt()
        }
    }

    /**
     * Opens the depot picker with the current depot preselected, or an empty id when none is
     * selected; choosing nothing clears the selection and resets the label.
     */
    private fun chemicalDepotClicked() {
        val listener = object : ChemicalDepotDialogFragment.OnFragmentInteractionListener {
            override fun onChemicalDepotSelected(chemicalDepot: ChemicalDepot?) {
                if (chemicalDepot != null) {
                    selectedDepot = chemicalDepot
                    dialogView!!.findViewById<TextView>(R.id.chemical_depot_text_view).text = selectedDepot!!.name
                } else {
                    selectedDepot = null
                    dialogView!!.findViewById<TextView>(R.id.chemical_depot_text_view).text = getString(R.string.none)
                }
            }
        }
        val dialogFragment = ChemicalDepotDialogFragment(listener)
        if (selectedDepot != null) {
            dialogFragment.chemicalDepotId = selectedDepot!!.id
        } else {
            dialogFragment.chemicalDepotId = ""
        }
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Returns false only when a ticket would be written, no depot is selected and depots are
     * Mandatory; in that case the listener is not called. In every other case the listener is
     * called and the result is true.
     */
    fun doneClicked(): Boolean {
        val chemicalTicket = ChemicalTicket()
        val amountsUsed = ArrayList<Triple<String, Double, TankUnits>>()
        sprayLog!!.chemicals.forEach { chemical ->
            val pair = chemicalsAdapter.getSprayLogChemicalAmountAndUnits(chemical.id)
            // Multiplying and dividing by 100 cancels out, so the amount ends up rounded to a
            // whole number, with ties to even: 2.6 becomes 3.0 and 2.5 becomes 2.0.
            var amountUsed = 100 * pair.first.toDouble() / 100
            amountUsed = kotlin.math.round(amountUsed)
            // Recorded in the adapter's units before any conversion, and recorded even when the
            // amount is zero.
            amountsUsed += Triple(chemical.id, amountUsed, pair.second)

            if (amountUsed > 0) {
                // Only a positive amount whose chemId matches an asset chemical goes on the
                // ticket. It is converted to that chemical's inventory units when the units
                // differ.
                chemicals?.let { chemicals ->
                    chemicals.find { it.id == chemical.chemId }?.let { assetChemical ->
                        if (pair.second != assetChemical.inventoryUnits()) {
                            amountUsed = pair.second.convertAmount(amountUsed, assetChemical.inventoryUnits())
                        }
                        chemicalTicket.addChemical(assetChemical.id, amountUsed)

                        // Each batch number is appended to the ticket-wide list rather than tied
                        // to one chemical.
                        if (chemical.batchNos.isNotEmpty()) {
                            chemical.batchNos.forEach {
                                chemicalTicket.appendBatchNo(it!!)
                            }
                        }
                    }
                }
            }
        }

        // A ticket is written only when the box is checked and at least one chemical was added
        // above.
        if (dialogView!!.findViewById<CheckBox>(R.id.create_ticket_check_box).isChecked) {
            if (chemicalTicket.chemicals.size > 0) {
                chemicalTicket.linkType = ChemicalTicketLinkType.SprayLog
                chemicalTicket.sprayLogId = sprayLog!!.id
                chemicalTicket.sprayLogDescription = sprayLog!!.crop
                chemicalTicket.type = TicketType.Outgoing
                // Date is stored as seconds since the epoch, including the fractional part.
                chemicalTicket.date = Date().time / 1000.0
                chemicalTicket.operatorId = GeneralHelper.Factory.user.id
                chemicalTicket.operatorName = GeneralHelper.Factory.user.name()

                selectedDepot?.let {
                    chemicalTicket.depotId = it.id
                    chemicalTicket.depotName = it.name
                } ?: run {
                    // Returning here skips the listener and keeps the usage dialog open so that a
                    // depot can be picked.
                    if (depotsVisible && GeneralHelper.Factory.general.chemicalDepotUsage() == ChemicalDepotUsage.Mandatory) {
                        GeneralHelper.Factory.displayErrorAlert(context, "Chemical Depot must be specified")
                        return false
                    }
                }

                // When a linked ticket exists, the choice is asked in a separate dialog.
                // doneClicked still returns true at once, so the usage dialog closes and the
                // listener fires before the user answers.
                if (chemicalTickets.isNotEmpty()) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    builder.setTitle("Replace Ticket")
                    builder.setMessage(
                        """
                    Outgoing chemical ticket already attached to this Spray Log.
                    
                    Do you wish to replace this ticket?
                    """.trimIndent())

                    // No keeps the existing ticket and writes this one under a fresh push key.
                    builder.setNegativeButton("No") { dialog, _ ->
                        val ref = db.child(String.format("subscribers/%s/chemicalTickets", GeneralHelper.Factory.subscription.id)).push()
                        chemicalTicket.url = ref.toString()
                        chemicalTicket.commit()
                        dialog.dismiss()
                    }
                    builder.setPositiveButton("Yes") { dialog, _ ->
                        chemicalTicket.id = chemicalTickets[0].id
                        chemicalTicket.url = chemicalTickets[0].url
                        chemicalTicket.commitUpdate()
                        dialog.dismiss()
                    }

                    val ticketDialog: AlertDialog = builder.create()
                    ticketDialog.show()
                } else {
                    // push() generates a new child key under chemicalTickets; the reference's
                    // string form is stored as the ticket url.
                    val ref = db.child(String.format("subscribers/%s/chemicalTickets", GeneralHelper.Factory.subscription.id)).push()
                    chemicalTicket.url = ref.toString()
                    chemicalTicket.commit()
                }
            }
        }

        // Reports the uncovered area and the coverage separately, so the receiver must apply the
        // percentage itself.
        mListener?.onSprayLogChemicalUsageDone(sprayedArea, amountsUsed, sprayPercentage)
        return true
    }

    /**
     * Listens only for additions of tickets whose sprayLogId equals this spray log's id; changes
     * and removals are ignored, and repeated keys are skipped by the id check.
     */
    private fun setupChemicalTicketObservers() {
        val ref: DatabaseReference = db.child(String.format("subscribers/%s/chemicalTickets", GeneralHelper.Factory.subscription.id))
        val listener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val chemicalTicket = ChemicalTicket(dataSnapshot.key!!, dataSnapshot)

                if (!chemicalTickets.any { it.id == chemicalTicket.id }) {
                    chemicalTickets.add(chemicalTicket)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Do nothing
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Do nothing
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Do nothing
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Do nothing
            }
        }
        // Requires a non-null sprayLog; the query filters on the server by sprayLogId.
        ref.orderByChild("sprayLogId").equalTo(sprayLog!!.id).addChildEventListener(listener)

        appendChildFirebaseObserver(ref, listener)
    }

    /**
     * Collects every depot under the subscription, once per id; it is attached in onStart only
     * when depotsVisible is true.
     */
    private fun setupChemicalDepotsObservers() {
        val ref: DatabaseReference = db.child(String.format("subscribers/%s/chemicalDepots", GeneralHelper.Factory.subscription.id))
        val listener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val chemicalDepot = ChemicalDepot(dataSnapshot.key!!, dataSnapshot)

                if (!chemicalDepots.any { it.id == chemicalDepot.id }) {
                    chemicalDepots.add(chemicalDepot)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Do nothing
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Do nothing
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Do nothing
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Do nothing
            }
        }
        ref.addChildEventListener(listener)

        appendChildFirebaseObserver(ref, listener)
    }
}
