package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.activities.FertilisingInput

// Comparator for sorting fertilising inputs by ID, in ascending order.
internal class FertilisingInputIdComparator : Comparator<FertilisingInput> {

    /**
     * compareValues ranks a null id lowest, so inputs without an id sort first.
     */
    override fun compare(first: FertilisingInput, second: FertilisingInput): Int {
        // Sort ascending.
        return compareValues(first.id, second.id)
    }
}
