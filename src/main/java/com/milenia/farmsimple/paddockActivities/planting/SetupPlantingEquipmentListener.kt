/*
 * Saves the equipment chosen for a planting under that planting's "equipment" node in the Firebase
 * Realtime Database. A field map is built from the equipment, and a reading of -1.0 stays null.
 * Then equip.update writes the map to the equipment's existing child, or to a newly pushed child
 * if the equipment has no id yet.
 */
package com.milenia.farmsimple.paddockActivities.planting

import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

class SetupPlantingEquipmentListener(private val fragment: PlantingDetailFragment) :
    PlantingEquipmentDialogFragment.OnFragmentInteractionListener {

    override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
        // Every reading key is present from the start, so an unset reading goes into the map as
        // null rather than being left out.
        val map = hashMapOf<String, Any?>(
            "name" to equip.name,
            "equipmentId" to equip.equipmentId,
            "startHours" to null,
            "finishHours" to null,
            "startMilage" to null,
            "finishMilage" to null,
            "milageUnits" to equip.milageUnits.ordinal
        )
        // A reading of -1.0 is left unset
        if (equip.startHours != -1.0) {
            map["startHours"] = equip.startHours
        }
        if (equip.finishHours != -1.0) {
            map["finishHours"] = equip.finishHours
        }
        if (equip.startMilage != -1.0) {
            map["startMilage"] = equip.startMilage
        }
        if (equip.finishMilage != -1.0) {
            map["finishMilage"] = equip.finishMilage
        }
        // A non-empty id writes to the existing equipment/<id> child.
        if (equip.id.count() > 0) {
            equip.update(
                map,
                FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.planting!!.url)
                    .child("equipment/" + equip.id)
            )
        } else {
            // push() creates a new child under "equipment" with a generated unique key.
            equip.update(
                map,
                FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.planting!!.url)
                    .child("equipment/")
                    .push()
            )
        }
    }

}
