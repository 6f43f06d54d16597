/*
 * Holds a weather station with an added distance in kilometres. The secondary constructor copies
 * the base station's fields, and distanceKms stays 0.0 until it is set.
 */
package com.milenia.farmsimple.paddockActivities.common

import com.milenia.farmsimple.models.assets.WeatherStation

class DistanceWeatherStation() : WeatherStation() {
    var distanceKms: Double = 0.0

    constructor(ws: WeatherStation) : this() {
        this.id = ws.id
        this.farmId = ws.farmId
        this.name = ws.name
        this.locationId = ws.locationId
        this.deviceId = ws.deviceId
        this.notes = ws.notes
        this.lat = ws.lat
        this.lng = ws.lng
        this.verifiedDate = ws.verifiedDate
        this.weatherProvider = ws.weatherProvider
        this.nodes = ws.nodes
    }
}
