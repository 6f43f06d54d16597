/*
 * Shows a dialog where the user confirms the area covered by a finished planting and how much of
 * each planting input was used, and can record outgoing chemical and fertiliser inventory tickets
 * for those amounts. The arguments read in onCreate seed the area slider and the input list
 * adapter. The slider, the plus and minus buttons and the adapter all share areaInApplication.
 * onStart starts database listeners that collect tickets already linked to this planting and, when
 * depots are in use, the chemical depots. Pressing Done converts each amount to inventory units,
 * builds the tickets, asks whether to replace any existing ticket, then reports the area and
 * amounts to the listener and closes the dialog.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.app.AlertDialog
import android.app.Dialog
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
import com.milenia.farmsimple.models.activities.InputCategory
import com.milenia.farmsimple.models.activities.PlanterTankUnits
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.ChemicalTicketLinkType
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.FertiliserTicketLinkType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

import java.util.Date

import kotlin.math.roundToInt

/**
 * The listener comes in through the constructor, while the planting, area and input lists travel
 * in the argument bundle built by newInstance and read back in onCreate.
 */
class PlantingFinishedFragment(private val mListener: OnPlantingFinishedDoneListener? = null) : BaseDialogFragment() {
    interface OnPlantingFinishedDoneListener {
        /**
         * Called once the user finishes on Done. areaCovered is the final slider area. amountsUsed
         * holds one triple per planting input (input id, amount, units), and it includes inputs
         * whose amount is zero.
         */
        fun onPlantingFinishedDone(areaCovered: Double, amountsUsed: ArrayList<Triple<String, Double, PlanterTankUnits>>)
    }

    private var chemicals: ArrayList<Chemical>? = null
    private var fertilisers: ArrayList<Fertiliser>? = null
    private var planting: Planting? = null
    /**
     * The current area in paddock units. It starts as the passed-in value; once the slider moves
     * it is always a multiple of 0.5, because it is then recomputed as progress / 2.
     */
    private var areaInApplication: Double = 0.0
    /**
     * Upper bound for the plus button: twice the starting area, rounded. This matches the slider
     * maximum divided by two.
     */
    private var maxAppliedArea: Int = 0
    /**
     * Fixed in onCreate. It decides whether the depot observer runs, whether the depot row can
     * appear, and whether a missing depot blocks Done.
     */
    private var depotsVisible: Boolean = false

    /**
     * Tickets already stored against this planting, filled by the observers started in onStart.
     * Done replaces only the first entry of each list, and it sees only what has arrived by the
     * time it is pressed.
     */
    private var chemicalTickets: ArrayList<ChemicalTicket> = ArrayList()
    private var fertiliserTickets: ArrayList<FertiliserTicket> = ArrayList()

    private var inputsAdapter = PlantingInputUsageRecyclerViewAdapter()
    private var inputsRecyclerView: RecyclerView? = null

    private var chemicalDepots: ArrayList<ChemicalDepot> = ArrayList()
    /**
     * Set or cleared by the depot picker callback. When present, its id and name are written onto
     * the chemical ticket.
     */
    private var selectedDepot: ChemicalDepot? = null

    private var dialogView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            planting = requireArguments().getParcelable(ARG_PLANTING)

