/*
 * Lists the choices of default weather source, each with a display name, a drawable icon and the
 * WeatherProvider it stands for.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

enum class DefaultWeatherProvider {
    IbmWeather,
    UserDefined;

    fun string(): String {
        return when (this) {
            IbmWeather -> "IBM Weather"
            UserDefined -> "User Defined"
        }
    }

    fun icon(): Int {
        return when (this) {
            IbmWeather -> R.drawable.ibmtwc
            UserDefined -> R.drawable.ic_weather_station
        }
    }

    /**
     * Each choice maps to a WeatherProvider entry; UserDefined maps to an entry with a different
     * name.
     */
    fun weatherProvider(): WeatherProvider {
        return when (this) {
            IbmWeather -> WeatherProvider.IbmWeather
            UserDefined -> WeatherProvider.GoannaAg
        }
    }

    companion object {
        private val map = entries.toTypedArray()
        /**
         * An out-of-range index throws here, whereas valueOf returns null.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): DefaultWeatherProvider? = map.find { it.ordinal == value }
    }
}
