/*
 * Replaces the silo at the fragment's selected index with the edited id and amount, then refreshes
 * the ticket's silos and the fragment's amount.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.TicketSilo

class EditTicketSiloListener(val ingoingGrainDetailFragment: IngoingGrainDetailFragment): EditTicketSiloDetailsFragment.OnEditTicketSiloDetailsDoneListener {
    override fun onEditTicketSiloDetailsDone(
        siloId: String,
        siloAmount: Double
    ) {
        // Needs a non-null ticket and an index inside the silo list, or this throws.
        ingoingGrainDetailFragment.ticket!!.ticketSilos[ingoingGrainDetailFragment.selectedSiloIndex] =
            TicketSilo(
                siloId,
                siloAmount
            )

        ingoingGrainDetailFragment.ticket!!.updateSilos()
        ingoingGrainDetailFragment.updateAmountFromSilos()
    }
}
