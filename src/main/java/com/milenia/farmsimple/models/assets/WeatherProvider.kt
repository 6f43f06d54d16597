/*
 * Enumerates the weather data providers the app can connect to. For each one it supplies the
 * display name, logo drawable, website and the labels for its ID input fields. Providers are
 * looked up by ordinal, so reordering the constants changes which provider a stored integer means.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

enum class WeatherProvider {
    IbmWeather, GoannaAg, DavisInstruments, OzForecast, Metos, Porosity, JohnDeere;
    
    companion object {
        private val map = WeatherProvider.entries.toTypedArray()
        
        /**
         * Throws for an out-of-range index, while valueOf returns null for the same input.
         */
        fun fromInt(type: Int) = map[type]
        
        fun valueOf(value: Int): WeatherProvider? {
            for (weatherSource in map) {
                if (weatherSource.ordinal == value) {
                    return weatherSource
                }
            }
            
            return null
        }
    }
    
    fun string(): String {
        return when (this) {
            IbmWeather -> "IBM Weather"
            GoannaAg -> "Goanna Ag"
            DavisInstruments -> "Davis Instruments"
            OzForecast -> "OzForecast"
            Metos -> "Metos"
            Porosity -> "Porosity Services"
            JohnDeere -> "John Deere"
        }
    }
    
    fun icon(): Int {
        return when (this) {
            IbmWeather -> R.drawable.ibmtwc
            GoannaAg -> R.drawable.ic_goanna_ag_logo
            DavisInstruments -> R.drawable.ic_davis_logo
            OzForecast -> R.drawable.ic_oz_forecast_logo
            Metos -> R.drawable.ic_metos_logo
            Porosity -> R.drawable.ic_porosity_logo
            JohnDeere -> R.drawable.ic_porosity_logo
        }
    }
    
    fun webAddressString(): String {
        return when (this) {
            IbmWeather -> "https://www.weather.com"
            GoannaAg -> "https://www.goannaag.com.au"
            DavisInstruments -> "https://www.davisinstruments.com"
            OzForecast -> "https://www.ozforecast.com.au"
            Metos -> "https://metos.com.au"
            Porosity -> "https://porosity.com.au"
            JohnDeere -> "https://johndeere.com"
        }
    }
    
    /**
     * Only GoannaAg and OzForecast ask for a location ID; every other provider gets an empty
     * title.
     */
    fun locationIdTitle(): String {
        return when (this) {
            GoannaAg -> "LOCATION ID"
            OzForecast -> "STATION ID"
            else -> ""
        }
    }
    
    /**
     * OzForecast's device field holds an API auth code and Metos's holds a station ID; IbmWeather
     * and JohnDeere get an empty title.
     */
    fun deviceIdTitle(): String {
        return when (this) {
            DavisInstruments, Porosity, GoannaAg -> "DEVICE ID"
            OzForecast -> "API AUTH CODE"
            Metos -> "STATION ID"
            else -> ""
        }
    }
    
    /**
     * Only IbmWeather has a matching DefaultWeatherProvider; every other provider maps to
     * UserDefined.
     */
    fun correspondingDefaultProvider(): DefaultWeatherProvider {
        return when (this) {
            IbmWeather -> DefaultWeatherProvider.IbmWeather
            else -> DefaultWeatherProvider.UserDefined
        }
    }
}
