/*
 * Two ticket states with display labels; fromInt indexes the values array and throws when out of
 * range, while valueOf returns null.
 */
package com.milenia.farmsimple.models.inventory

enum class TicketStatus{
    Active,
    Archived;

    fun string() : String {
        return when(this) {
            Active -> "Active"
            Archived -> "Archived"
        }
    }

    companion object {
        private val map = values()
        fun fromInt(status: Int): TicketStatus = map[status]
        fun valueOf(value: Int): TicketStatus? = values().find { it.ordinal == value }
    }
}
