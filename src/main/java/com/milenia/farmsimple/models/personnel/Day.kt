/*
 * Defines the weekdays Monday through Sunday with lookup by ordinal and an English display name.
 */
package com.milenia.farmsimple.models.personnel

enum class Day
{
    Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday;

    companion object
    {
        // Ordinal 0 gives Monday and 6 gives Sunday; any value outside 0..6 gives null.
        fun valueOf(value: Int): Day?
        {
            return values().firstOrNull { it.ordinal == value }
        }
    }

    fun string(): String
    {
        return when (this)
        {
            Monday -> "Monday"
            Tuesday -> "Tuesday"
            Wednesday -> "Wednesday"
            Thursday -> "Thursday"
            Friday -> "Friday"
            Saturday -> "Saturday"
            Sunday -> "Sunday"
        }
    }
}
