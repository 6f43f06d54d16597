/*
 * Describes the active grain filter as a label, a colour resource and an icon resource. NoFilter
 * gives "No filter" with the silo colour and icon. Any other type reads cultivar, which must then
 * be set or !! throws. A cultivar whose id equals Cultivar.getEmptyId() gets the delete colour and
 * bin icon instead of the cultivar ones.
 */
package com.milenia.farmsimple.inventory.grain

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.Cultivar

internal class GrainFilter {
    var type = GrainFilterType.NoFilter
    var cultivar: Cultivar? = null

    fun string(): String {
        return if (type == GrainFilterType.NoFilter) {
            "No filter"
        } else {
            cultivar!!.name
        }
    }

    fun colour(): Int {
        return if (type == GrainFilterType.NoFilter) {
            R.color.silo_colour
        } else {
            if (cultivar!!.id == Cultivar.getEmptyId())
                R.color.swipe_delete
            else
                R.color.cultivar_colour
        }
    }

    fun image(): Int {
        return if (type == GrainFilterType.NoFilter) {
            R.drawable.ic_silos
        } else {
            if (cultivar!!.id == Cultivar.getEmptyId())
                R.drawable.ic_delete_bin
            else
                R.drawable.ic_cultivars
        }
    }
}
