/*
 * Enumerates irrigation input categories, each giving a label, an upper-case title, a drawable and
 * a colour resource, plus ordinal-to-constant lookups.
 */
package com.milenia.farmsimple.models.activities

import android.graphics.Color
import com.milenia.farmsimple.R

enum class IrrigationInputCategory {
  None, Chemical, Fertiliser;

  fun string():String {
    return when (this) {
      None -> "None"
      Chemical -> "Chemical"
      Fertiliser -> "Fertiliser"
    }
  }

  fun title():String {
    return when (this) {
      None -> "CATEGORY"
      Chemical -> "CHEMICAL"
      Fertiliser -> "FERTILISER"
    }
  }

  fun icon():Int {
    return when (this) {
      None -> R.drawable.ic_circle_exclamation
      Chemical -> R.drawable.ic_chemicals
      Fertiliser -> R.drawable.ic_fertilisers
    }
  }

  fun color():Int {
    return when (this) {
      // All branches return resource ids, not colour values; None uses the platform's black, the
      // others app colours.
      None -> android.R.color.black
      Chemical -> R.color.chemical_colour
      Fertiliser -> R.color.fertiliser_colour
    }
  }

  companion object {
    private val map = IrrigationInputCategory.values()
    /**
     * Throws on an out-of-range int; valueOf returns null instead.
     */
    fun fromInt(type: Int) = map[type]
    fun valueOf(value: Int) = IrrigationInputCategory.values().firstOrNull { it.ordinal == value }
  }
}
