/*
 * Handles a batch number coming back from the edit dialog. It gives the batch a generated id if it
 * has none, then writes its fields under the chemical's stored record unless the chemical is still
 * being added. Finally it adds the batch to the in-memory chemical, marks it current when asked
 * and refreshes the activity's batch display.
 */
package com.milenia.farmsimple.assets.chemicals

import com.milenia.farmsimple.models.assets.BatchNumber
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

class AdapterBatchNumberInteractionListener(
    private val activity: ChemicalDetailActivity
) : EditBatchNumberDialogFragment.OnFragmentInteractionListener {

    override fun onFragmentInteraction(batchNumber: BatchNumber, isCurrent: Boolean) {

        // push() only creates a unique key on the client; nothing is written at this chemicals
        // path, and the key is used only as the batch id.
        if (batchNumber.id.isEmpty()) {
            val key = activity.db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
                .push().key.toString()
            batchNumber.id = key
        }

        // When addChemical is set, the database write is skipped and the batch lives only on the
        // in-memory chemical.
        if (!activity.addChemical) {
            //Save the batch number under the chemical's database record.
            val newBatchNumber = hashMapOf(
                "name" to batchNumber.name,
                "dom" to batchNumber.dom,
                "updatedDate" to batchNumber.updatedDate
            )

            val url = activity.chemical!!.url
            // updateChildren merges just these three fields under the batch node, and an empty url
            // skips the write.
            if (url.isNotEmpty())
                FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                    .child("batchNumbers/${batchNumber.id}")
                    .updateChildren(newBatchNumber)
        }

        activity.chemical!!.addBatchNumber(batchNumber)

        if (isCurrent)  {
            activity.chemical!!.update(hashMapOf(
                "currentBatchId" to batchNumber.id,
                "currentBatchNo" to batchNumber.name))
        }

        activity.resetBatchNumberDisplay()
    }
}
