/*
 * Orders contracts by start date, earliest first, using Kotlin's compareValues.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.inventory.Contract

internal class ContractStartDateComparator : Comparator<Contract> {
    override fun compare(o1: Contract, o2: Contract): Int {
        return compareValues(o1.startDate, o2.startDate)
    }
}
