/*
 * Lists four soil test sources with display names, and the last two both show "Unknown".
 */
package com.milenia.farmsimple.models.activities

enum class SoilTestSource {
    FarmSimple {
        override fun string(): String {
            return "FarmSimple"
        }
    },
    FarmLab {
        override fun string(): String {
            return "FarmLab"
        }
    },
    Rfu1 {
        override fun string(): String {
            return "Unknown"
        }
    },
    Rfu2 {
        override fun string(): String {
            return "Unknown"
        }
    };

    companion object {
        private val map = SoilTestSource.values()
        /**
         * Throws for an ordinal outside 0 to 3.
         */
        fun fromInt(type: Int) = map[type]

        /**
         * Same lookup as fromInt, but returns null instead of throwing when no ordinal matches,
         * e.g. for 4.
         */
        fun valueOf(value: Int): SoilTestSource? {
            for (e in values()) {
                if (e.ordinal == value) { return e }
            }
            return null
        }
    }

    abstract fun string(): String
}
