/*
 * Lists the dam shapes; valueOf maps an ordinal to an entry, or to null when no entry matches.
 */
package com.milenia.farmsimple.models.assets

enum class DamType {
    RectangularTank,
    RingTank,
    Hillside,
    Gully;

    companion object {
        fun valueOf(value: Int): DamType? = DamType.values().find { it.ordinal == value }
    }
}
