/*
 * Puts a piece of equipment chosen in the equipment dialog into one slot of the detail fragment's
 * irrigation, then saves it under that irrigation's "equipment" child in the realtime database.
 * The update map starts with every reading set to null. Each reading is filled in only when it is
 * not -1.0, so -1.0 goes to the database as null.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

internal class EquipmentDialogListener(
        private val fragment: IrrigationDetailFragment,
        private val index: Int
) : IrrigationEquipmentDialogFragment.OnFragmentInteractionListener {

    override fun onIrrigationEquipmentSelected(equip: IrrigationEquipment) {
        // Replaces the local entry at the slot given at construction before anything is written to
        // the database.
        fragment.irrigation!!.equipment[index] = equip
        // The map is typed Any? so the readings can start as null and be written as null.
        val equipUpdate = hashMapOf<String, Any?>(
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
                "milageUnits" to equip.milageUnits
        )
        // For example, startHours 152.5 writes 152.5, while startHours -1.0 leaves "startHours"
        // null. The same holds for each start/finish pair below.
        if (equip.startHours != -1.0)
            equipUpdate["startHours"] = equip.startHours
        if (equip.finishHours != -1.0)
            equipUpdate["finishHours"] = equip.finishHours

        if (equip.startMilage != -1.0)
            equipUpdate["startMilage"] = equip.startMilage
        if (equip.finishMilage != -1.0)
            equipUpdate["finishMilage"] = equip.finishMilage

        if (equip.startMeter != -1.0)
            equipUpdate["startMeter"] = equip.startMeter
        if (equip.finishMeter != -1.0)
            equipUpdate["finishMeter"] = equip.finishMeter

        // An equipment with an id updates its own node, equipment/<id>. One with an empty id goes
        // to the else branch, which pushes a new generated key.
        if (equip.id.isNotEmpty()) {
            val equipReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("equipment/${equip.id}")
            equip.update(equipUpdate, equipReference)
        }
        else {
            val equipReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("equipment").push()
            equip.update(equipUpdate, equipReference)
        }
    }
}
