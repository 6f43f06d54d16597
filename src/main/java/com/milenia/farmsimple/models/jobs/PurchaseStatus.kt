/*
 * Defines the lifecycle states of a purchase and gives each a label, colour resource, tick mark
 * and toggle target; integer codes map to states by ordinal.
 */
package com.milenia.farmsimple.models.jobs

import com.milenia.farmsimple.R

enum class PurchaseStatus{
    Raised,
    Completed,
    Ordered,
    PartDelivered;

    /**
     * Toggles between ticked and unticked: Completed goes back to Raised and every other state
     * goes to Completed.
     */
    fun toggleStatus(): PurchaseStatus {
        return when (this) {
            Raised -> Completed
            Completed -> Raised
            Ordered, PartDelivered -> Completed
        }
    }

    fun isTicked(): Boolean {
        return when (this) {
            Raised, Ordered, PartDelivered -> false
            Completed -> true
        }
    }

    fun string(): String {
        return when(this){
            Raised -> "Raised"
            // Completed is labelled Fulfilled for display.
            Completed -> "Fulfilled"
            Ordered -> "Ordered"
            PartDelivered -> "Part Delivered"
        }
    }

    fun colour(): Int {
        return when (this) {
            Raised -> R.color.status_raised
            Completed -> R.color.status_completed
            Ordered -> R.color.status_inProgress
            PartDelivered -> R.color.status_onHold
        }
    }

    fun tickChar(): String {
        return when (this) {
            Raised -> ""
            Completed -> "✓"
            Ordered, PartDelivered -> "-"
        }
    }

    fun icon(): Int {
        return R.drawable.ic_circle_filled
    }

    companion object {
        private val map = entries.toTypedArray()
        /**
         * Ordinals are Raised 0, Completed 1, Ordered 2, PartDelivered 3; fromInt(3) gives
         * PartDelivered and an index outside 0..3 throws, while valueOf returns null instead.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = map.firstOrNull { it.ordinal == value }
    }
}
