/*
 * Fetches the newest record for a Goanna weather station over GraphQL and copies its readings onto
 * the activity's current weather fields. The very wide date range, a size of 1 and a descending
 * sort together select just the latest record. When there is no data, an error alert is shown on
 * the UI thread. stationQueried receives true in both branches, so observers stop waiting either
 * way.
 */
package com.milenia.farmsimple.home

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.milenia.farmsimple.WeatherStationDataQuery
import com.milenia.farmsimple.models.activities.WindDirection
import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.type.WeatherStationWhereInput
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.Psychrometric

suspend fun CurrentWeatherActivity.getGoannaAgStationWeatherConditions(ws : WeatherStation, apolloClient: ApolloClient) {
    val response = apolloClient.query(WeatherStationDataQuery(
        WeatherStationWhereInput(
        locationId = Integer.parseInt(ws.locationId),
        deviceId = Integer.parseInt(ws.deviceId),
        start_date = Optional.Present("2000-01-01T00:00:00.000Z"),
        end_date = Optional.Present("3000-01-01T00:00:00.000Z"),
        size = Optional.Present(1),
        sort_by_range = Optional.Present("desc"))
        )).execute()

    // A null weatherStationData or a null or empty record list counts as no data, but
    // response.data itself is asserted non-null.
    val hasData = response.data!!.weatherStationData?.data?.isNotEmpty() ?: false
    if (hasData) {
        val weatherStationData = response.data!!.weatherStationData
        val weatherStationRecord = if (weatherStationData != null) weatherStationData.data?.get(0) else null
        this.weatherStationId = "[" + ws.deviceId + "]"
        this.weatherStationName = ws.name
        // Each reading is asserted non-null, so a record that lacks air temperature, wind, rain or
        // humidity throws here.
        this.temp = weatherStationRecord!!.airTemp!!
        this.windSpeed = weatherStationRecord.windAvgSpeed!!
        this.windDir =
            WindDirection.fromDeg(weatherStationRecord.windAvgDirect!!).string()
        this.rainfall = weatherStationRecord.rainMm!!
        this.relHumidity = weatherStationRecord.humidity!!
        this.deltaT =
            if (weatherStationRecord.barometric != null) Psychrometric.calcDeltaT(
                temp,
                this.relHumidity,
                weatherStationRecord.barometric
            ) else -1.0
        // The timestamp is divided by 1000 before formatting, so 1516612200000 becomes 1516612200;
        // observationTime stays empty when there is no timestamp.
        this.observationTime =
            if (weatherStationRecord.timestamp != null) GeneralHelper.getShortDateTimeString(
                weatherStationRecord.timestamp / 1000
            ) else ""
        this.stationQueried.postValue(true)
    } else {
        this.runOnUiThread {
            GeneralHelper.displayErrorAlert(
                this,
                "Error in retrieving weather details.\n Check station is online.\n(GOA 1)"
            )
        }
        this.stationQueried.postValue(true)
    }
}
