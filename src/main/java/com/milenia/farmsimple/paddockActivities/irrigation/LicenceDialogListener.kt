/*
 * Puts a water licence chosen in the dialog into one slot of the fragment's irrigation licences,
 * copying its id, name and number. The amount is set to -1.0 and the units to Megalitres, and the
 * licence is saved under licences/<id>. When the chosen id differs from currentId, the old node at
 * currentId is removed first. A licence with an empty id changes only the local list.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.general.WaterLicenceDialogFragment
import com.milenia.farmsimple.models.assets.WaterLicence
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.inventory.TicketWaterLicence
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

internal class LicenceDialogListener(
        private val fragment: IrrigationDetailFragment,
        private val index: Int,
        private val currentId: String
) : WaterLicenceDialogFragment.OnFragmentInteractionListener {

    override fun onWaterLicenceSelected(licence: WaterLicence) {
        val waterLicence = TicketWaterLicence()
        waterLicence.id = licence.id
        waterLicence.name = licence.name
        waterLicence.licenceNumber = licence.licenceNumber
        waterLicence.amount = -1.0
        waterLicence.units = WaterUnits.Megalitres
        fragment.irrigation!!.licences[index] = waterLicence

        val waterLicenceUpdate = hashMapOf<String, Any>(
                "name" to waterLicence.name,
                "licenceNumber" to waterLicence.licenceNumber,
                "amount" to waterLicence.amount,
                "units" to waterLicence.units.ordinal
        )

        if (waterLicence.id.isNotEmpty()) {
            // For example, swapping licence A for B deletes licences/A and writes licences/B.
            // Choosing A again just rewrites licences/A. The delete path is built from
            // fragment.db, while the write path comes from the irrigation's url.
            if (currentId != waterLicence.id)
                fragment.db.child("subscribers/${GeneralHelper.subscription.id}/irrigation/${fragment.irrigation!!.id}/licences/$currentId").removeValue()
            val waterLicenceReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("licences/${waterLicence.id}")
            waterLicence.update(waterLicenceUpdate, waterLicenceReference)
        }
    }
}
