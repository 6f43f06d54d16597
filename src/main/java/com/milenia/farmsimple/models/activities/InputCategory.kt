/*
 * Lists the categories an input can belong to. Each category maps to a display name, an upper-case
 * heading, a drawable and a colour resource, and fromInt turns a stored ordinal back into a
 * category.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.R

/**
 * fromInt looks constants up by ordinal, so their order is part of any stored value and must not
 * change.
 */
enum class InputCategory {
    None,
    Cultivar,
    Chemical,
    Fertiliser;

    fun string() : String {
        return when (this) {
            None -> { "None" }
            Cultivar -> { "Cultivar" }
            Chemical -> { "Chemical" }
            Fertiliser ->  { "Fertiliser" }
        }
    }

    fun title() : String {
        return when (this) {
            None -> { "CATEGORY" }
            Cultivar -> { "CULTIVAR" }
            Chemical -> { "CHEMICAL" }
            Fertiliser ->  { "FERTILISER" }
        }
    }

    fun image() : Int {
        return when (this) {
            // None has no icon and returns 0 instead of a drawable resource.
            None -> { 0 }
            Cultivar -> { R.drawable.ic_cultivars }
            Chemical -> { R.drawable.ic_chemicals }
            Fertiliser ->  { R.drawable.ic_fertilisers }
        }
    }

    fun colour() : Int {
        return when (this) {
            None -> { R.color.grey }
            Cultivar -> { R.color.cultivar_colour }
            Chemical -> { R.color.chemical_colour }
            Fertiliser -> { R.color.fertiliser_colour }
        }
    }

    companion object {
        private val map = values()
        /**
         * Indexes the cached values() array directly, so 2 gives Chemical and any number outside 0
         * to 3 throws ArrayIndexOutOfBoundsException.
         */
        fun fromInt(type: Int) = map[type]
    }
}
