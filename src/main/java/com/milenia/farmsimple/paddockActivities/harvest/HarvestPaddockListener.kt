/*
 * Forwards paddock details edited in the paddock dialog to the fragment's harvest through
 * updateFarmPaddock. The listener keeps no state.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment

class HarvestPaddockListener(private val fragment: HarvestDetailFragment):
    PaddockDetailsDialogFragment.OnFragmentInteractionListener{

    override fun onPaddockDetailsUpdated(paddock: ActivityPaddock) {
        fragment.harvest.updateFarmPaddock(paddock)
    }
}
