package com.milenia.farmsimple.paddockActivities.irrigation

enum class IrrigationDetailLoadedMap
{
    InitialLoad,              // Running first time
    IrrigationInitialLoad,    // Loaded the initial irrigation
    FarmsInitialLoad,         // Successfully have all farms
    ChemicalsInitialLoad,     // Successfully have all chemicals
    FertilisersInitialLoad,   // Successfully have all fertilisers
    FuelInitialLoad,          // Successfully have all fuel
    UsersInitialLoad,         // Successfully have all users
    InitialLoadWaterLicences; // Successfully have all water licences

    companion object
    {
        fun count(): Int = IrrigationDetailLoadedMap.values().size

        // Mask with one bit set per entry; with the eight entries here, (1 shl 8) - 1 = 255.
        fun allOn(): Int = (1 shl count()) - 1
    }
}
