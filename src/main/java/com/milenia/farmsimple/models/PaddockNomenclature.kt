/*
 * Sets whether land areas are called paddocks or fields, giving singular and plural labels.
 */
package com.milenia.farmsimple.models

enum class PaddockNomenclature {
    Paddock,
    Field;

    fun string(): String {
        return when (this) {
            Paddock -> "Paddock"
            Field -> "Field"
        }
    }

    fun strings(): String {
        return when (this) {
            Paddock -> "Paddocks"
            Field -> "Fields"
        }
    }

    companion object {
        private val map = PaddockNomenclature.entries.toTypedArray()
        /**
         * fromInt(1) gives Field; any index past 1 throws, while valueOf returns null.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = PaddockNomenclature.entries.find { it.ordinal == value }
    }
}
