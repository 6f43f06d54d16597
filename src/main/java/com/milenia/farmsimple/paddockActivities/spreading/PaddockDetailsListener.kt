/*
 * Passes the paddock edited in the paddock details dialog to the current spreading's
 * updateFarmPaddock, and fragment.spreading must be non-null when this callback fires.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment

class PaddockDetailsListener(private val fragment: SpreadingDetailFragment) : PaddockDetailsDialogFragment.OnFragmentInteractionListener {
    override fun onPaddockDetailsUpdated(paddock: ActivityPaddock) {
        // Update the paddock details in the spreadings table.
        fragment.spreading!!.updateFarmPaddock(paddock)
    }
}
