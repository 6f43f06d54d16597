package com.milenia.farmsimple.paddockActivities.spraylog

import com.milenia.farmsimple.models.assets.WeatherStation
import com.milenia.farmsimple.utils.GeneralHelper.Factory.displayErrorAlert
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The station data is parsed by the fragment, and this class only routes the outcome.
 */
class PorosityWeatherCallback(private val fragment: SprayApplicationFragment, private val ws: WeatherStation): Callback {
    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread{
            displayErrorAlert(fragment.activity, "An error occurred validating Porosity Weather Station.\nNo data returned")
        }
        fragment.stationQueried.postValue(false)
    }

    /**
     * Every response posts true, so the waiting screen is released. Only a successful one is
     * parsed; any other shows the same alert as a failed request.
     */
    override fun onResponse(call: Call, response: Response) {
        if(response.isSuccessful){
            fragment.parsePorosityWeatherStationData(ws, response.body!!.string())
        } else {
            response.close()
            fragment.activity?.runOnUiThread{
                displayErrorAlert(fragment.activity, "An error occurred validating Porosity Weather Station.\nNo data returned")
            }
        }
        fragment.stationQueried.postValue(true)
    }
}
