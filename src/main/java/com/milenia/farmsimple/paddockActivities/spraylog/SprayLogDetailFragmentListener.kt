/*
 * Marks a spray log as in progress when the spray application screen reports it is done. Every
 * change goes into one map, so the log gets a single update call.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Date
import java.util.HashMap

class SprayLogDetailFragmentListener(private val fragment: SprayLogDetailFragment) : SprayApplicationFragment.OnSprayLogApplicationDoneListener {

    override fun onSprayLogApplicationDone(startingLog : Boolean) {
        val updateValues: HashMap<String, Any> = HashMap()
        updateValues["status"] = SprayLogStatus.InProgress.ordinal
        if (startingLog) {
            // Timestamps are stored as seconds with a fractional part, so 1500 ms becomes 1.5.
            updateValues["startedDate"] = Date().time.toDouble() / 1000
            //Check if we need to setup a default due date
            if (fragment.sprayLog.dueDate == 0.0) {
                updateValues["dueDate"] = Date().time / 1000.0
            }
        }
        //Check if we need to fill in the users list
        if (fragment.sprayLog.operators.count() == 0) {
            // Only an empty operator list gets the current user, keyed by id with their name as
            // the value. An existing list is left as it is.
            updateValues["operators"] = hashMapOf(
                    Pair(GeneralHelper.user.id,
                            GeneralHelper.user.name()))
        }
        fragment.sprayLog.update(updateValues)
    }
}
