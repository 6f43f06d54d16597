/*
 * Fetches the newest reading for a weather station through a GraphQL query and copies it into the
 * fragment's conditions, converting values to the units that conditions already hold. It suspends
 * on execute(), and it posts true to stationQueried both when it returns early on empty data and
 * when it completes.
 */
package com.milenia.farmsimple.paddockActivities.common

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.milenia.farmsimple.WeatherStationDataQuery
import com.milenia.farmsimple.models.activities.TemperatureUnits
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.activities.WindSpeedUnits
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.type.WeatherStationWhereInput
import com.milenia.farmsimple.utils.GeneralHelper

suspend fun ActivityConditionsFragment.queryStationWeather(ws: WeatherStation, apolloClient: ApolloClient) {

    // Both ids must be numeric strings, because toInt() throws NumberFormatException otherwise;
    // locationId is passed as device and deviceId as type.
    val device = ws.locationId.toInt()
    val type = ws.deviceId.toInt()

    val input: WeatherStationWhereInput = WeatherStationWhereInput(
        device,
        type,
        Optional.Present("2000-01-01T00:00:00.000Z"),
        Optional.Present("3000-01-01T00:00:00.000Z"),
        Optional.Present(1),
        Optional.Absent,
        Optional.Present("desc")
    )

    val query = WeatherStationDataQuery(input)
    val response = apolloClient.query(query).execute()

    // Only the first row is taken; the emptiness check below returns before data is dereferenced.
    val data: WeatherStationDataQuery.Data1? = (response.data!! as WeatherStationDataQuery.Data).weatherStationData?.data?.getOrNull(0)

    if ((response.data!! as WeatherStationDataQuery.Data).weatherStationData?.data.isNullOrEmpty()) {
        requireActivity().runOnUiThread { GeneralHelper.displayErrorAlert(activity, "Error in retrieving weather details.\nCheck station is online.\n(GOA 1)") }
        stationQueried.postValue(true)
        return
    }

    weatherStationId = "[${ws.locationId}, ${ws.deviceId}]"
    weatherStationName = ws.name

    conditions!!.weatherStationId = "[${ws.locationId}, ${ws.deviceId}]"
    conditions!!.weatherProvider = ws.weatherProvider.ordinal

    val temp: Double = data?.airTemp!!

    // airTemp is treated as Celsius and is converted only when conditions use Fahrenheit; wind
    // speed is likewise treated as km/h and is converted only for mph.
    conditions!!.temperature = if (conditions!!.temperatureUnits == TemperatureUnits.Fahrenheit) GeneralHelper.celsiusToFahrenheit(temp) else temp

    conditions!!.windSpeed = if (conditions!!.windSpeedUnits == WindSpeedUnits.KmHr) data.windAvgSpeed!! else GeneralHelper.kphToMph(data.windAvgSpeed!!)
    conditions!!.windDirection = WindDirection.fromDeg(data.windAvgDirect!!)
    conditions!!.humidity = data.humidity!!
    conditions!!.retrievedDataDate = data.timestamp!!

    // The timestamp is divided by 1000 before formatting, so 1700000000000 becomes 1700000000.
    observationTime = GeneralHelper.getShortDateTimeString(data.timestamp!! / 1000)

    stationQueried.postValue(true)

}
