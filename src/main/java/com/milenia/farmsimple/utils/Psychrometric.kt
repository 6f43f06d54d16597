package com.milenia.farmsimple.utils

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.round
import kotlin.math.sign

class Psychrometric {
    companion object {
        /**
         * Calculates the delta T (dry bulb minus wet bulb) to the nearest tenth, in degrees celsius
         */
        fun calcDeltaT(temp: Double, rh: Double, pressureMb: Double) : Double {
            // Rounds to tenths. For example, a 3.46 difference becomes round(34.6) = 35, giving
            // 3.5; exact halves round to even.
            return round((temp - calcWetBulbTemp(temp, rh, pressureMb)) * 10)/10
        }

        private fun calcWetBulbTemp(temp: Double, rh: Double, pressureMb: Double) : Double {
            // e here is the actual vapor pressure of the atmosphere, we are going to calculate what temperature
            // would have that vapor pressure at saturation.
            val e = 6.112 * exp((17.67 * temp)/(temp + 243.5)) * (rh/100)
            var wetBulbTemp = 0.0

            // start with increments of 10 degrees.
            var sign: Int
            // Starting at 1 means a negative first residual immediately cuts the step from 10 to
            // 1.
            var previousSign: Int = 1
            var increment: Double = 10.0
            var ans = 1.0

            // Iterate until the vapor pressure difference is within 0.005.
            while (abs(ans) > .005) {
                // Residual in mb: actual vapour pressure minus (saturation pressure at the guess
                // minus the psychrometer term).
                ans = e - (6.112 * exp((17.67 * wetBulbTemp)/(wetBulbTemp + 243.5)) - (temp - wetBulbTemp) * pressureMb * .00066 * (1 + .00115 * wetBulbTemp))
                // A residual of exactly zero has no sign to step by, so the guess is already the
                // answer.
                if (ans == 0.0) break
                if (ans < 0) {
                    sign = -1
                    if (previousSign != -1) {
                        // Each reversal of direction shrinks the step tenfold (10, 1, 0.1, ...),
                        // narrowing in on the root.
                        increment /= 10
                    }
                } else {
                    sign = 1
                    if (previousSign != 1) {
                        increment /= 10
                    }
                }
                // Step in the direction of the difference; the step shrinks each time the direction changes.
                wetBulbTemp += sign * increment
                previousSign = ans.sign.toInt()
            }
            return wetBulbTemp
        }

        fun inHgToMb(inHg: Double) : Double {
            // For example, 29.92 inHg × 33.86389 ≈ 1013.2 mb.
            return inHg * 33.86389
        }
    }
}
