/*
 * Lists the two feed-rate units with display labels; fromInt throws on an out-of-range ordinal
 * while valueOf returns null.
 */
package com.milenia.farmsimple.models.activities

enum class FeedUnits {
    KgDmHa,
    LbsDmAc;

    fun string(): String {
        return when (this) {
            KgDmHa -> "kg DM/ha"
            LbsDmAc -> "lbs DM/acre"
        }
    }

    companion object {
        private val map = values()

        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): FeedUnits? = values().find { it.ordinal == value }
    }
}
