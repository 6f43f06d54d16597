/*
 * Orders tickets by date, newest first, by comparing o2 against o1.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.Ticket

internal class TicketDateDescendingComparator : Comparator<Ticket> {
    override fun compare(o1: Ticket, o2: Ticket): Int {
        return compareValues(o2.date, o1.date)
    }
}
