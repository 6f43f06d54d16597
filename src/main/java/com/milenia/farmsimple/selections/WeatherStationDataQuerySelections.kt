package com.milenia.farmsimple.selections

import com.apollographql.apollo3.api.CompiledArgument
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.CompiledVariable
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.notNull
import com.milenia.farmsimple.type.GraphQLFloat
import com.milenia.farmsimple.type.GraphQLInt
import com.milenia.farmsimple.type.GraphQLString
import com.milenia.farmsimple.type.PageWeatherStation
import com.milenia.farmsimple.type.WeatherStation

// THIS FILE WAS GENERATED. DO NOT EDIT MANUALLY.
@Suppress("RemoveRedundantQualifierName", "UnusedImport", "unused", "DocumentExceptions", "ClassName", "PrivatePropertyName", "SimpleRedundantLet", "LocalVariableName", "PropertyName", "EnumEntryName", "ComplexInterfaceMethod", "ObjectPropertyName", "ObjectPropertyNaming")
object WeatherStationDataQuerySelections {
  private val __data: List<CompiledSelection> = listOf(
    CompiledField.Builder(
        name = "locationId",
        type = GraphQLInt.type.notNull()
      ).build(),
    CompiledField.Builder(
        name = "latitude",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "longitude",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "deviceId",
        type = GraphQLInt.type.notNull()
      ).build(),
    CompiledField.Builder(
        name = "windStdDev",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "airTemp",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "humidity",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "rainMm",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "batteryVolts",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "solarRad",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "windMaxSpeed",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "windMinSpeed",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "windAvgSpeed",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "windAvgDirect",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "windAvgSpdKph",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "soilTemp",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "datetime",
        type = GraphQLString.type
      ).build(),
    CompiledField.Builder(
        name = "barometric",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "timestamp",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "evaporation",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "airTemp10M",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "airTempInversion",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "windDirection1",
        type = GraphQLString.type
      ).build(),
    CompiledField.Builder(
        name = "windDirection2",
        type = GraphQLString.type
      ).build(),
    CompiledField.Builder(
        name = "windDirection1Percent",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "windDirection2Percent",
        type = GraphQLFloat.type
      ).build(),
    CompiledField.Builder(
        name = "created",
        type = GraphQLString.type
      ).build(),
    CompiledField.Builder(
        name = "updated",
        type = GraphQLString.type
      ).build()
  )

  private val __weatherStationData: List<CompiledSelection> = listOf(
    CompiledField.Builder(
        name = "data",
        type = WeatherStation.type.list()
      ).selections(__data).build()
  )

  public val __root: List<CompiledSelection> = listOf(
    CompiledField.Builder(
        name = "weatherStationData",
        type = PageWeatherStation.type
      )
      .arguments(listOf(
        CompiledArgument.Builder(
            name = "where",
            value = CompiledVariable("where")
          )
          .build()
      ))
      .selections(__weatherStationData)
      .build()
  )
}
