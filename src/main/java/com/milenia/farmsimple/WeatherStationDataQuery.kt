/*
 * Describes a GraphQL query that fetches weather station readings matching a `where` filter, for
 * the Apollo Kotlin runtime. The variables adapter writes `where` into the request, and the
 * response adapter reads the reply into the nested Data, WeatherStationData and Data1 classes.
 * rootField ties the same selection set to the schema's Query type.
 */
package com.milenia.farmsimple

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.milenia.farmsimple.adapter.WeatherStationDataQuery_ResponseAdapter
import com.milenia.farmsimple.adapter.WeatherStationDataQuery_VariablesAdapter
import com.milenia.farmsimple.selections.WeatherStationDataQuerySelections
import com.milenia.farmsimple.type.WeatherStationWhereInput

/**
 * `where` is required, which matches the non-null `weatherStationWhereInput!` variable declared in
 * OPERATION_DOCUMENT.
 */
data class WeatherStationDataQuery(
  val `where`: WeatherStationWhereInput,
) : Query<WeatherStationDataQuery.Data> {
  public override fun id(): String = OPERATION_ID

  public override fun document(): String = OPERATION_DOCUMENT

  public override fun name(): String = OPERATION_NAME

  public override fun serializeVariables(writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters) {
    // The variables adapter reads `where` from this instance, so this property must stay in step
    // with the `$where` variable in the document.
    WeatherStationDataQuery_VariablesAdapter.toJson(writer, customScalarAdapters, this)
  }

  /**
   * obj() wraps the Data adapter so it reads the response as a JSON object.
   */
  public override fun adapter(): Adapter<Data> =
      WeatherStationDataQuery_ResponseAdapter.Data.obj()

  public override fun rootField(): CompiledField {
    return CompiledField.Builder(
        name = "data",
        type = com.milenia.farmsimple.type.Query.type
      )
      .selections(WeatherStationDataQuerySelections.__root)
      .build()
  }

  /**
   * The `weatherStationData` field is nullable, so a missing or null result reaches callers as
   * null rather than an empty list.
   */
  public data class Data(
    public val weatherStationData: WeatherStationData?,
  ) : Query.Data

  /**
   * Both the list and each of its entries may be null, so callers have to check at both levels.
   */
  public data class WeatherStationData(
    public val data: List<Data1?>?,
  )

  /**
   * The properties mirror the field list in OPERATION_DOCUMENT. Only `locationId` and `deviceId`
   * are non-nullable; every other reading may be absent.
   */
  public data class Data1(
    public val locationId: Int,
    public val latitude: Double?,
    public val longitude: Double?,
    public val deviceId: Int,
    public val windStdDev: Double?,
    public val airTemp: Double?,
    public val humidity: Double?,
    public val rainMm: Double?,
    public val batteryVolts: Double?,
    public val solarRad: Double?,
    public val windMaxSpeed: Double?,
    public val windMinSpeed: Double?,
    public val windAvgSpeed: Double?,
    public val windAvgDirect: Double?,
    public val windAvgSpdKph: Double?,
    public val soilTemp: Double?,
    public val datetime: String?,
    public val barometric: Double?,
    public val timestamp: Double?,
    public val evaporation: Double?,
    public val airTemp10M: Double?,
    public val airTempInversion: Double?,
    public val windDirection1: String?,
    public val windDirection2: String?,
    public val windDirection1Percent: Double?,
    public val windDirection2Percent: Double?,
    public val created: String?,
    public val updated: String?,
  )

  public companion object {
    /**
     * Identifies this exact document, so it has to change together with OPERATION_DOCUMENT.
     */
    public const val OPERATION_ID: String =
        "12ba276795b71d9df2dd0961411259f889dddff11e1f4c4734dddb8169ba0b86"

    /**
     * `${'$'}` inserts a literal dollar sign so Kotlin does not treat `$where` as a string
     * template.
     */
    public val OPERATION_DOCUMENT: String
      get() = "query WeatherStationData(${'$'}where: weatherStationWhereInput!) { weatherStationData(where: ${'$'}where) { data { locationId latitude longitude deviceId windStdDev airTemp humidity rainMm batteryVolts solarRad windMaxSpeed windMinSpeed windAvgSpeed windAvgDirect windAvgSpdKph soilTemp datetime barometric timestamp evaporation airTemp10M airTempInversion windDirection1 windDirection2 windDirection1Percent windDirection2Percent created updated } } }"

    public const val OPERATION_NAME: String = "WeatherStationData"
  }
}
