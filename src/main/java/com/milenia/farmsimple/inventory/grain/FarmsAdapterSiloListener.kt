/*
 * Applies a silo edited in the silo-details dialog to the ticket by overwriting the entry at the
 * fragment's selected index. It then recomputes the ticket amount and refreshes the silo list, in
 * that order, so both see the new entry.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.TicketSilo

class FarmsAdapterSiloListener(
    private val detailFragment: OutgoingGrainDetailFragment
) : EditTicketSiloDetailsFragment.OnEditTicketSiloDetailsDoneListener {

    override fun onEditTicketSiloDetailsDone(siloId: String, siloAmount: Double) {

        detailFragment.ticket.ticketSilos[detailFragment.selectedSiloIndex] =
            TicketSilo(siloId, siloAmount)
        detailFragment.ticket.updateSilos()

        detailFragment.updateAmountFromSilos()
        detailFragment.updateSiloAdapter(detailFragment.ticket.ticketSilos)
    }
}
