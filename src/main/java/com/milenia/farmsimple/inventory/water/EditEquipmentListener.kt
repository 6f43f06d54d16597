/*
 * Replaces the equipment at a fixed position in the water ticket's list with the edited entry from
 * the dialog, then writes its data map under the equipment's id. The map is built the same way as
 * when adding. Unlike adding, this path makes no new id and does not refresh an adapter, and index
 * must point to an existing entry.
 */
package com.milenia.farmsimple.inventory.water

import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationEquipmentDialogFragment

class EditEquipmentListener(
    private val fragment: TransferWaterTicketFragment,
    private val index: Int
  ) : IrrigationEquipmentDialogFragment.OnFragmentInteractionListener {

    override fun onIrrigationEquipmentSelected(equip: IrrigationEquipment) {
        fragment.let { fragment ->
            fragment.ticket!!.equipment.set(index, equip)

            val data = hashMapOf<String, Any>(
                "equipmentId" to equip.equipmentId,
                "name" to equip.name,
                "equipmentType" to equip.equipmentType,
                "meterUnits" to equip.meterUnits,
                "milageUnits" to equip.milageUnits)

            // Each -1.0 reading is left out of the map, so an unset start or finish value is not
            // written. For example, finishMeter -1.0 adds no finishMeter key.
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
            // equip.id is used as given; an empty id is not replaced here.
            fragment.ticket!!.addEquipment(equip.id, data)

            // The commit happens only when the ticket already has a url.
            if (fragment.ticket!!.url.isNotEmpty())
                fragment.ticket!!.commit()
        }
    }
}
