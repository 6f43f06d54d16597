/*
 * Orders silos alphabetically by name, ignoring case because both names are lowercased first.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.models.assets.Silo

internal class SiloNameComparator : Comparator<Silo> {
    override fun compare(o1: Silo, o2: Silo): Int {
        return compareValues(o1.name.lowercase(), o2.name.lowercase())
    }
}
