package com.milenia.farmsimple.inventory.grain

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.settings.GrowerRegistration
import com.milenia.farmsimple.utils.GeneralHelper
import java.text.NumberFormat
import kotlin.jvm.internal.Ref

class OutgoingGrainDetailFragment : BaseDialogFragment() {
    /**
     * Interfaces
     */
    interface OnEditTextValueChange {
        /**
         * Receives the parsed number only when it differs from the value it is compared against.
         */
        fun onValueChangeListener(value: Double)
    }

    /**
     * Private variables
     */
    private var focusedEditText: EditText? = null
    /**
     * Mirrors the weighbridge switch state and is set only by the switch click handler.
     */
    private var weighbridgeEnabled = false
    /**
     * Public properties
     */
    var ticket: Ticket? = null

    private fun growerRegClicked() {
        var growerRegoId = GeneralHelper.grainSettings.defaultRegistration

        // Keep the ticket's registration only if that id still exists in the settings. Otherwise
        // fall back to the default registration.
        if (ticket!!.growerRegoId.isNotEmpty()) {
            val growerReg = GeneralHelper.grainSettings.growerRegistrations.find { it.id == ticket!!.growerRegoId }

            if (growerReg != null) {
                growerRegoId = ticket!!.growerRegoId
            }
        }

        val growerRegoDialog = SelectGrowerRegistrationDialogFragment.newInstance(growerRegoId, object : SelectGrowerRegistrationDialogFragment.OnGrowerRegistrationChangedListener {
            override fun onGrowerRegistrationChanged(growerRegistrationId: String) {
                // Falls back to an empty registration when none is selected or the id is unknown
                val newGrowerReg = if (growerRegistrationId.isNotEmpty()) {
                    // An unknown or empty id becomes a blank registration, so the three ticket
                    // fields below are cleared together.
                    GeneralHelper.grainSettings.growerRegistrations.find { it.id == growerRegistrationId }?.copy() ?: GrowerRegistration()
                } else {
                    GrowerRegistration()
                }

                // Id, name and number are written in one update so they always describe the same
                // registration.
                val updates = hashMapOf<String, Any>(
                    "growerRegoId" to newGrowerReg.id,
                    "growerRegoName" to newGrowerReg.regoName,
                    "growerRegoNumber" to newGrowerReg.regoNumber
                )

                ticket!!.update(updates)

                // Refresh details section
                val root = binding.root
                // Rebuilds the details section so the new registration name and number are shown.
                setupTicketDetails(root)
            }
        })

        // Show dialog
        growerRegoDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Companion object
     */
    companion object {
        fun newInstance(ticket: Ticket, readOnly: Boolean) : OutgoingGrainDetailFragment {
            val fragment = OutgoingGrainDetailFragment()
            val bundle = Bundle()
            // The ticket travels under "item_id" and the read-only flag under "read_only".
            bundle.putParcelable("item_id", ticket)
            bundle.putBoolean("read_only", readOnly)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The layout is read through the ref's element when the switch is clicked, not captured
         * earlier.
         */
        private fun onWeighbridgeSwitchClick(weighbridgeSwitch: SwitchCompat, fragment: OutgoingGrainDetailFragment, weighbridgeFields: Ref.ObjectRef<LinearLayout>, view: View) {
            if (weighbridgeSwitch.isChecked) {
                fragment.weighbridgeEnabled = true
                weighbridgeFields.element.visibility = View.VISIBLE
            } else {
                fragment.weighbridgeEnabled = false
                weighbridgeFields.element.visibility = View.GONE
            }
        }
    }

    /**
     * Private functions
     */
    private fun setupEditTextListeners(editText: EditText, key: String, value: String) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.isNotEmpty()) {
                        // Compares against the value passed in at setup, not the ticket's current
                        // field, and saves nothing when the text is unchanged.
                        if (textView.text.toString() != value) {
                            // Update value
                            ticket!!.update(hashMapOf(key to textView.text.toString()))
                        }
                        // Consumes DONE only for non-empty text; empty text returns false so the
                        // default action still runs and nothing is saved.
                        return true
                    }
                }

