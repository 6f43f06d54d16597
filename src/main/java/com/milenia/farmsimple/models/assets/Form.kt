/*
 * Enumerates four forms and converts between them, their ordinal positions and display labels.
 */
package com.milenia.farmsimple.models.assets

enum class Form {

    Granular,
    Powder,
    Liquid,
    Gas;

    companion object {
        private val map = Form.values()
        fun valueOf(value: Int): Form? = map.firstOrNull { it.ordinal == value }
        /**
         * Unlike valueOf, which returns null for an out-of-range number, fromInt indexes directly
         * and throws.
         */
        fun fromInt(type: Int) = map[type]
        fun getStringArray(): Array<String> {
            val list = mutableListOf<String>()
            for (i in map) {
                list.add(i.string())
            }
            return list.toTypedArray()
        }
    }

    fun string(): String {
        return when (this) {
            Form.Granular -> "Granular"
            Form.Powder   -> "Powder"
            Form.Liquid   -> "Liquid"
            Form.Gas      -> "Gas"
        }
    }
}
