/*
 * When the area-covered dialog finishes, this listener marks the fragment's harvest completed with
 * the entered area and writes the values through harvest.update. It then redraws the harvest
 * details and closes the dialog.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import android.content.DialogInterface
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityAreaCoveredFragment
import java.util.Date

class HarvestAreaCoveredListener(private val fragment: HarvestDetailFragment,
                                 private val dialog: DialogInterface):
    ActivityAreaCoveredFragment.OnActivityAreaCoveredDoneListener{

    override fun onActivityAreaCoveredDone(areaCovered: Double, areaCoveredUnits: PaddockUnits) {

        // update values in firebase
        val map = hashMapOf<String, Any>(
            "areaCovered" to areaCovered,
            "areaCoveredUnits" to areaCoveredUnits.ordinal,
            "status" to PlantingStatus.Completed.ordinal,
            "completedDate" to Date().time / 1000.0 // seconds are needed not millis
        )

        fragment.harvest.update(map)

        // The fragment's view must still exist when this callback fires, or the !! throws.
        fragment.setupHarvestDetails(fragment.view!!) // update the view
        dialog.dismiss() // close dialog
    }
}
