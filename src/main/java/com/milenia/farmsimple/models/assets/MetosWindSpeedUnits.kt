/*
 * Lists wind speed units, each with a short symbol, and converts an amount in the chosen unit to
 * km/h or mph. Conversions between mph and km/h go through the shared helper.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.utils.GeneralHelper

// Units of measurements related to Metos Wind Speed values
enum class MetosWindSpeedUnits {
    MetresSecond,
    KilosHour,
    MilesHour,
    FeetMinute,
    FeetSecond,
    YardsMinute,
    Knots;

    fun string(): String {
        return when(this) {
            MetresSecond -> "m/s"
            KilosHour -> "km/h"
            MilesHour -> "mph"
            FeetMinute -> "ft/min"
            FeetSecond -> "ft/s"
            YardsMinute -> "yd/min"
            Knots -> "kn"
        }
    }

    /**
     * Converts a wind speed value in KPH speed units
     */
    fun convertToKph(amount: Double): Double {
        return when(this) {
            MetresSecond -> amount * 3.6
            KilosHour -> amount
            MilesHour -> GeneralHelper.mphTpKph(amount)
            // These divisors are per km/h: 1 km/h is about 54.68 ft/min or 18.23 yd/min, so 100
            // ft/min gives about 1.83 km/h.
            FeetMinute -> amount / 54.68066
            FeetSecond -> amount * 1.09728
            YardsMinute -> amount / 18.22689
            Knots -> amount * 1.852
        }
    }

    /**
     * Converts a wind speed value in MPH speed units
     */
    fun convertToMph(amount: Double): Double {
        return when(this) {
            MetresSecond -> amount * 2.236936
            KilosHour -> GeneralHelper.kphToMph(amount)
            MilesHour -> amount
            // 1 mph is 88 ft/min or about 29.33 yd/min, so 176 ft/min gives 2 mph.
            FeetMinute -> amount / 88.0
            FeetSecond -> amount * 0.6818182
            YardsMinute -> amount / 29.333333
            Knots -> amount * 1.150779
        }
    }

}
