/*
 * A dialog that edits one silo and one amount for a ticket. It reads its starting values from the
 * argument bundle built by newInstance and, in onCreateDialog, fills a silo link and an amount
 * field from them. Picking a silo through SelectSiloDialogFragment updates ticketSiloId, and
 * editing the amount updates ticketSiloAmount. On DONE it clears focus from the amount field, so
 * the focus listener records any pending edit, and only then reports the silo id and amount to the
 * listener. CANCEL reports nothing.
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
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * The listener is passed through the constructor, not the bundle, so only the instance built by
 * newInstance holds it.
 */
class EditTicketSiloDetailsFragment(
    private val mListener: OnEditTicketSiloDetailsDoneListener? = null
) : BaseDialogFragment() {

    /**
     * Assigned in onCreateDialog; siloClicked and doneClicked read it, so they need the dialog to
     * have been created first.
     */
    private lateinit var dialogView: View

    private var cultivarId: String = ""
    private var ticketSiloId: String = ""
    private var ticketSiloAmount: Double = 0.0
    private var siloAmountType: SiloAmountsType = SiloAmountsType.Actual
    private var ticketType: Int = TicketType.Transfer.ordinal
    /**
     * Only assigned when arguments are present, and siloClicked reads it, so the fragment must be
     * given arguments, as newInstance does.
     */
    private lateinit var exclude: ArrayList<String>
    private var farms: ArrayList<Farm> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            cultivarId = requireArguments().getString(ARG_TICKET_SILO_CULTIVAR_ID, "")
            ticketSiloId = requireArguments().getString(ARG_TICKET_SILO_ID, "")
            ticketSiloAmount = requireArguments().getDouble(ARG_TICKET_SILO_AMOUNT, 0.0)
            // Turns the ordinal stored by newInstance back into the enum; a missing key reads as
            // 0.
            siloAmountType = SiloAmountsType.fromInt(requireArguments().getInt(ARG_SILO_AMOUNT_TYPE))
            ticketType = requireArguments().getInt(ARG_TICKET_SILO_TICKET_TYPE)
            // Missing lists become empty lists.
            exclude = requireArguments().getStringArrayList(ARG_TICKET_SILO_EXCLUDE_LIST) ?: arrayListOf()
            farms = requireArguments().getParcelableArrayList(ARG_TICKET_SILO_FARMS) ?: arrayListOf()
        }
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than take a silo and amount it cannot hand back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_grain_silo_amount, null)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Silo")
        builder.setView(dialogView)

        // Must follow the inflate above, since it finds its views in dialogView.
        setupTicketAmountDetails(dialogView)

        // doneClicked runs before dismiss, so the amount field is still attached when its focus is
        // cleared.
        builder.setPositiveButton("DONE") { dialog, _ ->
            doneClicked()
            dialog.dismiss()
        }
        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Widens the dialog to full screen width; this is done in onStart, after the dialog has
        // been created, so its window is available.
        requireDialog().window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun setupTicketAmountDetails(view: View) {
        val multiSiloTextView = view.findViewById<TextView>(R.id.multi_silo_text_view)
        // An empty id shows "Select", and an id that cannot be found in farms shows "Unknown".
        if (ticketSiloId.isEmpty()) {
            multiSiloTextView.text = "Select"
        } else {
            val silo = GeneralHelper.Factory.getSiloIdSilo(ticketSiloId, farms)
            if (silo != null) {
                multiSiloTextView.text = silo.name
            } else {
                multiSiloTextView.text = "Unknown"
            }
        }
        // Styled as a link and made clickable, so it opens the silo picker.
        multiSiloTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
        multiSiloTextView.isEnabled = true
        multiSiloTextView.setOnClickListener {
            siloClicked()
        }

        val siloAmountEditText = view.findViewById<EditText>(R.id.silo_amount_edit_text)
        siloAmountEditText.setText(GeneralHelper.Factory.doubleToString(ticketSiloAmount))
        siloAmountEditText.setTextColor(Color.BLACK)
        siloAmountEditText.isEnabled = true
        // Edits are compared against the amount last reported, starting from the amount present
        // at setup.
        setupEditTextListeners(siloAmountEditText, ticketSiloAmount,
            object: OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    ticketSiloAmount = value
                }
            })
        val siloAmountTypeTextView = view.findViewById<TextView>(R.id.silo_amount_type_text_view)
        siloAmountTypeTextView.text = siloAmountType.units()
    }

    /**
     * savedValue is shared by both listeners, so a value already reported by the keyboard's done
     * action is not reported again when focus leaves.
     */
    private fun setupEditTextListeners(editText: EditText,
                                       currentValue: Double, listener: OnEditTextValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val innerEditText = v as EditText
                if (innerEditText.text.isNotEmpty()) {
                    // Text that does not parse as a number returns early and leaves the saved
                    // value as it was.
                    val newValue = innerEditText.text.toString().toDoubleOrNull() ?: return@setOnEditorActionListener false
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            false
        }

        // An empty field becomes "0" when focus leaves; a lone "0" is cleared when focus arrives
        editText.setOnFocusChangeListener { v, hasFocus ->
            val innerEditText = v as EditText
            if (!hasFocus) {
                // An empty field counts as 0; for example, with 12.5 saved and the field cleared,
                // losing focus sets the text to "0" and reports 0.0.
                var newValue = 0.0
                if (innerEditText.text.isNotEmpty()) {
                    // Text that does not parse on focus loss is left in place and nothing is
                    // reported.
                    newValue = innerEditText.text.toString().toDoubleOrNull() ?: return@setOnFocusChangeListener
                } else {
                    innerEditText.setText("0")
                }
                if (newValue != savedValue) {
                    savedValue = newValue
                    listener?.onValueChangeListener(newValue)
                }
            } else {
                // Clearing a lone "0" lets the user type a new amount without deleting it first.
                if (innerEditText.text.toString() == "0") {
                    innerEditText.setText("")
                }
            }
        }
    }

    /**
     * Opens the picker with the current silo, cultivar, ticket type and exclude list; the sub type
     * it passes back is not used.
     */
    private fun siloClicked() {
        val dialog = SelectSiloDialogFragment.newInstance(
            ticketSiloId,
            cultivarId,
            ticketType,
            exclude,
            object : SelectSiloDialogFragment.OnSiloChangedListener {
                override fun onSiloChanged(siloId: String, subType: TicketSubType) {
                    ticketSiloId = siloId
                    val silo = GeneralHelper.Factory.getSiloIdSilo(siloId, farms)
                    // If the chosen id is not found in farms, the id still changes but the label
                    // keeps its previous text.
                    if (silo != null) {
                        dialogView.findViewById<TextView>(R.id.multi_silo_text_view).text = silo.name
                    }
                }
            })
        // Shown on the activity's fragment manager rather than this fragment's child manager.
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Clearing focus first makes the focus listener report any typed amount before the values are
     * sent.
     */
    fun doneClicked() {
        dialogView.findViewById<EditText>(R.id.silo_amount_edit_text).clearFocus()
        mListener?.onEditTicketSiloDetailsDone(ticketSiloId, ticketSiloAmount)
    }

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    interface OnEditTicketSiloDetailsDoneListener {
        fun onEditTicketSiloDetailsDone(siloId: String, siloAmount: Double)
    }

    companion object {
        private const val ARG_TICKET_SILO_CULTIVAR_ID = "ticket_silo_cultivar_id"
        private const val ARG_TICKET_SILO_ID = "ticket_silo_id"
        private const val ARG_TICKET_SILO_AMOUNT = "ticket_silo_amount"
        private const val ARG_SILO_AMOUNT_TYPE = "silo_amount_type"
        private const val ARG_TICKET_SILO_TICKET_TYPE = "ticket_silo_ticket_type"
        private const val ARG_TICKET_SILO_EXCLUDE_LIST = "ticket_silo_exclude_list"
        private const val ARG_TICKET_SILO_FARMS = "ticket_silo_farms"

        /**
         * Silo, cultivar, amount and types have defaults; the exclude and farm lists must always
         * be given.
         */
        fun newInstance(mListener: OnEditTicketSiloDetailsDoneListener?,
                        cultivarId: String = "", siloId: String = "",
                        amount: Double = 0.0,
                        siloAmountType: SiloAmountsType = SiloAmountsType.Actual,
                        ticketTypeOrdinal: Int = TicketType.Transfer.ordinal,
                        excludeList: ArrayList<String>, farmList: ArrayList<Farm>) =
            EditTicketSiloDetailsFragment(mListener)
                .apply {
                    // Farms go into the bundle as a parcelable list, which onCreate reads back.
                    arguments = Bundle().apply {
                        putString(ARG_TICKET_SILO_CULTIVAR_ID, cultivarId)
                        putString(ARG_TICKET_SILO_ID, siloId)
                        putDouble(ARG_TICKET_SILO_AMOUNT, amount)
                        putInt(ARG_SILO_AMOUNT_TYPE, siloAmountType.ordinal)
                        putInt(ARG_TICKET_SILO_TICKET_TYPE, ticketTypeOrdinal)
                        putStringArrayList(ARG_TICKET_SILO_EXCLUDE_LIST, excludeList)
                        putParcelableArrayList(ARG_TICKET_SILO_FARMS, farmList)
                    }
                }
    }
}
