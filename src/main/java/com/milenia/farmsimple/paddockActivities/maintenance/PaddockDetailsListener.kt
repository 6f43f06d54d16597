/*
 * Forwards paddock details edited in the paddock details dialog to the maintenance record through
 * updateFarmPaddock. The fragment's maintenance must be non-null when this fires.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment

/*
 * Paddock details updated
 *
 */
class PaddockDetailsListener(
        private val fragment: MaintenanceDetailFragment) : PaddockDetailsDialogFragment.OnFragmentInteractionListener {

    override fun onPaddockDetailsUpdated(paddock: ActivityPaddock) {
        fragment.maintenance!!.updateFarmPaddock(paddock)
    }
}
