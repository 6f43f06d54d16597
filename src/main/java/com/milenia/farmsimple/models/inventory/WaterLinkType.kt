/*
 * Link kinds for a water record, each with a display label, an upper-case title and the string
 * used in the database, which differ in case for Irrigation.
 */
package com.milenia.farmsimple.models.inventory

enum class WaterLinkType{
    NoLink,
    Irrigation;

    fun string() : String {
        return when(this) {
            NoLink -> "Activity"
            Irrigation -> "Irrigation"
        }
    }

    fun title() : String {
        return when(this) {
            NoLink -> "NONE"
            Irrigation -> "IRRIGATION"
        }
    }

    fun databaseString() : String {
        return when(this) {
            NoLink -> "NONE"
            Irrigation -> "irrigation"
        }
    }

    companion object {
        private val map = values()
        /**
         * Throws on an ordinal outside 0..1, while valueOf returns null instead.
         */
        fun fromInt(type: Int): WaterLinkType = map[type]
        fun valueOf(value: Int): WaterLinkType? = values().find { it.ordinal == value }
    }
}
