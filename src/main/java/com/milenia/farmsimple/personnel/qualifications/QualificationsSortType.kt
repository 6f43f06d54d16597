/*
 * Defines the four orders the qualifications list can be sorted by. It converts a stored ordinal
 * back to a value and gives each order its display label.
 */
package com.milenia.farmsimple.personnel.qualifications

// the types of sorting available for the list of Qualifications
enum class QualificationsSortType {
    Operator,
    Name,
    Issued,
    Expiry;

    companion object {
        /**
         * Returns null for any index with no matching ordinal, such as 4 or -1.
         */
        fun valueOf(index: Int): QualificationsSortType? {
            for (type in values()) {
                if (type.ordinal == index) return type
            }
            return null
        }
    }

    fun string(): String {
        return when (this) {
            Operator -> "Operator"
            // The Name order is labelled "Qualification".
            Name -> "Qualification"
            Issued -> "Issued"
            Expiry -> "Expiry"
        }
    }
}
