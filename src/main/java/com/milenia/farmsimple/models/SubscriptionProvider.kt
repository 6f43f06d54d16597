/*
 * Maps each subscription provider to the integer code stored in the database.
 */
package com.milenia.farmsimple.models

enum class SubscriptionProvider(val raw: Int) {
    Apple(90),
    Google(165),
    MileNia(170);

    companion object {
        /**
         * Returns null for an unknown code.
         */
        fun valueOf(value: Int): SubscriptionProvider? = values().find { it.raw == value }
    }
}
