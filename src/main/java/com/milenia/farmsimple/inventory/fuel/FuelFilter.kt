/*
 * Holds the chosen fuel filter and maps it to a label, a colour resource and a drawable resource
 * for display. string() needs fuelType set whenever type is not NoFilter, because it dereferences
 * fuelType with !!.
 */
package com.milenia.farmsimple.inventory.fuel

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.FuelType

class FuelFilter {
    var type: FuelFilterType = FuelFilterType.NoFilter
    var fuelType: FuelType? = null

    fun string(): String {
        var suffix = ""
        if (type == FuelFilterType.NoFilter) {
            suffix += "No filter"
        } else {
            suffix += this.fuelType!!.name
        }
        return suffix
    }

    fun colour(): Int {
        if (type == FuelFilterType.NoFilter) {
            return R.color.swipe_delete
        } else {
            return R.color.fuel_colour
        }
    }

    fun image(): Int {
        if (type == FuelFilterType.NoFilter) {
            return R.drawable.ic_fuel_drum
        } else {
            return R.drawable.ic_fuels
        }
    }
}
