/*
 * Queries the GraphQL backend through Apollo for a station's single newest reading and fills the
 * fragment's spray application from it. The query asks for one row sorted descending over a very
 * wide fixed date range, so the first row is the latest. Temperature and wind speed are taken as
 * Celsius and km/h and converted to the app's units, and delta T is computed from temperature,
 * humidity and pressure. stationQueried is posted true both when no data comes back and after the
 * fields are filled.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.milenia.farmsimple.WeatherStationDataQuery
import com.milenia.farmsimple.models.activities.TemperatureUnits
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.activities.WindSpeedUnits
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.type.WeatherStationWhereInput
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.milenia.farmsimple.utils.GeneralHelper.Factory.displayErrorAlert
import com.milenia.farmsimple.utils.Psychrometric

suspend fun fetchStationWeatherConditions(ws: WeatherStation, apolloClient: ApolloClient, fragment: SprayApplicationFragment){
    val locationId = ws.locationId.toInt()
    val deviceId = ws.deviceId.toInt()
    val from = "2000-01-01T00:00:00.000Z"
    val to = "3000-01-01T00:00:00.000Z"
    val sortOrder = "desc"
    val limit = 1

    // Newest first, one row: only the latest reading is needed
    val weatherStationDataQuery = WeatherStationDataQuery(WeatherStationWhereInput(
        locationId = locationId,
        deviceId = deviceId,
        start_date = Optional.Present(from),
        end_date = Optional.Present(to),
        size = Optional.Present(limit),
        sort_by_range = Optional.Present(sortOrder)
    ))
    val weatherDataResponse = apolloClient.query(weatherStationDataQuery).execute()
    // A missing or empty data list shows an alert and returns before any field is written, still
    // posting true.
    if(weatherDataResponse.data!!.weatherStationData?.data == null || weatherDataResponse.data!!.weatherStationData?.data?.isNotEmpty() == false){
        fragment.activity?.runOnUiThread{
            displayErrorAlert(fragment.activity, "Error in retrieving weather details.\nCheck station is online.\n(GOA 1)")
        }
        fragment.stationQueried.postValue(true)
        return
    }
    val wsData = weatherDataResponse.data!!.weatherStationData?.data?.get(0)
    // The id holds both location and device, e.g. location 7 and device 3 give "[7, 3]".
    fragment.weatherStationId = "[${ws.locationId}, ${ws.deviceId}]"
    fragment.weatherStationName = ws.name
    fragment.sprayApplication!!.weatherProvider = ws.weatherProvider.ordinal
    fragment.sprayApplication!!.weatherStationId = fragment.weatherStationId
    val airTemp = wsData?.airTemp!!
    // Any unit other than Fahrenheit keeps the Celsius value unchanged.
    when(fragment.sprayApplication!!.temperatureUnits){
        TemperatureUnits.Fahrenheit -> fragment.sprayApplication!!.temperature = Factory.celsiusToFahrenheit(airTemp)
        else                        -> fragment.sprayApplication!!.temperature = airTemp
    }
    if(fragment.sprayApplication!!.windSpeedUnits == WindSpeedUnits.KmHr){
        fragment.sprayApplication!!.windSpeed = wsData?.windAvgSpeed!!
    }else{
        fragment.sprayApplication!!.windSpeed = Factory.kphToMph(wsData?.windAvgSpeed!!)
    }
    fragment.sprayApplication!!.windDirection = WindDirection.fromDeg(wsData?.windAvgDirect!!)
    val humidity = wsData?.humidity!!
    fragment.sprayApplication!!.humidity = humidity
    // Delta T needs pressure, so without a barometric value both atmosphericPressure and deltaT
    // are set to -1; with one, toInt truncates it, e.g. 1013.7 becomes 1013.
    if(wsData?.barometric != null){
        val barometric = wsData?.barometric!!
        fragment.atmosphericPressure = barometric.toInt()
        fragment.sprayApplication!!.deltaT = Psychrometric.calcDeltaT(airTemp, fragment.sprayApplication!!.humidity, barometric)
    }else{
        fragment.atmosphericPressure = -1
        fragment.sprayApplication!!.deltaT = -1.0

    }
    fragment.sprayApplication!!.retrievedDataDate = wsData?.timestamp!!
    // The display string receives the timestamp divided by 1000, the same scaling
    // MetosWeatherCallback applies to Date().time before its call to getShortDateTimeString.
    fragment.observationTime = Factory.getShortDateTimeString(wsData?.timestamp!! / 1000)
    fragment.stationQueried.postValue(true)
}
