/*
 * Saves the input picked in the input dialog under the current irrigation record. Its category,
 * name and rate fields go into a map, which is passed with a database reference to the input's
 * update method.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationInput
import com.google.firebase.database.FirebaseDatabase

class IrrigationInputSelectionListener(private val fragment: IrrigationDetailFragment) : IrrigationInputDialogFragment.OnFragmentInteractionListener {
    override fun onFragmentInteractionListener(irrigationInput: IrrigationInput) {

        val updateValues = hashMapOf<String, Any>(
            "category" to irrigationInput.category,
            "categoryId" to irrigationInput.categoryId,
            "name" to irrigationInput.name,
            "rate" to irrigationInput.rate,
            "rateUnits" to irrigationInput.rateUnits,
        )

        // An input with an id targets inputs/<id>, and one with an empty id gets a newly generated
        // key from push() under inputs. fragment.irrigation must be non-null on either path.
        if (irrigationInput.id.isNotEmpty()) {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("inputs/" + irrigationInput.id)
            irrigationInput.update(updateValues, mFirebaseDatabaseReference)
        } else {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("inputs").push()
            irrigationInput.update(updateValues, mFirebaseDatabaseReference)
        }
    }
}
