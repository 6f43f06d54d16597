package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.inventory.FuelTicket

// Comparator for sorting fuel tickets by date, in descending order.
internal class FuelTicketDateComparator : Comparator<FuelTicket> {

    /**
     * The arguments are swapped for descending order. compareValues ranks null lowest, so undated
     * tickets end up last.
     */
    override fun compare(first: FuelTicket, second: FuelTicket): Int {
        // Sort descending.
        return compareValues(second.date, first.date)
    }
}
