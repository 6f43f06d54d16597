/*
 * Defines the three kinds of checklist entry, each with a display label and an icon drawable, and
 * turns the stored integer type back into an entry kind.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

enum class ChecklistItemType {

  /**
   * Entries are stored and parcelled by ordinal, so reordering them changes the meaning of saved
   * values.
   */
  Checkbox,
  NumberEntry,
  TextEntry;

  fun string(): String {
    return when (this) {
      Checkbox -> "Checkbox"
      NumberEntry -> "Number Entry"
      TextEntry -> "Text Entry"
    }
  }

  fun icon(): Int {
    return when (this) {
      Checkbox -> R.drawable.ic_entry_checkbox
      NumberEntry -> R.drawable.ic_entry_number
      TextEntry -> R.drawable.ic_entry_text
    }
  }

  companion object {

    private val map = ChecklistItemType.values()

    fun valueOf(value: Int): ChecklistItemType? = ChecklistItemType.values().find { it.ordinal == value }

    /**
     * Labels follow declaration order, so position 1 holds "Number Entry" and matches ordinal 1.
     */
    fun getStringArray(): Array<String> {
      return Array(map.size) {
        map[it].string()
      }
    }

    /**
     * Indexes the array directly, so an out-of-range type throws, whereas valueOf returns null.
     */
    fun fromInt(type: Int): ChecklistItemType {
      return map[type]
    }
  }
}
