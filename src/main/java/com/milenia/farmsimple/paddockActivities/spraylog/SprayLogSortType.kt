/*
 * Sort options for spray log lists, each with a display label.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

enum class SprayLogSortType {
    Latest,
    Due,
    Operators,
    Status,
    Contract;

    fun string(): String {
        return when (this) {
            Latest -> "Latest"
            Due -> "Due"
            Operators -> "Operators"
            Status -> "Status"
            Contract -> "Contract"
        }
    }

    companion object {
        /**
         * Maps an ordinal back to an entry, giving null outside 0 to 4.
         */
        fun valueOf(value: Int): SprayLogSortType? = entries.find { it.ordinal == value }
    }
}
