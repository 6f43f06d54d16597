/*
 * When a livestock is picked, it passes the chosen entry to updateLivestock on the grazing record
 * held by the fragment.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import com.milenia.farmsimple.models.activities.ActivityLivestock

class RecordLivestockSelectionListener(private val fragment: GrazingDetailFragment) : GrazingLivestockDetailFragment.OnLivestockSelectedListener {
    override fun onLivestockSelected(activityLivestock: ActivityLivestock) {
        val grazing = fragment.record!!
        grazing.updateLivestock(activityLivestock)
    }
}
