/*
 * Responds to a station chosen from the list. With a station, it runs the IBM live weather query
 * off the main thread. With none, it hides the progress bar and shows the details view on the UI
 * thread.
 */
package com.milenia.farmsimple.home

import android.os.AsyncTask
import android.view.View
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.IbmWeatherStation

class IbmWeatherStationListener(
    private val activity: CurrentWeatherActivity) : CurrentWeatherActivity.OnListInteractionListener {
    override fun onListInteractionListener(weatherStation: IbmWeatherStation?) {
        if (weatherStation != null) {
            // AsyncTask.execute runs the query on a background thread, because it is network work.
            AsyncTask.execute {
                // execute the live weather query
                this.activity.getIbmStationWeatherConditions(weatherStation)
            }
        } else {
            // no station chosen: hide the progress bar and show the details view
            this.activity.runOnUiThread {
                activity.findViewById<View>(R.id.current_weather_progress_bar).visibility = View.GONE
                activity.findViewById<View>(R.id.current_weather_details_view).visibility = View.VISIBLE
            }
        }
    }
}
