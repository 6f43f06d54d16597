/*
 * Lists the two operator kinds and maps each to a label, a drawable and a colour resource.
 * Companion helpers turn a stored ordinal back into a value.
 */
package com.milenia.farmsimple.models.personnel

import com.milenia.farmsimple.R

enum class OperatorType {

    User,
    Contractor;

    fun string(): String {
        return when (this) {
            User -> "User"
            Contractor -> "Contractor"
        }
    }

    fun icon(): Int {
        return when (this) {
            User -> R.drawable.ic_users
            Contractor -> R.drawable.ic_users_filled
        }
    }

    fun colour(): Int {
        return when (this) {
            User -> R.color.user_standard
            Contractor -> R.color.user_contractor
        }
    }

    companion object {
        private val map = values()

        /**
         * Indexes values() directly, so an out-of-range ordinal throws instead of returning null
         * as valueOf(Int) does.
         */
        fun fromInt(type: Int): OperatorType = map[type]

        fun valueOf(value: Int): OperatorType? {
            for (thisValue in map)
                if (thisValue.ordinal == value)
                    return thisValue
            return null
        }

        fun count(): Int {
            return map.size
        }
    }
}
