/*
 * Lists the kinds of asset history entry, and image() maps each kind to its drawable resource.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

enum class AssetHistoryType {
    Job,
    SprayLog,
    Planting,
    Spreading,
    Harvest,
    Maintenance,
    Irrigation,
    Grazing,
    VetTreatment;

    fun image(): Int {
        // The when covers every constant with no else branch, so a new constant will not compile
        // until it is given an image here.
        return when (this) {
            Job -> {
                R.drawable.ic_jobs_circle
            }
            SprayLog -> {
                R.drawable.ic_spray_log_circle
            }
            Planting -> {
                R.drawable.ic_paddock_planting_circle
            }
            Spreading -> {
                R.drawable.ic_paddock_spreading_circle
            }
            Harvest -> {
                R.drawable.ic_paddock_harvest_circle
            }
            Maintenance -> {
                R.drawable.ic_paddock_maintenance_circle
            }
            Irrigation -> {
                R.drawable.ic_paddock_irrigation_circle
            }
            Grazing -> {
                R.drawable.ic_grazing_circle
            }
            VetTreatment -> {
                R.drawable.ic_vet_treatments
            }
        }
    }
}
