package com.milenia.farmsimple.paddockActivities.planting

import com.milenia.farmsimple.models.inventory.FuelTicket
import java.util.Comparator

// A comparator for fuel tickets by descending date
class FuelTicketDateComparator : Comparator<FuelTicket> {
    override fun compare(o1: FuelTicket, o2: FuelTicket): Int {
        // Arguments are swapped so newer dates come first.
        return compareValues(o2.date, o1.date)
    }

}
