/*
 * Weather station entry with id, name and distance in kilometres and miles.
 */
package com.milenia.farmsimple.models

class IbmWeatherStation {
    var id = ""
    var name = ""
    var distanceKms = 0.0
    var distanceMiles = 0.0

    fun isEmpty(): Boolean {
        return id.length == 0 && name.length == 0
    }
}
