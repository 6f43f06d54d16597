/*
 * Lists the kinds of activity a ticket can link to. string() gives each a display label and
 * title() an upper-case heading; NoLink shows as "ACTIVITY".
 */
package com.milenia.farmsimple.models.inventory

enum class TicketLinkType {
    NoLink,
    SprayLog,
    Planting,
    Spreading,
    Harvest,
    Maintenance,
    Irrigation;

    fun string(): String {
        return when(this) {
            NoLink -> "No Link"
            SprayLog -> "Spray Log"
            Planting -> "Planting"
            Spreading -> "Spreading"
            Harvest -> "Harvest"
            Maintenance -> "Maintenance"
            Irrigation -> "Irrigation"
        }
    }

    fun title(): String {
        return when(this) {
            NoLink -> "ACTIVITY"
            SprayLog -> "SPRAY LOG"
            Planting -> "PLANTING"
            Spreading -> "SPREADING"
            Harvest -> "HARVEST"
            Maintenance -> "MAINTENANCE"
            Irrigation -> "IRRIGATION"
        }
    }

    companion object {

        private val map = TicketLinkType.values()
        /**
         * fromInt indexes by ordinal and throws for any value outside 0 to 6, while valueOf
         * returns null for such a value.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = map.find { it.ordinal == value }

    }
}
