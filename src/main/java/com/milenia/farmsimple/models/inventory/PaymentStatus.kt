/*
 * Describes where a payment stands, turning a stored ordinal into a label and an Android colour
 * resource.
 */
package com.milenia.farmsimple.models.inventory

import com.milenia.farmsimple.R

enum class PaymentStatus {
    None, Outstanding, Overdue, Received;

    companion object {
        private val map = values()
        fun fromInt(status: Int) = map[status]
    }

    fun string() : String {
        when (this) {
            // None sits at ordinal 0, so fromInt(0) reads back as "No Details".
            None -> return "No Details"
            Outstanding -> return "Outstanding"
            Overdue -> return "Overdue"
            Received -> return "Received"
        }
    }

    fun colour() : Int {
        when (this) {
            None -> return R.color.light_grey
            Outstanding -> return R.color.status_planned
            Overdue -> return R.color.status_onHold
            Received -> return R.color.status_completed
        }
    }
}
