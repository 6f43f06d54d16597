/*
 * Handles the end of the conditions step for a harvest by building one map of field changes and
 * passing it to the fragment's harvest in a single update call. Status is always set to in
 * progress. Dates are filled in only on the first call, and operators only when the list is empty.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Date

class HarvestDetailConditionsListener(private val fragment: HarvestDetailFragment): ActivityConditionsFragment.OnConditionsDoneListener {
    override fun onConditionsDone(first: Boolean) {

        val update = HashMap<String, Any>()

        // Update status
        update["status"] = PlantingStatus.InProgress.ordinal

        // Set start date
        if (first) {

            // Stored as seconds with a fraction, e.g. 1500 ms becomes 1.5; the scheduled date is
            // taken only if it was still 0.0.
            update["startedDate"] = Date().time.toDouble() / 1000
            if (fragment.harvest.scheduledDate == 0.0) {
                update["scheduledDate"] = Date().time.toDouble() / 1000
            }


        }
        if (fragment.harvest.operators.size == 0) {
            // The current user becomes the only operator, keyed by id with their name as the
            // value.
            update["operators"] = hashMapOf(GeneralHelper.user.id to GeneralHelper.user.name())
        }


        fragment.harvest.update(update)
    }

}
