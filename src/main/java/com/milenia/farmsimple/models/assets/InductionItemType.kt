/*
 * Enumerates six item kinds, each with a display label and a drawable icon, and converts between a
 * kind and its ordinal number or the list of all labels.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

enum class InductionItemType {
    Checkbox,
    NumberEntry,
    TextEntry,
    DateEntry,
    TextView,
    TextHeading;

    companion object {

        private val map = values()

        /**
         * Indexes the ordinal array directly, so a number outside 0..5 throws instead of returning
         * null as valueOf below does.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): InductionItemType? {
            for (myCase in values()) {
                if (myCase.ordinal == value) {
                    return myCase
                }
            }
            return null
        }

        fun getStringArray(): Array<String> {
            // Labels come out in ordinal order, so a label's position in this array is also the
            // number fromInt accepts.
            return Array(map.size) { map[it].string() }
        }

    }

    fun string(): String {
        return when (this) {
            Checkbox -> "Checkbox"
            NumberEntry -> "Number Entry"
            TextEntry -> "Text Entry"
            DateEntry -> "Date Entry"
            TextView -> "Text"
            TextHeading -> "Heading"

        }
    }

    fun icon(): Int {
        return when (this) {
            Checkbox -> R.drawable.ic_entry_checkbox
            NumberEntry -> R.drawable.ic_entry_number
            TextEntry -> R.drawable.ic_entry_text
            DateEntry -> R.drawable.ic_entry_date
            TextView -> R.drawable.ic_text_view
            TextHeading -> R.drawable.ic_text_heading

        }
    }

}
