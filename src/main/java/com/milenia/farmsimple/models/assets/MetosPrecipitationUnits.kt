/*
 * Lists the precipitation units a user can pick, each with a short symbol, and converts an amount
 * into millimetres or inches. The conversions between inches and millimetres go through the shared
 * helper.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.utils.GeneralHelper

// Units of measurements related to Metos Precipitation values
enum class MetosPrecipitationUnits {
    Millimetres,
    Centimetres,
    Metres,
    Inches,
    Feet,
    Yards;

    fun string(): String {
        return when(this) {
            Millimetres -> "mm"
            Centimetres -> "cm"
            Metres -> "m"
            Inches -> "in"
            Feet -> "ft"
            Yards -> "yd"
        }
    }

    /**
     * Converts a precipitation value into millimetres
     */
    fun convertToMillimetres(amount: Double): Double {
        return when(this) {
            Millimetres -> amount
            Centimetres -> amount * 10.0
            Metres -> amount * 1000.0
            Inches -> GeneralHelper.inchesToMillimetres(amount)
            // The factors follow from 1 in = 25.4 mm: 1 ft = 304.8 mm and 1 yd = 914.4 mm, so 2 ft
            // gives 609.6 mm.
            Feet -> amount * 304.8
            Yards -> amount * 914.4
        }
    }

    /**
     * Converts a precipitation value into inches
     */
    fun convertToInches(amount: Double): Double {
        return when(this) {
            Millimetres -> GeneralHelper.millimetresToInches(amount)
            Centimetres -> amount / 2.54
            // Dividing by 0.0254 turns metres into inches, so 0.5 m gives about 19.69 in.
            Metres -> amount / .0254
            Inches -> amount
            Feet -> amount * 12.0
            Yards -> amount * 36.0
        }
    }
}
