/*
 * Validates a GoannaAg device by querying its weather data over GraphQL. If at least one reading
 * exists, it stores the entered name and ids, with the newest reading's position and time, on the
 * activity's weather station. As a suspend function it must be called from a coroutine; alerts go
 * through runOnUiThread and the flags through postValue. deviceValidated is set only when a
 * reading is found, while beingValidated is cleared whenever the function returns normally.
 */
package com.milenia.farmsimple.assets.farms

import android.widget.EditText
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.milenia.farmsimple.WeatherStationDataQuery
import com.milenia.farmsimple.models.assets.WeatherProvider
import com.milenia.farmsimple.type.WeatherStationWhereInput
import com.milenia.farmsimple.utils.GeneralHelper

suspend fun verifyGoannaAgDevice(locationId: Int?, deviceId: Int?, apolloClient: ApolloClient, activity: WeatherStationDetailActivity, nameEditText: EditText, locationIdEditText: EditText, deviceIdEditText: EditText) {

    // locationId and deviceId must be non-null or !! throws before any query. The wide date range
    // covers any stored reading, and size 1 with descending sort asks for only the newest one.
    val whereClause = WeatherStationWhereInput(
        locationId = locationId!!,
        deviceId = deviceId!!,
        start_date = Optional.present("2000-01-01T00:00:00.000Z"),
        end_date = Optional.present("3000-01-01T00:00:00.000Z"),
        size = Optional.present(1),
        sort_by_range = Optional.present("desc")
    )

    val apolloResponse = apolloClient.query(WeatherStationDataQuery(whereClause)).execute()

    // data!! throws if the response carries no data; a null or empty reading list takes the alert
    // branch.
    if (!apolloResponse.data!!.weatherStationData?.data.isNullOrEmpty()) {
        val weatherData = apolloResponse.data!!.weatherStationData
        val readings = weatherData?.data
        // Element 0 is the newest reading because of the descending sort.
        val latestReading = if (weatherData != null && readings != null) readings[0] else null
        val latitude = latestReading?.latitude
        val longitude = latestReading?.longitude
        // The timestamp is divided by 1000, with 0 used when the reading has no timestamp.
        val verifiedDate = (latestReading?.timestamp?.div(1000)) ?: 0

        if( activity.addWeatherStation ) {

            // Name and ids come from the text fields, not from the response, so what is stored is
            // what the user typed.
            activity.weatherStation!!.name = nameEditText.text.toString()
            activity.weatherStation!!.locationId = locationIdEditText.text.toString()
            activity.weatherStation!!.deviceId = deviceIdEditText.text.toString()
            activity.weatherStation!!.lat = latitude
            activity.weatherStation!!.lng = longitude
            activity.weatherStation!!.verifiedDate = verifiedDate.toDouble()
        }
        else {
            val updateProperties = hashMapOf(
                "name" to nameEditText.text.toString(),
                "locationId" to locationIdEditText.text.toString(),
                "deviceId" to deviceIdEditText.text.toString(),
                "lat" to latitude,
                "lng" to longitude,
                "verifiedDate" to verifiedDate.toDouble(),
                "weatherProvider" to WeatherProvider.GoannaAg.ordinal
            ) as HashMap<String, Any>

            activity.weatherStation!!.update(updateProperties)
        }

        // Only a query that returned at least one reading marks the device as validated.
        activity.deviceValidated.postValue(true)
    } else {
        activity.runOnUiThread {
            GeneralHelper.displayErrorAlert(
                activity,
                "An error occurred validating GoannaAg credentials."
            )
        }
    }
    // This runs after either branch, so the validating state ends even when the credentials are
    // rejected.
    activity.beingValidated.postValue(false)
}
