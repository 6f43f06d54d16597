package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

/**
 * Stores equipment chosen in the dialog at slot index of the spreading's equipment list, then
 * writes it under the spreading's equipment node.
 */
class EquipmentDialogListener(private val fragment: SpreadingDetailFragment, private val index: Int) : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {

    /**
     * An empty id means no record exists yet, so push() makes a new child key. Otherwise the
     * existing equipment/<id> child is the target.
     */
    override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
        // Update the planting equipment in the spreadings table.
        fragment.spreading!!.equipment[index] = equip

        // Set the values for the planting equipment.
        var nestedUpdates: HashMap<String, Any?> = hashMapOf(
            "equipmentId" to equip.equipmentId,
            "name" to equip.name,
            "startHours" to null,
            "finishHours" to null,
            "startMilage" to null,
            "finishMilage" to null,
            "milageUnits" to equip.milageUnits.ordinal
        )

        // Set start hours and finish hours as needed.
        if (equip.startHours != -1.00)
            // -1.00 marks an unset reading. Unset readings stay null in the update rather than
            // being written as -1.
            nestedUpdates["startHours"] = equip.startHours
        if (equip.finishHours != -1.00)
            nestedUpdates["finishHours"] = equip.finishHours
        if (equip.startMilage != -1.00)
            nestedUpdates["startMilage"] = equip.startMilage
        if (equip.finishMilage != -1.00)
            nestedUpdates["finishMilage"] = equip.finishMilage

        // Determine if this equipment is being updated, or added.
        if (equip.id!!.length > 0) {
            // Get existing record in the planting equipment table.
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(
                fragment.spreading!!.url!!)
                .child(StringBuilder().append("equipment/").append(equip.id).toString())
            // Update record.
            equip.update(nestedUpdates, ref)
        } else {
            // Get a reference to the planting equipment table.
            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(
                fragment.spreading!!.url!!).child("equipment").push()
            // Insert a new planting equipment record.
            equip.update(nestedUpdates, ref)
        }
    }
}
