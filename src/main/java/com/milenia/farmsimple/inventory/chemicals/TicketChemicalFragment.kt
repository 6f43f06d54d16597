/*
 * Shows a dialog for adding or editing one chemical line on a chemical ticket. The line's amount
 * and batch numbers are edited there and written back into the ticket when OK is pressed. onCreate
 * rebuilds the working state from the argument bundle: the ticket, the id of the line being edited
 * and the list of selectable chemicals. onCreateDialog binds that state to the layout. The
 * chemical picker, the batch-number pickers and swipe deletion all change the shared chemical and
 * chemBatchNos fields. doneClicked converts the amount back to inventory units, updates the
 * ticket, commits it and reports the result through OnDoneListener.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.BatchNumber
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.TicketChemical
import com.milenia.farmsimple.models.inventory.TicketChemicalBatchNo
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.paddockActivities.spraylog.ChemicalsDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * The listener is held by the constructor and not put in the argument bundle, so newInstance is
 * the way to create the dialog with both set.
 */
class TicketChemicalFragment(private val mListener: OnDoneListener? = null) : BaseDialogFragment() {

    /**
     * Receives the saved line and the batch numbers chosen for it, once the ticket has been
     * committed.
     */
    fun interface OnDoneListener {
        fun onDoneListener(ticketChemical: TicketChemical, batchNos: ArrayList<TicketChemicalBatchNo>)
    }

    /**
     * The ticket being edited, read from ARG_CHEM_TICKET; doneClicked writes the line into it and
     * commits it.
     */
    private var ticket: ChemicalTicket? = null
    /**
     * Working line for the dialog; its id is the chosen chemical's id and stays empty until a
     * chemical is picked.
     */
    private var ticketChemical: TicketChemical? = null
    private var chemicals: ArrayList<Chemical>? = null
    /**
     * Amount in the chemical's current inventory units as shown in the edit text; doneClicked
     * reads the text itself rather than this field.
     */
    private var chemAmount: Double = 0.0
    /**
     * Id of the ticket line being edited; empty means a new line, which makes doneClicked append
     * rather than update.
     */
    private var oldChemicalId: String = ""

