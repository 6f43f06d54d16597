/*
 * Runs a dialog that adds or edits one cultivar variety on a ticket. onCreate reads the arguments
 * set by newInstance; when no variety is passed, it builds a new one in percentage mode and sets
 * add mode, which only changes the title. Every edit (variety pick, amount, amount type) writes
 * straight into that one object. OK checks that a variety id is set and the amount is above zero,
 * then hands the object to the listener given to the constructor.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * The listener comes in through the constructor rather than the arguments bundle, so only
 * instances built by newInstance have one.
 */
class TicketCultivarVarietyDialogFragment(
        private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    private var ticketCultivarVariety: TicketCultivarVariety? = null
    private var cultivar: Cultivar? = null
    /**
     * Passed unchanged to the variety picker.
     */
    private var exclude:ArrayList<String>? = null
    private var initialAmount:Double = 100.0 // Default to 100 percent

    /**
     * Set in onCreate and read only for the dialog title.
     */
    private var addObject = false
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than take a variety it cannot hand back.
        if (savedInstanceState != null) dismiss()
        // With no arguments, every field keeps its default and the dialog starts in add mode at
        // 100.
        if (arguments != null) {
            ticketCultivarVariety = requireArguments().getParcelable(ARG_TICKET_CULTIVAR_VARIETY)
            cultivar = requireArguments().getParcelable(ARG_CULTIVAR_ITEM)
            exclude = requireArguments().getStringArrayList(ARG_EXCLUDE_VARIETY_LIST) ?: ArrayList()
            // getDouble gives 0.0 for a missing key, but newInstance always stores a value,
            // defaulting to 100.0.
            initialAmount = requireArguments().getDouble(ARG_INITIAL_AMOUNT)
        }

        // For example, newInstance(null, cultivar, mListener = l) creates a variety at 100.0 in
        // Percentage with an empty id, which OK rejects until a variety is picked.
        if (ticketCultivarVariety == null) {
            ticketCultivarVariety = TicketCultivarVariety()
            ticketCultivarVariety!!.amountType = SiloAmountsType.Percentage
            ticketCultivarVariety!!.amount = initialAmount
            addObject = true
        } else {
            addObject = false
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = this.requireActivity().layoutInflater
                .inflate(R.layout.fragment_ticket_cultivar_variety, null)
        val builder = AlertDialog.Builder(activity)

        if (addObject) {
            builder.setTitle("Add Variety")
        } else {
            builder.setTitle("Edit Variety")
        }
        builder.setView(dialogView)

        setupTicketCultivarVarietyDetails(dialogView!!)

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        // A null handler here, with the real one attached in the show listener, keeps the dialog
        // open when validation fails; builder handlers always dismiss.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            val okButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                // Clearing focus fires the amount field's focus listener, which commits typed text
                // that was never confirmed with Done before the checks below read the amount.
                dialogView!!.findViewById<EditText>(R.id.variety_amount_edit_text).clearFocus()
                // Only the id is checked; the picker sets the id and name together.
                if (ticketCultivarVariety!!.id.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "No variety was specified")
                } else if (ticketCultivarVariety!!.amount <= 0) {
                    GeneralHelper.displayErrorAlert(context, "No amount was specified")
                } else {
                    mListener?.onFragmentInteraction(ticketCultivarVariety!!)
                    alertDialog!!.dismiss()
                }
            }
        }
        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()

        // The window exists only once the dialog is built, so the full-width layout is applied
        // here.
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun setupTicketCultivarVarietyDetails(view: View) {
        val varietyButton = view.findViewById<TextView>(R.id.variety_name_text_view)
        if (ticketCultivarVariety!!.name.isEmpty()) {
            varietyButton.text = getString(R.string.select)
        } else {
            varietyButton.text = ticketCultivarVariety!!.name
        }
        varietyButton.setOnClickListener{ varietyClicked()}

        val amountEditText = view.findViewById<EditText>(R.id.variety_amount_edit_text)
        amountEditText.setText(GeneralHelper.doubleToString(ticketCultivarVariety!!.amount))
        // The starting amount seeds the field's last committed value, so re-entering the same
        // number does not call back.
        setupEditTextListeners(amountEditText, ticketCultivarVariety!!.amount,
                object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        ticketCultivarVariety!!.amount = value
                    }
                })

        val amountUnitButton = view.findViewById<TextView>(R.id.variety_amount_units_text_view)
        amountUnitButton.text = ticketCultivarVariety!!.amountType.paddockString()
        amountUnitButton.setOnClickListener { amountsTypeClicked() }
    }

    /**
     * Opens the variety picker with the current selection, the cultivar and the exclude list; a
     * pick updates the model and the button label right away, even if this dialog is later
     * cancelled.
     */
    private fun varietyClicked() {
        SelectCultivarVarietyFragment.newInstance (
                ticketCultivarVariety!!.id,
                ticketCultivarVariety!!.name,
                cultivar,
                exclude,
                object : SelectCultivarVarietyFragment.OnCultivarVarietyChangedListener {
                    override fun onVarietySelected(varietyId: String, varietyName: String) {
                        ticketCultivarVariety!!.id = varietyId
                        ticketCultivarVariety!!.name = varietyName

                        val varietyButton = dialogView!!.findViewById<View>(R.id.variety_name_text_view) as TextView
                        if (varietyName.isEmpty()) {
                            varietyButton.text = getString(R.string.select)
                        } else {
                            varietyButton.text = varietyName
                        }
                    }
                }
        ).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun amountsTypeClicked() {
        // The order of these labels defines the indexes: 0 is Actual and 1 is Percentage, matching
        // both when blocks below.
        val types = arrayOf(SiloAmountsType.Actual.paddockString(), SiloAmountsType.Percentage.paddockString())
        var currentIndex = 1
        when (ticketCultivarVariety!!.amountType) {
            SiloAmountsType.Actual -> currentIndex = 0
            SiloAmountsType.Percentage -> currentIndex = 1
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Amount Type")
        // A tap only records the choice; the model changes only when OK is pressed.
        builder.setSingleChoiceItems(types, currentIndex) { _, which -> currentIndex = which }
        builder.setPositiveButton("OK") {
            dialog, _ ->
                val amountType: SiloAmountsType
                when (currentIndex) {
                    0 -> amountType = SiloAmountsType.Actual
                    1 -> amountType = SiloAmountsType.Percentage
                    else -> amountType = SiloAmountsType.Actual
                }
                // Changing the type does not convert the amount: 50 in Percentage becomes 50 in
                // Actual.
                if (amountType != ticketCultivarVariety!!.amountType) {
                    ticketCultivarVariety!!.amountType = amountType
                    val amountUnitButton= dialogView!!.findViewById<TextView>(R.id.variety_amount_units_text_view)
                    amountUnitButton.text = amountType.paddockString()
                    dialog.dismiss()
                }
        }
        builder.setNegativeButton("Cancel") {
            dialog, _ -> dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * lastValue lives in this closure and both listeners share it, so Done followed by a focus
     * loss with the same text calls back only once.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue:Double, listener: OnEditTextValueChange?) {
        var lastValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty or unparseable text such as "1..2" is ignored, so the model keeps its
                // previous amount.
                if ((v as EditText).text.length > 0) {
                    val value = v.text.toString().toDoubleOrNull()
                    if (value != null && value != lastValue) {
                        lastValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
            // Returning false lets the keyboard run its default Done handling as well.
            false
        }
        editText.onFocusChangeListener =  View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Do nothing
            } else {
                // Same commit rule as the Done action, so leaving the field by any route saves a
                // valid number.
                if ((v as EditText).text.length > 0) {
                    val value = v.text.toString().toDoubleOrNull()
                    if (value != null && value != lastValue) {
                        lastValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
        }
    }

    /**
     * Called only from OK after validation, with the same object the dialog edited.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(ticketCultivarVariety: TicketCultivarVariety)
    }

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    companion object {
        /**
         * Public, unlike the other keys, so code outside the companion can read the variety from
         * the arguments.
         */
        const val ARG_TICKET_CULTIVAR_VARIETY = "ticket_cultivar_variety"
        private const val ARG_CULTIVAR_ITEM = "cultivar_item"
        private const val ARG_EXCLUDE_VARIETY_LIST = "exclude_variety_list"
        private const val ARG_INITIAL_AMOUNT = "initial_amount"

        /**
         * A null variety selects add mode; a non-null one is edited and returned through the
         * listener.
         */
        fun newInstance(
                ticketCultivarVariety: TicketCultivarVariety?,
                cultivar: Cultivar?,
                excludeList: ArrayList<String>? = null,
                initialAmount: Double = 100.0,
                mListener:OnFragmentInteractionListener?): TicketCultivarVarietyDialogFragment {
            val fragment:TicketCultivarVarietyDialogFragment =
                    TicketCultivarVarietyDialogFragment(mListener)
            val args = Bundle()
            args.putParcelable(ARG_TICKET_CULTIVAR_VARIETY, ticketCultivarVariety)
            args.putParcelable(ARG_CULTIVAR_ITEM, cultivar)
            args.putStringArrayList(ARG_EXCLUDE_VARIETY_LIST, excludeList)
            args.putDouble(ARG_INITIAL_AMOUNT, initialAmount)
            fragment.arguments = args
            return fragment
        }
    }
}
