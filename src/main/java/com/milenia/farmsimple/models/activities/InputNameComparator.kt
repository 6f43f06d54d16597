/*
 * Orders irrigation inputs by name; the comparison is case-sensitive, and identical names compare
 * as 0.
 */
package com.milenia.farmsimple.models.activities

class InputNameComparator : Comparator<IrrigationInput> {
    override fun compare(a: IrrigationInput, b: IrrigationInput): Int =
        when {
            a.name < b.name -> -1
            a.name > b.name -> 1
            else -> 0
        }
}
