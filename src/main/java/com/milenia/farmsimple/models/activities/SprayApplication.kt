/*
 * Holds one spray application record: weather readings, sprayer settings and a list of paddocks.
 * It converts the record between a string-keyed map read from the database, an Android Parcel, and
 * display strings. The map constructor and update() turn loosely typed values into fields and skip
 * keys whose values have an unexpected type, so the field keeps its current value. update() also
 * sends the same map to a DatabaseReference. Paddocks go into the list through addPaddock, keyed
 * by id, and copy() duplicates each one into a new list.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.assets.DropletSizes
import com.milenia.farmsimple.models.assets.OperatingPressureUnits
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

import java.text.DateFormat
import java.util.Date

class SprayApplication() : Parcelable  {
    var id: String = ""
    /**
     * Numeric readings start at -1.0 and keep that value when the source map has no usable number
     * for them.
     */
    var temperature: Double = -1.0
    var temperatureUnits = TemperatureUnits.Celsius
    var windSpeed: Double = -1.0
    var windSpeedUnits = WindSpeedUnits.KmHr
    var windDirection: WindDirection = WindDirection.W
    var humidity: Double = -1.0
    var deltaT: Double = -1.0
    /**
     * Kept as a raw Int ordinal rather than the enum, so it is parcelled and read from maps
     * without any fromInt conversion.
     */
    var weatherProvider = WeatherProvider.IbmWeather.ordinal
    /**
     * retrievedDataDateString() compares this against "none" without regard to case, but the
     * Parcel constructor falls back to "" when the string is null.
     */
    var weatherStationId = "None"
    var operatingPressure: Double = -1.0
    var operatingPressureUnits = OperatingPressureUnits.Psi
    var dropletSize = DropletSizes.None
    var paddock: ArrayList<ShiftPaddock> = arrayListOf()

    /**
     * The string helpers treat this as seconds and multiply by 1000 for java.util.Date; 0.0 prints
     * as "None".
     */
    var date: Double = 0.0
    var retrievedDataDate: Double = 0.0

    /**
     * Reads fields in exactly the order writeToParcel writes them, which is not the declaration
     * order: date comes second, and retrievedDataDate comes right after weatherStationId. Enums
     * are rebuilt from their written ordinals through fromInt.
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
        deltaT = parcel.readDouble()
        weatherProvider = parcel.readInt()
        weatherStationId = parcel.readString() ?: ""
        retrievedDataDate = parcel.readDouble()
        operatingPressure = parcel.readDouble()
        operatingPressureUnits = OperatingPressureUnits.fromInt(parcel.readInt())
        dropletSize = DropletSizes.fromInt(parcel.readInt())
        // The list is read with ShiftPaddock's class loader so its elements can be unparcelled;
        // the cast to ArrayList<ShiftPaddock> is unchecked.
        paddock = parcel.readArrayList(ShiftPaddock::class.java.classLoader) as ArrayList<ShiftPaddock>
    }

    /**
     * Accepts numbers as Double or Long, with Long converted, and enum codes as Int or Long. A
     * missing key or any other type leaves the default, so {"temperature": 25L} gives 25.0 while
     * {"temperature": "25"} leaves -1.0.
     */
    constructor(inputId: String, data: HashMap<String, Any>) : this() {
        id = inputId
        // Runs even when the map has no "date" key, so getDateValue then receives null.
        date = GeneralHelper.getDateValue(data["date"])
        data["temperature"].let { v ->
            if (v is Double) {
                temperature = v
            } else if (v is Long) {
                temperature = v.toDouble()
            }
        }
        data["temperatureUnits"].let { v ->
            if (v is Int) {
                temperatureUnits = TemperatureUnits.fromInt(v)
            } else if (v is Long) {
                temperatureUnits = TemperatureUnits.fromInt(v.toInt())
            }
        }
        data["windSpeed"].let { v ->
            if (v is Double) {
                windSpeed = v
            } else if (v is Long) {
                windSpeed = v.toDouble()
            }
        }
        data["windSpeedUnits"].let { v ->
            if (v is Int) {
                windSpeedUnits = WindSpeedUnits.fromInt(v)
            } else if (v is Long) {
                windSpeedUnits = WindSpeedUnits.fromInt(v.toInt())
            }
        }
        data["windDirection"].let { v ->
            if (v is Int) {
                windDirection = WindDirection.fromInt(v)
            } else if (v is Long) {
                windDirection = WindDirection.fromInt(v.toInt())
            }
        }
        data["humidity"].let { v ->
            if (v is Double) {
                humidity = v
            } else if (v is Long) {
                humidity = v.toDouble()
            }
        }
        data["deltaT"].let { v ->
            if (v is Double) {
                deltaT = v
            } else if (v is Long) {
                deltaT = v.toDouble()
            }
        }
        data["weatherProvider"]?.let { v ->
            if (v is Int) {
                weatherProvider = v
            } else if (v is Long) {
                weatherProvider = v.toInt()
            }
        }
        data["weatherStationId"].let { it -> if(it is String) {weatherStationId = it} }
        // Only a Double is taken here, so a whole-number value stored as Long leaves
        // retrievedDataDate at 0.0, unlike the numeric fields above.
        data["retrievedDataDate"].let { it -> if(it is Double) {retrievedDataDate = it} }
        data["operatingPressure"].let { v ->
            if (v is Double) {
                operatingPressure = v
            } else if (v is Long) {
                operatingPressure = v.toDouble()
            }
        }
        data["operatingPressureUnits"].let { v ->
            if (v is Int) {
                operatingPressureUnits = OperatingPressureUnits.fromInt(v)
            } else if (v is Long) {
                operatingPressureUnits = OperatingPressureUnits.fromInt(v.toInt())
            }
        }
        data["dropletSize"].let { v ->
            if (v is Int) {
                dropletSize = DropletSizes.fromInt(v)
            } else if (v is Long) {
                dropletSize = DropletSizes.fromInt(v.toInt())
            }
        }
        // Expects a map from paddock id to a nested field map; entries with a non-String key or a
        // non-map value are skipped.
        data["paddock"].let { p ->
            if (p is HashMap<*, *>) {
                // Empties the list first so that only the paddocks in this map remain.
                this.paddock.clear()
                p.forEach { paddock ->
                    if (paddock.key is String && paddock.value is HashMap<*, *>) {
                        addPaddock(paddock.key.toString(), paddock.value as HashMap<String, Any>)
                    }
                }
            }
        }
    }

    /**
     * Must write fields in the same order the Parcel constructor reads them; enums are written as
     * ordinals.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeDouble(date)
        parcel.writeDouble(temperature)
        parcel.writeInt(temperatureUnits.ordinal)
        parcel.writeDouble(windSpeed)
        parcel.writeInt(windSpeedUnits.ordinal)
        parcel.writeInt(windDirection.ordinal)
        parcel.writeDouble(humidity)
        parcel.writeDouble(deltaT)
        parcel.writeInt(weatherProvider)
        parcel.writeString(weatherStationId)
        parcel.writeDouble(retrievedDataDate)
        parcel.writeDouble(operatingPressure)
        parcel.writeInt(operatingPressureUnits.ordinal)
        parcel.writeInt(dropletSize.ordinal)
        parcel.writeList(this.paddock)
    }

    /**
     * Applies each key whose value has the expected type. Unlike the map constructor, numeric
     * fields accept only Double and enum codes only Int, except weatherProvider, which also takes
     * Long. An empty map changes nothing and makes no database call.
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if(updates.isNotEmpty()) {
            // date is reassigned only when the map has a "date" key.
            // It takes whatever getDateValue returns for that value.
            if (updates.containsKey("date")) {
                date = GeneralHelper.getDateValue(updates["date"])
            }
            updates["temperature"].let { v ->
                if (v is Double) {
                    temperature = v
                }
            }
            updates["temperatureUnits"].let { v ->
                if (v is Int) {
                    temperatureUnits = TemperatureUnits.fromInt(v)
                }
            }
            updates["windSpeed"].let { v ->
                if (v is Double) {
                    windSpeed = v
                }
            }
            updates["windSpeedUnits"].let { v ->
                if (v is Int) {
                    windSpeedUnits = WindSpeedUnits.fromInt(v)
                }
            }
            updates["windDirection"].let { v ->
                if (v is Int) {
                    windDirection = WindDirection.fromInt(v)
                }
            }
            updates["humidity"].let { v ->
                if (v is Double) {
                    humidity = v
                }
            }
            updates["deltaT"].let { v ->
                if (v is Double) {
                    deltaT = v
                }
            }
            updates["weatherProvider"]?.let { v ->
                if (v is Int) {
                    weatherProvider = v
                } else if (v is Long) {
                    weatherProvider = v.toInt()
                }
            }
            updates["weatherStationId"].let { it -> if(it is String) {weatherStationId = it} }
            updates["retrievedDataDate"].let { it -> if(it is Double) {retrievedDataDate = it} }
            updates["operatingPressure"].let { v ->
                if (v is Double) {
                    operatingPressure = v
                }
            }
            updates["operatingPressureUnits"].let { v ->
                if (v is Int) {
                    operatingPressureUnits = OperatingPressureUnits.fromInt(v)
                }
            }
            updates["dropletSize"].let { v ->
                if (v is Int) {
                    dropletSize = DropletSizes.fromInt(v)
                }
            }
            updates["paddock"].let { p ->
                if (p is HashMap<*, *>) {
                    // Merges into the existing list without clearing it, so paddocks not named in
                    // the update stay in place.
                    p.forEach { paddock ->
                        if (paddock.key is String && paddock.value is HashMap<*, *>) {
                            addPaddock(paddock.key.toString(), paddock.value as HashMap<String, Any>)
                        }
                    }
                }
            }
            // Sends the whole map as given, including keys that were skipped locally because of
            // their type.
            ref.updateChildren(updates)
        }
    }

    /**
     * Replaces an existing entry with the same id at its current index, otherwise appends. With
     * [A, B], addPaddock("B", d) rebuilds index 1 and addPaddock("C", d) makes the list [A, B, C].
     */
    fun addPaddock(inId: String, data: HashMap<String, Any>) {
        val idx = paddock.indexOfFirst { i -> i.id == inId }
        if(idx >= 0) {
            paddock[idx] = ShiftPaddock(inId, data)
        } else {
            paddock.add(ShiftPaddock(inId, data))
        }
    }

    /**
     * Assigns every scalar field, then builds a new paddock list from each entry's copy(), so
     * adding to or removing from one record's list does not affect the other's.
     */
    fun copy(): SprayApplication {
        val copy = SprayApplication()
        copy.id = id
        copy.date = date
        copy.temperature = temperature
        copy.temperatureUnits = temperatureUnits
        copy.windSpeed = windSpeed
        copy.windSpeedUnits = windSpeedUnits
        copy.windDirection = windDirection
        copy.humidity = humidity
        copy.deltaT = deltaT
        copy.weatherProvider = weatherProvider
        copy.weatherStationId = weatherStationId
        copy.retrievedDataDate = retrievedDataDate
        copy.operatingPressure = operatingPressure
        copy.operatingPressureUnits = operatingPressureUnits
        copy.dropletSize = dropletSize

        paddock.forEach { paddockLocal -> copy.paddock.add(paddockLocal.copy()) }

        return copy
    }

    fun dateString(): String {
        return if (this.date == 0.0) {
            "None"
        } else {
            // toLong() drops fractional seconds before the conversion to milliseconds, so
            // 1500000000.7 becomes Date(1500000000000). The format follows the default locale.
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(this.date.toLong() * 1000))
        }
    }

    fun timeString(): String {
        return if (this.date == 0.0) {
            "None"
        } else {
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(this.date.toLong() * 1000))
        }
    }

    fun dateTimeString(): String {
        return if (this.date == 0.0) {
            "None"
        } else {
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT
            ).format(Date(this.date.toLong() * 1000))
        }
    }

    /**
     * When the value is 0.0 the text depends on the station: any id other than "none" in any case
     * gives "Date/time unknown", and "None" gives "N/A". Otherwise the stored seconds are
     * formatted like dateTimeString().
     */
    fun retrievedDataDateString(): String {
        return if (this.retrievedDataDate == 0.0) {
            if (this.weatherStationId.lowercase() != "none") {
                "Date/time unknown"
            } else {
                "N/A"
            }
        } else {
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT
            ).format(Date(this.retrievedDataDate.toLong() * 1000))
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<SprayApplication> {
        override fun createFromParcel(parcel: Parcel): SprayApplication {
            return SprayApplication(parcel)
        }

        override fun newArray(size: Int): Array<SprayApplication?> {
            return arrayOfNulls(size)
        }
    }
}
