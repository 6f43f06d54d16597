/*
 * Applies the results of the chemical usage dialog to the spray log shown by
 * SprayLogDetailFragment. It writes each used chemical's actual amount and units to that
 * chemical's database node, then marks the log completed with the sprayed area, percentage and
 * completion time. Finally it redraws the fragment's details and closes the dialog.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.content.DialogInterface
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.activities.TankUnits
import com.google.firebase.database.FirebaseDatabase
import java.util.ArrayList
import java.util.Date

internal class ChemicalUsageDoneListener(private val fragment: SprayLogDetailFragment,
                                         private val dialog: DialogInterface)
    : SprayLogChemicalUsageFragment.OnSprayLogChemicalUsageDoneListener
{
    override fun onSprayLogChemicalUsageDone(sprayedArea: Double,
                                             amountsUsed: ArrayList<Triple<String, Double, TankUnits>>,
                                             sprayPercentage: Double)
    {
        // update individual chemicals
        for (chemUsed in amountsUsed)
            // Each usage entry is matched by id against every chemical on the log; an entry with
            // no match writes nothing.
            for (chemical in this.fragment.sprayLog.chemicals)
            {
                if (chemical.id == chemUsed.first)
                {
                    val map = hashMapOf<String, Any>(
                        "actualAmount" to chemUsed.second,
                        "actualUnits" to chemUsed.third.ordinal )
                    // The node is the spray log's URL plus chemicals/<id>.
                    chemical.update(map, FirebaseDatabase.getInstance().getReferenceFromUrl(this.fragment.sprayLog.url).child("chemicals/" + chemical.id))
                }
            }

        // update main spray log
        val updateMap = hashMapOf<String, Any>(
            "areaSprayed" to sprayedArea,
            "percentageSprayed" to sprayPercentage,
            "status" to SprayLogStatus.Completed.ordinal,
            "completedDate" to (Date().time.toDouble()/1000))

        this.fragment.sprayLog.update(updateMap)

        // Throws if the fragment no longer has a view.
        this.fragment.setupSprayLogDetails(this.fragment.view!!)
        this.dialog.dismiss()
    }
}
