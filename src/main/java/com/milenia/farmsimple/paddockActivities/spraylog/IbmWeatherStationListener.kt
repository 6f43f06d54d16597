/*
 * Passes a station picked from a weather station list to the spray application fragment. A
 * non-null station starts the fragment's weather lookup on a background thread, while null hides
 * the weather progress view on the UI thread.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.os.AsyncTask
import android.view.View
import com.milenia.farmsimple.R
import com.milenia.farmsimple.home.CurrentWeatherActivity
import com.milenia.farmsimple.models.IbmWeatherStation

class IbmWeatherStationListener constructor(
    private val fragment: SprayApplicationFragment
): CurrentWeatherActivity.OnListInteractionListener {

    override fun onListInteractionListener(weatherStation: IbmWeatherStation?) {
        if (weatherStation != null) {
            AsyncTask.execute {
                // Perform the IBM look up
                fragment.getStationWeatherConditions(weatherStation)
            }
        } else {
            // If the fragment has no activity, nothing runs and the progress view stays as it is.
            fragment.activity?.runOnUiThread(java.lang.Runnable {
                val progress = fragment.dialogView.findViewById<View>(R.id.retrieve_weather_progress)
                progress.visibility = View.GONE
            })
        }
    }
}
