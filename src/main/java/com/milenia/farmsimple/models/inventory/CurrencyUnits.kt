/*
 * Lists the supported currencies; each gives a symbol, singular and plural names, and a Locale for
 * its region.
 */
package com.milenia.farmsimple.models.inventory

import java.util.Locale

enum class CurrencyUnits {
    Dollar, Euro, Pound;

    companion object {
        private val map = CurrencyUnits.values()
        fun fromInt(unit: Int) = map[unit]
    }

    fun short_() : String {
        when (this) {
            Dollar -> return "$"
            Euro -> return "€"
            Pound -> return "£"
        }
    }

    fun string() : String {
        when (this) {
            Dollar -> return "Dollar"
            Euro -> return "Euro"
            Pound -> return "Pound"
        }
    }

    fun strings() : String {
        when (this) {
            Dollar -> return "Dollars"
            Euro -> return "Euros"
            Pound -> return "Pounds"
        }
    }

    fun locale() : Locale {
        when (this) {
            Dollar -> return Locale.US
            // Euro maps to Locale.GERMANY, so formatting through it uses German separators, e.g.
            // 1.234,56 rather than 1,234.56.
            Euro -> return Locale.GERMANY
            Pound -> return Locale.UK
        }
    }
}
