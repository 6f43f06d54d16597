/*
 * Builds one field map from the maintenance record held by the fragment and applies it in a single
 * update call. It always sets the status to in-progress and, when first is true, also stamps the
 * start time. If no operators are recorded, it fills in the current user as the only operator.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.utils.GeneralHelper.Factory

import java.util.Date
import java.util.HashMap

class MaintenanceDetailConditionsListener(private val fragment: MaintenanceDetailFragment):
        ActivityConditionsFragment.OnConditionsDoneListener {

    override fun onConditionsDone(first: Boolean) {
        val params: HashMap<String, Any> = HashMap()

        // The status is stored by its enum position, so reordering PlantingStatus would change
        // what saved records mean.
        params["status"] = PlantingStatus.InProgress.ordinal

        if (first) {
            // Milliseconds are divided by 1000.0 to give fractional seconds, so 1500 ms becomes
            // 1.5; a scheduledDate of exactly 0.0 counts as unset.
            params["startedDate"] = Date().getTime() / 1000.0
            if (fragment.maintenance!!.scheduledDate == 0.0) {
                // if scheduled date wasn't set, set it to the current time as well
                params["scheduledDate"] = Date().getTime() / 1000.0
            }
        }

        // The current user is stored as a one-entry map from user id to display name.
        if (fragment.maintenance!!.operators.size == 0) {
            params["operators"] = hashMapOf(Factory.user.id to Factory.user.name())
        }

        fragment.maintenance!!.update(params)
    }
}
