/*
 * Names the ways toolbox meetings can be grouped, with display labels and lookup by ordinal.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

enum class ToolboxMeetingsSortType {
    Date,
    Farm,
    Creator,
    Description;

    fun string() = when (this) {
        Date -> "Date"
        Farm -> "Farm"
        Creator -> "Creator"
        Description -> "Description"
    }

    companion object {
        /**
         * Null for out-of-range values, e.g. 4.
         */
        fun valueOf(value: Int): ToolboxMeetingsSortType? = ToolboxMeetingsSortType.values().find { it.ordinal == value }

    }

}
