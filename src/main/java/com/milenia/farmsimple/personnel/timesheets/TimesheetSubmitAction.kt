/*
 * Names each action a timesheet dialog button reports to its listener.
 */
package com.milenia.farmsimple.personnel.timesheets

enum class TimesheetSubmitAction {
    Reset, Submit, Approve, Reject, BoolahGuidelines, ExportPdf
}