                return false
            }
        })

        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            // On focus loss, changed text is saved. On focus gain, placeholder text is removed.
            if (hasFocus == false) {
                focusedEditText = null

                // No longer in focus, update value
                when (key) {
                    "settlementNo" -> {
                        if (editText.text.toString() != ticket!!.settlementNo) {
                            ticket!!.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "transportCo" -> {
                        if (editText.text.toString() != ticket!!.transportCo) {
                            ticket!!.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "rego" -> {
                        if (editText.text.toString() != ticket!!.rego) {
                            ticket!!.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "notes" -> {
                        if (editText.text.toString() != ticket!!.notes) {
                            ticket!!.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            // Notes is the one field whose placeholder is visible text. Focus gain
                            // clears it again while the stored notes are empty.
                            editText.setText(getString(R.string.notes_empty_message))
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "driverName" -> {
                        if (editText.text.toString() != ticket!!.driverName) {
                            ticket!!.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "externalDocketNo" -> {
                        if (editText.text.toString() != ticket!!.externalDocketNo) {
                            ticket!!.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                }
            } else {
                // Tracks which field is being edited. It is cleared again on focus loss.
                focusedEditText = editText

                // Setup placeholder depending on field type
                when (key) {
                    "settlementNo" -> {
                        // The stored value is empty, so whatever is shown is placeholder. Clear it
                        // and switch to black before typing.
                        if (ticket!!.settlementNo.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "transportCo" -> {
                        if (ticket!!.transportCo.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "rego" -> {
                        if (ticket!!.rego.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "notes" -> {
                        if (ticket!!.notes.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "driverName" -> {
                        if (ticket!!.driverName.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "externalDocketNo" -> {
                        if (ticket!!.externalDocketNo.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                }
            }
        }
    }

    private fun setupEditTextListeners(editText: EditText, value: Double, callback: OnEditTextValueChange?) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val editText = textView as EditText

                    if (editText.text.isNotEmpty()) {
                        val newValue = editText.text.toString().toDouble()

                        // Fire callback if included and new value is different
                        if ((callback != null) && (newValue != value)) callback.onValueChangeListener(newValue)
                    }
                }

                // Always returns false, even after firing the callback, so the default handling of
                // DONE still happens.
                return false
            }
        })

        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus == false) {
                focusedEditText = null

                // An empty field counts as zero and is shown as "0". The callback fires only if
                // the original value was non-zero.
                val newValue = if (editText.text.isNotEmpty()) {
                    editText.text.toString().toDouble()
                } else {
                    // Revert back to zero
                    editText.setText("0")
                    0.0
                }

                // Fire callback if included and new value is different
                if ((callback != null) && (newValue != value)) callback.onValueChangeListener(newValue)
            } else {
                focusedEditText = editText

                // Setup placeholder depending on field type
                if (editText.text.toString() == "0") {
                    editText.setText("")
                }
            }
        }
    }

    private fun setupEditCurrencyTextListeners(editText: EditText, fromType: String, callback: OnEditTextValueChange?) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val editText = textView as EditText

                    if (editText.text.isNotEmpty()) {
                        val newValue = editText.text.toString().toDouble()

                        // Update the display with currency value
                        val formatted = NumberFormat.getCurrencyInstance(ticket!!.paymentUnits.locale()).format(newValue)
                        // Replaces the typed number with currency text; in a US-English locale,
                        // 12.5 becomes "$12.50".
                        editText.setText(formatted)

                        // Fire callback if included and new value is different
                        if (fromType == "priceAdj") {
                            // Unlike the plain numeric fields, this compares against the ticket's
                            // current amount, not a value captured when the listeners were
                            // attached. Only "priceAdj" and "payment" ever fire the callback.
                            if ((callback != null) && (newValue != ticket!!.priceAdj)) callback.onValueChangeListener(newValue)
                        } else if (fromType == "payment") {
                            if ((callback != null) && (newValue != ticket!!.payment)) callback.onValueChangeListener(newValue)
                        }
                    }
                }

                return false
            }
        })

        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus == false) {
                focusedEditText = null

                // An empty field is saved as 0.0 and still shown as a formatted zero amount.
                val newValue = if (editText.text.isNotEmpty()) {
                    editText.text.toString().toDouble()
                } else {
                    0.0
                }

                // Update the display with currency value
                val formatted = NumberFormat.getCurrencyInstance(ticket!!.paymentUnits.locale()).format(newValue)
                editText.setText(formatted)

                // Fire callback if included and new value is different
                if (fromType == "priceAdj") {
                    if ((callback != null) && (newValue != ticket!!.priceAdj)) callback.onValueChangeListener(newValue)
                } else if (fromType == "payment") {
                    if ((callback != null) && (newValue != ticket!!.payment)) callback.onValueChangeListener(newValue)
                }
            } else {
                focusedEditText = editText

                // Setup placeholder depending on field type
                if (fromType == "priceAdj") {
                    // A zero amount starts empty so the user need not delete it first.
                    if (ticket!!.priceAdj == 0.0) {
                        editText.setText("")
                    } else {
                        // Show the price adjustment amount
                        editText.setText(GeneralHelper.doubleToString(ticket!!.priceAdj))
                    }
                } else if (fromType == "payment") {
                    if (ticket!!.payment == 0.0) {
                        editText.setText("")
                    } else {
                        // Show the payment amount
                        editText.setText(GeneralHelper.doubleToString(ticket!!.payment))
                    }
                }
            }
        }
    }

}
