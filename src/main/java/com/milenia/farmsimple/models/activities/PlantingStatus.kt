/*
 * Lists the lifecycle stages of a planting and maps each one to a display label, a colour
 * resource, an icon resource and a completion flag. Both completed stages show the same label and
 * colour and count as completed; only the exported one gets the check icon.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.R

enum class PlantingStatus {
    Scheduled,
    InProgress,
    Completed,
    CompletedAndExported;

    fun string(): String {
        return when(this) {
            Scheduled -> "Scheduled"
            InProgress -> "In Progress"
            Completed -> "Completed"
            CompletedAndExported -> "Completed"
        }
    }

    fun colour(): Int {
        return when(this) {
            Scheduled -> R.color.status_raised
            InProgress -> R.color.status_inProgress
            Completed -> R.color.status_completed
            CompletedAndExported -> R.color.status_completed
        }
    }

    fun icon(): Int {
        return when(this) {
            Scheduled -> R.drawable.ic_circle_filled
            InProgress -> R.drawable.ic_circle_filled
            Completed -> R.drawable.ic_circle_filled
            CompletedAndExported -> R.drawable.ic_circle_check_filled
        }
    }

    fun isCompleted() : Boolean {
        return when(this) {
            Scheduled -> false
            InProgress -> false
            Completed -> true
            CompletedAndExported -> true
        }

    }

    companion object {
        private val map = values()
        /**
         * fromInt indexes the constants by ordinal and throws for an out-of-range value, while
         * valueOf returns null instead.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int) = map.firstOrNull() { it.ordinal == value }
    }
}
