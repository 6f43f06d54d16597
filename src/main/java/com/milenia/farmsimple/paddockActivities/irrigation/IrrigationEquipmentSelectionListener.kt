/*
 * Writes the equipment chosen in the equipment dialog under the current irrigation record in
 * Firebase. The item's fields are copied into a key-to-value map, with readings of -1.0 kept as
 * null. The map then goes, with a database reference, to the item's update method.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.google.firebase.database.FirebaseDatabase

class IrrigationEquipmentSelectionListener(private val fragment: IrrigationDetailFragment) : IrrigationEquipmentDialogFragment.OnFragmentInteractionListener {
    override fun onIrrigationEquipmentSelected(equip: IrrigationEquipment) {
        // Every reading key is present from the start, so the map always holds all six readings,
        // each either a number or null.
        val updateActivity = hashMapOf<String, Any?>(
            "equipmentId" to equip.equipmentId,
            "name" to equip.name,
            "startHours" to null,
            "finishHours" to null,
            "startMilage" to null,
            "finishMilage" to null,
            "startMeter" to null,
            "finishMeter" to null,
            "equipmentType" to equip.equipmentType,
            "meterUnits" to equip.meterUnits,
            "milageUnits" to equip.milageUnits,
        )
        // A reading of -1.0 is left stored as null
        if (equip.startHours != -1.0) {
            // Only exactly -1.0 is skipped; for example, a start of 0.0 hours is still written as
            // 0.0.
            updateActivity["startHours"] = equip.startHours
        }
        if (equip.finishHours != -1.0) {
            updateActivity["finishHours"] = equip.finishHours
        }
        if (equip.startMilage != -1.0) {
            updateActivity["startMilage"] = equip.startMilage
        }
        if (equip.finishMilage != -1.0) {
            updateActivity["finishMilage"] = equip.finishMilage
        }
        if (equip.startMeter != -1.0) {
            updateActivity["startMeter"] = equip.startMeter
        }
        if (equip.finishMeter != -1.0) {
            updateActivity["finishMeter"] = equip.finishMeter
        }
        // A non-empty id targets the existing equipment/<id> child, and an empty id gets a fresh
        // key from push(). Both branches need fragment.irrigation to be non-null, or !! throws.
        if (equip.id.isNotEmpty()) {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("equipment/" + equip.id)
            equip.update(updateActivity, mFirebaseDatabaseReference)
        } else {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("equipment").push()
            equip.update(updateActivity, mFirebaseDatabaseReference)
        }
    }
}
