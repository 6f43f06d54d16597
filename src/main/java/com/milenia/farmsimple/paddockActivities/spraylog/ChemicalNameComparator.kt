/*
 * Orders Chemical objects alphabetically by name, ignoring case, by lowercasing both names with
 * the root locale before comparing them.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.assets.Chemical
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

internal class ChemicalNameComparator<T> : Comparator<Any>
{
    override fun compare(o1: Any?, o2: Any?): Int {
        // Both arguments must be non-null Chemicals, or the cast throws.
        val chemical1 = o1 as Chemical
        val chemical2 = o2 as Chemical
        return compareValues(chemical1.name.lowercase(Locale.ROOT), chemical2.name.lowercase(Locale.ROOT))
    }

}
