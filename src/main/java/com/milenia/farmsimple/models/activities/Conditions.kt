/*
 * Holds one weather snapshot (temperature, wind, humidity, the weather source, and when the data
 * was taken and fetched) and moves it between a Firebase map, an Android Parcel and display
 * strings. The map constructor builds an instance from database data, update applies a partial map
 * both locally and to a DatabaseReference, and writeToParcel with the Parcel constructor pass it
 * between components in a fixed field order. Dates are held as seconds since the epoch in a
 * Double, and 0.0 means no date, which each string method turns into a placeholder.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class Conditions() : Parcelable {

    var id: String = ""
    var date: Double = 0.0
    /**
     * -1.0 marks temperature, wind speed and humidity as not set, since the map constructor keeps
     * the default when a key is missing or has another type.
     */
    var temperature: Double = -1.0
    var temperatureUnits: TemperatureUnits = TemperatureUnits.Celsius
    var windSpeed: Double = -1.0
    var windSpeedUnits: WindSpeedUnits = WindSpeedUnits.KmHr
    var windDirection: WindDirection = WindDirection.W
    var humidity: Double = -1.0
    /**
     * Kept as a plain ordinal Int rather than the enum, defaulting to the IbmWeather position.
     */
    var weatherProvider: Int = WeatherProvider.IbmWeather.ordinal
    var weatherStationId: String = "None"
    /**
     * Seconds since the epoch when the data was fetched; 0.0 means unknown, as handled in
     * retrievedDataDateString.
     */
    var retrievedDataDate: Double = 0.0

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. A null string reads back as an empty string, not the "None"
     * default.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        date = parcel.readDouble()
        temperature = parcel.readDouble()
        temperatureUnits = TemperatureUnits.fromInt(parcel.readInt())
        windSpeed = parcel.readDouble()
        windSpeedUnits = WindSpeedUnits.fromInt(parcel.readInt())
        windDirection = WindDirection.fromInt(parcel.readInt())
        humidity = parcel.readDouble()
        weatherProvider = parcel.readInt()
        weatherStationId = parcel.readString() ?: ""
        retrievedDataDate = parcel.readDouble()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeDouble(date)
        parcel.writeDouble(temperature)
        // Enums are written as ordinals, so reordering the entries of these enum types changes
        // what an existing parcel decodes to.
        parcel.writeInt(temperatureUnits.ordinal)
        parcel.writeDouble(windSpeed)
        parcel.writeInt(windSpeedUnits.ordinal)
        parcel.writeInt(windDirection.ordinal)
        parcel.writeDouble(humidity)
        parcel.writeInt(weatherProvider)
        parcel.writeString(weatherStationId)
        parcel.writeDouble(retrievedDataDate)
    }

    /**
     * Each key is applied only when its value has an accepted type, so missing or mistyped keys
     * keep the defaults above. Numeric fields take Double or Long, so a whole number such as 20
     * arriving as Long still sets temperature to 20.0.
     */
    constructor(inputId: String, data: HashMap<String, Any>) : this() {
        id = inputId
        date = GeneralHelper.getDateValue(data["date"])

        val temperatureValue = data["temperature"]
        if (temperatureValue is Double) {
            temperature = temperatureValue
        } else if (temperatureValue is Long){
            temperature = temperatureValue.toDouble()
        }

        val temperatureUnitsValue = data["temperatureUnits"]
        if (temperatureUnitsValue is Int) {
            temperatureUnits = TemperatureUnits.fromInt(temperatureUnitsValue)
        } else if (temperatureUnitsValue is Long){
            temperatureUnits = TemperatureUnits.fromInt(temperatureUnitsValue.toInt())
        }

        val windSpeedValue = data["windSpeed"]
        if (windSpeedValue is Double) {
            windSpeed = windSpeedValue
        } else if (windSpeedValue is Long){
            windSpeed = windSpeedValue.toDouble()
        }

        val windSpeedUnitsValue = data["windSpeedUnits"]
        if (windSpeedUnitsValue is Int) {
            windSpeedUnits = WindSpeedUnits.fromInt(windSpeedUnitsValue)
        } else if (windSpeedUnitsValue is Long){
            windSpeedUnits = WindSpeedUnits.fromInt(windSpeedUnitsValue.toInt())
        }

        val windDirectionValue = data["windDirection"]
        if (windDirectionValue is Int) {
            windDirection = WindDirection.fromInt(windDirectionValue)
        } else if (windDirectionValue is Long){
            windDirection = WindDirection.fromInt(windDirectionValue.toInt())
        }

        val humidityValue = data["humidity"]
        if (humidityValue is Double) {
            humidity = humidityValue
        } else if (humidityValue is Long){
            humidity = humidityValue.toDouble()
        }

        // Any Number is accepted, so a Long, Int or Double provider index is truncated to Int.
        val weatherProviderValue = data["weatherProvider"]
        if (weatherProviderValue is Number) {
            weatherProvider = weatherProviderValue.toInt()
        }

        val weatherStationIdValue = data["weatherStationId"]
        if (weatherStationIdValue is String) {
            weatherStationId = weatherStationIdValue
        }

        val retrievedDataDateValue = data["retrievedDataDate"]
        if (retrievedDataDateValue is Number) {
            retrievedDataDate = retrievedDataDateValue.toDouble()
        }
    }

    /**
     * Reads the same keys as the map constructor but takes only Double for measurements and Int
     * for units and provider, with no Long fallback, so a Long value leaves the local field
     * unchanged yet is still written. An empty map does nothing, including no database write.
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            if (updates.containsKey("date")) date = GeneralHelper.getDateValue(updates["date"])

            val temperatureValue = updates["temperature"]
            if (temperatureValue is Double) {
                temperature = temperatureValue
            }

            val temperatureUnitsValue = updates["temperatureUnits"]
            if (temperatureUnitsValue is Int) {
                temperatureUnits = TemperatureUnits.fromInt(temperatureUnitsValue)
            }

            val windSpeedValue = updates["windSpeed"]
            if (windSpeedValue is Double) {
                windSpeed = windSpeedValue
            }

            val windSpeedUnitsValue = updates["windSpeedUnits"]
            if (windSpeedUnitsValue is Int) {
                windSpeedUnits = WindSpeedUnits.fromInt(windSpeedUnitsValue)
            }

            val windDirectionValue = updates["windDirection"]
            if (windDirectionValue is Int) {
                windDirection = WindDirection.fromInt(windDirectionValue)
            }

            val humidityValue = updates["humidity"]
            if (humidityValue is Double) {
                humidity = humidityValue
            }

            val weatherProviderValue = updates["weatherProvider"]
            if (weatherProviderValue is Int) {
                weatherProvider = weatherProviderValue
            }

            val weatherStationIdValue = updates["weatherStationId"]
            if (weatherStationIdValue is String) {
                weatherStationId = weatherStationIdValue
            }

            val retrievedDataDateValue = updates["retrievedDataDate"]
            if (retrievedDataDateValue is Double) {
                retrievedDataDate = retrievedDataDateValue
            }

            // The whole updates map goes to updateChildren as given, so keys this class does not
            // read are also written under ref.
            ref.updateChildren(updates)
        }
    }

    /**
     * Builds a new instance field by field, so assigning to the copy's fields leaves this one
     * unchanged.
     */
    fun copy(): Conditions {
        val conditions = Conditions()
        conditions.id = id
        conditions.date = date
        conditions.temperature = temperature
        conditions.temperatureUnits = temperatureUnits
        conditions.windSpeed = windSpeed
        conditions.windSpeedUnits = windSpeedUnits
        conditions.windDirection = windDirection
        conditions.humidity = humidity
        conditions.weatherProvider = weatherProvider
        conditions.weatherStationId = weatherStationId
        conditions.retrievedDataDate = retrievedDataDate

        return conditions
    }

    fun dateString(): String {
        if (date == 0.0) return "None"

        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // Seconds are truncated then turned into milliseconds for Date, e.g. 12.9 becomes 12 then
        // 12000 ms; formatting uses the default locale and time zone.
        return dateFormat.format(Date(date.toLong() * 1000))

    }

    fun timeString(): String {
        if (date == 0.0) return "None"

        val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        return dateFormat.format(Date(date.toLong() * 1000))
    }

    fun dateTimeString(): String {
        if (date == 0.0) return "None"

        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        return dateFormat.format(Date(date.toLong() * 1000))
    }

    /**
     * With no fetch time, a station id of "none" in any letter case gives "N/A", and any other
     * station id gives "Date/time unknown".
     */
    fun retrievedDataDateString(): String {
        if (retrievedDataDate == 0.0) {
            return if (weatherStationId.lowercase(Locale.ROOT) == "none") {
                "N/A"
            } else {
                "Date/time unknown"
            }
        }
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        return dateFormat.format(Date(retrievedDataDate.toLong() * 1000))
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR as Parcelable requires, so the framework can find it and rebuild instances
     * through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Conditions> {
        override fun createFromParcel(parcel: Parcel): Conditions {
            return Conditions(parcel)
        }

        override fun newArray(size: Int): Array<Conditions?> {
            return arrayOfNulls(size)
        }
    }
}
