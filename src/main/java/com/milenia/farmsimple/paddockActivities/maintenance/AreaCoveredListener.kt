/*
 * Completes a maintenance activity once the area covered is entered: it writes the area, the
 * Completed status and a completion time to the maintenance record, redraws the fragment's
 * details, then dismisses the dialog.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import android.content.DialogInterface
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityAreaCoveredFragment
import java.util.Date

class AreaCoveredListener(
        private val fragment: MaintenanceDetailFragment,
        private val dialog: DialogInterface
    )
 : ActivityAreaCoveredFragment.OnActivityAreaCoveredDoneListener {

    override fun onActivityAreaCoveredDone(areaCovered: Double, areaCoveredUnits: PaddockUnits) {
        // Status is stored as the enum ordinal, and the time is seconds as a Double, e.g. 2500 ms
        // becomes 2.5.
        val updateValues = hashMapOf<String, Any>(
                "areaCovered" to areaCovered,
                "status" to PlantingStatus.Completed.ordinal,
                "completedDate" to Date().time.toDouble() / 1000.0    // Time in seconds, not milliseconds
        )
        fragment.maintenance!!.update(updateValues)

        // Refresh the maintenance details
        fragment.setupPaddockMaintenanceDetails(fragment.view!!)

        dialog.dismiss()
    }
}
