/*
 * Handles a silo picked in the silo dialog. It writes the silo's id to the transfer ticket and
 * shows the silo's name on the matching text view. The fromSilo flag picks the side: the source
 * side sets fromSiloId and also resets the ticket's varieties, while the destination side sets
 * only siloId. The fragment's ticket must be non-null when the callback fires, or the !! throws.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.utils.GeneralHelper

class SiloChangedListener(private val fromSilo: Boolean, private val fragment: TransferGrainDetailFragment) : SelectSiloDialogFragment.OnSiloChangedListener {
    override fun onSiloChanged(siloId: String, subType: TicketSubType) {
        if (fromSilo) {
            fragment.ticket!!.update(hashMapOf("fromSiloId" to siloId))
            val textView = fragment.binding.fromSiloTextView
            // An empty id means the selection was cleared. The empty id has already been written
            // to the ticket above; only the label falls back to the select prompt.
            if (siloId.isNotEmpty()) {
                val silo = GeneralHelper.getSiloIdSilo(siloId, fragment.farms)
                // If no silo in the fragment's farms matches the id, the label and the varieties
                // are left as they were.
                if (silo != null) {
                    textView.text = silo.name

                    // set the varieties to 100% of whatever is in storage
                    if (silo.varieties.isNotEmpty()) {
                        // Only the first variety is kept, as a copy set to 100 percent. For
                        // example, a silo holding wheat and barley yields one wheat entry at 100
                        // percent.
                        val variety = silo.varieties[0].copy()
                        variety.amount = 100.0
                        variety.amountType = SiloAmountsType.Percentage
                        fragment.ticket!!.commitVarieties(arrayListOf(variety))
                    } else {
                        fragment.ticket!!.removeAllVarieties()
                    }
                }
            } else {
                textView.text = fragment.getString(R.string.select)
            }
        } else {
            fragment.ticket!!.update(hashMapOf("siloId" to siloId))
            val textView = fragment.binding.toSiloTextView
            if (siloId.isNotEmpty()) {
                val silo = GeneralHelper.getSiloIdSilo(siloId, fragment.farms)
                if (silo != null) {
                    textView.text = silo.name
                }
            } else {
                textView.text = fragment.getString(R.string.select)
            }
        }
    }
}
