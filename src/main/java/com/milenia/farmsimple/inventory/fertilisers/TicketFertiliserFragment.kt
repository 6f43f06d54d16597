/*
 * Edits one fertiliser line of a fertiliser ticket inside an AlertDialog. onCreate takes the
 * ticket, the index and the fertiliser list from the arguments and prepares a working line.
 * onCreateDialog builds the view and fills it through setupTicketFertiliserDetails, which
 * fertiliserClicked runs again after each pick from the fertiliser list. The OK button checks the
 * input and then calls doneClicked, which converts the amount back to the fertiliser's
 * inventoryUnits before it reaches mListener. Every step reads and writes the shared ticket,
 * ticketFertiliser, fertiliser and index fields.
 */
package com.milenia.farmsimple.inventory.fertilisers

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentTicketFertiliserBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.TicketFertiliser
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.paddockActivities.spreading.FertilisersDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * Dialog for adding or editing one fertiliser line on a fertiliser ticket. An index of -1 means a
 * new line, any other value indexes ticket.fertilisers. The edited line goes to the listener; a
 * stocktake line also records its counted amount in the ticket's reported totals.
 */
class TicketFertiliserFragment(private val mListener: OnDoneListener? = null) : BaseDialogFragment() {

    /**
     * Receives the finished line. For a stocktake this is the ticket entry, not the counted amount
     * the dialog edited.
     */
    interface OnDoneListener {
        fun onDoneListener(ticketFertiliser: TicketFertiliser)
    }

    /**
     * FertilisersDialogFragment calls this back; fertiliserClicked implements it to store the pick
     * and redraw the details.
     */
    interface OnFertiliserListInteractionListener {
        fun onListInteractionListener(selectedFertiliser: Fertiliser)
    }

    private var ticket: FertiliserTicket? = null
    /**
     * The line being edited. For an existing line it is built with copy() from
     * ticket.fertilisers[index]; for a new line it starts as a blank TicketFertiliser.
     */
    private var ticketFertiliser: TicketFertiliser? = null
    private var fertilisers: ArrayList<Fertiliser>? = null
    /**
     * The fertiliser whose id matches the line. It stays null for a new line until one is picked,
     * or when no fertiliser in the list has the line's id.
     */
    private var fertiliser: Fertiliser? = null
    /**
     * onCreate resets an out-of-range index to -1, so index 5 on a ticket with 3 lines opens the
     * dialog as an add.
     */
    private var index = -1
    /**
     * Set in onCreateDialog and cleared in onDestroyView; setupTicketFertiliserDetails returns
     * early while it is null.
     */
    private var binding: FragmentTicketFertiliserBinding? = null
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every field keeps its default and ticket stays null, so the dialog has
        // no title and setupTicketFertiliserDetails draws nothing.
        arguments?.let {
            ticket = requireArguments().getParcelable(ARG_FERTILISER_TICKET)
            index = requireArguments().getInt(ARG_INDEX, -1)
            fertilisers = requireArguments().getParcelableArrayList(ARG_FERTILISERS)
            if (index > -1 && index < ticket!!.fertilisers.size) {
                ticketFertiliser = ticket!!.fertilisers[index].copy()
                // If the id is missing from the list, fertiliser stays null, so the name shows
                // Unknown and the amount field is disabled.
                fertiliser = fertilisers?.firstOrNull { it.id == ticketFertiliser!!.id }
                // A stocktake line is edited as its counted amount.
                if (ticket!!.type == TicketType.Stocktake) {
                    // A line with no reported total starts at 0.0.
                    ticketFertiliser!!.amount = ticketFertiliser!!.reportedTotal(ticket!!.reportedTotals) ?: 0.0
                }
            } else {
                index = -1
                ticketFertiliser = TicketFertiliser()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = FragmentTicketFertiliserBinding.inflate(requireActivity().layoutInflater)
        val builder = AlertDialog.Builder(activity)

        // With no ticket, no title is set.
        if (ticket != null) {
            when (ticket!!.type) {
                TicketType.Ingoing -> builder.setTitle("Ingoing Fertiliser")
                TicketType.Stocktake -> builder.setTitle("Stocktake Fertiliser")
                TicketType.Outgoing -> builder.setTitle("Outgoing Fertiliser")
                else -> builder.setTitle("Ticket Fertiliser")
            }
        }

        builder.setView(binding!!.root)
        setupTicketFertiliserDetails()
        builder.setNegativeButton("CANCEL") { thisDialog, _ ->
            thisDialog.dismiss()
        }
        // The real handler is attached in the show listener, so a failed check leaves the dialog open.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()
        // getButton returns the button only once the dialog has been shown, so the click handler
        // is attached from the show listener.
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val amount = binding!!.amountEditText.text.toString()
                if (fertiliser == null) {
                    GeneralHelper.displayErrorAlert(context, "The fertiliser was not specified")
                } else if (amount.isEmpty() || amount == "." || amount.toDoubleOrNull() == null) {
                    GeneralHelper.displayErrorAlert(context, "An amount was not specified")
                } else {
                    doneClicked()
                    alertDialog!!.dismiss()
                }
            }
        }
        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog has started, so the width is set here and not in
        // onCreateDialog.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun setupTicketFertiliserDetails() {
        val view = binding ?: return
        if (ticket == null) return

