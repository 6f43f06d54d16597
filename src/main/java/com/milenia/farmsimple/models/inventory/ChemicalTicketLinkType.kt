/*
 * Names the activity a chemical ticket is linked to. Each value converts from a stored ordinal and
 * gives a display label, an upper-case title and a key string, with Rfu1 and Rfu2 falling through
 * to generic "Activity" text.
 */
package com.milenia.farmsimple.models.inventory

enum class ChemicalTicketLinkType {
    SprayLog, Planting, Irrigation, Rfu1, Rfu2;

    companion object {
        private val map = values()
        fun fromInt(type: Int): ChemicalTicketLinkType {
            // Any index from the size upward, e.g. 7, falls back to SprayLog at index 0.
            return if (type < map.size) map[type] else map[0]
        }

        fun valueOf(value: Int) = ChemicalTicketLinkType.values().find { it.ordinal == value }
    }

    fun string() : String {
        when (this) {
            SprayLog -> return "Spray Log"
            Planting -> return "Planting"
            Irrigation -> return "Irrigation"
            else -> return "Activity"
        }
    }

    fun title() : String {
        return when (this) {
            SprayLog -> "SPRAY LOG"
            Planting -> "PLANTING"
            Irrigation -> "IRRIGATION"
            else -> "ACTIVITY"
        }
    }

    fun databaseString() : String {
        return when (this) {
            SprayLog -> "sprayLogs"
            Planting -> "planting"
            Irrigation -> "irrigation"
            else -> "ERROR"
        }
    }
}
