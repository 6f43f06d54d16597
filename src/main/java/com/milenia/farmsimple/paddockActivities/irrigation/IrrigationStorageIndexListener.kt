/*
 * Handles a storage chosen from the water storage dialog for one slot of the irrigation record. It
 * first replaces the in-memory entry at the given index. It then copies the storage's fields into
 * a map and passes that map, with a reference under storages, to the storage's update method.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationStorage
import com.google.firebase.database.FirebaseDatabase

/**
 * index must be a valid position in fragment.irrigation's storages, or the assignment fails before
 * anything reaches the database.
 */
class IrrigationStorageIndexListener(private val fragment: IrrigationDetailFragment, private val index: Int) : IrrigationWaterStorageDialogFragment.OnFragmentInteractionListener {
    override fun onIrrigationStorageSelected(irrigationStorage: IrrigationStorage) {
        fragment.irrigation!!.storages[index] = irrigationStorage
        val updateValues = hashMapOf<String, Any>(
            "farmId" to irrigationStorage.farmId,
            "name" to irrigationStorage.name,
            "storageId" to irrigationStorage.storageId,
            "finishHeight" to irrigationStorage.finishHeight,
            "slopeFactor" to irrigationStorage.slopeFactor,
            "startHeight" to irrigationStorage.startHeight,
            "surfaceArea" to irrigationStorage.surfaceArea,
            "totalUsage" to irrigationStorage.totalUsage,
            "heightUnits" to irrigationStorage.heightUnits,
            "surfaceAreaUnits" to irrigationStorage.surfaceAreaUnits,
            "totalUsageUnits" to irrigationStorage.totalUsageUnits,
        )

        // An id selects storages/<id>, and an empty id gets a new key from push() under storages.
        if (irrigationStorage.id.isNotEmpty()) {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("storages/" + irrigationStorage.id)
            irrigationStorage.update(updateValues, mFirebaseDatabaseReference)
        } else {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("storages").push()
            irrigationStorage.update(updateValues, mFirebaseDatabaseReference)
        }
    }
}
