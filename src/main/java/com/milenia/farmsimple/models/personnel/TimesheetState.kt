/*
 * Holds one week's identity (year, week number and start date) together with its approval status.
 */
package com.milenia.farmsimple.models.personnel

import java.util.Date

class TimesheetState {
    var year: Int = 0
    var weekOfYear: Int = 0
    var startOfWeekDate: Date = Date()
    var status: TimesheetStatus = TimesheetStatus.NotSubmitted
}
