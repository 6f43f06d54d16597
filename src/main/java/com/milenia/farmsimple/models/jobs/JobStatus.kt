/*
 * Enumerates the stages of a job and maps each one to a label, a colour resource and a drawable.
 * valueOf(Int) recovers a constant from its stored ordinal.
 */
package com.milenia.farmsimple.models.jobs

import com.milenia.farmsimple.R

@Suppress("LocalVariableName")
enum class JobStatus {

    /**
     * Ordinals run from Raised 0 through Completed 4, so the declaration order is the stored
     * encoding.
     */
    Raised,
    RaisedAndAssigned,
    InProgress,
    OnHold,
    Completed;

    companion object {

        /**
         * Scans in declaration order. Out-of-range input, such as 5, returns null.
         */
        fun valueOf(value: Int): JobStatus? {

            for (jobType in JobStatus.values()) {

                if (jobType.ordinal == value) {

                    return jobType
                }
            }

            return null
        }
    }

    fun string(): String {

        return when (this) {
            Raised -> "Raised"
            RaisedAndAssigned -> "Raised and Assigned"
            InProgress -> "In Progress"
            OnHold -> "On Hold"
            Completed -> "Completed"
        }
    }

    /**
     * Raised and RaisedAndAssigned share one colour. On screen they differ only through image(),
     * where only Raised uses the hollow circle.
     */
    fun colour(): Int {

        return when (this) {
            Raised -> R.color.status_raised
            RaisedAndAssigned -> R.color.status_raised
            InProgress -> R.color.status_inProgress
            OnHold -> R.color.status_onHold
            Completed -> R.color.status_completed
        }
    }

    fun image(): Int {

        return when (this) {
            Raised -> R.drawable.ic_circle
            RaisedAndAssigned -> R.drawable.ic_circle_filled
            InProgress -> R.drawable.ic_circle_filled
            OnHold -> R.drawable.ic_circle_filled
            Completed -> R.drawable.ic_circle_filled
        }
    }
}
