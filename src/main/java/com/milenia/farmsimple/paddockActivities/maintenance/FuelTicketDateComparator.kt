/*
 * Orders fuel tickets by date, newest first, because the compareValues arguments are swapped.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.inventory.FuelTicket

class FuelTicketDateComparator : Comparator<FuelTicket> {
    override fun compare(first: FuelTicket, second: FuelTicket): Int {
        return compareValues(second.date, first.date)
    }

}
