/*
 * When a livestock is picked in the livestock detail fragment, it passes that entry to
 * updateLivestock on the fragment's current grazing record.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import com.milenia.farmsimple.models.activities.ActivityLivestock

class LivestockAdapterSelectionListener(private val fragment: GrazingDetailFragment) : GrazingLivestockDetailFragment.OnLivestockSelectedListener {
    override fun onLivestockSelected(activityLivestock: ActivityLivestock) {
        val grazing = fragment.record!!
        grazing.updateLivestock(activityLivestock)
    }
}
