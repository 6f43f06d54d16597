/*
 * Records a water licence chosen in the licence dialog on the current irrigation record. The id,
 * name and number are copied into a new TicketWaterLicence with amount -1.0 and units Megalitres.
 * Those fields then go to its update method with a licences/<id> reference.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import com.milenia.farmsimple.general.WaterLicenceDialogFragment
import com.milenia.farmsimple.models.assets.WaterLicence
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.inventory.TicketWaterLicence
import com.google.firebase.database.FirebaseDatabase

class WaterLicenceSelectionListener(private val fragment: IrrigationDetailFragment) : WaterLicenceDialogFragment.OnFragmentInteractionListener {
    override fun onWaterLicenceSelected(licence: WaterLicence) {
        val ticketWaterLicence = TicketWaterLicence()
        ticketWaterLicence.id = licence.id
        ticketWaterLicence.name = licence.name
        ticketWaterLicence.licenceNumber = licence.licenceNumber
        ticketWaterLicence.amount = -1.0
        ticketWaterLicence.units = WaterUnits.Megalitres

        // units is stored as the enum ordinal, so reordering the WaterUnits entries would change
        // what stored values read as.
        val updateValues = hashMapOf<String, Any>(
            "name" to ticketWaterLicence.name,
            "licenceNumber" to ticketWaterLicence.licenceNumber,
            "amount" to ticketWaterLicence.amount,
            "units" to ticketWaterLicence.units.ordinal
        )

        // With an empty licence id nothing is written, since there is no push() branch here.
        if (ticketWaterLicence.id.isNotEmpty()) {
            val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(fragment.irrigation!!.url).child("licences/${ticketWaterLicence.id}")
            ticketWaterLicence.update(updateValues, mFirebaseDatabaseReference)
        }

    }
}
