/*
 * Classifies a delta T reading into three spraying condition levels and maps each level to a
 * display label and a colour resource.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.R

enum class SprayConditions {
    Ideal,
    Marginal,
    Unsuitable;

    companion object {
        private val map = enumValues<SprayConditions>()
        /**
         * Indexes by ordinal, so 0 gives Ideal and a code outside 0–2 throws.
         */
        fun fromInt(type: Int) = map[type]

        /**
         * Checks above 10 first, then below 2 or above 8. So 2 through 8 inclusive is Ideal, 9 and
         * exactly 10 are Marginal, and 10.1 is Unsuitable.
         */
        fun getConditions(deltaT: Double) : SprayConditions {
            if (deltaT > 10) {
                return Unsuitable
            }

            return if (deltaT < 2 || deltaT > 8) {
                Marginal
            } else {
                Ideal
            }
        }
    }

    fun string() : String {
        return when (this) {
            Ideal -> "Ideal"
            Marginal -> "Marginal"
            Unsuitable -> "Unsuitable"
        }
    }

    fun colour() : Int {
        return when (this) {
            Ideal -> R.color.deltaT_ideal
            Marginal -> R.color.deltaT_marginal
            Unsuitable -> R.color.deltaT_unsuitable
        }
    }
}
