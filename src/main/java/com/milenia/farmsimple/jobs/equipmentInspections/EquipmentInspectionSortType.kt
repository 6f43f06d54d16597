/*
 * Names the three ways inspections can be grouped, with a display label for each and a lookup from
 * an ordinal number.
 */
package com.milenia.farmsimple.jobs.equipmentInspections

enum class EquipmentInspectionSortType {
    Date, Equipment, Operator;

    fun string(): String {
        return when (this) {
            Date -> "Date"
            Equipment -> "Equipment"
            Operator -> "Operator"
        }
    }

    companion object {
        /**
         * Matches on declaration order, so 1 gives Equipment and any number outside 0 to 2 gives
         * null. Reordering the constants changes what stored numbers mean.
         */
        fun valueOf(value: Int): EquipmentInspectionSortType? =
            enumValues<EquipmentInspectionSortType>().find { it.ordinal == value }
    }
}
