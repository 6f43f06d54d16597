/*
 * Lists the kinds of equipment and gives each a display label, an icon resource and a mapping onto
 * the irrigation equipment kinds. Records store the ordinal, so the order of the entries is part
 * of the saved data: inserting or reordering entries changes what stored numbers mean.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.IrrigationEquipmentType

enum class EquipmentType {
    General,
    Sprayer,
    Pump,
    Irrigator,
    LightVehicle,
    HeavyVehicle,
    Trailer,
    Tractor;

    fun string(): String {
        return when (this) {
            General -> "General"
            Sprayer -> "Sprayer"
            Pump -> "Pump"
            Irrigator -> "Irrigator"
            LightVehicle -> "Light Vehicle"
            HeavyVehicle -> "Heavy Vehicle"
            Trailer -> "Trailer"
            Tractor -> "Tractor"
        }
    }

    fun icon(): Int {
        return when (this) {
            General -> R.drawable.ic_equipment
            Sprayer -> R.drawable.ic_equipment
            Pump -> R.drawable.ic_equipment_pump
            Irrigator -> R.drawable.ic_equipment_hose
            LightVehicle -> R.drawable.ic_equipment_light
            HeavyVehicle -> R.drawable.ic_equipment_heavy
            Trailer -> R.drawable.ic_equipment_heavy
            Tractor -> R.drawable.ic_equipment
        }
    }

    /**
     * Only Pump and Irrigator have their own irrigation kind; every other type, including Sprayer,
     * maps to General.
     */
    fun convertToIrrigationEquipment(): IrrigationEquipmentType {
        return when (this) {
            Pump -> IrrigationEquipmentType.Pump
            Irrigator -> IrrigationEquipmentType.Irrigator
            else -> IrrigationEquipmentType.General
        }
    }

    companion object {
        /**
         * Cached copy of values() so fromInt can index without allocating a new array on each
         * call.
         */
        private val map = EquipmentType.values()

        /**
         * Throws for numbers outside 0..7; valueOf below returns null instead, so valueOf(8) gives
         * null.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): EquipmentType? {
            return EquipmentType.values().firstOrNull { it.ordinal == value }
        }

        fun count(): Int {
            return EquipmentType.values().size
        }
    }
}
