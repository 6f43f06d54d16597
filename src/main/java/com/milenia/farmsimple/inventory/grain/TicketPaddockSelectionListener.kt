package com.milenia.farmsimple.inventory.grain

import android.view.View
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.TicketFarm

class TicketPaddockSelectionListener(
    val ingoingGrainDetailFragment: IngoingGrainDetailFragment,
    val view: View
): SelectTicketPaddocksFragment.OnSelectTicketPaddockDoneListener {
    override fun onSelectTicketPaddockDone(ticketFarms: ArrayList<TicketFarm>) {
        // Seeds a variety only when the ticket has none, using the first selected farm's first
        // paddock id, when that farm has one.
        if (ingoingGrainDetailFragment.ticket!!.varieties.isEmpty() && ticketFarms.isNotEmpty() &&
            ticketFarms[0].paddocks.isNotEmpty()) {
            val farmId = ticketFarms[0].id
            val paddockId = ticketFarms[0].paddocks[0]

            val farm = ingoingGrainDetailFragment.farms.find { farm -> farm.id == farmId }

            if (farm != null) {
                val paddock = farm.paddocks.find { paddock -> paddock.id == paddockId }
                if (paddock != null && paddock.varieties.isNotEmpty()) {
                    // The list is non-empty here, so maxBy always finds the largest-amount
                    // variety.
                    val paddockVariety = paddock.varieties.maxBy { it.amount }.copy()
                    // A copy is set to 100 percent, so the paddock's own variety is left as it is.
                    paddockVariety.amount = 100.0
                    paddockVariety.amountType = SiloAmountsType.Percentage
                    ingoingGrainDetailFragment.ticket!!.addNewVariety(paddockVariety)

                    val varietyView = view.findViewById<TextView>(R.id.textViewCultivarVarieties)
                    varietyView.text = ingoingGrainDetailFragment.ticket!!.varietyNames()
                }
            }
        }

        // Runs whether or not a variety was seeded.
        ingoingGrainDetailFragment.updateFarmAdapter(ticketFarms)
    }
}
