/*
 * Orders items by ascending FuelTicket date via compareValues. Every item must be a non-null
 * FuelTicket, or the cast throws.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.models.inventory.FuelTicket

class FuelTicketDateComparator1<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val t1 = ((o1)!! as FuelTicket).date
        val t2 = ((o2)!! as FuelTicket).date
        return compareValues(t1, t2)
    }
}
