/*
 * Drives the inductions feature. setUp seeds one template with a single item and one contractor.
 * Each test signs in, opens the inductions list and creates an induction through addInduction,
 * which goes from the FAB dialog through an operator picker and a template picker. open reopens
 * the only induction by its template name, and send marks it sent through a confirmation. Results
 * are read from the stored induction records and from FirebaseFunctions.sentMessages(). A
 * contractor's induction produces a message; the signed-in operator's does not.
 */
package com.milenia.farmsimple.work

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.functions.FirebaseFunctions
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.personnel.inductions.InductionDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InductionsTest {
    @Before
    fun setUp() {
        AppUnderTest.reset()
        // The template's single item -Nii1 (type 0) is copied into each new induction, and later
        // tests tick it.
        AppUnderTest.writeSubscriberData("inductionTemplates/-Nit1", mapOf("name" to "Farm safety", "items" to mapOf(
            "-Nii1" to mapOf("description" to "Read the safety plan", "index" to 0, "type" to 0))))
        AppUnderTest.writeSubscriberData("contractors/-Ncon1", mapOf("firstName" to "Alex", "lastName" to "Spark", "company" to "Sparks Electrical", "email" to "alex@sparks.example"))
    }

    /** Adds an induction from the FAB for the operator shown as [operator] of the given type. */
    private fun addInduction(main: MainActivity, operatorType: Int, operator: String) {
        // The operator dialog opens over the add dialog. Both are kept so the add dialog can still
        // be filled in and confirmed after the operator dialog closes.
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val add = AppUnderTest.fragmentDialog(main)
        AppUnderTest.click(add.window!!.decorView, R.id.induction_operator_text_view)
        val operators = AppUnderTest.fragmentDialog(main)
        // The spinner position selects the operator list: these tests use 1 for contractors and 0
        // for the signed-in user's list.
        operators.findViewById<Spinner>(R.id.operator_type_spinner).setSelection(operatorType)
        // idle lets the list reload for the chosen type before the operator's row is tapped.
        AppUnderTest.idle()
        AppUnderTest.tapRow(operators.findViewById(R.id.operator_selection_list), operator)
        AppUnderTest.press(dialog = operators)
        AppUnderTest.click(add.window!!.decorView, R.id.induction_template_text_view)
        Ui.chooseText(AppUnderTest.fragmentDialog(main), "Farm safety")
        AppUnderTest.press(dialog = add)
    }

    /** Opens the only induction; listed under its operator, a row shows the template's name. */
    private fun open(main: MainActivity): InductionDetailActivity {
        AppUnderTest.tapRow(main.findViewById(R.id.jobList), "Farm safety")
        return AppUnderTest.launchNext(main)
    }

    private fun send(detail: InductionDetailActivity) {
        // Tapping the sent date asks for confirmation, and press() accepts it. This sets sentDate,
        // and for a contractor it sends the message.
        AppUnderTest.click(detail.window.decorView, R.id.sent_date_text_view)
        AppUnderTest.press()
    }

    @Test
    fun aContractorsInductionIsSentToThemAndDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToInductions()
        AppUnderTest.idle()
        addInduction(main, 1, "Alex Spark")
        val (id, saved) = Ui.records("inductions").entries.single()
        // operatorType 1 together with the contractor's key -Ncon1 shows the contractor list was
        // used. The template's name and items are copied into the record.
        assertEquals(listOf(1L, "-Ncon1", "Farm safety"), listOf(saved["operatorType"], saved["operatorId"], saved["templateName"]))
        assertEquals("Read the safety plan", ((saved["items"] as Map<*, *>)["-Nii1"] as Map<*, *>)["description"])

        val detail = open(main)
        send(detail)
        // The message goes out asynchronously, so the test waits for it before checking that the
        // recipient is the contractor's email.
        AppUnderTest.waitFor("the induction message") { FirebaseFunctions.sentMessages().isNotEmpty() }
        assertEquals("alex@sparks.example", FirebaseFunctions.sentMessages().single()["to"])
        assertTrue((Ui.records("inductions")[id]!!["sentDate"] as Number).toDouble() > 0)
        detail.finish()
        AppUnderTest.idle()

        val list = main.findViewById<RecyclerView>(R.id.jobList)
        // A left swipe on the row, followed by confirming, removes the record, leaving no
        // inductions.
        AppUnderTest.swipe(list, AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).contains("Farm safety") }, ItemTouchHelper.LEFT)
        AppUnderTest.press()
        assertTrue(Ui.records("inductions").isEmpty())
    }

    @Test
    fun anOperatorTicksTheirSentInductionAndSignsItOff() {
        val main = AppUnderTest.signIn()
        main.navigateToInductions()
        AppUnderTest.idle()
        addInduction(main, 0, "Sam Farmer")
        val id = Ui.records("inductions").keys.single()
        // The induction is sent in one visit and closed. Reopening it gives the operator the sent
        // induction to tick.
        open(main).apply { send(this) }.finish()
        AppUnderTest.idle()

        val detail = open(main)
        AppUnderTest.rows(detail.findViewById(R.id.induction_item_list)).single().itemView.findViewById<CheckBox>(R.id.item_checkbox).performClick()
        AppUnderTest.idle()
        // Ticking the item's checkbox stores value true under the item's key inside the record.
        assertEquals(true, ((Ui.records("inductions")[id]!!["items"] as Map<*, *>)["-Nii1"] as Map<*, *>)["value"])
        AppUnderTest.click(detail.window.decorView, R.id.complete_induction_button)
        AppUnderTest.press()
        assertTrue((Ui.records("inductions")[id]!!["completedDate"] as Number).toDouble() > 0)
        assertTrue(FirebaseFunctions.sentMessages().isEmpty()) // only contractors get the message
    }

    @Test
    fun aTemplateAddedElsewhereAfterAnInductionWasOpenedAndClosedLeavesTheAppRunning() {
        val main = AppUnderTest.signIn()
        main.navigateToInductions()
        AppUnderTest.idle()
        addInduction(main, 0, "Sam Farmer")
        val detail = open(main)
        detail.finish()
        // The detail screen is finished and left before a second template is written, and the list
        // must still show the Farm safety row afterwards.
        AppUnderTest.leave(detail)
        AppUnderTest.writeSubscriberData("inductionTemplates/-Nit2", mapOf("name" to "Chemical safety"))
        assertTrue(AppUnderTest.rowTexts(main.findViewById(R.id.jobList)).any { it.contains("Farm safety") })
    }

    @Test
    fun notesAnOperatorIsTypingSurviveAChangeMadeElsewhere() {
        val main = AppUnderTest.signIn()
        main.navigateToInductions()
        AppUnderTest.idle()
        addInduction(main, 0, "Sam Farmer")
        val id = Ui.records("inductions").keys.single()
        // notesEnabled and notes are written before sending, so the notes field is present and
        // already holds text when the induction is reopened.
        AppUnderTest.writeSubscriberData("inductions/$id/notesEnabled", true)
        AppUnderTest.writeSubscriberData("inductions/$id/notes", "Gloves on")
        open(main).apply { send(this) }.finish()
        AppUnderTest.idle()

        val detail = open(main)
        val notes = detail.findViewById<EditText>(R.id.induction_notes_edit_text)
        notes.requestFocus()
        // The field keeps focus while the text changes, and a remote write to the item arrives
        // before focus is lost. On clearFocus the typed text, not the older "Gloves on", must be
        // what is stored.
        notes.setText("Gloves on, boots on")
        AppUnderTest.writeSubscriberData("inductions/$id/items/-Nii1/value", true) // ticked on another device
        notes.clearFocus()
        AppUnderTest.idle()
        assertEquals("Gloves on, boots on", Ui.records("inductions")[id]!!["notes"])
    }
}
