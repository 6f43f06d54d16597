/*
 * Enumerates irrigation equipment kinds, each with a display label and a drawable icon, and maps
 * stored ordinal ints back to constants.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.R

enum class IrrigationEquipmentType {
  General, Pump, Irrigator;

  fun string():String {
    return when (this) {
      General -> "General"
      Pump -> "Pump"
      Irrigator -> "Irrigator"
    }
  }

  fun icon():Int {
    return when (this) {
      General -> R.drawable.ic_equipment
      Pump -> R.drawable.ic_equipment_pump
      Irrigator -> R.drawable.ic_equipment_hose
    }
  }

  companion object {
    private val map = IrrigationEquipmentType.values()
    /**
     * Indexes the values array by ordinal, so an out-of-range int throws; valueOf returns null
     * instead.
     */
    fun fromInt(type: Int) = map[type]
    fun valueOf(value: Int) = IrrigationEquipmentType.values().firstOrNull { it.ordinal == value }
  }
}
