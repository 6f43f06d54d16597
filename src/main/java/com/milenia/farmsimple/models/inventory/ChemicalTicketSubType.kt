/*
 * Marks a chemical ticket as Normal or Returned, read back from an ordinal and shown as a label,
 * with Rfu1 and Rfu2 shown as "-".
 */
package com.milenia.farmsimple.models.inventory

enum class ChemicalTicketSubType {
    Normal, Returned, Rfu1, Rfu2;

    companion object {
        private val map = values()
        fun fromInt(type: Int): ChemicalTicketSubType {
            return if (type < map.size) map[type] else map[0]
        }

        fun valueOf(value: Int) = ChemicalTicketSubType.values().find { it.ordinal == value }
    }

    fun string() : String {
        when (this) {
            Normal -> return "Normal"
            Returned -> return "Returned"
            else -> return "-"
        }
    }
}
