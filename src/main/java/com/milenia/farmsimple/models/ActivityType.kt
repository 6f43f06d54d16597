/*
 * Kinds of activity and ticket; ActivityObj defaults its type to Job.
 */
package com.milenia.farmsimple.models

enum class ActivityType {
    Job,
    SprayLog,
    Planting,
    Spreading,
    Harvest,
    Maintenance,
    Irrigation,
    Grazing,
    VetTreatment,
    GrainTicket,
    FuelTicket,
    ChemicalTicket,
    FertiliserTicket,
    WaterTicket,
}
