/*
 * Writes the equipment picked in the planting equipment dialog under the fragment's harvest
 * record. A value map is built with every reading key present, and each reading is copied in only
 * when it isn't the -1.0 marker. The map is then handed to equip.update with a database reference:
 * the equipment's own child when it has an id, or else a newly pushed child.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

class HarvestDetailEquipmentListener(private val fragment: HarvestDetailFragment) : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
    override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {

        // Set values. Hours and milage stay null where the equipment holds -1.0
        val values = hashMapOf<String, Any?>(
            "name" to equip.name,
            "equipmentId" to equip.equipmentId,
            "startHours" to null,
            "finishHours" to null,
            "startMilage" to null,
            "finishMilage" to null,
            "rotorStartHours" to null,
            "rotorFinishHours" to null,
            "milageUnits" to equip.milageUnits.ordinal
        )

        // Keys start as null so an unset reading is written as null rather than left absent; e.g.
        // startHours -1.0 stays null, while 0.0 is stored.
        if (equip.startHours != -1.0) {
            values["startHours"] = equip.startHours
        }
        if (equip.finishHours != -1.0) {
            values["finishHours"] = equip.finishHours
        }
        if (equip.startMilage != -1.0) {
            values["startMilage"] = equip.startMilage
        }
        if (equip.finishMilage != -1.0) {
            values["finishMilage"] = equip.finishMilage
        }
        if (equip.rotorStartHours != -1.0) {
            values["rotorStartHours"] = equip.rotorStartHours
        }
        if (equip.rotorFinishHours != -1.0) {
            values["rotorFinishHours"] = equip.rotorFinishHours
        }

        if (equip.id.isNotEmpty()) {
            equip.update(values, FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.harvest.url).child("equipment/" + equip.id))
        } else {
            // push() creates a child with a generated key, so equipment without an id is added as
            // a new entry instead of overwriting one.
            equip.update(values, FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.harvest.url).child("equipment/").push())
        }

    }

}
