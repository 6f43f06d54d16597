/*
 * Defines the kinds of purchase and maps each kind to a display name, an upper-case heading, a
 * colour resource and an icon resource, where None falls back to grey and no icon (0).
 */
package com.milenia.farmsimple.models.jobs

import com.milenia.farmsimple.R

enum class PurchaseCategory {
    None,
    Equipment,
    Livestock,
    Cultivar;

    companion object {
        private val map = entries.toTypedArray()
        /**
         * Codes are ordinals, so fromInt(3) gives Cultivar, an index outside 0..3 throws, and
         * valueOf returns null instead; reordering entries changes what stored codes mean.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = map.firstOrNull { it.ordinal == value }
    }

    fun string(): String {
        return when (this) {
            None -> "None"
            Equipment -> "Equipment"
            Livestock -> "Livestock"
            Cultivar -> "Cultivar"
        }
    }

    fun title(): String {
        return when (this) {
            None -> "CATEGORY"
            Equipment -> "EQUIPMENT"
            Livestock -> "LIVESTOCK"
            Cultivar -> "CULTIVAR"
        }
    }

    fun colour(): Int {
        return when (this) {
            Equipment -> R.color.equipment_colour
            Livestock -> R.color.livestock_colour
            Cultivar -> R.color.cultivar_colour
            else -> R.color.grey
        }
    }

    fun image(): Int {
        return when (this) {
            Equipment -> R.drawable.ic_equipment
            Livestock -> R.drawable.ic_livestock
            Cultivar -> R.drawable.ic_cultivars
            else -> 0
        }
    }
}
