/*
 * Names the activity a fertiliser ticket is linked to, adding Spreading to the chemical set, and
 * gives each value a label, an upper-case title and a key string.
 */
package com.milenia.farmsimple.models.inventory

enum class FertiliserTicketLinkType {
    SprayLog, Planting, Spreading, Irrigation, Rfu1, Rfu2;

    companion object {
        private val map = values()
        /**
         * Ordinals run 0 to 5 here, so stored ints differ from ChemicalTicketLinkType after
         * Planting: Irrigation is 3, not 2. Out-of-range ints throw instead of defaulting.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int) = FertiliserTicketLinkType.values().find { it.ordinal == value }
    }

    fun string() : String {
        when (this) {
            SprayLog -> return "Spray Log"
            Planting -> return "Planting"
            Spreading -> return "Spreading"
            Irrigation -> return "Irrigation"
            else -> return "Activity"
        }
    }

    fun title() : String {
        return when (this) {
            SprayLog -> "SPRAY LOG"
            Planting -> "PLANTING"
            Spreading -> "SPREADING"
            Irrigation -> "IRRIGATION"
            else -> "ACTIVITY"
        }
    }

    fun databaseString() : String {
        return when (this) {
            SprayLog -> "sprayLogs"
            Planting -> "planting"
            // Spreading's key is "fertilising", not its own name.
            Spreading -> "fertilising"
            Irrigation -> "irrigation"
            else -> "ERROR"
        }
    }
}
