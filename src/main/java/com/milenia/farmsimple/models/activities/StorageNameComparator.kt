/*
 * Orders irrigation storages by name with case-sensitive comparison, returning 0 only when the
 * names match exactly.
 */
package com.milenia.farmsimple.models.activities

class StorageNameComparator : Comparator<IrrigationStorage> {
    override fun compare(a: IrrigationStorage, b: IrrigationStorage): Int =
        when {
            a.name < b.name -> -1
            a.name > b.name -> 1
            else -> 0
        }
}
