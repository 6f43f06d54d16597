/*
 * Handles the reply to a Porosity device attribute request. The activity parses the body into a
 * latitude and longitude pair, which is kept on the station object in add mode or written through
 * update otherwise, and then the device is marked validated.
 */
package com.milenia.farmsimple.assets.farms

import com.milenia.farmsimple.utils.GeneralHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PorosityLocationCallback(private val activity: WeatherStationDetailActivity): Callback {

    /**
     * A transport failure shows a fixed message without the exception text and clears
     * beingValidated.
     */
    override fun onFailure(call: Call, e: IOException) {

            activity.runOnUiThread {
                GeneralHelper.displayErrorAlert(
                    activity,
                    "An error occurred validating Porosity Weather Station Attributes.\nNo data returned"
                )
            }
            activity.beingValidated.postValue(false)
        }

    override fun onResponse(call: Call, response: Response) {

        if( response.isSuccessful ) {
            // The raw body text goes to the activity's parser; first is used as latitude and
            // second as longitude.
            val latLng = activity.parsePorosityDeviceAttrib(response.body!!.string())

            if( activity.addWeatherStation ) {
                activity.weatherStation!!.lat = latLng.first
                activity.weatherStation!!.lng = latLng.second
            }
            else {
                val updateLatLng = hashMapOf(
                    "lat" to latLng.first,
                    "lng" to latLng.second
                ) as HashMap<String, Any>

                activity.weatherStation!!.update(updateLatLng)
            }

            // Any successful HTTP reply counts as validated; the location is stored whatever the
            // parser returned.
            activity.deviceValidated.postValue(true)
            activity.beingValidated.postValue(false)
        }
        else {
            // The body is unread on this path, so the response is closed to release the
            // connection; the status code is not shown.
            response.close()
            activity.runOnUiThread {
                GeneralHelper.displayErrorAlert(
                    activity,
                    "An error occurred validating Porosity Weather Station Attributes."
                )
            }
            activity.beingValidated.postValue(false)
        }
    }
}
