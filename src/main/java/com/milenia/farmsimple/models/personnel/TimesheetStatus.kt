/*
 * Lists the four approval states of a timesheet and maps each one to a display label, a colour
 * resource id and whether the user may still edit it.
 */
package com.milenia.farmsimple.models.personnel

import com.milenia.farmsimple.R

enum class TimesheetStatus {
    NotSubmitted,
    Submitted,
    Rejected,
    Approved;

    companion object {
        /**
         * Finds a status by its ordinal, which is the Int form that TimesheetWorkPeriod keeps; any
         * number outside 0..3 gives null.
         */
        fun valueOf(value: Int): TimesheetStatus? {
            return values().find { it.ordinal == value }
        }
    }

    fun string(): String {
        return when (this) {
            NotSubmitted -> "Not Submitted"
            Submitted -> "Submitted"
            Rejected -> "Rejected"
            Approved -> "Approved"
        }
    }

    fun colour(): Int {
        return when (this) {
            NotSubmitted -> R.color.timesheet_notSubmitted
            Submitted -> R.color.timesheet_submitted
            Rejected -> R.color.timesheet_rejected
            Approved -> R.color.timesheet_approved
        }
    }

    fun userCanEdit(): Boolean {
        return this == NotSubmitted || this == Rejected
    }
}
