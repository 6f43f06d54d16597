package com.milenia.farmsimple.models.activities

/**
 * Orders spray log shifts by startDate, earliest first.
 */
class ShiftsComparator : Comparator<ActivityShiftLog> {
    override fun compare(a: ActivityShiftLog, b: ActivityShiftLog): Int = compareValues(a.startDate, b.startDate)
}
