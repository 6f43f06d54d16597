/*
 * Orders irrigation rain equivalents by ascending id using the id's natural ordering; equal ids
 * return 0.
 */
package com.milenia.farmsimple.models.activities

class RainEquivalentIdComparator : Comparator<IrrigationRainEquivalent> {
    override fun compare(a: IrrigationRainEquivalent, b: IrrigationRainEquivalent): Int =
        when {
            a.id < b.id -> -1
            a.id > b.id -> 1
            else -> 0
        }
}
