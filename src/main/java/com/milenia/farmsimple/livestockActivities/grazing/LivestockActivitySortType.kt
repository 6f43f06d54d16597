/*
 * Sort options for livestock activity lists, each with a display string.
 */
package com.milenia.farmsimple.livestockActivities.grazing

enum class LivestockActivitySortType {
    Latest,
    Due,
    Operators,
    Status;

    fun string(): String {
        return when (this) {
            Latest -> "Latest"
            Due -> "Due"
            Operators -> "Operators"
            Status -> "Status"
        }
    }

    companion object {
        fun valueOf(value: Int): LivestockActivitySortType? {
            // Looks up by ordinal: 1 gives Due, and values such as -1 or 4 give null.
            return values().firstOrNull { it.ordinal == value }
        }
    }
}
