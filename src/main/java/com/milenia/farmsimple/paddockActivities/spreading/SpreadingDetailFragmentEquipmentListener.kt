/*
 * Turns equipment picked in a dialog into a write under the spreading record's equipment node in
 * the Firebase Realtime Database. A field map is built first, with readings defaulting to null,
 * and then filled from the selection. The map is then handed to the equipment's own update, along
 * with either its existing child reference or a newly pushed one. fragment.spreading must be
 * non-null and its url must point into this database.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

class SpreadingDetailFragmentEquipmentListener(private val fragment: SpreadingDetailFragment) :
    PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
    override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
        // Each of the four reading fields starts as null, and mileage units are stored as the enum
        // ordinal.
        val updateArgs = hashMapOf<String, Any?>(
            "name" to equip.name,
            "equipmentId" to equip.equipmentId,
            "startHours" to null,
            "finishHours" to null,
            "startMilage" to null,
            "finishMilage" to null,
            "milageUnits" to equip.milageUnits.ordinal
        )
        // A value of -1.0 marks a reading with no value, so only other values replace the null;
        // for example, startHours 12.5 is written, while -1.0 leaves it null.
        if (equip.startHours != -1.0) {
            updateArgs["startHours"] = equip.startHours
        }
        if (equip.finishHours != -1.0) {
            updateArgs["finishHours"] = equip.finishHours
        }
        if (equip.startMilage != -1.0) {
            updateArgs["startMilage"] = equip.startMilage
        }
        if (equip.finishMilage != -1.0) {
            updateArgs["finishMilage"] = equip.finishMilage
        }

        // A non-empty id addresses the existing child at equipment/<id>, while push() creates a
        // new child under a generated key.
        if (equip.id.isNotEmpty()) {
            // we need to update an existing equipment
            FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.spreading!!.url)
                .child("equipment/" + equip.id).also {
                    equip.update(updateArgs, it)
                }
        } else {
            // we need to create a new planting equip record
            FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.spreading!!.url)
                .child("equipment/").push().also {
                    equip.update(updateArgs, it)
                }
        }

    }
}
