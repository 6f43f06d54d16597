package com.milenia.farmsimple.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.milenia.farmsimple.WeatherStationDataQuery
import com.milenia.farmsimple.type.adapter.WeatherStationWhereInput_InputAdapter

/**
 * Writes the query's variables. The `where` input is written as a nested JSON object.
 */
object WeatherStationDataQuery_VariablesAdapter : Adapter<WeatherStationDataQuery> {
  /**
   * Variables are only ever sent, never read, so decoding always throws.
   */
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): WeatherStationDataQuery = throw
      IllegalStateException("Input type used in output position")

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: WeatherStationDataQuery) {
    writer.name("where")
    WeatherStationWhereInput_InputAdapter.obj().toJson(writer, customScalarAdapters, value.`where`)
  }
}
