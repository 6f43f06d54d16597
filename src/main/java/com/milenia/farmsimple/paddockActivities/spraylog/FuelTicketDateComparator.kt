/*
 * The second ticket's date is passed first, so a later date compares as smaller and sorts ahead.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.inventory.FuelTicket
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders fuel tickets by date, newest first
internal class FuelTicketDateComparator<T> : Comparator<Any>
{
    override fun compare(o1: Any?, o2: Any?): Int {
        // Both arguments must be non-null FuelTickets, or the cast throws.
        val fuelTicket1 = o1 as FuelTicket
        val fuelTicket2 = o2 as FuelTicket
        return compareValues(fuelTicket2.date, fuelTicket1.date)
    }
}
