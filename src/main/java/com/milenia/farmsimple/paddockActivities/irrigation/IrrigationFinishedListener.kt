/*
 * Handles the finalisation dialog. It writes each actual amount used to its matching input, then
 * marks the irrigation Completed with the area covered and the time of completion. Last, it
 * rebuilds the fragment's detail view and dismisses the dialog.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.content.DialogInterface

import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.TankUnits
import com.google.firebase.database.FirebaseDatabase

import java.util.ArrayList
import java.util.Date

import kotlin.Triple

internal class IrrigationFinishedListener(
        private val fragment: IrrigationDetailFragment,
        private val dialog: DialogInterface
) : IrrigationFinalisationDialogFragment.OnIrrigationFinishedDoneListener {

    override fun onIrrigationFinishedDone(areaCovered: Double, amountsUsed: ArrayList<Triple<String, Double, TankUnits>>) {
        // Update Inputs (to actual)
        for (triple in amountsUsed)
            for (input in fragment.irrigation!!.inputs)
                if (input.id == triple.first) {
                    val inputUpdate = hashMapOf<String, Any>(
                            "actualAmount" to triple.second,
                            "actualUnits" to triple.third.ordinal
                    )

                    val inputReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("inputs/${input.id}")
                    input.update(inputUpdate, inputReference)
                }

        val irrigationUpdate = hashMapOf<String, Any>(
                "areaCovered" to areaCovered,
                "status" to PlantingStatus.Completed.ordinal,
                "completedDate" to (Date().time.toDouble() / 1000)
        )
        fragment.irrigation!!.update(irrigationUpdate)

        // The details are rebuilt only after every update call has been made, and the dialog is
        // closed last.
        fragment.setupIrrigationDetails(fragment.view!!)
        dialog.dismiss()
    }
}
