/*
 * Handles a location result by stopping further updates, storing the first reported location on
 * the activity and then asking the activity to process it.
 */
package com.milenia.farmsimple.home

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class UserLocationCallback(private val activity: CurrentWeatherActivity) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        super.onLocationResult(locationResult)
        val locations = locationResult.locations
        activity.fusedLocationClient.removeLocationUpdates(activity.locationCallback!!)
        activity.userLocation = locations[0]
        activity.processLocation()
    }
}
