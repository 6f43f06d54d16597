/*
 * Holds one indexed latitude and longitude point, built either directly or from a key-value map as
 * read from storage.
 */
package com.milenia.farmsimple.models.assets

class MapPoint {

    // Fields
    var lat = 0.0
    var lng = 0.0
    var index = 0

    constructor()

    constructor(index: Int, lat: Double, lng: Double) {
        this.index = index
        this.lat = lat
        this.lng = lng
    }

    constructor(map: HashMap<String, Any>) {

        // Whole numbers may arrive as Long, so each field also accepts Long; a missing key or any
        // other type leaves the default 0.
        when (val latObject = map["lat"]) {
            is Double -> lat = latObject
            is Long -> lat = latObject.toDouble()
        }

        when (val lngObject = map["lng"]) {
            is Double -> lng = lngObject
            is Long -> lng = lngObject.toDouble()
        }

        when (val indexObject = map["index"]) {
            is Int -> index = indexObject
            is Long -> index = indexObject.toInt()
        }
    }
}
