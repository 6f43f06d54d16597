/*
 * Takes the first location from a fused-location update and removes this callback so it acts only
 * once. It then stores that location on the fragment and triggers processLocation.
 */
package com.milenia.farmsimple.paddockActivities.common

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class UserLocationCallback(private val fragment: ActivityConditionsFragment): LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        super.onLocationResult(result)

        val location = result.locations

        fragment.fusedLocationClient.removeLocationUpdates(fragment.locationCallback!!)
        fragment.userLocation = location.get(0)
        fragment.processLocation()
    }
}
