/*
 * Orders shift logs by start date, earliest first; compareValues sorts a null date before any
 * other.
 */
package com.milenia.farmsimple.models.activities

class ShiftLogStartDateComparator: Comparator<ActivityShiftLog> {
    override fun compare(a: ActivityShiftLog, b: ActivityShiftLog): Int =
        compareValues(a.startDate, b.startDate)
}
