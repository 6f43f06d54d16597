/*
 * Drives the maintenance record screens end to end under Robolectric and checks what each user
 * step writes to the database, read back through AppUnderTest.record. Each test resets and seeds
 * the database in setUp, opens the maintenance list through Kit, and then creates or opens a
 * record from that list. The record path is built from the id the new detail screen already holds,
 * so the test can read the record back after every step.
 */
package com.milenia.farmsimple.paddock

import android.view.View
import java.io.File
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogFragment
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {

    @Before
    fun setUp() {
        // reset runs first so the seeds below land in an empty database and no record from an
        // earlier test shows in the lists.
        AppUnderTest.reset()
        Kit.seedPaddocks()
        // This second user is not archived, and it is the one the operators and shift pickers
        // offer; the tests tick and pick it by its full name.
        AppUnderTest.writeSubscriberData("users/seedUser0002", mapOf("firstName" to "Alex", "lastName" to "Worker", "email" to "alex@example.com",
            "permissions" to 2, "archived" to false))
    }

    @Test
    fun recordMaintenanceWithCategoryOperatorsAndAShift() {
        val main = Kit.openList { it.navigateToMaintenanceRecords() }
        val detail = Kit.fab<MaintenanceDetailActivity>(main)
        val path = "paddockMaintenance/${detail.record!!.id}"
        AppUnderTest.type(detail, R.id.editTextDescription, "Fence repairs")
        AppUnderTest.click(detail, R.id.addFarm)
        Kit.pickPaddock("South")
        AppUnderTest.click(detail, R.id.textViewMaintenanceCategory)
        Kit.pick("Fencing")
        AppUnderTest.press()
        // The category pick is written as soon as the list dialog closes and is stored as the
        // whole number 4, so it reads back as a Long.
        assertEquals(4L, AppUnderTest.record(path)!!["category"])

        AppUnderTest.click(detail, R.id.textViewOperators)
        Kit.settle()
        Kit.tick("Alex Worker")
        AppUnderTest.press()
        assertEquals(mapOf("seedUser0002" to "Alex Worker"), AppUnderTest.record(path)!!["operators"])
        AppUnderTest.click(detail, R.id.harvestStartButton)
        assertEquals(1L, AppUnderTest.record(path)!!["status"])

        // Once started, the record keeps at least one operator
        AppUnderTest.click(detail, R.id.textViewOperators)
        Kit.settle()
        Kit.tick("Alex Worker")
        // With the only operator unticked, the test presses the operators dialog's own button
        // rather than the top dialog, so the check for a started record runs.
        AppUnderTest.press(dialog = Kit.shown<OperatorsDialogFragment>(detail))
        assertTrue(AppUnderTest.dialogText().contains("At least one user must be assigned"))
        // This dismisses the refusal message, and the next assertion shows the stored operators
        // were left unchanged.
        AppUnderTest.press()
        assertEquals(mapOf("seedUser0002" to "Alex Worker"), AppUnderTest.record(path)!!["operators"])

        // A shift needs its start
        AppUnderTest.click(detail, R.id.addShifts)
        val shift = Kit.shown<ShiftLogFragment>(detail)
        // Saving before any start is set is refused with a message, which press() then dismisses.
        AppUnderTest.press(dialog = shift)
        assertTrue(AppUnderTest.dialogText().contains("Start Not Specified"))
        AppUnderTest.press()
        shift.findViewById<View>(R.id.operator_name_text_view).performClick()
        Kit.settle()
        Kit.pick("Alex Worker")
        shift.findViewById<View>(R.id.textViewStart).performClick()
        AppUnderTest.idle()
        // This confirms the picker that tapping the start field opened, which sets the start that
        // the check of startDate above zero relies on.
        AppUnderTest.press()
        AppUnderTest.press(dialog = shift)
        // single() fails unless exactly one shift was written, so the refused save above left
        // nothing behind.
        val saved = AppUnderTest.record("$path/shifts")!!.values.single() as Map<*, *>
        assertEquals("Alex Worker", saved["userName"])
        assertTrue(Kit.num(saved["startDate"]) > 0)

        detail.finish()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "Fence repairs")
        val again = AppUnderTest.launch<MaintenanceDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        AppUnderTest.type(again, R.id.editTextDescription, "Fence repairs, south")
        assertEquals("Fence repairs, south", AppUnderTest.record(path)!!["description"])
        again.finish()
        // Swiping the row asks for confirmation; press() accepts it, and afterwards the whole
        // record path reads back null.
        AppUnderTest.swipe(list, "Fence repairs, south")
        AppUnderTest.press()
        assertNull(AppUnderTest.record(path))
    }

    @Test
    fun attachAFileToMaintenance() {
        AppUnderTest.writeValidSubscription()
        val main = Kit.openList { it.navigateToMaintenanceRecords() }
        // The file is written to the app's external files directory first, so the picker that
        // follows lists it by name.
        File(main.getExternalFilesDir(null), "fence-quote.pdf").writeText("%PDF-1.4 quote")
        val detail = Kit.fab<MaintenanceDetailActivity>(main)
        AppUnderTest.click(detail, R.id.addFile)
        AppUnderTest.press()
        Kit.pick("fence-quote.pdf")
        // The upload finishes asynchronously, so the test waits until the files node exists before
        // reading its single entry.
        AppUnderTest.waitFor("the upload") { AppUnderTest.record("paddockMaintenance/${detail.record!!.id}/files") != null }
        val file = AppUnderTest.record("paddockMaintenance/${detail.record!!.id}/files")!!.values.single() as Map<*, *>
        assertEquals("fence-quote.pdf", file["fileName"])
        Kit.settle()
        assertTrue(AppUnderTest.rowTexts(detail.findViewById(R.id.files_list)).any { it.contains("fence-quote.pdf") })
    }

    @Test
    fun theListStopsListeningWhileARecordIsOpenAndCatchesUpOnReturn() {
        for ((id, description) in listOf("-NseedMaintenance1" to "Fence repairs", "-NseedMaintenance2" to "Trough cleaning"))
            AppUnderTest.writeSubscriberData("paddockMaintenance/$id", mapOf("description" to description, "status" to 0, "lastUpdatedDate" to 1717200000.0))
        val main = Kit.openList { it.navigateToMaintenanceRecords() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.checkListStopsListeningWhileOpen(main, list, "paddockMaintenance", "Fence repairs", "-NseedMaintenance2", "Trough cleaning")
    }
}
