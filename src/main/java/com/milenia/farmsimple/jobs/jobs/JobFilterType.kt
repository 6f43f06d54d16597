/*
 * Lists the job filter choices and maps each to a display label, a colour resource and a drawable
 * resource. Each mapping is an exhaustive when, so a new constant needs a branch in all three
 * methods to compile. The Paddock label is read from the general settings' paddock nomenclature on
 * every call, so it can differ between calls; the other labels are fixed text.
 */
package com.milenia.farmsimple.jobs.jobs

import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper

enum class JobFilterType {
    All,
    Equipment,
    Paddock,
    Fuel,
    Silo,
    Livestock;

    fun string(): String {
        return when (this) {
            All -> {
                "No filter"
            }
            Equipment -> {
                "Equipment"
            }
            Paddock -> {
                GeneralHelper.general.paddockNomenclature().strings()
            }
            Fuel -> {
                "Fuel Tanks"
            }
            Silo -> {
                "Silos"
            }
            Livestock -> {
                "Livestock"
            }
        }
    }

    fun colour(): Int {
        return when (this) {
            All -> {
                R.color.colorPrimary
            }
            Equipment -> {
                R.color.equipment_colour
            }
            Paddock -> {
                R.color.paddock_colour
            }
            Fuel -> {
                R.color.fuel_colour
            }
            Silo -> {
                R.color.silo_colour
            }
            Livestock -> {
                R.color.livestock_colour
            }
        }
    }

    fun image(): Int {
        return when (this) {
            All -> {
                R.drawable.ic_jobs
            }
            Equipment -> {
                R.drawable.ic_equipment
            }
            Paddock -> {
                R.drawable.ic_paddocks
            }
            Fuel -> {
                R.drawable.ic_fuels
            }
            Silo -> {
                R.drawable.ic_silos
            }
            Livestock -> {
                R.drawable.ic_livestock
            }
        }
    }

    companion object {
        /**
         * Finds a constant by its place in declaration order, e.g. 3 gives Fuel, and gives null
         * for any number out of range, so stored numbers rely on this order.
         */
        fun valueOf(value: Int) = JobFilterType.entries.find { it.ordinal == value }
    }
}
