/*
 * Gives the three paddock states, a label for each, and lookups from a stored ordinal.
 */
package com.milenia.farmsimple.models.assets

enum class PaddockStatus {
        Cropping,
        Pasture,
        Archived;

        companion object {
                private val map = values()
                /**
                 * Throws for any value other than 0, 1 or 2, while valueOf returns null.
                 */
                fun fromInt(type: Int) = map[type]

                fun valueOf(value: Int): PaddockStatus? {
                        return entries.firstOrNull { it.ordinal == value }
                }
        }

        /**
         * There is no else branch, so a new status fails to compile until it is given a label.
         */
        fun string() : String {
                return when (this) {
                        Cropping -> "Cropping"
                        Pasture -> "Pasture"
                        Archived -> "Archived"
                }
        }
}
