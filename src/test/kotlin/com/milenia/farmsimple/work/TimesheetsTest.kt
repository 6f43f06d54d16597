/*
 * Covers the weekly timesheet screen: entering and deleting workdays, taking leave, submitting the
 * week to payroll, and weeks kept in the older per-day field format under timesheetDetails. The
 * helpers open the timesheet list and wait for its eight rows: the days at positions 0 to 6,
 * starting on Monday, followed by the week total at position 7. Newer workdays are read from
 * newTimesheets under the signed-in user's key, and their start and end times are numbers whose
 * difference is in seconds. Each test asserts both the stored record and the text the list rows
 * show afterwards.
 */
package com.milenia.farmsimple.work

import android.content.res.Resources
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TimePicker
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.functions.FirebaseFunctions
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.personnel.timesheets.LeaveDetailActivity
import com.milenia.farmsimple.personnel.timesheets.NewLeaveDetailActivity
import com.milenia.farmsimple.personnel.timesheets.NewWorkdayDetailActivity
import com.milenia.farmsimple.personnel.timesheets.WorkdayDetailActivity
import com.milenia.farmsimple.utils.GeneralHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TimesheetsTest {
    @Before
    fun setUp() {
        AppUnderTest.reset()
        // The submission test expects this payroll address as the recipient, and the entry
        // dialog's work type picker offers this work type by name.
        AppUnderTest.writeSubscriberData("general/payrollEmail", "payroll@example.com")
        AppUnderTest.writeSubscriberData("workTypes/-Nwt1", mapOf("name" to "Fencing", "code" to "F1", "category" to "Maintenance"))
    }

    private fun timesheets(): Pair<MainActivity, RecyclerView> {
        val main = AppUnderTest.signIn()
        main.navigateToTimesheets()
        AppUnderTest.idle()
        return main to days(main)
    }

    /**
     * Each call waits afresh, so callers use days(main) after a save to get redrawn rows. It needs
     * the list's parent to be visible and more than seven rows, which covers the days plus the
     * total.
     */
    private fun days(main: MainActivity): RecyclerView {
        val list = main.findViewById<RecyclerView>(R.id.timesheetDaysList)
        AppUnderTest.waitFor("the week's days") { (list.parent as View).visibility == View.VISIBLE && AppUnderTest.rows(list).size > 7 }
        return list
    }

    /**
     * Returns every text shown in one row. For a day row the first is the day label and the rest
     * are the hours, which is why callers often drop(1).
     */
    private fun row(list: RecyclerView, index: Int) = AppUnderTest.texts(AppUnderTest.rows(list)[index].itemView)

    /**
     * Holds all newer-format workdays for the seeded user, keyed by workday id.
     */
    private fun workdays() = Ui.records("newTimesheets/seedUser0001")

    @Test
    fun aWorkdayIsEnteredPastTheSubscriptionCheckWithAWorkTypeAndFarmAndIsReset() {
        val (main, list) = timesheets()
        AppUnderTest.rows(list)[0].itemView.performClick()
        var day = AppUnderTest.launchNext<NewWorkdayDetailActivity>(main)
        assertFalse(day.findViewById<View>(R.id.fab).isEnabled) // timesheets need a valid subscription
        day.finish()

        // Once a valid subscription is written, the same day row opens a screen whose add button
        // works.
        AppUnderTest.writeValidSubscription()
        AppUnderTest.idle()
        AppUnderTest.rows(list)[0].itemView.performClick()
        day = AppUnderTest.launchNext(main)
        AppUnderTest.click(day.window.decorView, R.id.fab)
        val entry = AppUnderTest.fragmentDialog(day)
        // The saved span below is 8 hours with an end of 15, which puts the default start at 7. An
        // end hour of 6 is earlier than that, so saving is refused with the warning.
        entry.findViewById<TimePicker>(R.id.end_time_picker).hour = 6
        AppUnderTest.press(dialog = entry)
        assertEquals("Warning | The end time must be after the start time | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
        entry.findViewById<TimePicker>(R.id.end_time_picker).hour = 15
        AppUnderTest.click(entry.window!!.decorView, R.id.work_type_text_view)
        Ui.chooseText(AppUnderTest.fragmentDialog(day), "Fencing")
        AppUnderTest.click(entry.window!!.decorView, R.id.farms_text_view)
        val farms = AppUnderTest.fragmentDialog(day) as android.app.AlertDialog
        // Only the first farm is ticked, so assignedFarms holds just that farm's id mapped to
        // true.
        farms.listView.adapter.getView(0, null, farms.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = farms)
        AppUnderTest.press(dialog = entry)
        // Calling doneAction with the done menu item saves the day. The idle lets the write finish
        // before the records are read.
        day.doneAction(RoboMenuItem(R.id.feature_done))
        AppUnderTest.idle()

        val (id, saved) = workdays().entries.single()
        val work = (saved["entries"] as Map<*, *>).values.single() as Map<*, *>
        // End minus start is 15:00 less 07:00, which is 8 h or 28800 s.
        assertEquals(8.0 * 3600, (work["endTime"] as Number).toDouble() - (work["startTime"] as Number).toDouble(), 0.0)
        assertEquals("Fencing", work["workTypeName"])
        assertEquals(mapOf("-NseedFarm0000000001" to true), work["assignedFarms"])
        // Row 0 shows the day's 8 hours, and the total row at 7 shows 8 because no other day has
        // hours.
        assertEquals(listOf("8 hrs"), row(days(main), 0).drop(1))
        assertEquals(listOf("8"), row(list, 7))

        AppUnderTest.swipe(list, AppUnderTest.rows(list)[0], ItemTouchHelper.LEFT)
        AppUnderTest.press()
        assertTrue(workdays()[id] == null)
        // After deletion the day shows "- - hrs" in place of a number.
        assertEquals(listOf("- - hrs"), row(days(main), 0).drop(1))
    }

    @Test
    fun aWorkEntryIsTakenInQuarterHoursFromTheMinuteSpinners() {
        AppUnderTest.writeValidSubscription()
        val (main, list) = timesheets()
        AppUnderTest.rows(list)[0].itemView.performClick()
        val day = AppUnderTest.launchNext<NewWorkdayDetailActivity>(main)
        AppUnderTest.click(day.window.decorView, R.id.fab)
        val entry = AppUnderTest.fragmentDialog(day)
        // 06:30 to 12:30, picking "30" on each minute spinner the screen narrows to quarter hours
        for ((id, hour) in listOf(R.id.start_time_picker to 6, R.id.end_time_picker to 12)) {
            val picker = entry.findViewById<TimePicker>(id).apply { this.hour = hour }
            // The minute spinner is the platform's own NumberPicker, found by its "minute" id name
            // because it has no app id.
            val minutes = picker.findViewById<NumberPicker>(Resources.getSystem().getIdentifier("minute", "id", "android"))
            assertEquals(listOf("00", "15", "30", "45"), minutes.displayedValues.toList())
            minutes.value = minutes.displayedValues.indexOf("30")
        }
        AppUnderTest.press(dialog = entry)
        val notes = day.findViewById<EditText>(R.id.workday_notes)
        notes.requestFocus()
        notes.setText("Fencing the north side")
        notes.clearFocus()
        notes.requestFocus() // tapped again: the typed notes stay
        day.doneAction(RoboMenuItem(R.id.feature_done))
        AppUnderTest.idle()

        assertEquals("Fencing the north side", workdays().values.single()["description"])
        val work = (workdays().values.single()["entries"] as Map<*, *>).values.single() as Map<*, *>
        // Both ends moved by the same 30 minutes, so the span stays 12 − 6 = 6 h, which is 21600
        // s.
        assertEquals(6.0 * 3600, (work["endTime"] as Number).toDouble() - (work["startTime"] as Number).toDouble(), 0.0)
        assertEquals(listOf("6 hrs"), row(days(main), 0).drop(1))
        assertEquals(listOf("6"), row(list, 7))
    }

    @Test
    fun leaveIsTakenAndTheSubmittedTimesheetGoesToPayroll() {
        AppUnderTest.writeValidSubscription()
        val (main, list) = timesheets()
        // A right swipe on a day row opens a new leave screen for that day, here index 1, the
        // Tuesday.
        AppUnderTest.swipe(list, AppUnderTest.rows(list)[1], ItemTouchHelper.RIGHT)
        val leave = AppUnderTest.launchNext<NewLeaveDetailActivity>(main)
        leave.findViewById<NumberPicker>(R.id.leave_hour_picker).value = 8
        leave.findViewById<NumberPicker>(R.id.leave_minutes_picker).value = 0
        // Leave type position 2 is saved as leaveType 2 and reaches the payroll message as Annual
        // Leave.
        leave.findViewById<Spinner>(R.id.leave_type_spinner).setSelection(2)
        AppUnderTest.idle()
        val notes = leave.findViewById<EditText>(R.id.leave_notes)
        notes.requestFocus()
        notes.setText("School holidays")
        notes.clearFocus()
        notes.requestFocus()
        leave.doneAction(RoboMenuItem(R.id.feature_done))
        AppUnderTest.idle()
        val saved = workdays().values.single()
        assertEquals("School holidays", saved["description"])
        assertEquals(true, saved["isLeave"])
        assertEquals(2L, ((saved["entries"] as Map<*, *>).values.single() as Map<*, *>)["leaveType"])
        // The first argument is only the failure message, showing the row as redrawn. The check
        // needs the "(leave)" label and 8 hrs.
        assertTrue(row(days(main), 1).toString(), row(list, 1)[0].endsWith("(leave)") && row(list, 1)[1] == "8 hrs")

        Ui.frames()
        // Submit is reached through the toolbar menu, followed by the submit button in the dialog
        // it opens.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.feature_submit, 0)
        AppUnderTest.idle()
        AppUnderTest.click(AppUnderTest.fragmentDialog(main).window!!.decorView, R.id.submit_button)
        // The message is sent asynchronously, so the test polls until one is recorded.
        AppUnderTest.waitFor("the payroll message") { FirebaseFunctions.sentMessages().isNotEmpty() }
        val message = FirebaseFunctions.sentMessages().single()
        assertEquals("payroll@example.com", message["to"])
        assertTrue(message["email_subject"].toString().startsWith("Timesheet submission Sam Farmer for "))
        assertTrue(message["email_message"].toString(), message["email_message"].toString().contains("Total Leave Hours: 8<br />") &&
            message["email_message"].toString().contains(": Annual Leave, 8<br />"))
        // Submitting also marks the workday record with status 1.
        assertEquals(1L, workdays().values.single()["status"]) // Submitted
    }

    @Test
    fun aWeekKeptInTheOlderTimesheetFormatTakesAWorkdayAndLeave() {
        AppUnderTest.writeValidSubscription()
        // The week path is keyed by the ISO year and then the week of year from the same ISO
        // calendar, so the seeded week is the current one.
        val cal = GeneralHelper.calendarIso8601.apply { time = Date() }
        val week = "timesheetDetails/seedUser0001/${GeneralHelper.getYearIso8601(cal)}/${cal[Calendar.WEEK_OF_YEAR]}"
        // Seeding a day field keeps this week in the older format, as shown by the screens opened
        // below being WorkdayDetailActivity and LeaveDetailActivity.
        AppUnderTest.writeSubscriberData(week, mapOf("day1Description" to "Seeding"))
        val (main, list) = timesheets()
        AppUnderTest.rows(list)[2].itemView.performClick()
        val day = AppUnderTest.launchNext<WorkdayDetailActivity>(main)
        day.findViewById<TimePicker>(R.id.start_time_picker).hour = 6
        day.findViewById<TimePicker>(R.id.end_time_picker).hour = 14
        // With no breaks, the row shows the full 8 hours between 06:00 and 14:00.
        day.findViewById<CheckBox>(R.id.no_breaks).isChecked = true
        day.doneAction(RoboMenuItem(R.id.feature_done))
        AppUnderTest.idle()
        // Older weeks are stored as one map per week: the path before the last slash is the year
        // node, and the week number is the key within it.
        val saved = Ui.records(week.substringBeforeLast('/'))[week.substringAfterLast('/')]!!
        // Row index 2 is the third day, so its fields carry the day3 prefix, and 14:00 − 06:00
        // gives 28800 s.
        assertEquals(8.0 * 3600, (saved["day3EndTime"] as Number).toDouble() - (saved["day3StartTime"] as Number).toDouble(), 0.0)
        assertEquals(listOf("8 hrs"), row(days(main), 2).drop(1))

        AppUnderTest.swipe(list, AppUnderTest.rows(list)[3], ItemTouchHelper.RIGHT)
        val leave = AppUnderTest.launchNext<LeaveDetailActivity>(main)
        leave.findViewById<NumberPicker>(R.id.leave_hour_picker).value = 4
        leave.findViewById<NumberPicker>(R.id.leave_minutes_picker).value = 0
        leave.doneAction(RoboMenuItem(R.id.feature_done))
        AppUnderTest.idle()
        // Row 3 is Thursday. After the leave, its label keeps the part before the first space and
        // gains "(leave)", and the total becomes 8 + 4 = 12.
        assertEquals(listOf(row(list, 3)[0].substringBefore(" ") + " Thursday (leave)", "4 hrs"), row(days(main), 3))
        assertEquals(listOf("12"), row(list, 7))
    }

    @Test
    fun notesTypedOnAnOlderFormatWorkdayStayWhenTheFieldIsTappedAgain() {
        AppUnderTest.writeValidSubscription()
        val cal = GeneralHelper.calendarIso8601.apply { time = Date() }
        val week = "timesheetDetails/seedUser0001/${GeneralHelper.getYearIso8601(cal)}/${cal[Calendar.WEEK_OF_YEAR]}"
        AppUnderTest.writeSubscriberData(week, mapOf("day1Description" to "Seeding"))
        val (main, list) = timesheets()
        AppUnderTest.rows(list)[2].itemView.performClick()
        val day = AppUnderTest.launchNext<WorkdayDetailActivity>(main)
        day.findViewById<TimePicker>(R.id.start_time_picker).hour = 6
        day.findViewById<TimePicker>(R.id.end_time_picker).hour = 14
        val notes = day.findViewById<EditText>(R.id.workday_notes)
        notes.requestFocus()
        notes.setText("Fencing the north side")
        notes.clearFocus()
        // Focus returns to the notes before saving, and the saved day3Description must still hold
        // the typed text.
        notes.requestFocus()
        day.doneAction(RoboMenuItem(R.id.feature_done))
        AppUnderTest.idle()
        val saved = Ui.records(week.substringBeforeLast('/'))[week.substringAfterLast('/')]!!
        assertEquals("Fencing the north side", saved["day3Description"])
    }

    @Test
    fun aTwelveHourLeaveKeptInTheOlderTimesheetFormatCountsTwelveHours() {
        AppUnderTest.writeValidSubscription()
        val cal = GeneralHelper.calendarIso8601.apply { time = Date() }
        val week = "timesheetDetails/seedUser0001/${GeneralHelper.getYearIso8601(cal)}/${cal[Calendar.WEEK_OF_YEAR]}"
        // Row 3 must read back the seeded day4 values: 12 × 3600 = 43200 s shows as 12 hrs, and
        // the week total is 12 because no other day has hours.
        AppUnderTest.writeSubscriberData(week, mapOf("day4Breaks" to 12 * 3600L, "day4Timezone" to -1))
        val (_, list) = timesheets()
        assertEquals("12 hrs", row(list, 3)[1])
        assertEquals(listOf("12"), row(list, 7))
    }
}
