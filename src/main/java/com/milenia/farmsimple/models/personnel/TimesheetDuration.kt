/*
 * Timesheet period lengths, looked up by ordinal, where valueOf returns null for anything outside
 * 0 to 1, each with a short display label.
 */
package com.milenia.farmsimple.models.personnel

enum class TimesheetDuration {
    OneWeek,
    TwoWeeks;

    companion object {
        fun valueOf(value: Int): TimesheetDuration? {
            for (type in TimesheetDuration.values()) {
                if (type.ordinal == value) return type
            }

            return null
        }
    }

    fun string(): String {
        return when (this) {
            OneWeek -> "1 week"
            TwoWeeks -> "2 weeks"
        }
    }
}
