/*
 * Four ways of measuring water use, with display labels; WaterSourceType decides which of them
 * each source allows.
 */
package com.milenia.farmsimple.models.inventory

enum class WaterMeteringType{
    FlowMeter,
    RainEquivalent,
    StorageHeightChange,
    Unmetered;

    fun string() : String {
        return when(this) {
            FlowMeter -> "Flow Meter"
            RainEquivalent -> "Rain Equivalent"
            StorageHeightChange -> "Storage Height Change"
            Unmetered -> "Unmetered"
        }
    }

    companion object {
        private val map = values()
        /**
         * Indexes the array directly and throws on a bad ordinal, while valueOf(Int) returns null.
         */
        fun fromInt(type: Int): WaterMeteringType = map[type]
        fun valueOf(value: Int): WaterMeteringType? = values().find { it.ordinal == value }
    }
}
