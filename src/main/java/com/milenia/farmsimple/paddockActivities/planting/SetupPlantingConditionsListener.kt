/*
 * Marks a planting as in progress when its conditions step is done, writing all changes through a
 * single planting.update call. On the first completion it also records the start time, and fills
 * in the scheduled time if that was 0. If the planting has no operators, the current user is set
 * as the operator.
 */
package com.milenia.farmsimple.paddockActivities.planting

import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Date

class SetupPlantingConditionsListener(private val fragment: PlantingDetailFragment) :
    ActivityConditionsFragment.OnConditionsDoneListener {
    override fun onConditionsDone(first: Boolean) {
        val map = hashMapOf<String, Any>(
            "status" to PlantingStatus.InProgress.ordinal
        )
        if (first) {
            // Times are in seconds since the epoch as a Double, so 1500 ms becomes 1.5.
            map["startedDate"] = Date().time / (1000.0)
            if (fragment.planting!!.scheduledDate == 0.0) {
                map["scheduledDate"] = Date().time / (1000.0)
            }
        }
        if (fragment.planting!!.operators.count() == 0) {
            map["operators"] =
                hashMapOf(GeneralHelper.user.id to GeneralHelper.user.name())
        }
        fragment.planting!!.update(map)
    }
}
