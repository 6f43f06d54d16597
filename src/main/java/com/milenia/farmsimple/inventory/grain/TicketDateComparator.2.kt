package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.Ticket

class TicketDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Sorts by ticket date, earliest first. Any element that is not a Ticket throws
        // ClassCastException.
        return compareValues((o1 as Ticket).date, (o2 as Ticket).date )
    }
}
