/*
 * Activity kinds that can need approval, each with a label, an optional explanatory message and a
 * bit in an approval mask. Ints map to declaration order, so reordering entries changes what
 * fromInt, valueOf and code return.
 */
package com.milenia.farmsimple.models

enum class ActivityApprovalMap {
    SprayLog,
    Planting,
    Spreading,
    Harvest,
    PaddockMaintenance,
    Irrigation;

    companion object {
        private val map = ActivityApprovalMap.entries.toTypedArray()
        /**
         * Throws for an index outside 0..5, whereas valueOf returns null.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = ActivityApprovalMap.entries.find { it.ordinal == value }
        fun count() = map.size
    }

    fun string(): String {
        return when (this) {
            SprayLog -> "Spray Log Approval"
            Planting -> "Planting Approval"
            Spreading -> "Spreading"
            Harvest -> "Harvests"
            PaddockMaintenance -> "Paddock Maintenance"
            Irrigation -> "Irrigation"
        }
    }

    /**
     * Only SprayLog has a message; every other entry returns an empty string.
     */
    fun message(): String {
        return when (this) {
            SprayLog -> "If enabled, a Spray Log cannot be started until it has been approved by a user with approval permissions"
            else -> ""
        }
    }

    // Bit flag for this activity in an approval mask
    fun code(): Int {
        // Harvest has ordinal 3, so its bit is 8; all six bits together make 63.
        return 1 shl ordinal
    }
}
