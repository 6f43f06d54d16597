/*
 * Handles the user's pick from a weather station list on the activity conditions screen.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.os.AsyncTask
import android.view.View

import com.milenia.farmsimple.R
import com.milenia.farmsimple.home.CurrentWeatherActivity
import com.milenia.farmsimple.models.IbmWeatherStation

class StationListInteractionListener(private val fragment: ActivityConditionsFragment):
    CurrentWeatherActivity.OnListInteractionListener {
    override fun onListInteractionListener(weatherStation: IbmWeatherStation?) {
        // A chosen station's conditions are fetched on a background thread; null means nothing was
        // picked, so the progress indicator is hidden on the UI thread.
        if (weatherStation != null) {
            AsyncTask.execute{
                fragment.getStationWeatherConditions(weatherStation)
            }
        } else {
            fragment.activity!!.runOnUiThread {
                fragment.dialogView!!.findViewById<View>(R.id.retrieve_weather_progress).visibility = View.GONE
            }
        }
    }
}
