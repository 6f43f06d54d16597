/*
 * Finishes a spreading once the fertiliser usage dialog reports back. Each reported amount is
 * written to its matching input record, then the spreading is marked completed with the area
 * covered. The details view is then rebuilt and the dialog closed. The fragment's spreading, its
 * url and its view must be non-null, or the !! assertions throw.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.content.DialogInterface
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.TankUnits
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

class FertiliserUsageDoneListener(private val fragment: SpreadingDetailFragment, private val dialog: DialogInterface) : SpreadingFertiliserUsageFragment.OnSpreadingFertiliserUsageDoneListener {

    override fun onSpreadingFertiliserUsageDone(areaCovered: Double, amountsUsed: java.util.ArrayList<Triple<String, Double, TankUnits>>) {
        // Each triple is (input id, amount, units), and an id that matches no input is ignored.
        for (amount in amountsUsed) {
            for (item in fragment.spreading!!.inputs) {
                if (item.id == amount.first) {
                    // Record actual amounts used to database.
                    val nestedUpdates: HashMap<String, Any> = hashMapOf(
                        "actualAmount" to amount.second,
                        "actualUnits" to amount.third.ordinal
                    )
                    val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(
                        fragment.spreading!!.url!!).child("inputs/" + item.id)
                    item.update(nestedUpdates, ref)
                }
            }
        }

        // Mark the spreading activity as "complete".
        val nestedUpdates: HashMap<String, Any> = hashMapOf(
            "areaFertilised" to areaCovered,
            "status" to PlantingStatus.Completed.ordinal,
            "completedDate" to Date().time.toDouble() / 1000
        )
        // completedDate is epoch seconds kept as a fraction, so 1500 ms gives 1.5.
        fragment.spreading!!.update(nestedUpdates)

        // Update the display.
        fragment.setupSpreadingDetails(fragment.view!!)

        dialog.dismiss()
    }
}
