/*
 * Lists qualification categories with display labels and icons. Qualification stores their
 * ordinals, so reordering entries would change the meaning of stored numbers.
 */
package com.milenia.farmsimple.models.personnel

import com.milenia.farmsimple.R

enum class QualificationType {
    Generic,
    Chemical,
    FirstAid,
    Truck,
    Mechanic,
    Forklift,
    Dozer;

    fun string(): String {
        return when (this) {
            Generic -> "Generic"
            Chemical -> "Chemical"
            FirstAid -> "First Aid"
            Truck -> "Truck"
            Mechanic -> "Mechanic"
            Forklift -> "Forklift"
            Dozer -> "Bulldozer"
        }
    }

    companion object {
        private val map = QualificationType.values()

        /**
         * Indexes the array directly, so a value outside 0 to 6 throws
         * ArrayIndexOutOfBoundsException, whereas valueOf returns null; e.g. 7 throws here but
         * gives null from valueOf.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): QualificationType? {
            for (type in map) {
                if (type.ordinal == value) return type
            }

            return null
        }
    }

    fun icon(): Int {
        return when (this) {
            Generic -> R.drawable.ic_qualification_generic
            Chemical -> R.drawable.ic_qualification_chemical
            FirstAid -> R.drawable.ic_qualification_firstaid
            Truck -> R.drawable.ic_qualification_truck
            Mechanic -> R.drawable.ic_qualification_mechanic
            Forklift -> R.drawable.ic_qualification_forklift
            Dozer -> R.drawable.ic_qualification_dozer
        }
    }
}
