/*
 * Applies equipment chosen in the equipment dialog to one slot of the fragment's harvest. It
 * builds a field map in which -1.0 readings become nulls, then writes the map under the harvest's
 * equipment node, either at the equipment's existing id or at a newly pushed key.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

/**
 * index is the position replaced in harvest.equipment and must lie within that list's bounds.
 */
class HarvestEquipmentListener(private val fragment: HarvestDetailFragment, private val index:Int)
    : PlantingEquipmentDialogFragment.OnFragmentInteractionListener{

    override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
        fragment.harvest.equipment[index] = equip

        // Every reading key starts as null, so the map always carries all six reading keys and
        // only real values overwrite the nulls.
        val map = hashMapOf<String, Any?>(
            "equipmentId" to equip.equipmentId,
            "name" to equip.name,
            "startHours" to null,
            "finishHours" to null,
            "startMilage" to null,
            "finishMilage" to null,
            "rotorStartHours" to null,
            "rotorFinishHours" to null,
            "milageUnits" to equip.milageUnits.ordinal
        )

        // -1.0 marks an unset reading. For example, a startHours of -1.0 stays null, while 0.0 is
        // written as 0.0.
        if (equip.startHours != -1.0) map["startHours"] = equip.startHours
        if (equip.finishHours != -1.0) map["finishHours"] = equip.finishHours
        if (equip.startMilage != -1.0) map["startMilage"] = equip.startMilage
        if (equip.finishMilage != -1.0) map["finishMilage"] = equip.finishMilage
        if (equip.rotorStartHours != -1.0) map["rotorStartHours"] = equip.rotorStartHours
        if (equip.rotorFinishHours != -1.0) map["rotorFinishHours"] = equip.rotorFinishHours

        // An empty id means the equipment has not been saved yet. push() then creates a child with
        // a generated key under equipment.
        if (equip.id.isNotEmpty()) { // exists: update it, otherwise create new equipment
            // getReferenceFromUrl needs harvest.url to be a full URL inside the same database as
            // the default FirebaseDatabase instance.
            val equipDatabase = FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(fragment.harvest.url)
                .child("equipment/${equip.id}")

            equip.update(map, equipDatabase)
        } else {
            val newEquip = FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(fragment.harvest.url).child("equipment").push()

            equip.update(map, newEquip)
        }
    }
}
