/*
 * Passes edited paddock details from the paddock dialog to the fragment's irrigation through
 * updateFarmPaddock. fragment.irrigation must be non-null, or the !! throws.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment

internal class PaddockDetailsListener(private val fragment: IrrigationDetailFragment) : PaddockDetailsDialogFragment.OnFragmentInteractionListener {

    override fun onPaddockDetailsUpdated(paddock: ActivityPaddock) {
        fragment.irrigation!!.updateFarmPaddock(paddock)
    }
}
