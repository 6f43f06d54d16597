/*
 * Gives each home action a fixed integer code, and lets a code be mapped back to its constant.
 */
package com.milenia.farmsimple.home

enum class ActionType(val raw: Int) {
    Jobs(1),
    EquipmentInspection(2),
    PumpReading(3),
    PurchaseOrders(4),
    Spraying(5),
    Planting(6),
    Spreading(7),
    Harvest(8),
    Maintenance(9),
    Irrigation(10),
    SoilTest(11),
    Grazing(12),
    Vet(13),
    Grain(14),
    Chemicals(15),
    Fertilisers(16),
    Fuel(17),
    Water(18),
    Timesheets(19),
    Inductions(20),
    Qualifications(21),
    ToolboxMeetings(22),
    AllAssets(23),
    FarmAssets(24);

    companion object {
        /**
         * Returns null for any code without a constant, for example 0 or 25, instead of throwing.
         * It overloads the generated valueOf(String).
         */
        fun valueOf(value: Int): ActionType? {
            return entries.firstOrNull { it.raw == value }
        }
    }
}
