/*
 * Handles the equipment dialog's result for one slot of the finalisation fragment's irrigation. It
 * puts the chosen equipment into the equipment list at index, writes its readings under the
 * irrigation's database URL, and then asks the fragment to refresh its equipment list and
 * recompute total water. fragment.irrigation must be non-null when the callback fires, or the !!
 * throws.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.google.firebase.database.FirebaseDatabase

/**
 * index must be a valid position in fragment.irrigation's equipment list.
 */
class IrrigationEquipmentSelectedListener(private val fragment: IrrigationFinalisationDialogFragment, private val index: Int)
    : IrrigationEquipmentDialogFragment.OnFragmentInteractionListener
{
    override fun onIrrigationEquipmentSelected(equip: IrrigationEquipment)
    {
        val irrigation = fragment.irrigation!!
        // The list is updated first, so the refresh and the recompute at the end see the new item.
        irrigation.equipment[index] = equip
        // Every reading key starts as null and is replaced only when its value is not -1.0. For
        // example, startHours 5.0 and finishHours -1.0 send startHours 5.0 and finishHours null.
        val equipmentDataMap: HashMap<String, Any?> = hashMapOf("startHours"         to null,
                                                                "finishHours"        to null,
                                                                "startMilage"        to null,
                                                                "finishMilage"       to null,
                                                                "startMeter"         to null,
                                                                "finishMeter"        to null,
                                                                "meterUnits"         to equip.meterUnits,
                                                                "milageUnits"        to equip.milageUnits)
        if (equip.startHours != -1.0)   equipmentDataMap["startHours"]    = equip.startHours
        if (equip.finishHours != -1.0)  equipmentDataMap["finishHours"]   = equip.finishHours
        if (equip.startMilage != -1.0)  equipmentDataMap["startMilage"]   = equip.startMilage
        if (equip.finishMilage != -1.0) equipmentDataMap["finishMilage"]  = equip.finishMilage
        if (equip.startMeter != -1.0)   equipmentDataMap["startMeter"]    = equip.startMeter
        if (equip.finishMeter != -1.0)  equipmentDataMap["finishMeter"]   = equip.finishMeter

        // Equipment with a non-empty id is written under equipment/<id>. Equipment with an empty
        // id is written under a fresh key from push() beneath equipment.
        if (equip.id.isNotEmpty())
        {
            val irrigEquipRef = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("equipment/${equip.id}")
            equip.update(equipmentDataMap, irrigEquipRef)
        } else {
            val irrigEquipRef = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("equipment").push()
            equip.update(equipmentDataMap, irrigEquipRef)
        }
        // Both fragment calls run straight after the write is handed to update, without waiting on
        // any result from it.
        fragment.refreshEquipmentList(equip)
        fragment.computeTotalWater()
    }
}
