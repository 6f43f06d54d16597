/*
 * Tracks a contract's progress, mapping each stored ordinal back to a status with a label, an
 * Android colour resource and an icon resource.
 */
package com.milenia.farmsimple.models.inventory

import com.milenia.farmsimple.R

enum class ContractStatus {
    InProgress, Completed, Planned, PaymentReceived;

    companion object {
        private val map = ContractStatus.values()
        /**
         * Expects an ordinal from 0 to 3. An index outside that range throws, while valueOf(Int)
         * returns null when no ordinal matches.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int) = ContractStatus.values().find { it.ordinal == value }
    }

    fun string() : String {
        when (this) {
            InProgress -> return "In Progress"
            Completed -> return "Completed"
            Planned -> return "Planned"
            PaymentReceived -> return "Payment Received"
        }
    }

    fun colour() : Int {
        when (this) {
            InProgress -> return R.color.status_inProgress
            Completed -> return R.color.status_completed
            Planned -> return R.color.status_planned
            PaymentReceived -> return R.color.status_chargedOut
        }
    }

    fun icon() : Int {
        when (this) {
            // Only PaymentReceived gets the checked circle; the other three statuses share the
            // plain filled circle.
            PaymentReceived -> return R.drawable.ic_circle_check_filled
            else -> return R.drawable.ic_circle_filled
        }
    }
}
