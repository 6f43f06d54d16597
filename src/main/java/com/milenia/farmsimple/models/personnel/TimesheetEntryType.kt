/*
 * Kinds of timesheet entry, looked up by ordinal through fromInt, which throws out of range, or
 * through valueOf, which returns null.
 */
package com.milenia.farmsimple.models.personnel

enum class TimesheetEntryType {
    WorkManual,
    WorkAuto,
    WorkBreak,
    LeaveEntry;

    companion object {
        private val map = TimesheetEntryType.values()

        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): TimesheetEntryType? {
            for (type in map) {
                if (type.ordinal == value) return type
            }

            return null
        }
    }

    /**
     * Only manual and automatic work entries count; breaks and leave return false.
     */
    fun isWorkEntry(): Boolean {
        return this == WorkManual || this == WorkAuto
    }
}
