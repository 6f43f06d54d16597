/*
 * Shows an AlertDialog for adding or editing one batch record, working on `copy()` of the passed
 * BatchNumber (or a new blank one) rather than the passed instance. `onCreate` reads the arguments
 * bundle, `onCreateDialog` builds the dialog and calls `setupBatchNumberDetails`, and that method
 * fills the fields and wires per-field listeners that write name and dom into the working object
 * when editing of a field ends. The OK handler rejects an empty batch number; otherwise
 * `doneClicked` flushes the focused field, stamps the update time and passes the object with the
 * switch state to the constructor listener. The arguments must be set before `onCreate`, as
 * `newInstance` does.
 */
package com.milenia.farmsimple.assets.chemicals

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.BatchNumber
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Date

class EditBatchNumberDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    private var batchNumber: BatchNumber? = null
    /**
     * Id of the batch marked current; the switch starts checked only when the edited batch has
     * this id, and it is "" when the argument is absent.
     */
    private var currentBatchId: String = ""
    private var dialogView: View? = null
    /**
     * EditText that has focus, tracked so `doneClicked` can clear its focus and force its
     * focus-loss listener to commit pending text.
     */
    private var activeField: EditText? = null
    private var addBatchNumber = false
    private var readOnly = false
    private var alertDialog: AlertDialog? = null

    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(batchNumber: BatchNumber, isCurrent: Boolean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            val batchNumber = requireArguments().getParcelable<BatchNumber?>(
                ARG_BATCH_NUMBER)

            // A missing batch argument means add mode, which selects the "Add Batch" title and
            // starts from a blank BatchNumber().
            addBatchNumber = batchNumber == null
            this.batchNumber = batchNumber?.copy() ?: BatchNumber()

            currentBatchId = requireArguments().getString(ARG_CURRENT_BATCH_ID) ?: ""
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        dialogView = inflater.inflate(R.layout.fragment_edit_batch_number, null)

        val builder = AlertDialog.Builder(activity)

        if (addBatchNumber) {
            builder.setTitle("Add Batch")
        } else {
            builder.setTitle("Edit Batch")
        }

        builder.setView(dialogView!!)
        setupBatchNumberDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { di, id -> di.dismiss() }
        // The positive listener is null here and is set in the show listener instead, because
        // AlertDialog's built-in button handling dismisses the dialog even when validation fails.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        // `getButton` only returns the button once the dialog is shown, so the click handler is
        // replaced here.
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val batchIDEditText = dialogView!!.findViewById<EditText>(R.id.batch_number_edit_text)

                // Checks the field text rather than `batchNumber.name`, because the name is only
                // written back on Done or on focus loss.
                if (batchIDEditText.text.toString().isEmpty()) {
                    // display an error alert
                    GeneralHelper.displayErrorAlert(context, "The batch number was not specified")
                } else {
                    doneClicked(dialogView!!)

                    alertDialog!!.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    private fun setupBatchNumberDetails(view: View) {
        val batchNumberEditText = view.findViewById<EditText>(R.id.batch_number_edit_text)
        val dateOfManufactureEditText = view.findViewById<EditText>(R.id.date_of_manufacture_edit_text)
        val currentSwitch = view.findViewById<SwitchCompat>(R.id.current_switch)

        batchNumber?.let {
            batchNumberEditText.setText(it.name)
            dateOfManufactureEditText.setText(it.dom)

            // Without a match the switch keeps the state it has in the layout.
            if (it.id == currentBatchId) {
                currentSwitch.isChecked = true
            }
        }

        if (!readOnly) {
            setupEditTextListeners(batchNumberEditText, batchNumber!!.name, object :
                OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    batchNumber!!.name = value
                }
            })

            setupEditTextListeners(dateOfManufactureEditText, batchNumber!!.dom, object :
                OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    batchNumber!!.dom = value
                }
            })

            batchNumberEditText.isEnabled = true
            dateOfManufactureEditText.isEnabled = true
            currentSwitch.isEnabled = true
        } else {
            batchNumberEditText.isEnabled = false
            dateOfManufactureEditText.isEnabled = false
            currentSwitch.isEnabled = false
        }
    }

    /**
     * `committedValue` is held per field and compared on each commit, so the listener fires once
     * per real change: with "A1" stored, typing "A2" and pressing Done sends "A2", and the later
     * focus loss sends nothing. Empty text is never committed, so a cleared field keeps its
     * previous value.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        var committedValue = currentValue
        editText.setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                // Check if the name is empty
                val fieldValue = (textView as EditText).text
                if (fieldValue?.isNotEmpty() == true) {
                    val newValue = (textView as EditText).text.toString()

                    if (newValue != committedValue) {
                        committedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }

            // Returning false leaves the Done action to the keyboard's default handling.
            false
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                activeField = view as EditText
            } else {
                activeField = null

                val textValue = (view as EditText).text

                if (textValue?.isNotEmpty() == true) {
                    val newValue = (view as EditText).text.toString()
                    if (newValue != committedValue) {
                        committedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }

    private fun doneClicked(view: View) {
        // Clearing focus runs the focus-loss listener, so text typed without pressing Done reaches
        // `batchNumber` before it is sent.
        activeField?.clearFocus()
        // Stored as epoch seconds with a fraction, e.g. 1500 ms becomes 1.5.
        batchNumber!!.updatedDate = Date().time.toDouble()/1000

        mListener?.onFragmentInteraction(batchNumber!!, view.findViewById<SwitchCompat>(R.id.current_switch).isChecked)
    }

    companion object {
        const val ARG_BATCH_NUMBER = "batch_number"
        const val ARG_CURRENT_BATCH_ID = "current_batch_id"

        /**
         * A null batchNumber opens the dialog in add mode; the listener goes through the
         * constructor, while the other values go through the arguments bundle.
         */
        fun newInstance(mListener: OnFragmentInteractionListener?, batchNumber: BatchNumber?, currentBatchId: String): EditBatchNumberDialogFragment =
            EditBatchNumberDialogFragment(mListener).apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_BATCH_NUMBER, batchNumber)
                    putString(ARG_CURRENT_BATCH_ID, currentBatchId)
                }
            }
    }
}
