/*
 * Sixteen compass points listed clockwise from north, so each ordinal times 22.5 is that point's
 * bearing in degrees. fromDeg rounds a bearing to the nearest point through that ordinal order.
 * string gives the upper-case abbreviation and fromString reads it back.
 */
package com.milenia.farmsimple.models.activities

import kotlin.math.floor

enum class WindDirection {
    N,
    Nne,
    Ne,
    Ene,
    E,
    Ese,
    Se,
    Sse,
    S,
    Ssw,
    Sw,
    Wsw,
    W,
    Wnw,
    Nw,
    Nnw;

    fun string(): String {
        return when(this) {
            N -> "N"
            Nne -> "NNE"
            Ne -> "NE"
            Ene -> "ENE"
            E -> "E"
            Ese -> "ESE"
            Se -> "SE"
            Sse -> "SSE"
            S -> "S"
            Ssw -> "SSW"
            Sw -> "SW"
            Wsw -> "WSW"
            W -> "W"
            Wnw -> "WNW"
            Nw -> "NW"
            Nnw -> "NNW"
            else -> "N/A"
        }
    }

    companion object {
        /**
         * values() is cached once, and fromInt indexes it directly, so an index outside 0..15
         * throws instead of falling back.
         */
        private val map = values()
        fun fromInt(type: Int): WindDirection {
            return map[type]
        }

        // 16 compass points, 22.5 degrees each, rounded to the nearest point
        fun fromDeg(deg: Double): WindDirection {
            // Example: 350 degrees gives 350/22.5 = 15.56, plus 0.5 is 16.06, floor 16, and % 16
            // wraps it to 0, which is N.
            return fromInt(floor(0.5 + deg/22.5).toInt() % 16)
        }

        /**
         * Matching is exact and case-sensitive, and any unrecognised text silently becomes N.
         */
        fun fromString(value: String): WindDirection {
            return when(value) {
                "N" -> WindDirection.N
                "NNE" -> WindDirection.Nne
                "NE" -> WindDirection.Ne
                "ENE" -> WindDirection.Ene
                "E" -> WindDirection.E
                "ESE" -> WindDirection.Ese
                "SE" -> WindDirection.Se
                "SSE" -> WindDirection.Sse
                "S" -> WindDirection.S
                "SSW" -> WindDirection.Ssw
                "SW" -> WindDirection.Sw
                "WSW" -> WindDirection.Wsw
                "W" -> WindDirection.W
                "WNW" -> WindDirection.Wnw
                "NW" -> WindDirection.Nw
                "NNW" -> WindDirection.Nnw
                else -> WindDirection.N
            }
        }
    }
}
