/*
 * Sorts tickets in ascending order of date; every element must be a Ticket, or the cast throws.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.Ticket

internal class TicketDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val ticket1 = o1 as Ticket
        val ticket2 = o2 as Ticket
        return compareValues(ticket1.date, ticket2.date)
    }
}