    /**
     * The Chemical matching ticketChemical.id; null until one is resolved in onCreate or picked,
     * and OK is refused while it is null.
     */
    internal var chemical: Chemical? = null
    /**
     * Batch numbers for this line; the adapter is refilled from this list, and doneClicked copies
     * it into the ticket.
     */
    internal var chemBatchNos: ArrayList<TicketChemicalBatchNo> = arrayListOf()
    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null
    private var batchNumbersRecyclerView: RecyclerView? = null
    /**
     * Tapping a row, or a null item, opens the batch picker for the current chemical with that
     * row's id, or with an empty id for a new pick.
     */
    private var batchNumbersAdapter: TicketBatchNumbersRecyclerViewAdapter = TicketBatchNumbersRecyclerViewAdapter(object: TicketBatchNumbersRecyclerViewAdapter.OnListInteractionListener {
        override fun onListInteraction(batchNumber: TicketChemicalBatchNo?) {
            if (chemical != null) {
                val id = batchNumber?.id ?: ""
                SelectBatchNumberDialogFragment.newInstance(id, chemical!!, object: SelectBatchNumberDialogFragment.OnBatchNumberChangedListener {
                    override fun onBatchNumberChanged(prevBatchId: String, batchNumber: BatchNumber) {
                        val batch = TicketChemicalBatchNo(batchNumber.id, chemical!!.id, batchNumber.name, batchNumber.dom)
                        var exists = false
                        // A non-empty previous id swaps the entry with that id in place; if no
                        // entry matches, the batch is appended instead, so an edit never drops the
                        // pick.
                        if (prevBatchId.isNotEmpty()) {
                            val index = chemBatchNos.indexOfFirst { it.id == prevBatchId }
                            if (index > -1) {
                                chemBatchNos[index] = batch
                                exists = true
                            }
                        }
                        if (!exists) {
                            chemBatchNos.add(batch)
                        }
                        refreshBatchNumbers()
                    }
                }).show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the line with a matching id is loaded for editing; if none matches, a blank
        // TicketChemical is used and no chemical is resolved.
        arguments?.let {
            ticket = requireArguments().getParcelable(ARG_CHEM_TICKET)
            oldChemicalId = requireArguments().getString(ARG_TICKET_CHEM_ID) ?: ""
            chemicals = requireArguments().getParcelableArrayList(ARG_CHEMICALS)
            chemBatchNos.clear()
            if (oldChemicalId.isNotEmpty()) {
                ticketChemical = (ticket!!.chemicals.firstOrNull { it.id == oldChemicalId })?.copy() ?: TicketChemical()
                if (ticketChemical!!.id.isNotEmpty() && chemicals != null) {
                    chemical = chemicals!!.firstOrNull { it.id == ticketChemical!!.id }
                }
                // Existing batch numbers are taken from the ticket's batch list through the line,
                // so the dialog opens with what the ticket already records.
                chemBatchNos = ticketChemical!!.batchNumbers(ticket!!.batchNos)
            } else {
                ticketChemical = TicketChemical()
                chemAmount = 0.0
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_ticket_chemical, null)
        val builder = AlertDialog.Builder(activity)

        // With no ticket the title is left unset and setupTicketChemicalDetails fills nothing.
        if (ticket != null) {
            when(ticket!!.type) {
                TicketType.Ingoing -> builder.setTitle("Ingoing Chemical")
                TicketType.Stocktake -> builder.setTitle("Stocktake Chemical")
                TicketType.Outgoing -> builder.setTitle("Outgoing Chemical")
                else -> builder.setTitle("Ticket Chemical")
            }
        }

        batchNumbersRecyclerView = dialogView!!.findViewById(R.id.batch_number_list)
        batchNumbersRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        batchNumbersRecyclerView!!.adapter = batchNumbersAdapter

        // The adapter is a field created with the fragment, so it is cleared before the current
        // batch list is loaded.
        batchNumbersAdapter.clearItems()
        batchNumbersAdapter.setCanEdit(true)
        batchNumbersAdapter.setItems(chemBatchNos)

        initBatchNumberSwipe()

        builder.setView(dialogView)
        setupTicketChemicalDetails(dialogView!!)
        builder.setNegativeButton("CANCEL") { thisDialog, _ ->
            thisDialog.dismiss()
        }
        // The OK listener is null here and set in the show listener instead, so a failed check
        // leaves the dialog open; a builder listener would dismiss it on every click.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val amount = (dialogView!!.findViewById<View>(R.id.amount_edit_text) as EditText).text.toString()
                if (chemical == null) {
                    GeneralHelper.displayErrorAlert(context, "The chemical/additive was not specified")
                } else if (ticketChemical!!.id.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "A chemical was not specified")
                } else if (amount.isEmpty() || amount == ".") {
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
        // Runs in onStart, once the dialog has a window, to stretch it to full width.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    internal fun refreshBatchNumbers() {
        // An empty list clears the adapter rather than passing it an empty list; either way the
        // rows are sorted and fully redrawn.
        if (chemBatchNos.isNotEmpty()) {
            batchNumbersAdapter.setItems(chemBatchNos)
        } else {
            batchNumbersAdapter.clearItems()
        }
        batchNumbersAdapter.sortItems()
        batchNumbersAdapter.notifyDataSetChanged()
    }

    /**
     * Has two states. With a chemical chosen, it shows its details, enables the amount and the
     * add-batch link. Without one, it shows placeholders, disables both and opens the chemical
     * picker straight away. chemicalClicked calls it again after a pick to switch states.
     */
    private fun setupTicketChemicalDetails(view: View) {
        if (ticket != null) {
            val chemicalTextView = view.findViewById<View>(R.id.chemical_name_text_view) as TextView
            val activesTextView = view.findViewById<View>(R.id.actives_text_view) as TextView
            val resistanceTextView = view.findViewById<View>(R.id.resistance_group_text_view) as TextView
            val amountEditText = view.findViewById<View>(R.id.amount_edit_text) as EditText
            val addBatchNumber = view.findViewById<View>(R.id.add_batch_number) as TextView
            if (ticketChemical!!.id.isNotEmpty()) {
                if (chemical != null) {
                    chemicalTextView.text = chemical!!.name
                    if (chemical!!.actives.isNotEmpty()) {
                        activesTextView.text = chemical!!.actives
                    } else {
                        activesTextView.text = getString(R.string.not_specified)
                    }
                    if (chemical!!.resistanceGroup.isNotEmpty()) {
                        resistanceTextView.text = chemical!!.resistanceGroup
                    } else {
                        resistanceTextView.text = getString(R.string.not_specified)
                    }
                } else {
                    chemicalTextView.text = getString(R.string.unknown)
                }

                chemicalTextView.setTextColor(Color.DKGRAY)
                activesTextView.setTextColor(Color.DKGRAY)
                resistanceTextView.setTextColor(Color.DKGRAY)
                // The remaining setup needs a chemical for its units; an unmatched id leaves the
                // amount and batch link as the layout had them.
                if (chemical == null) return

                // The line stores its amount in inventoryUnits(). If those differ from
                // currentInventoryUnits(), the amount is converted for display and the unit label
                // shows the current units; doneClicked converts it back.
                var units = chemical!!.inventoryUnits()
                chemAmount = ticketChemical!!.amount
                if (units != chemical!!.currentInventoryUnits()) {
                    chemAmount = units.convertAmount(chemAmount, chemical!!.currentInventoryUnits())
                    units = chemical!!.currentInventoryUnits()
                }
                amountEditText.setText(GeneralHelper.doubleToString(chemAmount))
                amountEditText.setTextColor(Color.BLACK)
                amountEditText.isEnabled = true

                // The listener keeps chemAmount in step with typed values; currentValue is fixed
                // at this setup, so later values are compared with the displayed starting amount.
                setupEditTextListeners(amountEditText, chemAmount, object: OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        chemAmount = value
                    }
                })
                (view.findViewById<View>(R.id.application_rate_units_text_view) as TextView).text = units.string()
                (view.findViewById<View>(R.id.application_rate_units_text_view) as TextView).setTextColor(Color.DKGRAY)
                addBatchNumber.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                addBatchNumber.isEnabled = true
                addBatchNumber.setOnClickListener {
                    // The add link always appends, because it passes an empty previous id.
                    SelectBatchNumberDialogFragment.newInstance("", chemical!!, object: SelectBatchNumberDialogFragment.OnBatchNumberChangedListener {
                        override fun onBatchNumberChanged(prevBatchId: String, batchNumber: BatchNumber) {
                            val batch = TicketChemicalBatchNo(batchNumber.id, chemical!!.id, batchNumber.name, batchNumber.dom)
                            chemBatchNos.add(batch)
                            refreshBatchNumbers()
                        }
                    }).show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                chemicalTextView.text = getString(R.string.select)
                activesTextView.text = "-"
                resistanceTextView.text = "-"
                amountEditText.setText("-")
                amountEditText.setTextColor(Color.DKGRAY)
                amountEditText.isEnabled = false
                addBatchNumber.setTextColor(Color.DKGRAY)
                addBatchNumber.isEnabled = false

                chemicalTextView.setOnClickListener { chemicalClicked() }

                // Opens the picker at once so a new line starts with choosing a chemical.
                chemicalClicked()
            }
        }
    }

    private fun chemicalClicked() {
        // The picker lists unarchived chemicals plus the one already chosen, even when that one is
        // archived.
        ChemicalsDialogFragment.newInstance(object: OnChemicalListInteractionListener {
            override fun onListInteractionListener(selectedChemical: Chemical) {
                // Picking the chemical that is already chosen changes nothing, so its batch list
                // survives.
                if (selectedChemical.id != ticketChemical!!.id) {
                    chemical = selectedChemical
                    ticketChemical!!.id = selectedChemical.id
                    chemBatchNos.clear()
                    // The batch list restarts with the chemical's current batch. A matching
                    // BatchNumber is used when currentBatchId finds one. Otherwise the
                    // currentBatchNo text is used, with the chemical id as the batch id and an
                    // empty date.
                    if (selectedChemical.currentBatchId.isNotEmpty()) {
                        val batchNumber = selectedChemical.batchNumbers.firstOrNull { it.id == selectedChemical.currentBatchId }
                        if (batchNumber != null) {
                            chemBatchNos.add(TicketChemicalBatchNo(batchNumber.id, selectedChemical.id, batchNumber.name, batchNumber.dom))
                        } else if (selectedChemical.currentBatchNo.isNotEmpty()) {
                            chemBatchNos.add(TicketChemicalBatchNo(selectedChemical.id, selectedChemical.id, selectedChemical.currentBatchNo, ""))
                        }
                    } else if (selectedChemical.currentBatchNo.isNotEmpty()) {
                        chemBatchNos.add(TicketChemicalBatchNo(selectedChemical.id, selectedChemical.id, selectedChemical.currentBatchNo, ""))
                    }

                    // Rebuilds the details so the amount and batch link become enabled for the new
                    // chemical.
                    setupTicketChemicalDetails(dialogView!!)
                    refreshBatchNumbers()
                }
            }
        }, ticketChemical!!.id, ArrayList(chemicals!!.filter{ !it.archived || it.id == ticketChemical!!.id })).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Runs only after the OK checks, so chemical is set and the text is not empty.
     */
    private fun doneClicked() {
        var amount = (dialogView!!.findViewById<View>(R.id.amount_edit_text) as EditText).text.toString().toDouble()

        var units = chemical!!.inventoryUnits()
        // Converts the entered amount from the current units back into inventoryUnits(), the units
        // the line stores.
        if (units != chemical!!.currentInventoryUnits()) {
            amount = chemical!!.currentInventoryUnits().convertAmount(amount, chemical!!.inventoryUnits())
        }

        ticketChemical!!.amount = amount
        if (oldChemicalId.isEmpty()) {
            // For a new stocktake line, the counted total is stored as the reported total. The
            // ticket's chemical entry gets the difference from the recorded inventory; for
            // example, a count of 120 against an inventory of 100 gives an entry of 20.
            if (ticket!!.type == TicketType.Stocktake) {
                ticket!!.appendReportedTotal(ticketChemical!!)
                ticket!!.appendChemical(TicketChemical(chemical!!.id, amount - chemical!!.inventory))
            } else {
                ticket!!.appendChemical(ticketChemical!!)
            }
        } else {
            // Existing lines are updated in place; for a stocktake only the reported total is
            // updated here.
            if (ticket!!.type == TicketType.Stocktake) {
                ticket!!.updateReportedTotal(ticketChemical!!)
            } else {
                ticket!!.updateChemical(ticketChemical!!)
            }
        }

        // Batch numbers for this chemical are replaced as a whole. Removing first keeps repeated
        // edits from stacking duplicates, and an empty list leaves the line with none.
        ticket!!.removeAllBatchNoForChem(ticketChemical!!.id)
        if (chemBatchNos.isNotEmpty()) {
            for (batchNo in chemBatchNos) {
                ticket!!.appendBatchNo(batchNo)
            }
        }
        ticket!!.commit()

        // A stocktake line goes back as the ticket's entry, the difference from the recorded inventory, not the counted total
        mListener?.onDoneListener(if (ticket!!.type == TicketType.Stocktake) ticket!!.chemicals.first { it.id == ticketChemical!!.id } else ticketChemical!!, chemBatchNos)
    }

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * The value is reported both on the keyboard's Done action and on losing focus. Text that is
     * not a number, or equals the starting value, is ignored.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        editText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val value = view as EditText
                if (value.text.isNotEmpty()) {
                    val newValue = (view.text.toString().toDoubleOrNull())
                    if (newValue != null && newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            // Returning false lets the editor's default Done handling still run.
            false
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val value = view as EditText
                if (value.text.isNotEmpty()) {
                    val newValue = (view.text.toString().toDoubleOrNull())
                    if (newValue != null && newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }

    interface OnChemicalListInteractionListener {
        fun onListInteractionListener(selectedChemical: Chemical)
    }

    private fun initBatchNumberSwipe() {

        //region   === ENABLE SWIPES FOR DELETION ===
        val itemTouchHelper = ItemTouchHelper(object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.absoluteAdapterPosition
                val item = batchNumbersAdapter.getItem(position)
                // Redrawing at once puts the swiped row back, so it stays in view until deletion
                // is confirmed. A right swipe ends here with the row restored.
                batchNumbersAdapter.notifyDataSetChanged()

                if (item != null && direction == ItemTouchHelper.LEFT) {
                    val builder = AlertDialog.Builder(requireContext(), R.style.SwipeDialogTheme)
                    builder.setTitle("Delete Batch Number")
                    builder.setMessage("Are you sure you wish to delete this batch number?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    // Deletion removes the item from both chemBatchNos and the adapter, which keep
                    // separate lists; the ticket changes only when OK runs doneClicked.
                    builder.setPositiveButton("Delete" ) { dialog, _ ->
                        chemBatchNos.remove(item)

                        batchNumbersAdapter.removeItem(item)
                        batchNumbersAdapter.notifyDataSetChanged()

                        dialog.dismiss()
                    }
                    builder.create().show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val icon: Bitmap
                val p = Paint()
                // Only left swipes are drawn, and super.onChildDraw is called only then, so a
                // right swipe does not slide the row on screen.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    val position = viewHolder.absoluteAdapterPosition
                    val item = batchNumbersAdapter.getItem(position)
                    if (item != null) {

                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        // The icon is a square one third of the row height, inset by that size
                        // from the right and top edges. For a 150 px row it spans 100 to 50 px
                        // left of the right edge, between 50 px from the top and 50 px from the
                        // bottom.
                        val width = height / 3

                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            // The red background grows from the right edge by the swipe distance
                            // dX, which is negative here.
                            val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, p)
                            icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val dest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                            c.drawBitmap(icon, null, dest, p)

                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            }
        })
        itemTouchHelper.attachToRecyclerView(batchNumbersRecyclerView)
    }

    companion object {
        const val ARG_CHEM_TICKET = "chem_ticket"
        const val ARG_TICKET_CHEM_ID = "ticket_chem_id"
        const val ARG_CHEMICALS = "chemicals"
        /**
         * Packs the ticket, the line id (empty for a new line) and the chemical list into the
         * arguments that onCreate reads back.
         */
        fun newInstance(ticket: ChemicalTicket, oldChemicalId: String, chemicals: ArrayList<Chemical>, mListener: OnDoneListener?): TicketChemicalFragment {
            val newFragment = TicketChemicalFragment(mListener)
            val args = Bundle()
            args.putParcelable(ARG_CHEM_TICKET, ticket)
            args.putString(ARG_TICKET_CHEM_ID, oldChemicalId)
            args.putParcelableArrayList(ARG_CHEMICALS, chemicals)
            newFragment.arguments = args
            return newFragment
        }
    }
}
