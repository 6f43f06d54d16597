/*
 * Passes a paddock edited in the paddock details dialog to the fragment's spray log, which records
 * it through updateSprayLogFarmPaddock.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment

internal class PaddockDetailsListener(private val fragment: SprayLogDetailFragment) : PaddockDetailsDialogFragment.OnFragmentInteractionListener
{
    override fun onPaddockDetailsUpdated(paddock: ActivityPaddock)
    {
        fragment.sprayLog.updateSprayLogFarmPaddock(paddock)
    }

}
