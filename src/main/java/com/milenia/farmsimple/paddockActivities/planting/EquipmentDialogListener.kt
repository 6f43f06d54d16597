/*
 * Stores the equipment chosen in the planting equipment dialog at position index of the fragment's
 * planting, then writes its fields to the database under that planting's URL. Every hour and
 * mileage key starts as null, so a missing reading overwrites any stored one, and only readings
 * other than -1.0 replace those nulls.
 */
package com.milenia.farmsimple.paddockActivities.planting

import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

// Callback to handle when equipment dialog is saved
class EquipmentDialogListener(
    private val fragment: PlantingDetailFragment,
    private val index: Int
) : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {

    /**
     * Requires fragment.planting to be set, or the !! throws.
     */
    override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
        // Add the equipment to the planting object
        fragment.planting!!.equipment[index] = equip

        val updateVals = hashMapOf<String, Any?>(
            "equipmentId" to equip.equipmentId,
            "name" to equip.name,
            "startHours" to null,
            "finishHours" to null,
            "startMilage" to null,
            "finishMilage" to null,
            "milageUnits" to equip.milageUnits.ordinal
        )

        // For example, a startHours of 12.5 is sent as 12.5, while -1.0 leaves the key null.
        if (equip.startHours != -1.0)
            updateVals["startHours"] = equip.startHours

        if (equip.finishHours != -1.0)
            updateVals["finishHours"] = equip.finishHours

        if (equip.startMilage != -1.0)
            updateVals["startMilage"] = equip.startMilage

        if (equip.finishMilage != -1.0)
            updateVals["finishMilage"] = equip.finishMilage


        // Update equipment in db
        if (equip.id.isNotEmpty()) {
            // Equipment with an id updates its existing child. Equipment with an empty id goes
            // under push(), which creates a new child with a generated key.
            equip.update(updateVals, FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.planting!!.url).child("equipment/${equip.id}"))
        } else {
            equip.update(updateVals, FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.planting!!.url).child("equipment").push())
        }
    }
}
