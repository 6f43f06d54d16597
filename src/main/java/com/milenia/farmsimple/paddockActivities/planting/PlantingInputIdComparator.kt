/*
 * Orders planting inputs by ascending id using compareValues. A null argument throws at the !!.
 */
package com.milenia.farmsimple.paddockActivities.planting

import com.milenia.farmsimple.models.activities.PlantingInput
import java.util.Comparator

class PlantingInputIdComparator : Comparator<PlantingInput> {
    override fun compare(first: PlantingInput?, second: PlantingInput?): Int {
        return compareValues(first!!.id, second!!.id)
    }
}
