/*
 * Water source kinds with display labels, the metering types each source allows, and whether
 * licences can be attached. isMeteringTypeValid checks against validMeteringTypes, so that list is
 * the one rule for which metering is allowed.
 */
package com.milenia.farmsimple.models.inventory

enum class WaterSourceType{
    WaterStorage,
    River,
    Bore,
    Natural;

    fun string() : String {
        return when(this) {
            WaterStorage -> "Water Storage"
            River -> "River"
            Bore -> "Bore"
            Natural -> "Natural Sources"
        }
    }

    /**
     * Builds a new array on every call; only WaterStorage allows StorageHeightChange, and Natural
     * leaves out FlowMeter, so Natural with FlowMeter fails isMeteringTypeValid.
     */
    fun validMeteringTypes() : Array<WaterMeteringType> {
        return when(this) {
            WaterStorage -> {
                arrayOf(
                    WaterMeteringType.FlowMeter,
                    WaterMeteringType.RainEquivalent,
                    WaterMeteringType.StorageHeightChange,
                    WaterMeteringType.Unmetered
                )
            }
            River -> {
                arrayOf(
                    WaterMeteringType.FlowMeter,
                    WaterMeteringType.RainEquivalent,
                    WaterMeteringType.Unmetered
                )
            }
            Bore -> {
                arrayOf(
                    WaterMeteringType.FlowMeter,
                    WaterMeteringType.RainEquivalent,
                    WaterMeteringType.Unmetered
                )
            }
            Natural -> {
                arrayOf(
                    WaterMeteringType.RainEquivalent,
                    WaterMeteringType.Unmetered
                )
            }
        }
    }

    fun isMeteringTypeValid(metering : WaterMeteringType) : Boolean {
        return validMeteringTypes().contains(metering)
    }

    /**
     * Licences apply only to River and Bore sources.
     */
    fun canUseLicences() : Boolean {
        return when(this) {
            WaterStorage -> false
            River -> true
            Bore -> true
            Natural -> false
        }
    }

    companion object {
        private val map = values()
        /**
         * Throws on an ordinal outside 0..3, while valueOf(Int) returns null instead.
         */
        fun fromInt(type: Int): WaterSourceType = map[type]
        fun valueOf(value: Int): WaterSourceType? = values().find { it.ordinal == value }
    }
}
