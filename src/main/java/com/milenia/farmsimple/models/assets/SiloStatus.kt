/*
 * Enumerates the states a silo can be in, each with a display label.
 */
package com.milenia.farmsimple.models.assets

enum class SiloStatus {
    Normal,
    Seed,
    Treated,
    TreatedSeed,
    Contaminated,
    Archived;

    fun string(): String {
        return when (this) {
            Normal -> "Normal"
            Seed -> "Seed"
            Treated -> "Treated"
            TreatedSeed -> "Treated Seed"
            Contaminated -> "Contaminated"
            Archived -> "Archived"
        }
    }

    companion object {
        /**
         * Looks up a status by position, so 3 gives TreatedSeed and any number outside 0 to 5
         * gives null.
         */
        fun valueOf(value: Int): SiloStatus? {
            return enumValues<SiloStatus>().firstOrNull { it.ordinal == value }
        }
    }
}
