/*
 * Converts the JSON response of the weather station data query into WeatherStationDataQuery model
 * objects, and writes those objects back out as JSON. Three nested adapters mirror the shape of
 * the response: Data reads the root key weatherStationData, WeatherStationData reads its data
 * array, and Data1 reads each station record in that array. Each fromJson gathers field values
 * into locals that start as null while the reader matches keys against RESPONSE_NAMES, then builds
 * the model. Each toJson writes the same keys in the same order. The obj() wrapper used by the
 * parent adapter opens and closes the JSON object around every nested call.
 */
package com.milenia.farmsimple.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.IntAdapter
import com.apollographql.apollo3.api.NullableDoubleAdapter
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.milenia.farmsimple.WeatherStationDataQuery

/**
 * Holds no state, and neither do its nested objects, so each adapter singleton can serve every
 * parse.
 */
object WeatherStationDataQuery_ResponseAdapter {
  object Data : Adapter<WeatherStationDataQuery.Data> {
    /**
     * A name's position in this list is the index that selectName returns, and the when branch in
     * fromJson matches on that index.
     */
    val RESPONSE_NAMES = listOf<String>(
      "weatherStationData"
    )
    /**
     * Reads keys until selectName gives an index outside this list, which exits the loop. If
     * weatherStationData never appears, the result holds null for it, and a repeated key
     * overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): WeatherStationDataQuery.Data {
      var weatherStationData: WeatherStationDataQuery.WeatherStationData? = null
      while(true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // nullable() lets a JSON null here become a null property instead of reaching the object
          // adapter.
          0 -> weatherStationData = WeatherStationData.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return WeatherStationDataQuery.Data(
        weatherStationData = weatherStationData
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: WeatherStationDataQuery.Data) {
      // The key is always written, and a null value is written as JSON null rather than left out.
      writer.name("weatherStationData")
      WeatherStationData.obj().nullable().toJson(writer, customScalarAdapters, value.weatherStationData)
    }
  }

  object Data1 : Adapter<WeatherStationDataQuery.Data1> {
    /**
     * Twenty-eight keys, and each index must equal the when branch that stores it, so datetime at
     * index 16 lands in branch 16. Adding a field means changing this list, the locals, the
     * branches, the constructor call and toJson together.
     */
    val RESPONSE_NAMES = listOf<String>(
      "locationId",
      "latitude",
      "longitude",
      "deviceId",
      "windStdDev",
      "airTemp",
      "humidity",
      "rainMm",
      "batteryVolts",
      "solarRad",
      "windMaxSpeed",
      "windMinSpeed",
      "windAvgSpeed",
      "windAvgDirect",
      "windAvgSpdKph",
      "soilTemp",
      "datetime",
      "barometric",
      "timestamp",
      "evaporation",
      "airTemp10M",
      "airTempInversion",
      "windDirection1",
      "windDirection2",
      "windDirection1Percent",
      "windDirection2Percent",
      "created",
      "updated"
    )
    /**
     * Every local starts as null, so a key missing from the record leaves that property null.
     * locationId and deviceId are the exceptions, because the constructor call below forces them
     * non-null.
     */
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): WeatherStationDataQuery.Data1 {
      var locationId: Int? = null
      var latitude: Double? = null
      var longitude: Double? = null
      var deviceId: Int? = null
      var windStdDev: Double? = null
      var airTemp: Double? = null
      var humidity: Double? = null
      var rainMm: Double? = null
      var batteryVolts: Double? = null
      var solarRad: Double? = null
      var windMaxSpeed: Double? = null
      var windMinSpeed: Double? = null
      var windAvgSpeed: Double? = null
      var windAvgDirect: Double? = null
      var windAvgSpdKph: Double? = null
      var soilTemp: Double? = null
      var datetime: String? = null
      var barometric: Double? = null
      var timestamp: Double? = null
      var evaporation: Double? = null
      var airTemp10M: Double? = null
      var airTempInversion: Double? = null
      var windDirection1: String? = null
      var windDirection2: String? = null
      var windDirection1Percent: Double? = null
      var windDirection2Percent: Double? = null
      var created: String? = null
      var updated: String? = null
      // Keys may arrive in any order, because each branch stores into its own local. A key that
      // appears twice keeps its last value.
      while(true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // IntAdapter, unlike the nullable adapters used for the other fields, has no null case,
          // so it expects a number for locationId and deviceId.
          0 -> locationId = IntAdapter.fromJson(reader, customScalarAdapters)
          1 -> latitude = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          2 -> longitude = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          3 -> deviceId = IntAdapter.fromJson(reader, customScalarAdapters)
          4 -> windStdDev = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          5 -> airTemp = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          6 -> humidity = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          7 -> rainMm = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          8 -> batteryVolts = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          9 -> solarRad = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          10 -> windMaxSpeed = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          11 -> windMinSpeed = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          12 -> windAvgSpeed = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          13 -> windAvgDirect = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          14 -> windAvgSpdKph = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          15 -> soilTemp = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          // datetime, created, updated and the two windDirection fields are kept as raw strings,
          // and nothing here parses them into dates or directions.
          16 -> datetime = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          17 -> barometric = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          // timestamp is read as a Double, so a whole number such as 1000 in the JSON becomes
          // 1000.0 in the model.
          18 -> timestamp = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          19 -> evaporation = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          20 -> airTemp10M = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          21 -> airTempInversion = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          22 -> windDirection1 = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          23 -> windDirection2 = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          24 -> windDirection1Percent = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          25 -> windDirection2Percent = NullableDoubleAdapter.fromJson(reader, customScalarAdapters)
          26 -> created = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          27 -> updated = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // Arguments are positional, so their order must match the Data1 constructor's parameters.
      // Swapping two Double arguments would still compile but would store values in the wrong
      // properties. The !! on locationId and deviceId throws NullPointerException when either key
      // was absent from the record.
      return WeatherStationDataQuery.Data1(
        locationId!!,
        latitude,
        longitude,
        deviceId!!,
        windStdDev,
        airTemp,
        humidity,
        rainMm,
        batteryVolts,
        solarRad,
        windMaxSpeed,
        windMinSpeed,
        windAvgSpeed,
        windAvgDirect,
        windAvgSpdKph,
        soilTemp,
        datetime,
        barometric,
        timestamp,
        evaporation,
        airTemp10M,
        airTempInversion,
        windDirection1,
        windDirection2,
        windDirection1Percent,
        windDirection2Percent,
        created,
        updated
      )
    }

    /**
     * Writes all 28 keys in RESPONSE_NAMES order, with null properties written as JSON null. A
     * record written here and read back by fromJson therefore keeps every key, including both
     * required ints.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: WeatherStationDataQuery.Data1) {
      writer.name("locationId")
      IntAdapter.toJson(writer, customScalarAdapters, value.locationId)
      writer.name("latitude")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.latitude)
      writer.name("longitude")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.longitude)
      writer.name("deviceId")
      IntAdapter.toJson(writer, customScalarAdapters, value.deviceId)
      writer.name("windStdDev")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.windStdDev)
      writer.name("airTemp")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.airTemp)
      writer.name("humidity")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.humidity)
      writer.name("rainMm")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.rainMm)
      writer.name("batteryVolts")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.batteryVolts)
      writer.name("solarRad")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.solarRad)
      writer.name("windMaxSpeed")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.windMaxSpeed)
      writer.name("windMinSpeed")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.windMinSpeed)
      writer.name("windAvgSpeed")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.windAvgSpeed)
      writer.name("windAvgDirect")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.windAvgDirect)
      writer.name("windAvgSpdKph")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.windAvgSpdKph)
      writer.name("soilTemp")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.soilTemp)
      writer.name("datetime")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.datetime)
      writer.name("barometric")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.barometric)
      writer.name("timestamp")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.timestamp)
      writer.name("evaporation")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.evaporation)
      writer.name("airTemp10M")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.airTemp10M)
      writer.name("airTempInversion")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.airTempInversion)
      writer.name("windDirection1")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.windDirection1)
      writer.name("windDirection2")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.windDirection2)
      writer.name("windDirection1Percent")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.windDirection1Percent)
      writer.name("windDirection2Percent")
      NullableDoubleAdapter.toJson(writer, customScalarAdapters, value.windDirection2Percent)
      writer.name("created")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.created)
      writer.name("updated")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.updated)
    }
  }

  object WeatherStationData : Adapter<WeatherStationDataQuery.WeatherStationData> {
    val RESPONSE_NAMES = listOf<String>(
      "data"
    )
    /**
     * Uses the same select loop as Data.fromJson, and a missing data key leaves the list null.
     */
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): WeatherStationDataQuery.WeatherStationData {
      var data: List<WeatherStationDataQuery.Data1?>? = null
      while(true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // Read the wrappers from the inside out: each element may be an object or null, the
          // elements form a list, and the list itself may be null. So [{...}, null] yields a
          // two-item list whose second item is null, while "data": null yields a null list.
          0 -> data = Data1.obj().nullable().list().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return WeatherStationDataQuery.WeatherStationData(
        data = data
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: WeatherStationDataQuery.WeatherStationData) {
      writer.name("data")
      // Uses the same adapter chain as fromJson, so the JSON written here has the shape that
      // fromJson reads, including null elements and a null list.
      Data1.obj().nullable().list().nullable().toJson(writer, customScalarAdapters, value.data)
    }
  }
}
