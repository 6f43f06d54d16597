/*
 * Adds a newly entered silo to the end of the ticket, then recomputes the ticket amount. It hands
 * the silo adapter a new list copied from the ticket's silos rather than the ticket's own list.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.TicketSilo
import java.util.ArrayList

class TicketSiloDoneListener(
    private val detailFragment: OutgoingGrainDetailFragment
) : EditTicketSiloDetailsFragment.OnEditTicketSiloDetailsDoneListener {

    override fun onEditTicketSiloDetailsDone(siloId: String, siloAmount: Double) {

        detailFragment.ticket.appendSilo(TicketSilo(siloId, siloAmount))
        detailFragment.updateAmountFromSilos()
        detailFragment.updateSiloAdapter(ArrayList(detailFragment.ticket.ticketSilos))
    }
}
