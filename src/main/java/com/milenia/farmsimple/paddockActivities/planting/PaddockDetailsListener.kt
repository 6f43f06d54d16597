/*
 * Hands paddock details edited in the dialog to the fragment's planting through updateFarmPaddock.
 * fragment.planting must be set, or the !! throws.
 */
package com.milenia.farmsimple.paddockActivities.planting

import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment

// Callback for updated paddock details
class PaddockDetailsListener(
    private val fragment: PlantingDetailFragment
) : PaddockDetailsDialogFragment.OnFragmentInteractionListener {

    override fun onPaddockDetailsUpdated(paddock: ActivityPaddock) {
        fragment.planting!!.updateFarmPaddock(paddock)
    }
}
