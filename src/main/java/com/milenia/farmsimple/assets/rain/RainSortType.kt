/*
 * Gives two values, RainGauge and RainRecord, for choosing a rain sort type.
 */
package com.milenia.farmsimple.assets.rain

enum class RainSortType {
    RainGauge,
    RainRecord
}
