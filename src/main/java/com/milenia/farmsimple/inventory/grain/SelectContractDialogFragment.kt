/*
 * Shows the in-progress and planned contracts that match a ticket's cultivar or product, and lets
 * the user tick at most one of them. onStart filters allContracts into one list with in-progress
 * contracts ahead of planned ones and records the split in numActiveContracts. getView uses that
 * split to place the two section headers. selectedContractId starts from the ticket's contract,
 * changes as boxes are ticked or cleared, and is handed to mListener only when OK is pressed. The
 * OK handler is attached in onResume, because the dialog's buttons exist only once it is shown.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.ContractStatus
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * All three values have defaults, so the fragment can be built without them, but only what is
 * passed here is shown; nothing is read from arguments.
 */
class SelectContractDialogFragment(private val ticket: Ticket = Ticket(),
                                   private val allContracts: ArrayList<Contract> = arrayListOf(),
                                   private val mListener: OnContractChangedListener? = null) : BaseDialogFragment() {

    interface OnContractChangedListener {
        fun onContractChanged(contractId: String)
    }

    /**
     * An empty string means no contract is selected.
     */
    private var selectedContractId = ""
    private var adapter: ArrayAdapter<Contract>? = null
    /**
     * Index of the first planned contract in the adapter, equal to the count of in-progress ones.
     */
    private var numActiveContracts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ticket, contracts and listener are not saved, so a copy re-created after rotation or
        // process restore closes itself rather than list contracts it cannot hand back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Contract")

        // Starts from the ticket's current contract, so that row opens ticked.
        selectedContractId = ticket.contractId

        adapter = object: ArrayAdapter<Contract>(requireContext(), android.R.layout.simple_list_item_1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = convertView ?: layoutInflater.inflate(
                    R.layout.item_icon_fiveline_checkbox,
                    parent,
                    false
                )

                val contract = getItem(position)!!
                val remainingTonnes = contract.getTotalRemaining()
                val remainingPercentage = contract.getTotalRemainingAsPercentage()

                // Headers go on the first row and on the first planned row. Example: with 2 active
                // and 3 planned contracts, position 0 shows Active Contracts and position 2 shows
                // Planned Contracts. With no active contracts, both tests hit position 0 and the
                // planned status picks the Planned label. Other rows hide the header, which a
                // recycled view may still show.
                if (position == 0 || position == numActiveContracts) {
                    view.findViewById<LinearLayout>(R.id.header_view).visibility = View.VISIBLE
                    if (contract.status == ContractStatus.InProgress)
                        view.findViewById<TextView>(R.id.header_id).text = "Active Contracts"
                    else
                        view.findViewById<TextView>(R.id.header_id).text = "Planned Contracts"
                }
                else
                    view.findViewById<LinearLayout>(R.id.header_view).visibility = View.GONE

                val contractNo = contract.contractNo
                view.findViewById<TextView>(R.id.item_title).text = "Contract No: " +
                        contractNo.ifEmpty { "Not specified" }

                val buyer = contract.buyer
                view.findViewById<TextView>(R.id.item_subtitle_1).text = "Buyer: " +
                        buyer.ifEmpty { "Not specified" }

                val subtitle = view.findViewById<TextView>(R.id.item_subtitle_2)
                val commodityList = ArrayList<String>()
                // A commodity string takes priority; otherwise each cultivar id is looked up and
                // shown by name, with Unknown for ids not found or unnamed. Example: two ids where
                // only the first resolves show its name followed by Unknown. No commodity and no
                // ids leaves the list empty and shows Not Specified.
                if (contract.commodity.isNotEmpty()) {
                    commodityList.add(contract.commodity)
                }
                else if (contract.cultivarIds.isNotEmpty()) {
                    for (id in contract.cultivarIds) {
                        val item = GeneralHelper.getCultivar(id, GeneralHelper.cultivars)
                        if (item != null) {
                            if (item.name.isEmpty()) {
                                commodityList.add("Unknown")
                            } else {
                                commodityList.add(item.name)
                            }
                        }
                        else {
                            commodityList.add("Unknown")
                        }
                    }
                }
                subtitle.text = "Commodity: " + (commodityList.joinToString().ifEmpty {
                    "Not Specified"
                })

                view.findViewById<TextView>(R.id.item_subtitle_3).text = "Quantity: " +
                        GeneralHelper.doubleToString(contract.quantity) +
                        " " + SiloUnits.Tonnes.string()
                view.findViewById<TextView>(R.id.item_subtitle_4).text = "Remaining: " +
                        GeneralHelper.doubleToString(remainingTonnes) +
                        " " + SiloUnits.Tonnes.string() +
                        ", " + GeneralHelper.doubleToString(remainingPercentage) + "%"

                val checkBox = view.findViewById<CheckBox>(R.id.item_check_box)
                checkBox.isChecked = contract.id == selectedContractId
                checkBox.setOnClickListener {
                    // Ticking a row selects it and clearing it leaves nothing selected; the
                    // refresh redraws every row from selectedContractId, so the previously ticked
                    // row clears and at most one stays ticked.
                    selectedContractId = if ((it as CheckBox).isChecked) {
                        contract.id
                    } else {
                        ""
                    }

                    adapter!!.notifyDataSetChanged()
                }

                val itemStatusIcon = view.findViewById<ImageView>(R.id.item_status_icon)
                // The status dot takes its colour from the contract's status.
                ImageViewCompat.setImageTintList(itemStatusIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(itemStatusIcon.context, contract.status.colour())))
                itemStatusIcon.setImageResource(R.drawable.ic_circle_filled)

                val itemIcon = view.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(itemIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(itemIcon.context, R.color.contracts_color)))
                itemIcon.setImageResource(R.drawable.ic_contracts)

                return view
            }
        }

        // OK gets a null handler here and its real listener in onResume.
        builder.setAdapter(adapter, DialogInterface.OnClickListener { _, _ -> })
            .setPositiveButton("OK", null)
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // In-progress contracts come first; numActiveContracts marks where the planned section header goes
        val activeContracts = ArrayList<Contract>()
        // Only in-progress contracts pass this loop; planned ones are added by the second loop and
        // other statuses never appear.
        for (contract in allContracts) {
            if (contract.status == ContractStatus.InProgress) {
                val anyCultivar: Boolean
                // A contract with a cultivar list matches when the list holds the ticket's
                // cultivar. With no list, a contract that has only a commodity matches when the
                // commodity text contains the ticket's product as a substring. Otherwise the
                // single cultivarId must equal the ticket's.
                if (contract.cultivarIds.isNotEmpty()) {
                    anyCultivar = contract.cultivarIds.any {
                        it == ticket.cultivarId
                    }
                }
                else if (contract.cultivarId.isEmpty() && contract.commodity.isNotEmpty()) {
                    // Here contract.cultivarId is empty, so the second test passes only for a
                    // ticket that has no cultivar either.
                    anyCultivar = contract.commodity.contains(ticket.product) ||
                            contract.cultivarId == ticket.cultivarId
                }
                else {
                    // This also covers a contract with no cultivar or commodity at all, which then
                    // matches only a ticket whose cultivarId is empty.
                    anyCultivar = contract.cultivarId == ticket.cultivarId
                }

                if (anyCultivar) {
                    activeContracts.add(contract)
                }
            }
        }
        // Taken before planned contracts are appended, so it marks where they begin.
        numActiveContracts = activeContracts.size

        // Same matching as above, applied to planned contracts so they follow every in-progress
        // one.
        for (contract in allContracts) {
            if (contract.status == ContractStatus.Planned) {
                val anyCultivar: Boolean
                if (contract.cultivarIds.isNotEmpty()) {
                    anyCultivar = contract.cultivarIds.any {
                        it == ticket.cultivarId
                    }
                }
                else if (contract.cultivarId.isEmpty() && contract.commodity.isNotEmpty()) {
                    anyCultivar = contract.commodity.contains(ticket.product) ||
                            contract.cultivarId == ticket.cultivarId
                }
                else {
                    anyCultivar = contract.cultivarId == ticket.cultivarId
                }

                if (anyCultivar) {
                    activeContracts.add(contract)
                }
            }
        }

        // Cleared first, so each onStart replaces the list rather than adding to it.
        adapter!!.clear()
        adapter!!.addAll(activeContracts)
        adapter!!.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // DialogFragment shows its dialog in onStart, so by onResume the positive button exists.
        // Replacing its listener also removes the default close, which is why the handler
        // dismisses the dialog itself.
        val alertDialog = dialog as AlertDialog?
        val button = alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setOnClickListener {
            // The selection is sent even when empty, so clearing every box reports an empty id.
            mListener?.onContractChanged(selectedContractId)

            dismiss()
        }
    }
}
