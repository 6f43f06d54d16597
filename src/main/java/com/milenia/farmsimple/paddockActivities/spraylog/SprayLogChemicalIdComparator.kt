/*
 * Orders SprayLogChemical objects by ascending id, using compareValues on the two ids.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.activities.SprayLogChemical
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class SprayLogChemicalIdComparator<T> : Comparator<Any>
{
    override fun compare(o1: Any?, o2: Any?): Int {
        // Both arguments must be non-null SprayLogChemicals, or the cast throws.
        val chemical1 = o1 as SprayLogChemical
        val chemical2 = o2 as SprayLogChemical
        return compareValues(chemical1.id, chemical2.id)
    }
}
