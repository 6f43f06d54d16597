/*
 * Finishes a planting once the finish dialog is done. It records the actual amount and units for
 * each input named in amountsUsed, then marks the planting Completed with its area and completion
 * time. Finally it redraws the fragment's planting details and dismisses the dialog.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.content.DialogInterface
import com.milenia.farmsimple.models.activities.PlanterTankUnits
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

// Callback for when the planting has been finished
class PlantingFinishedListener(
    private val fragment: PlantingDetailFragment,
    private val dialog: DialogInterface
) : PlantingFinishedFragment.OnPlantingFinishedDoneListener {
    /**
     * Each triple holds an input id, an amount and units. Ids that match no input are skipped, and
     * an id that matches several inputs updates each of them.
     */
    override fun onPlantingFinishedDone(areaCovered: Double, amountsUsed: ArrayList<Triple<String, Double, PlanterTankUnits>>) {

        //move through items updating
        amountsUsed.forEach { tripleData ->
            fragment.planting!!.inputs.forEach{ input ->
                if (input.id == tripleData.first) {
                    val dict = hashMapOf<String, Any>(
                        "actualAmount" to tripleData.second,
                        "actualUnits" to tripleData.third.ordinal)
                    input.update(dict, FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.planting!!.url).child("inputs/${input.id}") )
                }
            }
        }

        val dict = hashMapOf<String, Any>(
            "areaPlanted" to areaCovered,
            "status" to PlantingStatus.Completed.ordinal,
            "completedDate" to Date().time.toDouble() / 1000
        )
        fragment.planting!!.update(dict)

        // Redraws from the fragment's view, which must be non-null here.
        fragment.setupPlantingDetails(fragment.view!!)

        this.dialog.dismiss()

    }

}
