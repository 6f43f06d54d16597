/*
 * Lists two temperature scales with their degree-sign labels; fromInt looks a scale up by ordinal
 * index and throws when the index is out of range.
 */
package com.milenia.farmsimple.models.activities

enum class TemperatureUnits {
    Celsius,
    Fahrenheit;

    fun string(): String {
        return when(this) {
            Celsius -> "°C"
            Fahrenheit -> "°F"
            else -> "N/A"
        }
    }
    companion object { private val map = TemperatureUnits.values(); fun fromInt(type: Int) = map[type] } }
