/*
 * Puts an input chosen in the input dialog into one slot of the fragment's irrigation inputs. It
 * then saves the input's category, category id, name, rate and rate units under the irrigation's
 * "inputs" child.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.activities.IrrigationInput
import com.google.firebase.database.FirebaseDatabase

internal class InputDialogListener(
        private val fragment: IrrigationDetailFragment,
        private val index: Int
) : IrrigationInputDialogFragment.OnFragmentInteractionListener {

    override fun onFragmentInteractionListener(irrigationInput: IrrigationInput) {
        fragment.irrigation!!.inputs[index] = irrigationInput
        // The map is typed Any, not Any?, so each of these fields must be non-null.
        val inputUpdate = hashMapOf<String, Any>(
                "category" to irrigationInput.category,
                "categoryId" to irrigationInput.categoryId,
                "name" to irrigationInput.name,
                "rate" to irrigationInput.rate,
                "rateUnits" to irrigationInput.rateUnits
        )

        // A non-empty id updates inputs/<id> in place. An empty id pushes a new generated key
        // under "inputs".
        if (irrigationInput.id.isNotEmpty()) {
            val inputReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("inputs/${irrigationInput.id}")
            irrigationInput.update(inputUpdate, inputReference)
        } else {
            val inputReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("inputs").push()
            irrigationInput.update(inputUpdate, inputReference)
        }
    }
}