        // Both branches set every view field, because this runs again after each pick and must
        // overwrite what the last run drew.
        if (fertiliser != null) {
            view.fertiliserNameTextView.text = fertiliser!!.name
            view.fertiliserNameTextView.setTextColor(Color.DKGRAY)
            view.formTextView.text = fertiliser!!.form.string()
            val nutrients = fertiliser!!.nutrientsList()
            view.nutrientsTextView.text = if (nutrients.isNotEmpty()) nutrients else getString(R.string.not_specified)

            // The stored amount is in inventoryUnits. It is shown and edited in
            // currentInventoryUnits when the two differ.
            var units = fertiliser!!.inventoryUnits
            var amount = ticketFertiliser!!.amount
            if (units != fertiliser!!.currentInventoryUnits()) {
                amount = units.convertAmount(amount, fertiliser!!.currentInventoryUnits())
                units = fertiliser!!.currentInventoryUnits()
            }
            // A new line starts with an empty field even after a fertiliser is picked; an edited
            // line shows its amount through doubleToString.
            view.amountEditText.setText(if (index > -1) GeneralHelper.doubleToString(amount) else "")
            view.amountEditText.setTextColor(Color.BLACK)
            view.amountEditText.isEnabled = true
            view.amountUnitsTextView.text = units.string()
            view.amountUnitsTextView.setTextColor(Color.DKGRAY)
        } else {
            view.fertiliserNameTextView.text = if (index > -1) getString(R.string.unknown) else getString(R.string.select)
            view.fertiliserNameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            view.formTextView.text = "-"
            view.nutrientsTextView.text = "-"
            // The disabled "-" cannot be submitted: the OK handler reports the missing fertiliser
            // first.
            view.amountEditText.setText("-")
            view.amountEditText.setTextColor(Color.DKGRAY)
            view.amountEditText.isEnabled = false
            view.amountUnitsTextView.text = ""
        }

        // Only a new line can pick its fertiliser; an existing line keeps the one it has.
        if (index == -1) {
            view.fertiliserNameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            view.fertiliserNameTextView.setOnClickListener { fertiliserClicked() }
            if (fertiliser == null) {
                // A new line with no fertiliser yet opens the list at once. After a pick,
                // fertiliser is set, so this runs once and does not reopen the list.
                fertiliserClicked()
            }
        }
    }

    private fun fertiliserClicked() {
        val listener = object : OnFertiliserListInteractionListener {
            override fun onListInteractionListener(selectedFertiliser: Fertiliser) {
                fertiliser = selectedFertiliser
                // The id is stored on the line so doneClicked and later list openings see the
                // chosen fertiliser.
                ticketFertiliser!!.id = selectedFertiliser.id
                setupTicketFertiliserDetails()
            }
        }
        // Archived fertilisers are left out unless the line already uses one, and the current id
        // is passed so the list can mark it.
        FertilisersDialogFragment.newInstance(listener, ticketFertiliser!!.id,
            ArrayList(fertilisers!!.filter { !it.archived || it.id == ticketFertiliser!!.id })
        ).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun doneClicked() {
        // The OK handler has already checked that this text parses as a Double.
        var amount = binding!!.amountEditText.text.toString().toDouble()
        if (fertiliser!!.inventoryUnits != fertiliser!!.currentInventoryUnits()) {
            // Converted back to inventoryUnits, the units the ticket amounts are held in.
            amount = fertiliser!!.currentInventoryUnits().convertAmount(amount, fertiliser!!.inventoryUnits)
        }
        // For a stocktake, this counted amount is what appendReportedTotal or updateReportedTotal
        // receives.
        ticketFertiliser!!.amount = amount

        if (ticket!!.type == TicketType.Stocktake) {
            // The counted amount is the reported total. A new line's ticket entry is the
            // difference from the fertiliser's recorded inventory; an edited line keeps its entry.
            if (index == -1) {
                ticket!!.appendReportedTotal(ticketFertiliser!!)
                // A count of 120 against a recorded inventory of 100 gives an entry of 20; a count
                // of 80 gives -20.
                mListener?.onDoneListener(TicketFertiliser(fertiliser!!.id, amount - fertiliser!!.inventory))
            } else {
                ticket!!.updateReportedTotal(ticketFertiliser!!)
                // The entry passed back is the ticket's existing one, not ticketFertiliser with
                // the counted amount.
                mListener?.onDoneListener(ticket!!.fertilisers[index])
            }
        } else {
            // Every non-stocktake type passes the edited line, with its amount in inventoryUnits.
            mListener?.onDoneListener(ticketFertiliser!!)
        }
    }

    companion object {
        const val ARG_FERTILISER_TICKET = "fertiliser_ticket"
        const val ARG_INDEX = "index"
        const val ARG_FERTILISERS = "fertilisers"

        /**
         * Pass -1 as index to add a line, or the index of a line in ticket.fertilisers to edit it.
         */
        fun newInstance(ticket: FertiliserTicket, index: Int, fertilisers: ArrayList<Fertiliser>, mListener: OnDoneListener?): TicketFertiliserFragment {
            // The listener goes to the constructor, while the ticket, index and list go in the
            // Bundle that onCreate reads under the same keys.
            val newFragment = TicketFertiliserFragment(mListener)
            val args = Bundle()
            args.putParcelable(ARG_FERTILISER_TICKET, ticket)
            args.putInt(ARG_INDEX, index)
            args.putParcelableArrayList(ARG_FERTILISERS, fertilisers)
            newFragment.arguments = args
            return newFragment
        }
    }
}
