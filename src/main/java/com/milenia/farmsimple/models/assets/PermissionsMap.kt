/*
 * Defines the user permissions, each with a display name, an explanatory message and a single-bit
 * code taken from its ordinal. Because each code is one bit, a set of permissions can be held in
 * one Int by or-ing the codes together. The four RFU entries have no real name or message and are
 * flagged by isRfu. Lookups from an integer, and the bits themselves, both follow declaration
 * order, so reordering entries changes what stored values mean.
 */
package com.milenia.farmsimple.models.assets

/*
User permissions. Each permission maps to a bit (see code()).
 */
enum class PermissionsMap {
        /**
         * Declaration order fixes the bits: Payroll is bit 0 (code 1) and AddEditUsers is bit 1
         * (code 2). Inserting an entry above others shifts the bit of every later entry.
         */
        Payroll,
        AddEditUsers,
        // Inventory
        GrainInventory,
        GrainContracts,
        ChemicalInventory,
        FertiliserInventory,
        FuelInventory,
        // Records
        SprayLogs,
        Plantings,
        Spreadings,
        Harvests,
        PaddockMaintenance,
        SprayLogApproval,   // Enabled spray log approval

        Grazing,
        Treatments,
        Irrigation,

        WaterInventory,
        PurchaseOrders,
        PurchaseOrderChargeOut,
        RFU1,
        RFU2,
        RFU3,
        RFU4;

        companion object {
                private val map = values()
                /**
                 * Indexes the values array directly, so an ordinal outside 0..22 throws. valueOf
                 * returns null for the same input after scanning every entry.
                 */
                fun fromInt(type: Int) = map[type]

                fun valueOf(value: Int): PermissionsMap? {
                        for (item in map) if (item.ordinal == value) return item
                        return null
                }

                /**
                 * 19 equals the number of entries before RFU1, that is ordinals 0 to 18. The
                 * number is fixed and does not change when entries are added to the enum.
                 */
                fun count(): Int {
                        return 19
                }
        }

        /**
         * Every real permission has a branch, so only RFU1 to RFU4 reach else and show "Unknown".
         */
        fun string(): String {
                return when (this) {
                        Payroll -> "Payroll"
                        AddEditUsers -> "Add/Edit Users"

                        GrainInventory -> "Grain Inventory"
                        GrainContracts -> "Grain Contracts"
                        ChemicalInventory -> "Chemical Inventory"
                        FertiliserInventory -> "Fertiliser Inventory"
                        FuelInventory -> "Fuel Inventory"

                        SprayLogs -> "Spray Logs"
                        Plantings -> "Plantings"
                        Spreadings -> "Spreadings"
                        Harvests -> "Harvests"
                        PaddockMaintenance -> "Paddock Maintenance"
                        SprayLogApproval -> "Spray Log Approval"
                        Grazing -> "Grazing Records"
                        Treatments -> "Treatment Records"
                        Irrigation -> "Irrigation"

                        WaterInventory -> "Water Inventory"
                        PurchaseOrders -> "Purchase Orders"
                        PurchaseOrderChargeOut -> "Purchase Order Charge Out"

                        else -> "Unknown"
                }
        }

        /**
         * Help text for each permission. Two newline escapes split a text into paragraphs, and the
         * RFU entries again fall to "Unknown".
         */
        fun message(): String {
                return when (this) {
                        Payroll -> "Allows user to see all timesheets and approve/reject them"
                        AddEditUsers -> "Allows user to add new users and edit existing users.\n\nCannot set themselves to Payroll."

                        GrainInventory -> "Allows user to create, edit and delete grain tickets"
                        GrainContracts -> "Allows user to create, edit and delete grain contracts"
                        ChemicalInventory -> "Allows user to create, edit and delete chemical tickets"
                        FertiliserInventory -> "Allows user to create, edit and delete fertiliser tickets"
                        FuelInventory -> "Allows user to add ingoing fuel tickets. User can also edit, copy and delete fuel tickets.\n\nAll users can add outgoing fuel tickets"

                        SprayLogs -> "Allows user to create, edit and delete spray logs.\n\nAll users can edit a spray log they've been assigned to"
                        Plantings -> "Allows user to create, edit and delete planting records.\n\nAll users can edit a planting record they've been assigned to"
                        Spreadings -> "Allows user to create, edit and delete spreading records.\n\nAll users can edit a spreading record they've been assigned to"
                        Harvests -> "Allows user to create, edit and delete harvest records.\n\nAll users can edit a harvest record they've been assigned to"
                        PaddockMaintenance -> "Allows user to create, edit and delete paddock maintenance records.\n\nAll users can edit a paddock maintenance record they've been assigned to"
                        SprayLogApproval -> "If Spray Log approval enabled in general settings, this switch allows the user to approve Spray Logs.\n\nIf Spray Log approval disabled in general settings, this switch does nothing."
                        Grazing -> "Allows user to create, edit and delete grazing records.\n\nAll users can edit a grazing record they've been assigned to"
                        Treatments -> "Allows user to create, edit and delete livestock treatment records.\n\nAll users can edit a livestock treatment record they've been assigned to"
                        Irrigation -> "Allows user to create, edit and delete irrigation records.\n\nAll users can edit an irrigation record they've been assigned to"

                        WaterInventory -> "Allows user to create, edit and delete water tickets"
                        PurchaseOrders -> "Allows user to create, edit and delete purchase orders\n\nAll users can edit a purchase order they've been assigned to"
                        PurchaseOrderChargeOut -> "Allows user to Charge Out/Close purchase orders"

                        else -> "Unknown"
                }
        }

        /**
         * Shifts 1 left by the ordinal. SprayLogs (ordinal 7) gives 128, and RFU4 (ordinal 22)
         * gives 4194304, still a positive Int. No two entries share a bit, so codes can be
         * combined and tested with bitwise and/or.
         */
        fun code(): Int {
                return 1 shl ordinal
        }

        /**
         * True only for RFU1 to RFU4, the same entries whose string() and message() return
         * "Unknown".
         */
        fun isRfu(): Boolean {
                return when (this) {
                        RFU1 -> true
                        RFU2 -> true
                        RFU3 -> true
                        RFU4 -> true

                        else -> false
                }
        }
}
