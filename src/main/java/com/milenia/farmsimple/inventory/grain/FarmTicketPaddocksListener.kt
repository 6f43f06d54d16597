/*
 * Passes the farms and paddocks picked for a ticket straight to the fragment's farm adapter, with
 * no other processing.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.TicketFarm

class FarmTicketPaddocksListener(val ingoingGrainDetailFragment: IngoingGrainDetailFragment): SelectTicketPaddocksFragment.OnSelectTicketPaddockDoneListener {
    override fun onSelectTicketPaddockDone(ticketFarms: ArrayList<TicketFarm>) {
        ingoingGrainDetailFragment.updateFarmAdapter(ticketFarms)
    }
}
