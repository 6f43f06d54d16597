package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.farms.SelectCultivarDialogFragment
import com.milenia.farmsimple.assets.farms.TicketCultivarVarietiesFragment
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.settings.CropYear
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * Dialog showing and editing one outgoing grain ticket. Each field opens its own picker, and
 * picker callbacks write straight to the ticket through update().
 */
class OutgoingGrainDetailFragment() : BaseDialogFragment() {
    lateinit var ticket : Ticket
    companion object {
        const val idKey = "item_id"
        const val readOnlyKey = "read_only"

        @JvmStatic
        fun newInstance(ticket: Ticket, readOnly: Boolean) =
            OutgoingGrainDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(idKey, ticket)
                    putBoolean(readOnlyKey, readOnly)
                }
            }
    }
    private var readOnly = false


    private fun cropYearClicked() {

        // Falls back to the settings default when the ticket has no crop year or its id is no
        // longer in the crop year list.
        var defaultCropYear = GeneralHelper.grainSettings.defaultCropYear
        if (ticket.cropYearId.isNotEmpty()) {
            val cropYear = GeneralHelper.grainSettings.cropYears.firstOrNull { it.id == ticket.cropYearId }
            if (cropYear != null) {
                defaultCropYear = ticket.cropYearId
            }
        }
        val fragment = SelectCropYearDialogFragment.newInstance(defaultCropYear, false, object : SelectCropYearDialogFragment.OnCropYearChangedListener {
            override fun onCropYearChanged(cropYearId: String) {
                // An empty or unknown id leaves a default CropYear, whose id, display and code are
                // written over the ticket's crop year fields.
                var newCropYear = CropYear()
                if (cropYearId.isNotEmpty()) {
                    val cropYear = GeneralHelper.grainSettings.cropYears.firstOrNull { it.id == cropYearId }
                    if (cropYear != null) {
                        newCropYear = cropYear.copy()
                    }
                }
                val values = hashMapOf<String, Any>(
                    "cropYearId" to newCropYear.id,
                    "cropYearDisplay" to newCropYear.display,
                    "cropYearCode" to newCropYear.code,
                )
                ticket.update(values)
                setupTicketDetails(binding.root)

            }
        })
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun dateClicked() {
        val listener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                // Skips the write when the picker returns the date the ticket already has.
                if (date != ticket.date) {
                    ticket.update(hashMapOf( "date" to date))
                }
            }
        }
        DateAndTimeFragment(ticket.date, listener).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun operatorsClicked() {
        val fragment = OperatorsDialogFragment.newInstance(ticket = ticket)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun cultivarVarietiesClicked() {
        val cultivar = GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)

        // With no matching cultivar, no varieties dialog is shown.
        if (cultivar != null) {
            // Only the first element of getAmount() is passed as the amount the varieties are
            // split over.
            val fragment = TicketCultivarVarietiesFragment.newInstance(ticket.varieties, cultivar, false, ticket.getAmount().first, object : TicketCultivarVarietiesFragment.OnDoneListener {
                override fun onDoneListener(varieties: ArrayList<TicketCultivarVariety>?) {
                    // A null result from the varieties picker means every variety is removed from
                    // the ticket.
                    if (varieties == null) {
                        ticket.removeAllVarieties()
                    } else {
                        ticket.commitVarieties(varieties)
                    }
                    binding.textViewCultivarVarieties.text = ticket.varietyNames()
                }
            })
            fragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private var contracts = ArrayList<Contract>()

    private fun contractClicked() {

        // A ticket without a contract opens the contract picker; a linked one opens that
        // contract's details instead.
        if (ticket.contractId.isEmpty()) {

            val newListener = object : SelectContractDialogFragment.OnContractChangedListener {
                override fun onContractChanged(contractId: String) {
                    ticket.update(hashMapOf( "contractId" to contractId))
                    setupTicketDetails(binding.root)
                }
            }
            SelectContractDialogFragment(ticket, contracts, newListener).show(
                requireActivity().supportFragmentManager, "dialog")
        } else {
            val contract = ticket.getContract(contracts)
            val detailListener = object : ContractDetailFragment.OnDoneListener {
                override fun onDone(contractId: String) {
                    setupTicketDetails(binding.root)
                }
            }

            ContractDetailFragment.newInstance(detailListener, contract!!, true, ticket, contracts).show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun siloAmountsTypeClicked() {
        val siloAmountTypes = arrayOf<CharSequence>(SiloAmountsType.Actual.string(), SiloAmountsType.Percentage.string())
        // Indices must match the order of siloAmountTypes above. The OK handler maps index 1 back
        // to Percentage and anything else to Actual.
        var checkedItem = when (ticket.siloAmountsType) {
            SiloAmountsType.Actual -> 0
            SiloAmountsType.Percentage -> 1
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Silo Amounts Type")
        builder.setSingleChoiceItems(siloAmountTypes, checkedItem
        ) { _, which -> checkedItem = which }
        builder.setPositiveButton("OK") { d, _ ->
            val newType = if (checkedItem == 1) SiloAmountsType.Percentage else  SiloAmountsType.Actual
            if (newType != ticket.siloAmountsType) {
                // Stored as the enum ordinal, so reordering SiloAmountsType changes what saved
                // tickets mean.
                ticket.update(hashMapOf( "siloAmountsType" to newType.ordinal))
                binding.siloAmountsTypeTextView.text = newType.string()
                farmsAdapter.setSiloAmountsType(newType)
                d.dismiss()
            }
        }
        builder.setNegativeButton("Cancel") { d, _ -> d.dismiss() }
        builder.create().show()
    }

    private fun amountDetailsClicked() {
        val listener = object : OutgoingGrainAmountsFragment.OnOutgoingGrainAmountsDoneListener {
            override fun onOutgoingGrainAmountsDone(amount: Double, endPointAmount: Double) {
                ticket.update(hashMapOf( "amount" to amount, "endPointAmount" to endPointAmount))
                setupTicketDetails(view!!)
            }
        }

        OutgoingGrainAmountsFragment.newInstance(
            listener,
            ticket.amount,
            ticket.endPointAmount,
            GeneralHelper.user.grainInventoryEnabled() && !readOnly
        ).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun siloClicked() {

        // The silo picker is given the ticket's cultivarId, so a cultivar has to be chosen first.
        if (ticket.cultivarId.isEmpty()) {
            GeneralHelper.displayErrorAlert(context, "Please select a cultivar before selecting a silo")
        } else {
            val listener = object : SelectSiloDialogFragment.OnSiloChangedListener {
                override fun onSiloChanged(siloId: String, subType: TicketSubType) {
                    // Read before the update below, which overwrites subType. A changed sub type
                    // re-renders the whole detail view; otherwise only the silo name label is
                    // refreshed.
                    val isSubTypeChanged = ticket.subType != subType
                    ticket.update(hashMapOf(
                        "siloId" to siloId,
                        "subType" to subType.ordinal)
                    )

                    // Set the varieties to the silo's first on-board variety at 100%, if the silo has any
                    val silo = GeneralHelper.getSiloIdSilo(siloId, getFarms())
                    // When the silo can't be found among the farms, the ticket's varieties are
                    // left as they were.
                    if (silo != null) {
                        if (silo.varieties.any()) {
                            val firstVariety = silo.varieties.first().copy()
                            // The single variety is given 100 as a percentage, so it covers the
                            // whole ticket amount whatever the silo recorded.
                            firstVariety.amount = 100.0
                            firstVariety.amountType = SiloAmountsType.Percentage
                            ticket.commitVarieties(arrayListOf(firstVariety))
                        } else {
                            ticket.removeAllVarieties()
                        }
                    }

                    if (isSubTypeChanged) {
                        setupTicketDetails(binding.root)
                    } else {
                        if (silo != null) {
                            binding.textViewSilo.text = silo.name
                        }
                    }
                }
            }
            SelectSiloDialogFragment.newInstance(ticket.siloId, ticket.cultivarId, TicketType.Outgoing.ordinal, null, listener).show(requireActivity().supportFragmentManager, "dialog")
        }

    }

    private fun cultivarClicked() {
        val cultivarDescriptor =
            object : SelectCultivarDialogFragment.OnCultivarChangedListener {
            override fun onCultivarChanged(cultivarId: String) {
                val varietyText = binding.textViewCultivarVarieties
                // The silo and varieties were chosen against the previous cultivar, so they are
                // cleared. Picking the same cultivar again keeps them.
                if (cultivarId != ticket.cultivarId) {
                    ticket.update(hashMapOf("siloId" to ""))
                    binding.textViewSilo.text = getString(R.string.select)
                    ticket.removeAllVarieties()

                }


                // Written after the clearing step so the new cultivar is in place before its
                // varieties are looked up below.
                ticket.update(hashMapOf( "cultivarId" to cultivarId))

                val selectedCultivar = GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)

                if (selectedCultivar != null) {
                    binding.textViewCultivar.text = selectedCultivar.name

                    // The varieties link is enabled only when the cultivar is known and has
                    // varieties to pick from.
                    if (selectedCultivar.varieties.isNotEmpty()) {
                        varietyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        varietyText.isEnabled = true
                    } else {
                        varietyText.setTextColor(Color.DKGRAY)
                        varietyText.isEnabled = false
                    }
                } else {
                    varietyText.setTextColor(Color.DKGRAY)
                    varietyText.isEnabled = false
                }
                varietyText.text = ticket.varietyNames()

                showCultivarTraits()
            }
        }


        val fragment = SelectCultivarDialogFragment.newInstance(ticket.cultivarId, cultivarDescriptor)
        // Restricts the cultivar list, leaving out both the empty choice and the fallow choice.
        fragment.overrideCultivarOptions = true
        fragment.overrideWithEmpty = false
        fragment.overrideWithFallow = false
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }
}
