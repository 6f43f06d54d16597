/*
 * Sorts fuel tickets newest first by passing their dates to compareValues in swapped order. Each
 * element must be a FuelTicket, or the cast throws.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import com.milenia.farmsimple.models.inventory.FuelTicket

class FuelTicketDateComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((second as FuelTicket).date, (first as FuelTicket).date)
    }
}
