/*
 * Writes a WeatherStationWhereInput out as JSON fields and refuses to read one back. Writing
 * starts with the two required integers, then adds each optional field only when it was set. An
 * unset field is left out of the output, while a field set to null is written as null. The caller
 * must already have opened a JSON object on the writer, because toJson writes names and values but
 * never begins or ends an object.
 */
package com.milenia.farmsimple.type.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.IntAdapter
import com.apollographql.apollo3.api.NullableIntAdapter
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.present
import com.milenia.farmsimple.type.WeatherStationWhereInput

/**
 * WeatherStation Input
 */
public object WeatherStationWhereInput_InputAdapter : Adapter<WeatherStationWhereInput> {
  /**
   * For example, locationId 3, deviceId 7 and only size set to null produce the keys locationId,
   * deviceId and size (as null), and the other four keys are missing.
   */
  public override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters,
      value: WeatherStationWhereInput): Unit {
    writer.name("locationId")
    IntAdapter.toJson(writer, customScalarAdapters, value.locationId)

    writer.name("deviceId")
    IntAdapter.toJson(writer, customScalarAdapters, value.deviceId)

    // Optional.Absent means the field was never set, so no key is written; present() unwraps a
    // Present value before the nullable adapter writes it.
    if (value.start_date is Optional.Present) {
      writer.name("start_date")
      NullableStringAdapter.present().toJson(writer, customScalarAdapters, value.start_date)
    }

    if (value.end_date is Optional.Present) {
      writer.name("end_date")
      NullableStringAdapter.present().toJson(writer, customScalarAdapters, value.end_date)
    }

    if (value.size is Optional.Present) {
      writer.name("size")
      NullableIntAdapter.present().toJson(writer, customScalarAdapters, value.size)
    }

    if (value.start_position is Optional.Present) {
      writer.name("start_position")
      NullableIntAdapter.present().toJson(writer, customScalarAdapters, value.start_position)
    }

    if (value.sort_by_range is Optional.Present) {
      writer.name("sort_by_range")
      NullableStringAdapter.present().toJson(writer, customScalarAdapters, value.sort_by_range)
    }
  }

  /**
   * Always throws IllegalStateException, because this adapter only writes this input type, so any
   * attempt to decode it from a response fails.
   */
  public override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      WeatherStationWhereInput = throw
      IllegalStateException("Input type used in output position")
}
