/*
 * Marks the fragment's spreading activity as in progress when the conditions step finishes, and
 * collects any start times and a default operator into one update call; fragment.spreading must be
 * non-null here.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Date

class SpreadingDetailFragmentConditionsDoneListener(private val fragment: SpreadingDetailFragment) :
    ActivityConditionsFragment.OnConditionsDoneListener {
    override fun onConditionsDone(first: Boolean) {

        // Status is stored as the enum ordinal, and every changed field goes into this one map so
        // that a single update writes them together.
        val updateArgs =
            hashMapOf<String, Any>("status" to PlantingStatus.InProgress.ordinal)
        if (first) {
            // we're starting a new activity
            // save the time
            updateArgs["startedDate"] = Date().time / 1000.0
            // Times are seconds since the epoch as a Double, so 1700000000123 ms becomes
            // 1700000000.123; a scheduled date of 0.0 counts as unset and is filled with now.
            if (fragment.spreading!!.scheduledDate == 0.0)
                updateArgs["scheduledDate"] = Date().time / 1000.0
        }

        // If no operators are recorded, the current user becomes the only operator, stored as a
        // map from user id to name.
        if (fragment.spreading!!.operators.count() == 0) {
            updateArgs["operators"] = hashMapOf(
                Pair(
                    GeneralHelper.user.id,
                    GeneralHelper.user.name()
                )
            )
        }

        fragment.spreading!!.update(updateArgs)
    }
}