            areaInApplication = requireArguments().getDouble(ARG_AREA_IN_APPLICATION, 0.0)
            chemicals = requireArguments().getParcelableArrayList(ARG_CHEMICALS)
            fertilisers = requireArguments().getParcelableArrayList(ARG_FERTILISERS)
        }

        // Depots count only when the enterprise features are available and depot usage is not
        // Disabled. Mandatory usage is checked again in doneClicked.
        depotsVisible = GeneralHelper.enterpriseAvailable() && GeneralHelper.general.chemicalDepotUsage() != ChemicalDepotUsage.Disabled
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Kept in a field because the button handlers, the depot callback and doneClicked all look
        // views up in this layout after the dialog is built.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_fertilisers_usage, null)
        val builder = AlertDialog.Builder(requireActivity())
        if (planting != null) {
            builder.setTitle("Input Usage")
        }
        builder.setView(dialogView)

        // Runs before the dialog is created, so the slider, the depot row and the list are filled
        // in by the time the dialog first shows.
        setupInputUsageDetails(dialogView!!)

        // Add the buttons
        builder.setPositiveButton("DONE", null)
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }

        // Create the AlertDialog
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                doneClicked(dialog)
            }
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Listeners are added on every onStart. Each onChildAdded handler skips ids it already
        // holds, so repeated delivery does not duplicate list entries.
        setupChemicalTicketObservers()
        setupFertiliserTicketObservers()
        if (depotsVisible) setupChemicalDepotsObservers()

        // Set after super.onStart so the dialog window exists; it widens the dialog to full screen
        // width.
        dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun setupInputUsageDetails(dialogLayout: View) {
        if (planting != null) {
            dialogLayout.findViewById<TextView>(R.id.area_covered_title_text_view).text = "AREA APPLIED (${GeneralHelper.general.paddockUnits().string()})"
            dialogLayout.findViewById<TextView>(R.id.area_covered_actual_text_view).text = areaInApplication.toString()
            dialogLayout.findViewById<TextView>(R.id.area_covered_min_text_view).text = "MIN 0"
            // The chosen area may go up to twice the passed-in area. For example, 12.3 gives 24.6,
            // shown as MAX 25.
            dialogLayout.findViewById<TextView>(R.id.area_covered_max_text_view).text = "MAX ${(areaInApplication * 2).roundToInt()}"
            maxAppliedArea = (areaInApplication * 2).roundToInt()

            // The slider counts half units: max is four times the area and progress is twice the
            // area. With area 12.5, max is 50 and progress is 25. Dragging to 31 gives 15.5.
            dialogLayout.findViewById<SeekBar>(R.id.area_covered_seek_bar).max = (areaInApplication * 2 * 2).roundToInt()
            dialogLayout.findViewById<SeekBar>(R.id.area_covered_seek_bar).progress = (areaInApplication * 2).roundToInt()

            dialogLayout.findViewById<SeekBar>(R.id.area_covered_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // This is the one place where the area snaps to half steps. The plus and minus
                    // buttons reach it by setting progress, which triggers this callback.
                    areaInApplication = progress.toDouble() / 2

                    dialogLayout.findViewById<TextView>(R.id.area_covered_actual_text_view)?.text = areaInApplication.toString()

                    // The adapter receives the new area before the list is redrawn.
                    inputsAdapter.setAreaInApplication(areaInApplication)
                    inputsAdapter.notifyDataSetChanged()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })
            dialogLayout.findViewById<ImageButton>(R.id.area_covered_minus_button).setOnClickListener {
                subtractFromArea()
            }
            dialogLayout.findViewById<ImageButton>(R.id.area_covered_add_button).setOnClickListener {
                addToArea()
            }

            // The depot row is shown only when depots are in use and at least one planting input
            // is a chemical. The loop stops at the first chemical input found.
            var chemicalSelected = false
            if (depotsVisible) {
                for (input in planting!!.inputs) {
                    if (input.category == InputCategory.Chemical) {
                        dialogLayout.findViewById<TextView>(R.id.chemical_depot_text_view).text = getString(R.string.none)
                        dialogLayout.findViewById<TextView>(R.id.chemical_depot_text_view).setOnClickListener {
                            chemicalDepotClicked()
                        }

                        chemicalSelected = true
                        break
                    }
                }
            }
            if (!chemicalSelected) dialogLayout.findViewById<LinearLayout>(R.id.chemical_depot_view).visibility = View.GONE

            // This reads from dialogView, which is the same layout passed in as dialogLayout when
            // called from onCreateDialog.
            inputsRecyclerView = dialogView?.findViewById(R.id.input_usage_list)
            inputsRecyclerView?.let {
                it.layoutManager = LinearLayoutManager(requireActivity())
                it.adapter = inputsAdapter
            }

            // Supplies the inputs and the starting area together. After this, the slider listener
            // keeps the adapter's area up to date.
            inputsAdapter.setInputs(planting!!.inputs)
            inputsAdapter.setAreaInApplication(areaInApplication)
            inputsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Lowers the area by 0.5 and moves the slider. The resulting progress change recomputes the
     * area, so values off the half grid snap back. For example, 12.3 - 0.5 = 11.8 becomes progress
     * 24, so the area is 12.0.
     */
    private fun subtractFromArea() {
        if (areaInApplication > 0) {
            areaInApplication -= 0.5f

            dialogView?.findViewById<SeekBar>(R.id.area_covered_seek_bar)?.let {
                it.progress = (areaInApplication * 2).roundToInt()
            }
        }
    }

    /**
     * Raises the area by 0.5, up to maxAppliedArea, and moves the slider. As with
     * subtractFromArea, the onProgressChanged callback sets the final value.
     */
    private fun addToArea() {
        if (areaInApplication < maxAppliedArea) {
            areaInApplication += 0.5f

            dialogView?.findViewById<SeekBar>(R.id.area_covered_seek_bar)?.let {
                it.progress = (areaInApplication * 2).roundToInt()
            }
        }
    }

    /**
     * Opens the depot picker with the current depot preselected by id, or with an empty id when
     * none is chosen. The result updates selectedDepot and the depot label.
     */
    private fun chemicalDepotClicked() {
        val dialogFragment = ChemicalDepotDialogFragment(object : ChemicalDepotDialogFragment.OnFragmentInteractionListener {
            override fun onChemicalDepotSelected(chemicalDepot: ChemicalDepot?) {
                if (chemicalDepot != null) {
                    selectedDepot = chemicalDepot
                    dialogView!!.findViewById<TextView>(R.id.chemical_depot_text_view).text = selectedDepot!!.name

                } else {
                    selectedDepot = null
                    dialogView!!.findViewById<TextView>(R.id.chemical_depot_text_view).text = getString(R.string.none)
                }
            }
        })
        selectedDepot?.let {
                selected ->
            dialogFragment.chemicalDepotId = selected.id
        } ?: run {
            dialogFragment.chemicalDepotId = ""
        }
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Collects the amount for every input and prices positive amounts into in-memory tickets. If
     * the checkbox is ticked, it validates the depot, commits new tickets or updates existing
     * ones, then notifies the listener and closes finishedDialog. Any path that returns early
     * leaves the dialog open.
     */
    fun doneClicked(finishedDialog: AlertDialog) {
        // add ticket if requested
        val chemicalTicket = ChemicalTicket()
        val fertiliserTicket = FertiliserTicket()

        val inputAmountsUsed: ArrayList<Triple<String, Double, PlanterTankUnits>> = ArrayList()
        planting!!.inputs.forEach { input ->
            val amountAndUnits = inputsAdapter.getInputAmountAndUnits(input.id)
            val amount = Math.rint(amountAndUnits.first.toInt() * 100.0 / 100.0)

            // Every input is reported to the listener here, whatever its amount; only positive
            // amounts go on to a ticket.
            inputAmountsUsed.add(Triple(input.id, amount, amountAndUnits.second))

            if (amount > 0) {
                when (input.category) {
                    InputCategory.Chemical -> {
                        // An input whose chemical is not in the passed-in list adds nothing to the
                        // ticket.
                        val chemical = chemicals?.firstOrNull { it.id == input.categoryId }
                        chemical?.let {
                            // The amount is first converted to tank units. It is converted again
                            // only when those units differ from the chemical's inventory units, so
                            // the ticket quantity is always in inventory units.
                            val chemTankAmountAndUnits = amountAndUnits.second.convertToTankUnits(amount)
                            var invQuantity = chemTankAmountAndUnits.first

                            if (chemTankAmountAndUnits.second != it.inventoryUnits()) {
                                invQuantity = chemTankAmountAndUnits.second.convertAmount(invQuantity, it.inventoryUnits())
                            }

                            chemicalTicket.addChemical(it.id, invQuantity)
                        }
                    }
                    InputCategory.Fertiliser -> {
                        val fertiliser = fertilisers?.firstOrNull { it.id == input.categoryId }
                        fertiliser?.let {
                            // The same two-step conversion as for chemicals, this time into the
                            // fertiliser's inventory units.
                            val fertTankAmountAndUnits = amountAndUnits.second.convertToTankUnits(amount)
                            var invQuantity = fertTankAmountAndUnits.first

                            if (fertTankAmountAndUnits.second != it.inventoryUnits) {
                                invQuantity = fertTankAmountAndUnits.second.convertAmount(invQuantity, it.inventoryUnits)
                            }

                            fertiliserTicket.addFertiliser(it.id, invQuantity)
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        // When the checkbox is clear, no ticket is written. The listener is still called and the
        // dialog is closed.
        if (dialogView!!.findViewById<CheckBox>(R.id.create_ticket_check_box).isChecked) {
            if (chemicalTicket.chemicals.size > 0) {
                chemicalTicket.linkType = ChemicalTicketLinkType.Planting
                chemicalTicket.sprayLogId = planting!!.id
                chemicalTicket.sprayLogDescription = planting!!.description
                chemicalTicket.type = TicketType.Outgoing
                // The date is stored as seconds since the epoch, in fractional form.
                chemicalTicket.date = (Date().time.toDouble() / 1000)
                chemicalTicket.operatorId = GeneralHelper.user.id
                chemicalTicket.operatorName = GeneralHelper.user.name()
                if (selectedDepot != null) {
                    chemicalTicket.depotId = selectedDepot!!.id
                    chemicalTicket.depotName = selectedDepot!!.name
                } else if (depotsVisible && GeneralHelper.general.chemicalDepotUsage() == ChemicalDepotUsage.Mandatory) {
                    GeneralHelper.displayErrorAlert(context, "Chemical Depot must be specified")
                    return
                }

                // When a chemical ticket already exists, the fertiliser step and the final notify
                // and dismiss move into this prompt's dismiss listener. The prompts then appear
                // one after the other, and the return below skips the code further down.
                if (chemicalTickets.isNotEmpty()) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Replace Ticket")
                    builder.setMessage("Outgoing chemical ticket already attached to this Planting Record.\n\nDo you wish to replace this ticket?")
                    builder.setNegativeButton("No") { dialog, _ ->
                        chemicalTicket.url = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets").push().toString()
                        chemicalTicket.commit()
                        dialog.dismiss()
                    }
                    builder.setPositiveButton("Yes") { dialog, _ ->
                        chemicalTicket.id = chemicalTickets[0].id
                        chemicalTicket.url = chemicalTickets[0].url
                        chemicalTicket.commitUpdate()
                        dialog.dismiss()
                    }
                    // This runs whenever the replace prompt closes, including when it is cancelled
                    // without Yes or No. In that case no chemical ticket is written, but the
                    // fertiliser step still runs.
                    builder.setOnDismissListener {
                        if (fertiliserTicket.fertilisers.size > 0) {
                            fertiliserTicket.linkType = FertiliserTicketLinkType.Planting
                            fertiliserTicket.jobId = planting!!.id
                            fertiliserTicket.jobDescription = planting!!.description
                            fertiliserTicket.type = TicketType.Outgoing
                            fertiliserTicket.date = (Date().time.toDouble() / 1000)
                            fertiliserTicket.operatorId = GeneralHelper.user.id
                            fertiliserTicket.operatorName = GeneralHelper.user.name()

                            if (fertiliserTickets.isNotEmpty()) {
                                val fertBuilder = AlertDialog.Builder(context)
                                fertBuilder.setTitle("Replace Ticket")
                                fertBuilder.setMessage("Outgoing fertiliser ticket already attached to this Planting Record.\n\nDo you wish to replace this ticket?")
                                fertBuilder.setNegativeButton("No") { dialog, _ ->
                                    fertiliserTicket.url = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push().toString()
                                    fertiliserTicket.commit()
                                    dialog.dismiss()
                                }
                                fertBuilder.setPositiveButton("Yes") { dialog, _ ->
                                    fertiliserTicket.id = fertiliserTickets[0].id
                                    fertiliserTicket.url = fertiliserTickets[0].url
                                    fertiliserTicket.commitUpdate()
                                    dialog.dismiss()
                                }
                                // Only when this second prompt closes is the listener notified and
                                // the Done dialog dismissed.
                                fertBuilder.setOnDismissListener {
                                    mListener?.onPlantingFinishedDone(areaInApplication, inputAmountsUsed)
                                    finishedDialog.dismiss()
                                }
                                fertBuilder.create().show()
                            } else {
                                fertiliserTicket.url = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push().toString()
                                fertiliserTicket.commit()

                                mListener?.onPlantingFinishedDone(areaInApplication, inputAmountsUsed)
                                finishedDialog.dismiss()
                            }
                        } else {
                            mListener?.onPlantingFinishedDone(areaInApplication, inputAmountsUsed)
                            finishedDialog.dismiss()
                        }
                    }
                    builder.create().show()
                    return
                } else {
                    // No chemical ticket is linked yet, so the new one is saved under a freshly
                    // pushed key. Control then falls through to the fertiliser step.
                    chemicalTicket.url = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets").push().toString()
                    chemicalTicket.commit()
                }
            }

            if (fertiliserTicket.fertilisers.size > 0) {
                fertiliserTicket.linkType = FertiliserTicketLinkType.Planting
                fertiliserTicket.jobId = planting!!.id
                fertiliserTicket.jobDescription = planting!!.description
                fertiliserTicket.type = TicketType.Outgoing
                fertiliserTicket.date = (Date().time.toDouble() / 1000)
                fertiliserTicket.operatorId = GeneralHelper.user.id
                fertiliserTicket.operatorName = GeneralHelper.user.name()

                // Here the prompt is shown and the code continues straight to the notify and
                // dismiss below without waiting for the answer. The Yes or No handler then commits
                // later.
                if (fertiliserTickets.isNotEmpty()) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Replace Ticket")
                    builder.setMessage("Outgoing fertiliser ticket already attached to this Planting Record.\n\nDo you wish to replace this ticket?")
                    builder.setNegativeButton("No") { dialog, _ ->
                        fertiliserTicket.url = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push().toString()
                        fertiliserTicket.commit()
                        dialog.dismiss()
                    }
                    builder.setPositiveButton("Yes") { dialog, _ ->
                        fertiliserTicket.id = fertiliserTickets[0].id
                        fertiliserTicket.url = fertiliserTickets[0].url
                        fertiliserTicket.commitUpdate()
                        dialog.dismiss()
                    }
                    builder.create().show()
                } else {
                    fertiliserTicket.url = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push().toString()
                    fertiliserTicket.commit()
                }
            }

            mListener?.onPlantingFinishedDone(areaInApplication, inputAmountsUsed)
            finishedDialog.dismiss()
        } else {
            mListener?.onPlantingFinishedDone(areaInApplication, inputAmountsUsed)
            finishedDialog.dismiss()
        }
    }

    /*
     * FIREBASE OBSERVERS
     */
    private fun setupChemicalTicketObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets")

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                // Only additions are handled. Changes and removals to linked tickets after the
                // dialog opens do not update the list.
                val item = ChemicalTicket(dataSnapshot.key!!, dataSnapshot)
                val itemIndex = chemicalTickets.indexOfFirst { it.id == item.id }
                if (itemIndex == -1) chemicalTickets.add(item)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            }

            override fun onCancelled(firebaseError: DatabaseError) {
            }
        }
        // Filters on sprayLogId, the same field doneClicked sets to the planting id on chemical
        // tickets.
        ref.orderByChild("sprayLogId").equalTo(planting!!.id).addChildEventListener(childEventListener)
        // The reference and listener are handed to the base class's observer registry.
        appendChildFirebaseObserver(ref, childEventListener)
    }

    private fun setupFertiliserTicketObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets")

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                val item = FertiliserTicket(dataSnapshot.key!!, dataSnapshot)
                val itemIndex = fertiliserTickets.indexOfFirst { it.id == item.id }
                if (itemIndex == -1) fertiliserTickets.add(item)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            }

            override fun onCancelled(firebaseError: DatabaseError) {
            }
        }
        // Filters on jobId, which doneClicked sets to the planting id on fertiliser tickets.
        ref.orderByChild("jobId").equalTo(planting!!.id).addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)
    }

    private fun setupChemicalDepotsObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalDepots")

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                val item = ChemicalDepot(dataSnapshot.key!!, dataSnapshot)
                val itemIndex = chemicalDepots.indexOfFirst { it.id == item.id }
                if (itemIndex == -1) chemicalDepots.add(item)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            }

            override fun onCancelled(firebaseError: DatabaseError) {
            }
        }
        // No filter is applied: every depot under the subscription is collected.
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)
    }

    companion object {
        private const val ARG_PLANTING = "planting"
        private const val ARG_AREA_IN_APPLICATION = "area_in_application"
        private const val ARG_CHEMICALS = "chemicals"
        private const val ARG_FERTILISERS = "fertilisers"

        /**
         * Packs the planting, area and input lists into the argument bundle that onCreate reads.
         * The listener is passed straight to the constructor.
         */
        fun newInstance(mListener: OnPlantingFinishedDoneListener?,
                        planting: Planting,
                        area: Double,
                        chemicals: ArrayList<Chemical>,
                        fertilisers: ArrayList<Fertiliser>) : PlantingFinishedFragment {
            val fragment = PlantingFinishedFragment(mListener)
            val args = Bundle()
            args.putParcelable(ARG_PLANTING, planting)
            args.putDouble(ARG_AREA_IN_APPLICATION, area)
            args.putParcelableArrayList(ARG_CHEMICALS, chemicals)
            args.putParcelableArrayList(ARG_FERTILISERS, fertilisers)
            fragment.arguments = args
            return fragment
        }
    }
}
