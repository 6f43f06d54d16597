/*
 * Handles the water storage dialog's result for one slot of the finalisation fragment's
 * irrigation. It replaces the storage at index, writes all of the storage's fields under the
 * irrigation's database URL, and then has the fragment refresh its storages list and recompute
 * total water. fragment.irrigation must be non-null when the callback fires, or the !! throws.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationStorage
import com.google.firebase.database.FirebaseDatabase

/**
 * index must be a valid position in fragment.irrigation's storages list.
 */
class IrrigationStorageSelectedListener(private val fragment: IrrigationFinalisationDialogFragment, private val index: Int)
    : IrrigationWaterStorageDialogFragment.OnFragmentInteractionListener {
    override fun onIrrigationStorageSelected(irrigationStorage: IrrigationStorage)
    {
        val irrigation = fragment.irrigation!!
        // The list is changed before the write, so the refresh at the end reads the new storage.
        irrigation.storages[index] = irrigationStorage
        // Unlike the equipment listener, every field is sent as is, with no -1.0 check. Because
        // the map is typed HashMap<String, Any>, none of these values can be null.
        val waterStoresDataMap: HashMap<String, Any> = hashMapOf("farmId"           to irrigationStorage.farmId,
                                                                  "name"             to irrigationStorage.name,
                                                                  "storageId"        to irrigationStorage.storageId,
                                                                  "finishHeight"     to irrigationStorage.finishHeight,
                                                                  "slopeFactor"      to irrigationStorage.slopeFactor,
                                                                  "startHeight"      to irrigationStorage.startHeight,
                                                                  "surfaceArea"      to irrigationStorage.surfaceArea,
                                                                  "totalUsage"       to irrigationStorage.totalUsage,
                                                                  "heightUnits"      to irrigationStorage.heightUnits,
                                                                  "surfaceAreaUnits" to irrigationStorage.surfaceAreaUnits,
                                                                  "totalUsageUnits"  to irrigationStorage.totalUsageUnits)
        // A storage with a non-empty id is written under storages/<id>. One with an empty id gets
        // a new key from push() beneath storages.
        if (irrigationStorage.id.isNotEmpty())
        {
            val storageRef = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("storages/${irrigationStorage.id}")
            irrigationStorage.update(waterStoresDataMap, storageRef)

        } else {
            val storageRef = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("storages").push()
            irrigationStorage.update(waterStoresDataMap, storageRef)
        }
        // Runs directly after update is called, without waiting on any result from it.
        fragment.refreshStoragesList()
        fragment.computeTotalWater()
    }
}
