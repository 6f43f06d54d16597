/*
 * Three-way setting for chemical depots, with a display label and a lookup by ordinal.
 */
package com.milenia.farmsimple.models

enum class ChemicalDepotUsage {
    Enabled,
    Mandatory,
    Disabled;

    fun string(): String {
        return when (this) {
            Enabled -> "Enabled"
            Mandatory -> "Mandatory"
            Disabled -> "Disabled"
        }
    }

    /**
     * Mandatory and Enabled both show depots; only Disabled hides them.
     */
    fun showDepots(): Boolean {
        return when (this) {
            Disabled -> false
            else -> true
        }
    }

    companion object {
        /**
         * Returns null for an int outside 0..2.
         */
        fun valueOf(value: Int) = ChemicalDepotUsage.entries.find { it.ordinal == value }
    }
}
