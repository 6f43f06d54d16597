/*
 * Lists the view permissions a user can hold, each with a display label, a description and a
 * single-bit flag taken from its ordinal. These flags let a set of permissions be combined into
 * one Int. The eight RFU constants share the label and message "RFU".
 */
package com.milenia.farmsimple.models.assets

enum class ViewPermissionsMap {
    GrainInventory,
    GrainContracts,
    ChemicalInventory,
    FertiliserInventory,
    FuelInventory,
    WaterInventory,
    PurchaseOrders,
    RFU1,
    RFU2,
    RFU3,
    RFU4,
    RFU5,
    RFU6,
    RFU7,
    RFU8,
    None;

    companion object {
        /**
         * The array index equals the ordinal, so the order of the constants above fixes both
         * lookups and every bit flag.
         */
        private val map = entries.toTypedArray()

        /**
         * Throws for an index outside 0..15, whereas valueOf returns null in that case.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = map.firstOrNull { it.ordinal == value }
        fun count() = ViewPermissionsMap.entries.size
    }

    fun isRfu(): Boolean {
        // True only for RFU1 to RFU8, which are ordinals 7 through 14.
        return when (this) {
            RFU1 -> true
            RFU2 -> true
            RFU3 -> true
            RFU4 -> true
            RFU5 -> true
            RFU6 -> true
            RFU7 -> true
            RFU8 -> true
            else -> false
        }
    }

    fun string(): String {
        return when (this) {
            GrainInventory -> "Grain Inventory"
            GrainContracts -> "Grain Contracts"
            ChemicalInventory -> "Chemical Inventory"
            FertiliserInventory -> "Fertiliser Inventory"
            FuelInventory -> "Fuel Inventory"
            WaterInventory -> "Water Inventory"
            PurchaseOrders -> "Purchase Orders"
            None -> "None"
            else -> "RFU"
        }
    }

    fun message(): String {
        return when (this) {
            GrainInventory -> "Allows user to view grain inventory"
            GrainContracts -> "Allows user to view grain contracts"
            ChemicalInventory -> "Allows user to view chemical inventory"
            FertiliserInventory -> "Allows user to view fertiliser inventory"
            FuelInventory -> "Allows user to view fuel inventory"
            WaterInventory -> "Allows user to view water storage inventory"
            PurchaseOrders -> "Allows user to view purchase orders"
            None -> "Blocks user from viewing any of the above"
            else -> "RFU"
        }
    }

    // Bit flag for this permission
    fun code(): Int {
        // PurchaseOrders, at ordinal 6, gives 64, and None, at ordinal 15, gives 32768, so all
        // sixteen flags fit in the low 16 bits.
        return 1.shl(this.ordinal)
    }
}
