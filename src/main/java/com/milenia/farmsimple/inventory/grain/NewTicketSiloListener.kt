/*
 * Appends the newly entered silo to the ticket and recomputes the fragment's amount; unlike the
 * edit path, it calls no separate ticket silo update.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.TicketSilo

class NewTicketSiloListener(val ingoingGrainDetailFragment: IngoingGrainDetailFragment): EditTicketSiloDetailsFragment.OnEditTicketSiloDetailsDoneListener {
    override fun onEditTicketSiloDetailsDone(
        siloId: String,
        siloAmount: Double
    ) {
        ingoingGrainDetailFragment.ticket!!.appendSilo(
            TicketSilo(
                siloId,
                siloAmount
            )
        )
        ingoingGrainDetailFragment.updateAmountFromSilos()
    }
}
