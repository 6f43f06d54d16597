/*
 * Converts an equipment choice from the dialog into a field map and writes it under the equipment
 * node of the maintenance record's Firebase Realtime Database location. Equipment with a non-empty
 * id is written to its existing child. Equipment without an id gets a new child with a generated
 * key.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

class MaintenanceDetailEquipmentListener(private val fragment: MaintenanceDetailFragment) : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {

    override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
        // The four reading keys are always present in the map. Each starts as null and only
        // receives a value below when a real reading exists.
        val params = hashMapOf<String, Any?>(
                "name" to equip.name,
                "equipmentId" to equip.equipmentId,
                "startHours" to null,
                "finishHours" to null,
                "startMilage" to null,
                "finishMilage" to null,
                "milageUnits" to equip.milageUnits.ordinal
        )

        // A value of -1.0 marks a reading that was not entered. For example, a startHours of -1.0
        // is sent as null, while 120.5 is copied as is.
        if (equip.startHours != -1.0) {
            params["startHours"] = equip.startHours
        }
        if (equip.finishHours != -1.0) {
            params["finishHours"] = equip.finishHours
        }
        if (equip.startMilage != -1.0) {
            params["startMilage"] = equip.startMilage
        }
        if (equip.finishMilage != -1.0) {
            params["finishMilage"] = equip.finishMilage
        }

        // An empty id means this equipment has no node yet, so push() creates a child with a
        // generated key. Otherwise the write targets equipment/<id> under the record.
        if (equip.id.isNotEmpty()) {
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.maintenance!!.url).child("equipment/" + equip.id)
            equip.update(params, ref)
        } else {
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.maintenance!!.url).child("equipment/").push()
            equip.update(params, ref)
        }
    }

}
