/*
 * Handles equipment picked in the equipment dialog for one slot of a maintenance record. It puts
 * the choice into the in-memory equipment list at the slot index, builds a field map with unset
 * readings left as null, and writes it under the record's equipment node in Firebase Realtime
 * Database.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

class EquipmentSelectedListener(
        private val fragment: MaintenanceDetailFragment,
        private val index: Int) : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {

    /**
     * Requires a non-null maintenance and an index inside its equipment list, or the assignment
     * below throws.
     */
    override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
        // Save it to the list of selected equipments
        fragment.maintenance!!.equipment[index] = equip
        // Build the values to write to the database; -1.0 means no value
        val values = hashMapOf<String, Any?>(
                "equipmentId" to equip.equipmentId,
                "name" to equip.name,
                "startHours" to null,
                "finishHours" to null,
                "startMilage" to null,
                "finishMilage" to null,
                "milageUnits" to equip.milageUnits.ordinal
            )
        // Each reading of -1.0 keeps its null entry; e.g. startHours -1.0 writes null, 12.5 writes
        // 12.5.
        if (equip.startHours != -1.0) values["startHours"] = equip.startHours
        if (equip.finishHours != -1.0) values["finishHours"] = equip.finishHours
        if (equip.startMilage != -1.0) values["startMilage"] = equip.startMilage
        if (equip.finishMilage != -1.0) values["finishMilage"] = equip.finishMilage

        // An existing id addresses its own child node, while an empty id gets a new unique key
        // from push().
        if (equip.id.isNotEmpty()) {
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.maintenance!!.url).child("equipment/${equip.id}")
            equip.update(values, ref)
        } else {
            // If it is new, then create new equipment
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.maintenance!!.url).child("equipment").push()
            equip.update(values, ref)
        }
    }
}
