/*
 * Shows a dialog with two ticket quantities, an amount and an end point amount, and reports both
 * to a listener when DONE is pressed. newInstance stores the starting values and an edit flag in
 * the arguments, and onCreate copies them into fields. onCreateDialog inflates the layout and
 * fills both fields. When editing is allowed, each field gets listeners that write parsed entries
 * back into those fields. doneClicked clears focus first so that pending text is parsed, then
 * passes the fields on; CANCEL closes without reporting anything.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper

class OutgoingGrainAmountsFragment(
    private val mListener: OnOutgoingGrainAmountsDoneListener? = null
) : BaseDialogFragment() {

    // Members
    private var dialogView: View? = null
    /**
     * Working values for the two fields: the edit listeners overwrite them, and doneClicked
     * reports whatever they hold when DONE is pressed.
     */
    private var amount = 0.0
    private var endPointAmount = 0.0
    private var userCanEdit = false


    /**
     * Receives both final values only from DONE; CANCEL never calls it.
     */
    interface OnOutgoingGrainAmountsDoneListener {
        fun onOutgoingGrainAmountsDone(amount: Double, endPointAmount: Double)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the fields keep 0.0, 0.0 and false, which are the same as the
        // newInstance defaults.
        if (arguments != null) {
            this.amount = requireArguments().getDouble(ARG_OUTGOING_AMOUNT)
            this.endPointAmount = requireArguments().getDouble(ARG_OUTGOING_END_POINT_AMOUNT)
            this.userCanEdit = requireArguments().getBoolean(ARG_USER_CAN_EDIT_AMOUNTS)
        }
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than take amounts it cannot hand back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The inflated view is kept because doneClicked later finds the edit texts in it.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_grain_outgoing_endpoint, null)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Ticket Amounts")
        builder.setView(dialogView)

        setupTicketAmountDetails(dialogView!!)

        // doneClicked runs before the dismiss so the fields still exist when it clears their
        // focus.
        builder.setPositiveButton("DONE") { di, _ ->
            doneClicked()
            di.dismiss()
        }
        builder.setNegativeButton("CANCEL") { di,_ ->
            di.dismiss()
        }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so the dialog is widened here to full width, with
        // its height wrapping the content.
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
    }



    private fun setupTicketAmountDetails(view: View) {

        // One variable is reused for both fields, and the same setup is repeated for the end point
        // amount below.
        var editText: EditText = view.findViewById(R.id.amount_edit_text)
        editText.setText(GeneralHelper.doubleToString(amount))
        if (userCanEdit) {
            editText.setTextColor(Color.BLACK)
            editText.setEnabled(true)
            setupEditTextListeners(editText, amount, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    amount = value
                }
            })
        } else {
            // Read-only fields get grey text and no listeners, so their values stay as passed in
            // the arguments.
            editText.setTextColor(Color.DKGRAY)
            editText.setEnabled(false)
        }

        editText = view.findViewById(R.id.end_point_amount_edit_text)
        editText.setText(GeneralHelper.doubleToString(endPointAmount))
        if (userCanEdit) {
            editText.setTextColor(Color.BLACK)
            editText.setEnabled(true)
            setupEditTextListeners(editText, endPointAmount, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    endPointAmount = value
                }
            })
        } else {
            editText.setTextColor(Color.DKGRAY)
            editText.setEnabled(false)
        }
    }

    /**
     * savedValue is captured once per field and shared by that field's Done and focus listeners,
     * so a value is reported only when it changes. For example, a field that starts at 5.0 is set
     * to 7 and Done is pressed: 7.0 is reported. A later focus loss parses 7.0, finds it equal and
     * reports nothing.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double,
                                       listener: OnEditTextValueChange?) {
        var savedValue = currentValue

        // On the keyboard Done action, a parsable entry that differs from the value last reported,
        // at first the value passed in, is reported. Returning false leaves the event unconsumed,
        // so the default Done handling still runs.
        editText.setOnEditorActionListener { v, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                val et = v as EditText
                val doubleValue = et.text.toString().toDoubleOrNull()
                if (doubleValue != null) {

                    if (doubleValue != savedValue) {

                        savedValue = doubleValue
                        if (listener != null) {
                            listener.onValueChangeListener(doubleValue)
                        }
                    }
                }
            }
            false
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->

            val et = v as EditText

            // When focus leaves the field, empty or unparsable text (such as ".") is written back as
            // "0" and reported as 0.0.
            if (!hasFocus) {

                val doubleValue = et.text.toString().toDoubleOrNull() ?: run {

                    et.setText("0")
                    0.0
                }

                if (doubleValue != savedValue) {

                    savedValue = doubleValue
                    if (listener != null) {
                        listener.onValueChangeListener(doubleValue)
                    }
                }

            } else {

                // On gaining focus, a lone "0" is cleared so that typing does not append to it. If
                // the field is left empty, the focus-loss branch writes the 0 back.
                if (et.text.toString() == "0") {
                    et.setText("")
                }
            }
        }
    }

    /**
     * Clearing focus runs the focus-change listener of a field that is still being edited. Text
     * typed without the keyboard's Done action, such as 12 in the amount field, is therefore
     * parsed into amount before the values are reported.
     */
    fun doneClicked() {

        dialogView!!.findViewById<EditText>(R.id.amount_edit_text).clearFocus()
        dialogView!!.findViewById<EditText>(R.id.end_point_amount_edit_text).clearFocus()

        // With no listener, DONE only closes the dialog.
        if (mListener != null) {
            mListener.onOutgoingGrainAmountsDone(amount, endPointAmount)
        }
    }




    companion object {

        private const val ARG_OUTGOING_AMOUNT = "outgoing_amount"
        private const val ARG_OUTGOING_END_POINT_AMOUNT = "outgoing_end_point_amount"
        private const val ARG_USER_CAN_EDIT_AMOUNTS = "user_can_edit_amounts"

        /**
         * Only the amounts and the edit flag go into the arguments; the listener is passed to the
         * constructor. With the defaults, both values start at 0.0 and are read-only.
         */
        fun newInstance(listener: OnOutgoingGrainAmountsDoneListener?, amount: Double = 0.0,
                        endPointAmount: Double = 0.0, userCanEdit: Boolean = false) =
            OutgoingGrainAmountsFragment(listener).apply {
                arguments = Bundle().apply {
                    putDouble(ARG_OUTGOING_AMOUNT, amount)
                    putDouble(ARG_OUTGOING_END_POINT_AMOUNT, endPointAmount)
                    putBoolean(ARG_USER_CAN_EDIT_AMOUNTS, userCanEdit)
                }
            }
    }

    /**
     * Used by setupEditTextListeners to write a parsed entry back into the field it belongs to.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }
}
