/*
 * Saves a storage chosen from the water storage dialog under the current irrigation record without
 * touching the in-memory storages list. Its identity, heights, slope factor, surface area, usage
 * and unit fields are copied into a map. That map is passed with a database reference to the
 * storage's update method.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationStorage
import com.google.firebase.database.FirebaseDatabase

class IrrigationStorageSelectionListener(private val fragment: IrrigationDetailFragment) : IrrigationWaterStorageDialogFragment.OnFragmentInteractionListener {
    override fun onIrrigationStorageSelected(irrigationStorage: IrrigationStorage) {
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

        // A storage with an id targets storages/<id>, and an empty id gets a fresh key from
        // push(). fragment.irrigation must be non-null here, or !! throws.
        if (irrigationStorage.id.isNotEmpty()) {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("storages/" + irrigationStorage.id)
            irrigationStorage.update(updateValues, mFirebaseDatabaseReference)
        } else {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("storages").push()
            irrigationStorage.update(updateValues, mFirebaseDatabaseReference)
        }
    }
}
