/*
 * When paddock details are edited in the dialog, it applies the updated paddock to the fragment's
 * current grazing record through updateFarmPaddock.
 */
package com.milenia.farmsimple.livestockActivities.grazing

import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment

class PaddockDetailsUpdateListener(private val fragment: GrazingDetailFragment) : PaddockDetailsDialogFragment.OnFragmentInteractionListener {
    override fun onPaddockDetailsUpdated(paddock: ActivityPaddock) {
        val activity = fragment.record!!
        activity.updateFarmPaddock(paddock)
    }
}
