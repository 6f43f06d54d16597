/*
 * Lists the map filter choices and gives each a display label, a colour resource and a drawable
 * resource. The Paddocks label comes from GeneralHelper's nomenclature, while the other labels are
 * fixed strings.
 */
package com.milenia.farmsimple.home

import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper

enum class MapFilterSelection {
    Paddocks,
    Livestock,
    Silos
    ;

    fun string(): String {
        return when (this) {
            Paddocks -> GeneralHelper.general.paddockNomenclature().strings()
            Livestock -> "Livestock"
            Silos -> "Silos"
        }
    }

    fun colour(): Int {
        return when (this) {
            Paddocks -> R.color.paddock_colour
            Livestock -> R.color.livestock_colour
            Silos -> R.color.silo_colour
        }
    }

    fun icon(): Int {
        return when (this) {
            Paddocks -> R.drawable.ic_paddocks
            Livestock -> R.drawable.ic_livestock
            Silos -> R.drawable.ic_silos
        }
    }

    companion object {
        private val map = entries.toTypedArray()

        /**
         * fromInt indexes the entries array directly, so an out-of-range value throws. valueOf
         * returns null instead.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int) = map.find { it.ordinal == value }
    }
}
