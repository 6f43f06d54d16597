/*
 * Lists the app's feature areas, grouped into paddock, livestock, inventory and personnel entries,
 * with None first so its ordinal is zero.
 */
package com.milenia.farmsimple.utils

enum class Feature {
    None,
    JobTracker,
    EquipmentInspection,
    PumpReading,

    PaddocksSpraying,
    PaddocksPlanting,
    PaddocksSpreading,
    PaddocksHarvest,
    PaddocksMaintenance,
    PaddocksIrrigation,
    PaddocksSoilTests,

    LivestockGrazing,
    LivestockVet,

    InventoryGrain,
    InventoryChemicals,
    InventoryFuel,
    InventoryFertilisers,
    InventoryWater,

    PersonnelTimeSheets,
    PersonnelQualifications,
    PersonnelInductions,
    PersonnelToolboxMeetings,

    PurchaseOrders,
}
