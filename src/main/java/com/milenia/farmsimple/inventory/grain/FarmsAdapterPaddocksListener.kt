/*
 * Relays the farms and paddocks chosen in the paddock-selection dialog to the detail fragment,
 * which rebuilds its farm adapter from that list.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.TicketFarm
import java.util.ArrayList

class FarmsAdapterPaddocksListener(
    private val detailFragment: OutgoingGrainDetailFragment
) : SelectTicketPaddocksFragment.OnSelectTicketPaddockDoneListener {

    override fun onSelectTicketPaddockDone(ticketFarms: ArrayList<TicketFarm>) {

        detailFragment.updateFarmAdapter(ticketFarms)
    }
}
