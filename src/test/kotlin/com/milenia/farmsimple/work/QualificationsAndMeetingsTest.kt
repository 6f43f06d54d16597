/*
 * Exercises the qualification and toolbox meeting screens: creating, editing and deleting records,
 * the checks that reject a missing name or action, and what survives when a detail screen is
 * recreated. Each test signs in, opens the matching list and presses the add button, then takes
 * the single new record id straight from the stored records, because opening the detail screen
 * already writes one. Edits are asserted against the stored record right after typing and before
 * the screen closes, so each field is expected to save as it is entered. The rotation tests that
 * reopen dialogs build the screen through a Robolectric controller, so that recreate() swaps in a
 * new activity instance.
 */
package com.milenia.farmsimple.work

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.personnel.qualifications.QualificationsDetailActivity
import com.milenia.farmsimple.personnel.toolboxMeetings.ToolboxMeetingsDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QualificationsAndMeetingsTest {
    @Before
    fun setUp() {
        AppUnderTest.reset()
        // This second, unarchived user gives the employee picker and the attendance list someone
        // besides the signed-in user. Its key is what operatorId and the operators map are checked
        // against.
        AppUnderTest.writeSubscriberData("users/-Nuser2", mapOf("firstName" to "Jo", "lastName" to "Hand", "email" to "jo@example.com", "permissions" to 0, "archived" to false))
    }

    /**
     * Only rows with a click listener are matched, so a row showing the same text that cannot be
     * opened is passed over. The press after the left swipe confirms the deletion.
     */
    private fun swipeAway(list: RecyclerView, text: String) {
        AppUnderTest.swipe(list, AppUnderTest.rows(list).first { it.itemView.hasOnClickListeners() && AppUnderTest.texts(it.itemView).any { t -> t.contains(text) } }, ItemTouchHelper.LEFT)
        AppUnderTest.press()
    }

    @Test
    fun aQualificationNeedsANameGetsAnEmployeeAndIconAndIsChangedAndDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToQualifications()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val detail = AppUnderTest.launchNext<QualificationsDetailActivity>(main)
        val id = Ui.records("qualifications").keys.single()
        val root = detail.window.decorView
        // Finishing with an empty name shows a toast rather than saving, and the real name is
        // entered next.
        Ui.typeAndDone(root, R.id.qualification_edit_text, "")
        assertEquals("The qualification name must be specified", ShadowToast.getTextOfLatestToast())
        Ui.typeAndDone(root, R.id.qualification_edit_text, "Chemical handling")
        Ui.typeAndDone(root, R.id.provider_edit_text, "ChemCert")
        Ui.typeAndDone(root, R.id.reference_no_edit_text, "CC-1234")
        AppUnderTest.click(root, R.id.qualification_icon_button)
        Ui.choose(AppUnderTest.latestDialog(), 1) // Chemical
        AppUnderTest.press()
        AppUnderTest.click(root, R.id.employee_text_view)
        // Choosing the employee by display name stores both the user's key and the joined first
        // and last names as operatorId and operatorName.
        Ui.chooseText(AppUnderTest.fragmentDialog(detail), "Jo Hand")
        val saved = Ui.records("qualifications")[id]!!
        assertEquals(listOf("Chemical handling", "ChemCert", "CC-1234", 1L, "-Nuser2", "Jo Hand"),
            listOf(saved["name"], saved["provider"], saved["referenceNo"], saved["type"], saved["operatorId"], saved["operatorName"]))
        detail.finish()
        AppUnderTest.idle()

        val list = main.findViewById<RecyclerView>(R.id.jobList)
        // The row is found by its reference number, which was entered above and is shown in the
        // list.
        AppUnderTest.tapRow(list, "CC-1234")
        val again = AppUnderTest.launchNext<QualificationsDetailActivity>(main)
        Ui.typeAndDone(again.window.decorView, R.id.provider_edit_text, "SMARTtrain")
        // The new provider is checked while the screen is still open, so it must be saved when
        // typing ends.
        assertEquals("SMARTtrain", Ui.records("qualifications")[id]!!["provider"])
        again.finish()
        AppUnderTest.idle()
        swipeAway(list, "CC-1234")
        assertTrue(Ui.records("qualifications").isEmpty())
    }

    @Test
    fun aNewQualificationStaysOneRecordWhenTheScreenIsTurned() {
        val main = AppUnderTest.signIn()
        main.navigateToQualifications()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val detail = AppUnderTest.launchNext<QualificationsDetailActivity>(main)
        // recreate() tears down and restores the screen as a rotation would. The count must stay
        // 1, so the restored screen reuses the record made on first open instead of adding
        // another.
        detail.recreate()
        AppUnderTest.idle()
        assertEquals(1, Ui.records("qualifications").size)
    }

    @Test
    fun aNewMeetingStaysOneRecordWhenTheScreenIsTurned() {
        val main = AppUnderTest.signIn()
        main.navigateToToolboxMeetings()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        AppUnderTest.launchNext<ToolboxMeetingsDetailActivity>(main).recreate()
        AppUnderTest.idle()
        assertEquals(1, Ui.records("toolboxMeetings").size)
    }

    @Test
    fun aMeetingSavedWhileItsListIsCoveredShowsItsSavedTextThere() {
        val main = AppUnderTest.signIn()
        main.navigateToToolboxMeetings()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        // The detail screen is used while the main list lies beneath it. The assertion after the
        // block checks that the list row already shows the typed text, prefixed by "Description:
        // ".
        AppUnderTest.whileCovered<ToolboxMeetingsDetailActivity>(main) { detail ->
            Ui.typeAndDone(detail.window.decorView, R.id.editTextDescription, "Pre-harvest machinery safety")
        }
        assertTrue(AppUnderTest.rowTexts(main.findViewById(R.id.jobList)).any { it.contains("Description: Pre-harvest machinery safety") })
    }

    @Test
    fun aToolboxMeetingRecordsItsFarmAttendeesIssuesAndActionsAndIsDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToToolboxMeetings()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val detail = AppUnderTest.launchNext<ToolboxMeetingsDetailActivity>(main)
        val id = Ui.records("toolboxMeetings").keys.single()
        val root = detail.window.decorView
        Ui.typeAndDone(root, R.id.editTextDescription, "Harvest safety")
        AppUnderTest.click(root, R.id.farm_text_view)
        // The farm is chosen by its shown name. Its id, asserted below, comes from the data
        // AppUnderTest seeds, not from setUp.
        Ui.chooseText(AppUnderTest.fragmentDialog(detail), "Home Farm")
        AppUnderTest.click(root, R.id.attendance_text_view)
        val attendance = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog
        // A view for each attendance row is taken from the adapter and its check box clicked, so
        // every listed person is ticked. The operators map then holds exactly the signed-in user
        // and the setUp user.
        for (i in 0 until attendance.listView.adapter.count)
            attendance.listView.adapter.getView(i, null, attendance.listView).findViewById<View>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = attendance)

        AppUnderTest.click(root, R.id.add_meeting_issue_text_view)
        val issue = AppUnderTest.fragmentDialog(detail)
        // An issue with no name is refused with an error dialog. The extra press closes that error
        // and leaves the issue dialog open for input.
        AppUnderTest.press(dialog = issue)
        assertEquals("Error | The name was not specified | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
        issue.findViewById<EditText>(R.id.name_edit_text).setText("Header front")
        issue.findViewById<EditText>(R.id.description_edit_text).setText("Keep clear when the header lowers")
        AppUnderTest.press(dialog = issue)
        AppUnderTest.click(root, R.id.add_meeting_action_text_view)
        val action = AppUnderTest.fragmentDialog(detail)
        // Filling only the issue field is not enough, because the action dialog also needs its
        // action text.
        action.findViewById<EditText>(R.id.issue_edit_text).setText("Worn guard")
        AppUnderTest.press(dialog = action)
        assertEquals("Error | The action was not specified | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
        action.findViewById<EditText>(R.id.action_edit_text).setText("Replace the auger guard")
        AppUnderTest.press(dialog = action)

        val saved = Ui.records("toolboxMeetings")[id]!!
        assertEquals(listOf("Harvest safety", "-NseedFarm0000000001", "Home Farm"), listOf(saved["description"], saved["farmId"], saved["farmName"]))
        assertEquals(setOf("seedUser0001", "-Nuser2"), (saved["operators"] as Map<*, *>).keys)
        assertEquals("Header front", ((saved["issues"] as Map<*, *>).values.single() as Map<*, *>)["name"])
        assertEquals("Replace the auger guard", ((saved["actions"] as Map<*, *>).values.single() as Map<*, *>)["action"])
        // The new action must appear on the detail screen as well as in the stored record.
        assertTrue(Ui.screen(detail).contains("Replace the auger guard"))
        detail.finish()
        AppUnderTest.idle()
        AppUnderTest.tapRow(main.findViewById(R.id.jobList), "Harvest safety")
        val again = AppUnderTest.launchNext<ToolboxMeetingsDetailActivity>(main)
        Ui.typeAndDone(again.window.decorView, R.id.editTextDescription, "Harvest and header safety")
        assertEquals("Harvest and header safety", Ui.records("toolboxMeetings")[id]!!["description"])
        again.finish()
        AppUnderTest.idle()
        swipeAway(main.findViewById(R.id.jobList), "Harvest and header safety")
        assertTrue(Ui.records("toolboxMeetings").isEmpty())
    }

    @Test
    fun anActionOrIssueBeingWrittenWhenTheScreenIsTurnedIsStillSaved() {
        val main = AppUnderTest.signIn()
        main.navigateToToolboxMeetings()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        // Building from the intent the main screen started gives a controller. Its recreate()
        // replaces screen.get() with a new activity, so every later lookup calls get() again.
        val screen = Robolectric.buildActivity(ToolboxMeetingsDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        AppUnderTest.idle()
        val id = Ui.records("toolboxMeetings").keys.single()
        AppUnderTest.click(screen.get().window.decorView, R.id.add_meeting_action_text_view)
        val action = AppUnderTest.fragmentDialog(screen.get())
        action.findViewById<EditText>(R.id.issue_edit_text).setText("Worn guard")
        action.findViewById<EditText>(R.id.action_edit_text).setText("Replace the auger guard")
        // The action dialog is open with unsaved text when the screen is recreated. The dialog
        // found afterwards must be a restored one still holding the typed action, and pressing it
        // saves the action to the same record.
        screen.recreate()
        AppUnderTest.idle()
        val again = AppUnderTest.fragmentDialog(screen.get())
        assertEquals("Replace the auger guard", again.findViewById<EditText>(R.id.action_edit_text).text.toString())
        AppUnderTest.press(dialog = again)
        assertEquals("Replace the auger guard", ((Ui.records("toolboxMeetings")[id]!!["actions"] as Map<*, *>).values.single() as Map<*, *>)["action"])
        assertTrue(Ui.screen(screen.get()).contains("Replace the auger guard"))
        AppUnderTest.click(screen.get().window.decorView, R.id.add_meeting_issue_text_view)
        val issue = AppUnderTest.fragmentDialog(screen.get())
        issue.findViewById<EditText>(R.id.name_edit_text).setText("Header front")
        issue.findViewById<EditText>(R.id.description_edit_text).setText("Keep clear when the header lowers")
        // This repeats the check for an issue dialog, after one action is already saved.
        screen.recreate()
        AppUnderTest.idle()
        val issueAgain = AppUnderTest.fragmentDialog(screen.get())
        assertEquals("Header front", issueAgain.findViewById<EditText>(R.id.name_edit_text).text.toString())
        AppUnderTest.press(dialog = issueAgain)
        assertEquals("Header front", ((Ui.records("toolboxMeetings")[id]!!["issues"] as Map<*, *>).values.single() as Map<*, *>)["name"])
        assertTrue(Ui.screen(screen.get()).contains("Header front"))
    }

    @Test
    fun theFarmAndConductorPickersCloseWhenTheScreenIsTurned() {
        val main = AppUnderTest.signIn()
        main.navigateToToolboxMeetings()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val screen = Robolectric.buildActivity(ToolboxMeetingsDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        AppUnderTest.idle()
        // Both the farm picker and the conductor picker appear as a fragment tagged "dialog". Each
        // is opened, its tag confirmed present, and then the screen is recreated.
        for (picker in listOf(R.id.farm_text_view, R.id.creator_text_view)) {
            AppUnderTest.click(screen.get().window.decorView, picker)
            assertNotNull(screen.get().supportFragmentManager.findFragmentByTag("dialog"))
            screen.recreate()
            AppUnderTest.idle()
            // Turned, the picker could no longer hand its choice back: it closes
            assertNull(screen.get().supportFragmentManager.findFragmentByTag("dialog"))
        }
    }
}
