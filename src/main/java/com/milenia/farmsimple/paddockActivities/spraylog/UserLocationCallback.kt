/*
 * Takes one location result for the spray application fragment. It removes the fragment's location
 * callback from updates, stores the first location on the fragment and has the fragment process
 * it.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class UserLocationCallback constructor(
    private val fragment: SprayApplicationFragment
) : LocationCallback() {
    override fun onLocationResult(p0: LocationResult) {
        super.onLocationResult(p0)
        val locations = p0.locations
        fragment.fusedLocationClient.removeLocationUpdates(fragment.locationCallback!!)
        fragment.userLocation = locations[0]
        fragment.processLocation()
    }
}
