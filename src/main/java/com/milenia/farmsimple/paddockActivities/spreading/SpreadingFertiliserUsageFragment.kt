/*
 * Shows a dialog in which the user sets the area a spreading job covered and sees per-input
 * fertiliser amounts from FertiliserUsageRecyclerViewAdapter. It can record those amounts as an
 * outgoing fertiliser ticket in Firebase, then report the area and amounts to a listener. onCreate
 * reads the spreading, start area and fertiliser list from the arguments, and onCreateDialog
 * builds the views. onStart attaches a Firebase observer that collects tickets already linked to
 * this job, and doneClicked uses that list to choose between a new ticket and replacing one.
 * areaInApplication is shared by the seek bar, the plus and minus buttons, the adapter and
 * doneClicked.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Fertiliser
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
 * The listener comes through the constructor, while the spreading data travels in the arguments
 * bundle built by newInstance.
 */
class SpreadingFertiliserUsageFragment(
    private val mListener: OnSpreadingFertiliserUsageDoneListener? = null
) : BaseDialogFragment() {

    /**
     * Stays null when no arguments were set, in which case the dialog gets no title and
     * setupFertiliserUsageDetails fills in no views.
     */
    private var spreading: Spreading? = null

    /**
     * Current area in paddock units, in steps of 0.5 once the seek bar has moved; it is passed to
     * the adapter and to the listener.
     */
    private var areaInApplication = 0.0
    /**
     * Upper bound for the plus button: twice the starting area, rounded, e.g. 12.3 gives 25.
     */
    private var maxSprayedArea = 0

    /**
     * Used in doneClicked to find each input's fertiliser and its inventory units.
     */
    private var fertilisers: ArrayList<Fertiliser>? = null

    private var fertilisersRecyclerView: RecyclerView? = null
    private val fertilisersAdapter = FertiliserUsageRecyclerViewAdapter()

    /**
     * Filled by the Firebase observer with tickets whose jobId matches this spreading, with no
     * duplicate ids.
     */
    private val fertiliserTickets = arrayListOf<FertiliserTicket>()

    private var dialogView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            spreading = requireArguments().getParcelable(ARG_SPREADING)
            areaInApplication = requireArguments().getDouble(ARG_AREA_IN_APPLICATION)
            fertilisers = requireArguments().getParcelableArrayList(ARG_FERTILISERS)
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(
            R.layout.fragment_fertilisers_usage,
            null
        )

        val builder = android.app.AlertDialog.Builder(activity)
        if (spreading != null) {
            builder.setTitle("Fertiliser Usage")
        }

        builder.setView(dialogView)
        // Must run before create() so the views, seek bar and adapter are wired when the dialog
        // first shows.
        setupFertiliserUsageDetails(dialogView!!)
        builder.setPositiveButton("DONE") { di, _ ->
            doneClicked()
            di.dismiss()
        }

        builder.setNegativeButton("CANCEL") { di, _ -> di.dismiss() }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start; the id check in onChildAdded stops a ticket delivered again from
        // being added twice.
        setupFertiliserTicketObservers()

        // Called after super.onStart, once the dialog window exists, so the dialog spans the full
        // width.
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun setupFertiliserUsageDetails(dialogLayout: View) {
        if (spreading != null) {
            dialogLayout.findViewById<TextView>(R.id.area_covered_title_text_view).text =
                "AREA APPLIED (" + GeneralHelper.general.paddockUnits().string() + ")"

            dialogLayout.findViewById<TextView>(R.id.area_covered_actual_text_view).text =
                java.lang.String.valueOf(areaInApplication)

            dialogLayout.findViewById<TextView>(R.id.area_covered_min_text_view).text = "MIN 0"

            dialogLayout.findViewById<TextView>(R.id.area_covered_max_text_view).text = "MAX " + (areaInApplication * 2).roundToInt()

            // With a start area of 12.3, the max label and this bound are both round(24.6) = 25,
            // while the seek bar max is round(49.2) = 49.
            maxSprayedArea = (areaInApplication * 2).roundToInt()

            // The seek bar works in half steps, so its values are twice the area
            val seekBar = dialogLayout.findViewById<SeekBar>(R.id.area_covered_seek_bar)
            seekBar.max = (areaInApplication * 2 * 2).roundToInt()
            // The progress is set before the listener is attached, so no callback fires here. The
            // text keeps the exact start value, e.g. 12.3 shown while the bar sits at 25, until
            // the user moves the bar.
            seekBar.progress = (areaInApplication * 2).roundToInt()
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Converts half steps back to area, e.g. progress 25 gives 12.5; this is the
                    // only place the area snaps to multiples of 0.5.
                    areaInApplication = progress.toDouble() / 2

                    val actualAreaTextView =
                        dialogLayout.findViewById<TextView>(R.id.area_covered_actual_text_view)

                    actualAreaTextView?.text = java.lang.String.valueOf(areaInApplication)

                    // The adapter recomputes each input's amount from the new area before the list
                    // is redrawn.
                    fertilisersAdapter.setAreaInApplication(areaInApplication)
                    fertilisersAdapter.notifyDataSetChanged()
                }
            })

            val minusButton = dialogLayout.findViewById<ImageButton>(R.id.area_covered_minus_button)
            minusButton.setOnClickListener { subtractFromAreaSprayed() }

            val plusButton = dialogLayout.findViewById<ImageButton>(R.id.area_covered_add_button)
            plusButton.setOnClickListener { addToAreaSprayed() }

            fertilisersRecyclerView = dialogLayout.findViewById(R.id.input_usage_list)
            if (fertilisersRecyclerView != null) {
                val layoutManager = LinearLayoutManager(activity)
                fertilisersRecyclerView!!.layoutManager = layoutManager
                fertilisersRecyclerView!!.adapter = fertilisersAdapter
            }
            // The adapter gets the spreading's inputs and the start area before the first draw.
            fertilisersAdapter.setFertilisingInputs(spreading!!.inputs)
            fertilisersAdapter.setAreaInApplication(areaInApplication)
            fertilisersAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Steps down by 0.5, then moves the bar. If the rounded progress differs, the seek bar
     * listener overwrites the area: 12.3 becomes 11.8, progress round(23.6) = 24, so the area ends
     * as 12.0.
     */
    private fun subtractFromAreaSprayed() {
        if (areaInApplication > 0.0) {
            areaInApplication -= 0.5

            val seekBar = dialogView?.findViewById<SeekBar>(R.id.area_covered_seek_bar)
            seekBar?.progress = (areaInApplication * 2).roundToInt()
        }

    }

    /**
     * Steps up by 0.5 while below maxSprayedArea. The seek bar listener may then snap the value,
     * and its own max stops the bar at about twice the start area.
     */
    private fun addToAreaSprayed() {
        if (areaInApplication < maxSprayedArea.toDouble()) {
            areaInApplication += 0.5

            val seekBar = dialogView?.findViewById<SeekBar>(R.id.area_covered_seek_bar)
            seekBar?.progress = (areaInApplication * 2).roundToInt()
        }
    }

    fun doneClicked() {
        // Works out the amounts used for each fertiliser, optionally records an outgoing
        // ticket for them, and returns the amounts to the listener

        var fertiliserDeductions = arrayListOf<Triple<String, Double, TankUnits>>()

        val fertiliserTicket = FertiliserTicket()

        // Every input is added to the deductions, including zero amounts, using the units the
        // adapter reports. Only positive amounts whose fertiliser is in the list go on the ticket.
        for (input in spreading!!.inputs) {
            val actualAmountAndUnits = fertilisersAdapter.getInputAmountAndUnits(input.id)
            // Rounded to two decimal places
            var amount: Double = Math.rint(
                actualAmountAndUnits.first.toDouble() * 100
            ) / 100
            fertiliserDeductions.add(Triple(input.id, amount, actualAmountAndUnits.second))

            if (amount > 0) {
                val fertiliser = fertilisers?.firstOrNull { ferts -> ferts.id == input.fertiliserId }

                if (fertiliser != null) {

                    // The ticket records amounts in the fertiliser's inventory units, so any other
                    // unit is converted first; the deduction list keeps the adapter's units.
                    if (actualAmountAndUnits.second != fertiliser.inventoryUnits) {
                        amount = actualAmountAndUnits.second.convertAmount(
                            amount,
                            fertiliser.inventoryUnits
                        )
                    }

                    fertiliserTicket.addFertiliser(
                        fertiliser.id,
                        amount
                    )

                }
            }
        }

        // A ticket is written only when the checkbox is ticked and at least one fertiliser had a
        // positive amount.
        if (dialogView!!.findViewById<CheckBox>(R.id.create_ticket_check_box).isChecked){

            if (fertiliserTicket.fertilisers.size > 0){

                fertiliserTicket.linkType = FertiliserTicketLinkType.Spreading
                fertiliserTicket.jobId = spreading!!.id
                fertiliserTicket.jobDescription = spreading!!.description

                fertiliserTicket.type = TicketType.Outgoing
                // Milliseconds since the epoch divided by 1000, so the date is stored in seconds.
                fertiliserTicket.date = Date().time.toDouble() / 1000
                fertiliserTicket.operatorId = GeneralHelper.user.id
                fertiliserTicket.operatorName = GeneralHelper.user.name()

                // With no linked ticket seen by the observer, push() creates a new key, and its
                // reference string becomes the ticket's url.
                if (fertiliserTickets.isEmpty()){
                    val ticketReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertiliserTickets").push()
                    fertiliserTicket.url = ticketReference.toString()
                    fertiliserTicket.commit()
                }
                else{
                    val builder = android.app.AlertDialog.Builder(context)

                    builder.setTitle("Replace Ticket")
                    builder.setMessage("Outgoing fertiliser ticket already attached to this Spreading Record.\n\nDo you wish to replace this ticket?")

                    // Choosing No keeps the existing ticket and commits this one as a separate new
                    // ticket.
                    builder.setNegativeButton("No") { dialog, which ->
                        val ticketReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertiliserTickets").push()
                        fertiliserTicket.url = ticketReference.toString()
                        fertiliserTicket.commit()

                        dialog.dismiss()
                    }

                    // Choosing Yes reuses the id and url of the first linked ticket, so
                    // commitUpdate writes over that ticket.
                    builder.setPositiveButton("Yes") { dialog, which ->
                        fertiliserTicket.id = fertiliserTickets[0].id
                        fertiliserTicket.url = fertiliserTickets[0].url

                        fertiliserTicket.commitUpdate()

                        dialog.dismiss()
                    }

                    val dialog: android.app.AlertDialog = builder.create()

                    dialog.show()

                }
            }
        }

        // Reached straight after the ticket branch, so the listener is called before the user
        // answers the replace dialog.
        mListener?.onSpreadingFertiliserUsageDone(areaInApplication, fertiliserDeductions)
    }

    private fun setupFertiliserTicketObservers(){

        // Points at the subscriber's whole ticket list; the query below narrows it to this job.
        val fertiliserTicketReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/fertiliserTickets")

        val fertiliserTicketListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticketId = dataSnapshot.key!!

                // The ticket is built from the snapshot with the snapshot key as its id.
                val ticket = FertiliserTicket(ticketId, dataSnapshot)

                var foundIndex = -1

                for (i in fertiliserTickets.indices){
                    if (fertiliserTickets[i].id == ticket.id) {
                        foundIndex =  i
                        break
                    }
                }

                if (foundIndex == -1) {
                    fertiliserTickets.add(ticket)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // no implementation required
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // no implementation required
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // no implementation required
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // no implementation required
            }
        }


        // Only tickets whose jobId equals the spreading id reach the listener.
        fertiliserTicketReference.orderByChild("jobId")
            .equalTo(spreading!!.id)
            .addChildEventListener(fertiliserTicketListener)

        // The unfiltered reference and the listener are handed to the base class through
        // appendChildFirebaseObserver.
        appendChildFirebaseObserver(fertiliserTicketReference, fertiliserTicketListener)
    }

    /**
     * Receives the final area and one triple per input: input id, amount rounded to two decimals,
     * and the units the adapter used.
     */
    interface OnSpreadingFertiliserUsageDoneListener {
        fun onSpreadingFertiliserUsageDone(areaCovered: Double, amountsUsed: ArrayList<Triple<String, Double, TankUnits>>)
    }

    companion object {
        private const val ARG_SPREADING = "spreading"
        private const val ARG_AREA_IN_APPLICATION = "area_in_application"
        private const val ARG_FERTILISERS = "fertilisers"

        /**
         * Packs the spreading, start area and fertilisers into the arguments that onCreate reads
         * back under the same keys.
         */
        fun newInstance(
            mListener: OnSpreadingFertiliserUsageDoneListener?,
            spreading: Spreading,
            areaInApplication: Double,
            fertilisers: ArrayList<Fertiliser>
        ): SpreadingFertiliserUsageFragment {
            val fragment = SpreadingFertiliserUsageFragment(mListener)
            val args = Bundle()

            args.putParcelable(ARG_SPREADING, spreading)
            args.putDouble(ARG_AREA_IN_APPLICATION, areaInApplication)
            args.putParcelableArrayList(ARG_FERTILISERS, fertilisers)

            fragment.arguments = args
            return fragment
        }
    }
}
