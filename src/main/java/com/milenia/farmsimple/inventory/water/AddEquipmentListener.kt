/*
 * Adds an irrigation equipment entry chosen in the dialog to the water transfer ticket, then
 * refreshes the equipment list. It builds a map of the equipment's fields and gives an entry with
 * no id a key from Firebase. It hands the map to the ticket and commits only when the ticket has a
 * url. Last, it resets the adapter from the ticket's equipment.
 */
package com.milenia.farmsimple.inventory.water

import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationEquipmentDialogFragment
import com.google.firebase.database.FirebaseDatabase

class AddEquipmentListener(private val fragment: TransferWaterTicketFragment) : IrrigationEquipmentDialogFragment.OnFragmentInteractionListener {

    override fun onIrrigationEquipmentSelected(equip: IrrigationEquipment) {
        val data = hashMapOf<String, Any>(
            "equipmentId" to equip.equipmentId,
            "name" to equip.name,
            "equipmentType" to equip.equipmentType,
            "meterUnits" to equip.meterUnits,
            "milageUnits" to equip.milageUnits)

        // A reading of -1.0 marks an unset value, so only other readings are added. For example,
        // startHours 12.5 is stored, while -1.0 leaves the key out.
        if (equip.startHours != -1.0)
            data["startHours"] = equip.startHours
        if (equip.finishHours != -1.0)
            data["finishHours"] = equip.finishHours
        if (equip.startMilage != -1.0)
            data["startMilage"] = equip.startMilage
        if (equip.finishMilage != -1.0)
            data["finishMilage"] = equip.finishMilage
        if (equip.startMeter != -1.0)
            data["startMeter"] = equip.startMeter
        if (equip.finishMeter != -1.0)
            data["finishMeter"] = equip.finishMeter

        if (equip.id.isEmpty())
            // push() generates a unique child key locally under equipment, and that key becomes
            // the id the map is stored under.
            equip.id = FirebaseDatabase.getInstance().reference.child("equipment").push().key.toString()

        fragment.ticket!!.addEquipment(equip.id, data)

        // An empty url skips the commit, so the change stays only on the ticket object.
        if (fragment.ticket!!.url.isNotEmpty())
            fragment.ticket!!.commit()

        // The adapter is given the ticket's whole equipment collection and fully redrawn, not just
        // the new row.
        fragment.equipmentAdapter.setEquipment(fragment.ticket!!.equipment)
        fragment.equipmentAdapter.notifyDataSetChanged()
    }
}
