package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.inventory.FuelTicket

import kotlin.comparisons.compareValues

// Orders fuel tickets by date, newest first
class FuelTicketDateComparator<T> : Comparator<T> {

    /**
     * Passing b before a gives newest first, and a null date sorts last.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as FuelTicket).date, (a as FuelTicket).date)

}
