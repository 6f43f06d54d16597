/*
 * Orders irrigation equipment by name, comparing strings case-sensitively by character code, so
 * uppercase names sort before lowercase ones.
 */
package com.milenia.farmsimple.models.activities

class EquipmentNameComparator : Comparator<IrrigationEquipment> {
    override fun compare(a: IrrigationEquipment, b: IrrigationEquipment): Int =
        when {
            a.name < b.name -> -1
            a.name > b.name -> 1
            else -> 0
        }
}
