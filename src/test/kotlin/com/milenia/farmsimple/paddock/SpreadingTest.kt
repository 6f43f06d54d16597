/*
 * Drives the spreading list and detail screens through Robolectric, checking the records kept
 * under fertilising. Each test resets data, seeds paddocks and one fertiliser, then either creates
 * a record with the list's add button or taps a seeded row. One test walks a record from
 * fertiliser input through start, finish and a subscription-gated restart, then reopens and
 * deletes it. The others check that adding a paddock keeps existing paddock data, that recreation
 * keeps one record, that a rate typed just before OK is saved, and that a larger covered area
 * raises the amount used. A last test hands two records to the shared Kit check on list listening.
 */
package com.milenia.farmsimple.paddock

import android.app.AlertDialog
import android.widget.EditText
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailActivity
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingFertiliserFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingFertiliserUsageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpreadingTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        Kit.seedPaddocks()
        // Urea is the one fertiliser the picker offers in these tests.
        AppUnderTest.writeSubscriberData("fertilisers/-NseedFertiliser1", mapOf("name" to "Urea", "form" to 0, "inventory" to 10.0,
            "inventoryUnits" to 10, "currentInventoryUnits" to 10, "archived" to false))
    }

    @Test
    fun recordASpreadingWithFertiliserFromStartToFinish() {
        val main = Kit.openList { it.navigateToSpreadingRecords() }
        val detail = Kit.fab<SpreadingDetailActivity>(main)
        // The record exists as soon as the detail screen opens; its id gives the path for every
        // later read.
        val path = "fertilising/${detail.record!!.id}"
        AppUnderTest.type(detail, R.id.editTextDescription, "Top dressing")
        AppUnderTest.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")

        // The fertiliser and its rate
        AppUnderTest.click(detail, R.id.addFertiliser)
        val input = Kit.shown<SpreadingFertiliserFragment>(detail)
        // A picker comes up with the fertiliser dialog, as the later tests pick Urea at once. The
        // negative press dismisses it so OK is tried with no fertiliser.
        AppUnderTest.press(AlertDialog.BUTTON_NEGATIVE)
        AppUnderTest.press(dialog = input)
        assertTrue(AppUnderTest.dialogText().contains("The fertiliser was not specified"))
        AppUnderTest.press()
        // Tapping the name view opens the picker again.
        input.findViewById<android.view.View>(R.id.fertiliser_name_text_view).performClick()
        AppUnderTest.idle()
        Kit.pick("Urea")
        AppUnderTest.type(input.findViewById<EditText>(R.id.application_rate_edit_text), "100")
        AppUnderTest.press(dialog = input)
        // single() fails if the input was saved twice or not at all.
        val saved = AppUnderTest.record("$path/inputs")!!.values.single() as Map<*, *>
        assertEquals("Urea", saved["name"])
        assertEquals(100.0, Kit.num(saved["rate"]), 0.0)

        // Start records the conditions; finish records what was used
        AppUnderTest.click(detail, R.id.harvestStartButton)
        // Start opens the shared conditions dialog, reached through the harvestStartButton id.
        val conditions = Kit.shown<ActivityConditionsFragment>(detail)
        AppUnderTest.type(conditions.findViewById(R.id.air_temp_edit_text), "18")
        AppUnderTest.type(conditions.findViewById(R.id.wind_speed_edit_text), "9")
        AppUnderTest.type(conditions.findViewById(R.id.relative_humidity_edit_text), "60")
        AppUnderTest.press(dialog = conditions)
        // Conditions are stored as a map keyed by id, with one entry after one start.
        assertEquals(18.0, Kit.num((AppUnderTest.record("$path/conditions")!!.values.single() as Map<*, *>)["temperature"]), 0.0)
        assertEquals(1L, AppUnderTest.record(path)!!["status"])
        AppUnderTest.click(detail, R.id.harvestFinishButton)
        AppUnderTest.press()
        AppUnderTest.press(dialog = Kit.shown<SpreadingFertiliserUsageFragment>(detail))
        // Finishing moves the record from status 1 to 2.
        assertEquals(2L, AppUnderTest.record(path)!!["status"])

        // Restarting a finished record is behind the subscription check
        Kit.settle()
        val restart = detail.findViewById<android.view.View>(R.id.harvest_restart_button)
        // Restart stays disabled until a valid subscription is written and the screen has settled.
        assertFalse(restart.isEnabled)
        AppUnderTest.writeValidSubscription()
        Kit.settle()
        assertTrue(restart.isEnabled)
        restart.performClick()
        AppUnderTest.press()
        // Confirming the restart puts the record back to status 1.
        assertEquals(1L, AppUnderTest.record(path)!!["status"])

        detail.finish()
        // The spreading list is found under the sprayLogList view id.
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "Top dressing")
        val again = AppUnderTest.launch<SpreadingDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        AppUnderTest.type(again, R.id.editTextDescription, "Top dressing, urea")
        // The description field is stored under description here.
        assertEquals("Top dressing, urea", AppUnderTest.record(path)!!["description"])
        again.finish()
        AppUnderTest.swipe(list, "Top dressing, urea")
        AppUnderTest.press()
        assertNull(AppUnderTest.record(path))
    }

    @Test
    fun addingAPaddockKeepsTheStatusDateOfThePaddocksAlreadyOnTheRecord() {
        val path = "fertilising/-NseedSpreading01"
        // The seeded North paddock has status 1 and its own statusUpdatedDate, which adding South
        // must not overwrite.
        AppUnderTest.writeSubscriberData(path, mapOf("description" to "Top dressing", "status" to 0, "paddocks" to mapOf(AppUnderTest.FARM to mapOf(
            Kit.NORTH to mapOf("name" to "North", "farmName" to "Home Farm", "status" to 1, "statusUpdatedDate" to 1700000000.0, "year" to 2024)))))
        val main = Kit.openList { it.navigateToSpreadingRecords() }
        AppUnderTest.tapRow(main.findViewById<RecyclerView>(R.id.sprayLogList), "Top dressing")
        val detail = AppUnderTest.launch<SpreadingDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        // Tapping the farm row opens the paddock picker for that farm.
        AppUnderTest.tapRow(detail, R.id.activity_farm_list, "Home Farm")
        Kit.pickPaddock("South")
        // North and South now both sit under the one farm.
        assertEquals(2, AppUnderTest.record("$path/paddocks/${AppUnderTest.FARM}")!!.size)
        assertEquals(1700000000.0, Kit.num(AppUnderTest.record("$path/paddocks/${AppUnderTest.FARM}/${Kit.NORTH}")!!["statusUpdatedDate"]), 0.0)
    }

    @Test
    fun turningTheScreenOfANewSpreadingKeepsOneRecord() {
        val main = Kit.openList { it.navigateToSpreadingRecords() }
        main.findViewById<View>(R.id.fab).performClick()
        // An ActivityController lets recreate stand in for turning the screen.
        val screen = Robolectric.buildActivity(SpreadingDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        Kit.settle()
        val id = screen.get().record!!.id
        screen.recreate()
        Kit.settle()
        // Only one key exists under fertilising after recreation, and it is the first one's.
        assertEquals(listOf(id), AppUnderTest.record("fertilising")!!.keys.toList())
        assertEquals(id, screen.get().record!!.id)
    }

    @Test
    fun aRateTypedJustBeforeOkIsSaved() {
        val main = Kit.openList { it.navigateToSpreadingRecords() }
        val detail = Kit.fab<SpreadingDetailActivity>(main)
        AppUnderTest.click(detail, R.id.addFertiliser)
        val input = Kit.shown<SpreadingFertiliserFragment>(detail)
        Kit.pick("Urea")
        val rate = input.findViewById<EditText>(R.id.application_rate_edit_text)
        // The rate field keeps its focus through setText, so OK is pressed while the field is
        // still being edited.
        rate.requestFocus()
        rate.setText("80")
        AppUnderTest.press(dialog = input)
        val saved = AppUnderTest.record("fertilising/${detail.record!!.id}/inputs")!!.values.single() as Map<*, *>
        assertEquals(80.0, Kit.num(saved["rate"]), 0.0)
    }

    @Test
    fun finishingWithALargerAreaRecordsTheLargerAmount() {
        val main = Kit.openList { it.navigateToSpreadingRecords() }
        val detail = Kit.fab<SpreadingDetailActivity>(main)
        val path = "fertilising/${detail.record!!.id}"
        AppUnderTest.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")
        AppUnderTest.click(detail, R.id.addFertiliser)
        val input = Kit.shown<SpreadingFertiliserFragment>(detail)
        Kit.pick("Urea")
        AppUnderTest.type(input.findViewById<EditText>(R.id.application_rate_edit_text), "10")
        AppUnderTest.press(dialog = input)
        AppUnderTest.click(detail, R.id.harvestFinishButton)
        AppUnderTest.press()
        // 12.5 ha at 10 kg/ha shows 125 kg; one step up the area is 13 ha, so 130 kg
        val usage = Kit.shown<SpreadingFertiliserUsageFragment>(detail)
        val list = AppUnderTest.list(usage, R.id.input_usage_list)
        // The row texts are the failure message, so a mismatch shows what the row held.
        assertTrue(AppUnderTest.rowTexts(list).toString(), AppUnderTest.rowTexts(list).single().contains("125"))
        // The add button raises the area covered; the saved amount must follow the new area, not
        // the 125 first shown.
        AppUnderTest.click(usage, R.id.area_covered_add_button)
        AppUnderTest.rows(list)
        AppUnderTest.press(dialog = usage)
        val saved = AppUnderTest.record("$path/inputs")!!.values.single() as Map<*, *>
        // The record's areaFertilised is checked on the next line to keep the raised 13 ha as
        // well.
        assertEquals(130.0, Kit.num(saved["actualAmount"]), 0.0)
        assertEquals(13.0, Kit.num(AppUnderTest.record(path)!!["areaFertilised"]), 0.0)
    }

    @Test
    fun theListStopsListeningWhileARecordIsOpenAndCatchesUpOnReturn() {
        // Two records are seeded. The shared check opens Top dressing and is given the key and
        // text of Basal urea.
        for ((id, description) in listOf("-NseedSpreading01" to "Top dressing", "-NseedSpreading02" to "Basal urea"))
            AppUnderTest.writeSubscriberData("fertilising/$id", mapOf("description" to description, "status" to 0, "lastUpdatedDate" to 1717200000.0))
        val main = Kit.openList { it.navigateToSpreadingRecords() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.checkListStopsListeningWhileOpen(main, list, "fertilising", "Top dressing", "-NseedSpreading02", "Basal urea")
    }
}
