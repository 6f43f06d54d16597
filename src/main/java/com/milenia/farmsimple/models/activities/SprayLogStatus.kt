/*
 * Lists the lifecycle states of a spray log and maps each one to an icon, a colour resource and a
 * display label.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.R

enum class SprayLogStatus {
    Raised,
    InProgress,
    OnHold,
    Completed,
    CompletedAndExported;

    fun image(): Int {
        return when (this) {
            // Only CompletedAndExported gets the check icon. It shares its colour and label with
            // Completed, so the icon is the only thing that tells them apart.
            CompletedAndExported -> R.drawable.ic_circle_check_filled
            else -> R.drawable.ic_circle_filled
        }
    }

    fun colour(): Int {
        return when (this) {
            Raised -> R.color.status_raised
            InProgress -> R.color.status_inProgress
            OnHold -> R.color.status_onHold
            Completed -> R.color.status_completed
            CompletedAndExported -> R.color.status_completed
        }
    }

    fun string(): String {
        return when (this) {
            Raised -> "Raised"
            InProgress -> "In Progress"
            OnHold -> "On Hold"
            Completed -> "Completed"
            CompletedAndExported -> "Completed"
        }
    }

    /**
     * Looks a status up by ordinal and returns null when nothing matches, so reordering the
     * constants changes which Int means which status.
     */
    companion object {  fun valueOf(value: Int): SprayLogStatus? { return values().find { it.ordinal == value } } }
}
