/*
 * Orders irrigation inputs by name, ascending, with no case folding. An element that is not an
 * IrrigationInput makes the cast throw.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationInput

import kotlin.comparisons.compareValues

class IrrigationInputNameComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues((a as IrrigationInput).name, (b as IrrigationInput).name)

}
