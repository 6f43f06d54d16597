/*
 * Ticket subtypes with display labels that differ from the constant names (Normal shows as From
 * Silo); fromInt throws on a bad ordinal, where valueOf returns null.
 */
package com.milenia.farmsimple.models.inventory

enum class TicketSubType {
    Normal,
    OutgoingFromPaddock,
    MultipleSilos;

    fun string() : String {
        return when(this) {
            Normal -> "From Silo"
            OutgoingFromPaddock -> "From Paddock"
            MultipleSilos -> "Multiple Silos"
        }
    }

    companion object {
        private val map = values()
        fun fromInt(type: Int): TicketSubType = map[type]
        fun valueOf(value: Int): TicketSubType? = values().find { it.ordinal == value }
    }
}
