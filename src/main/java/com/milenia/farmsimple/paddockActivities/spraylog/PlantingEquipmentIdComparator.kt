/*
 * Orders PlantingEquipment objects by ascending id, using compareValues on the two ids.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.activities.PlantingEquipment
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class PlantingEquipmentIdComparator<T> : Comparator<Any>
{
    override fun compare(o1: Any?, o2: Any?): Int {
        // Both arguments must be non-null PlantingEquipment, or the cast throws.
        val piece1 = o1 as PlantingEquipment
        val piece2 = o2 as PlantingEquipment
        return compareValues(piece1.id, piece2.id)
    }
}
