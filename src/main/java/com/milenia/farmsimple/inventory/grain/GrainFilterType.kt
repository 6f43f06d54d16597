/*
 * Filter modes. valueOf(Int) returns the entry with that ordinal, or null if there is none.
 */
package com.milenia.farmsimple.inventory.grain

internal enum class GrainFilterType {
    NoFilter,
    Cultivar;

    companion object {
        fun valueOf(value: Int) = values().firstOrNull { it.ordinal == value }
    }
}
