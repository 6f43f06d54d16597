/*
 * Exercises the spray log list and detail screens through Robolectric, checking each user step
 * against the records written under sprayLogs. Every test starts from reset data with paddocks and
 * one chemical seeded, then opens the list through Kit. From there it either creates a log with
 * the list's add button or taps a seeded row. Dialog fragments for chemicals, spray conditions,
 * equipment, chemical usage and the load calculator are found with Kit.shown and confirmed with
 * AppUnderTest.press. The tests follow the status field through its expected values, and check
 * validation messages that keep a dialog open, subscription gating of copying, list sorting,
 * listening while a log is open, screen recreation, and rows that stop opening once another device
 * completes a log.
 */
package com.milenia.farmsimple.paddock

import android.app.AlertDialog
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.FARM
import com.milenia.farmsimple.R
import com.milenia.farmsimple.home.FarmActivityActivity
import com.milenia.farmsimple.home.Ui.UID
import com.milenia.farmsimple.paddock.Kit.NORTH
import com.milenia.farmsimple.paddockActivities.spraylog.SprayApplicationFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayChemicalFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayEquipmentFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogChemicalUsageFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailActivity
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogLoadCalculatorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SprayLogTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        Kit.seedPaddocks()
        // The seeded chemical carries a default rate of -1.0. The first test expects the chemical
        // dialog to report no rate until one is typed.
        AppUnderTest.writeSubscriberData("chemicals/-NseedChemical001", mapOf("name" to "Glyphosate 450", "actives" to "450 g/L glyphosate",
            "resistanceGroup" to "9", "defaultApplicationRate" to -1.0, "defaultApplicationRateUnits" to 0,
            "inventory" to 200.0, "inventoryUnits" to 0, "currentInventoryUnits" to 0, "archived" to false))
    }

    @Test
    fun recordASprayLogWithPaddockAndChemical() {
        val main = Kit.openList { it.navigateToSprayLogs() }
        val detail = Kit.fab<SprayLogDetailActivity>(main)
        // The new log is written as soon as the detail screen opens, so its id gives the data path
        // that every later assertion reads.
        val path = "sprayLogs/${detail.sprayLog!!.id}"
        // Status is read back as a Long, so the expected value is written 0L.
        assertEquals(0L, AppUnderTest.record(path)!!["status"])

        AppUnderTest.type(detail, R.id.editTextDescription, "Wheat knockdown")
        // Text typed into the description field is stored under crop.
        assertEquals("Wheat knockdown", AppUnderTest.record(path)!!["crop"])

        AppUnderTest.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")
        // Paddocks are stored nested by farm id, then paddock id.
        assertEquals("North", AppUnderTest.record("$path/paddocks/$FARM/$NORTH")!!["name"])

        AppUnderTest.click(detail, R.id.addChemical)
        Kit.pick("Glyphosate 450")
        val chemicalDialog = Kit.shown<SprayChemicalFragment>(detail)
        // OK before a rate is typed raises an error dialog, and the chemical dialog stays open for
        // the retry below.
        AppUnderTest.press(dialog = chemicalDialog)
        assertTrue(AppUnderTest.dialogText().contains("The application rate was not specified"))
        AppUnderTest.press(dialog = Kit.dialog())
        AppUnderTest.type(chemicalDialog.findViewById<EditText>(R.id.application_rate_edit_text), "1.5")
        AppUnderTest.press(dialog = chemicalDialog)
        // single() fails the test if the chemical was saved twice or not at all.
        val chemical = AppUnderTest.record("$path/chemicals")!!.values.single() as Map<*, *>
        assertEquals("Glyphosate 450", chemical["name"])
        assertEquals(1.5, chemical["applicationRate"])

        // The list shows it; open it again from its row and change it
        detail.finish()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "Wheat knockdown")
        val again = AppUnderTest.launch<SprayLogDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        AppUnderTest.type(again, R.id.editTextDescription, "Wheat knockdown, second pass")
        assertEquals("Wheat knockdown, second pass", AppUnderTest.record(path)!!["crop"])
        again.finish()

        // The row is matched on part of its text, so the edited log is found by its new suffix.
        AppUnderTest.swipe(list, "second pass")
        AppUnderTest.press()
        assertNull(AppUnderTest.record(path))
        // Settling lets the list catch up with the deletion before its rows are read.
        Kit.settle()
        assertTrue(AppUnderTest.rowTexts(list).none { it.contains("second pass") })
    }

    @Test
    fun sprayConditionsStartTheLogAndFinishingNeedsTheSprayEquipment() {
        // Equipment and a nozzle must exist so they can be picked in the equipment dialog.
        Kit.seedEquipment()
        AppUnderTest.writeSubscriberData("nozzles/-NseedNozzle001", mapOf("name" to "AIXR 110-02", "operatingPressure" to 3.0, "operatingPressureUnits" to 1, "dropletSize" to 3))
        val main = Kit.openList { it.navigateToSprayLogs() }
        val detail = Kit.fab<SprayLogDetailActivity>(main)
        val path = "sprayLogs/${detail.sprayLog!!.id}"

        // Start asks for the spray conditions
        AppUnderTest.click(detail, R.id.spraylogStartButton)
        val conditions = Kit.shown<SprayApplicationFragment>(detail)
        // OK with no temperature is rejected first; the conditions dialog stays open for the
        // values typed next.
        AppUnderTest.press(dialog = conditions)
        assertTrue(AppUnderTest.dialogText().contains("The temperature was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(conditions.findViewById(R.id.air_temp_edit_text), "22")
        AppUnderTest.type(conditions.findViewById(R.id.wind_speed_edit_text), "11")
        AppUnderTest.type(conditions.findViewById(R.id.relative_humidity_edit_text), "55")
        AppUnderTest.press(dialog = conditions)
        val application = AppUnderTest.record("$path/applications")!!.values.single() as Map<*, *>
        // The three fields land in the stored application as temperature, windSpeed and humidity,
        // in that order.
        assertEquals(listOf(22.0, 11.0, 55.0), listOf("temperature", "windSpeed", "humidity").map { Kit.num(application[it]) })
        // Saving the conditions moves the log from status 0 to 1.
        assertEquals(1L, AppUnderTest.record(path)!!["status"])
        // The hold button toggles: one press sets status 2, and a second press returns it to 1.
        AppUnderTest.click(detail, R.id.spraylogHoldButton)
        assertEquals(2L, AppUnderTest.record(path)!!["status"])
        AppUnderTest.click(detail, R.id.spraylogHoldButton)
        assertEquals(1L, AppUnderTest.record(path)!!["status"])

        // Finish raises a dialog that is pressed; the missing-equipment message is then expected,
        // and status 3 is only reached at the end of the test.
        AppUnderTest.click(detail, R.id.spraylogFinishButton)
        AppUnderTest.press()
        assertTrue(AppUnderTest.dialogText().contains("Spray equipment details not specified"))
        AppUnderTest.press()

        // Sprayer, nozzles, water rate and tank
        AppUnderTest.click(detail, R.id.equipment_detail)
        val equipment = Kit.shown<SprayEquipmentFragment>(detail)
        // The name view opens a picker; idling lets it appear before Kit.pickEquipment chooses the
        // seeded sprayer.
        equipment.findViewById<android.view.View>(R.id.equipment_name_text_view).performClick()
        AppUnderTest.idle()
        Kit.pickEquipment(detail, "Hardi Commander")
        equipment.findViewById<android.view.View>(R.id.nozzles_text_view).performClick()
        Kit.settle()
        // The seeded nozzle is ticked in the list that opens, and the press after it confirms the
        // choice.
        Kit.tick("AIXR 110-02")
        AppUnderTest.press()
        // Even with sprayer and nozzles chosen, this first OK is expected to fail on the missing
        // water rate.
        AppUnderTest.press(dialog = equipment)
        assertTrue(AppUnderTest.dialogText().contains("The water rate was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(equipment.findViewById(R.id.water_rate_edit_text), "100")
        AppUnderTest.type(equipment.findViewById(R.id.total_water_in_tank_edit_text), "2000")
        AppUnderTest.press(dialog = equipment)
        val log = AppUnderTest.record(path)!!
        assertEquals(100.0, Kit.num(log["waterRate"]), 0.0)
        // Nozzles are stored as a map from nozzle id to name.
        assertEquals(mapOf("-NseedNozzle001" to "AIXR 110-02"), log["nozzles"])
        // Equipment is stored as a map keyed by id; its single entry's name is checked.
        assertEquals("Hardi Commander", ((log["equipment"] as Map<*, *>).values.single() as Map<*, *>)["name"])

        AppUnderTest.click(detail, R.id.spraylogFinishButton)
        AppUnderTest.press()
        // With equipment set, finishing goes through the chemical usage dialog, and confirming it
        // gives status 3.
        AppUnderTest.press(dialog = Kit.shown<SprayLogChemicalUsageFragment>(detail))
        assertEquals(3L, AppUnderTest.record(path)!!["status"])
    }

    @Test
    fun copyingASprayLogIsBehindTheSubscriptionAndStartsAfresh() {
        // A completed log with one chemical, written before any valid subscription exists.
        AppUnderTest.writeSubscriberData("sprayLogs/-NseedSprayLog001", mapOf("crop" to "Canola clean-up", "status" to 3, "startedDate" to 1717200000.0,
            "completedDate" to 1717203600.0, "lastUpdatedDate" to 1717203600.0, "equipmentId" to "", "waterRate" to 100.0,
            "chemicals" to mapOf("-NseedSprayChem01" to mapOf("chemId" to "-NseedChemical001", "name" to "Glyphosate 450",
                "applicationRate" to 1.5, "applicationRateUnits" to 0))))
        val main = Kit.openList { it.navigateToSprayLogs() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        // A right swipe asks to copy rather than delete.
        AppUnderTest.swipe(list, "Canola clean-up", ItemTouchHelper.RIGHT)
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        AppUnderTest.press()
        // The refused copy leaves only the seeded log.
        assertEquals(1, AppUnderTest.record("sprayLogs")!!.size)
        // The add button is also disabled until a valid subscription is written.
        assertFalse(main.findViewById<android.view.View>(R.id.fab).isEnabled)

        AppUnderTest.writeValidSubscription()
        // Settling lets the screen pick up the new subscription before the second swipe.
        Kit.settle()
        AppUnderTest.swipe(list, "Canola clean-up", ItemTouchHelper.RIGHT)
        assertTrue(AppUnderTest.dialogText().contains("Copy this spray log?"))
        AppUnderTest.press()
        // The copy is the one key other than the seeded log's.
        val copy = AppUnderTest.record("sprayLogs")!!.filterKeys { it != "-NseedSprayLog001" }.values.single() as Map<*, *>
        // The copy has status and completedDate of 0 and an empty crop, while the next line shows
        // the chemical carried over.
        assertEquals(listOf(0L, "", 0L), listOf(copy["status"], copy["crop"], copy["completedDate"]))
        assertEquals("Glyphosate 450", ((copy["chemicals"] as Map<*, *>).values.single() as Map<*, *>)["name"])
    }

    @Test
    fun theSprayConditionsKeepThePaddockPickedForThem() {
        val main = Kit.openList { it.navigateToSprayLogs() }
        val detail = Kit.fab<SprayLogDetailActivity>(main)
        val path = "sprayLogs/${detail.sprayLog!!.id}"
        AppUnderTest.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")

        AppUnderTest.click(detail, R.id.spraylogStartButton)
        val conditions = Kit.shown<SprayApplicationFragment>(detail)
        // The paddock picked inside the conditions dialog must be stored on the application.
        AppUnderTest.click(conditions, R.id.application_paddock_text_view)
        Kit.pick("North")
        AppUnderTest.type(conditions.findViewById(R.id.air_temp_edit_text), "22")
        AppUnderTest.type(conditions.findViewById(R.id.wind_speed_edit_text), "11")
        AppUnderTest.type(conditions.findViewById(R.id.relative_humidity_edit_text), "55")
        AppUnderTest.press(dialog = conditions)
        val application = AppUnderTest.record("$path/applications")!!.values.single() as Map<*, *>
        // The application's paddock is a map keyed by id, and its one entry must carry the North
        // paddock id.
        assertEquals(NORTH, ((application["paddock"] as Map<*, *>).values.single() as Map<*, *>)["id"])
    }

    @Test
    fun aChemicalRateTypedJustBeforeOkIsSaved() {
        val main = Kit.openList { it.navigateToSprayLogs() }
        val detail = Kit.fab<SprayLogDetailActivity>(main)
        val path = "sprayLogs/${detail.sprayLog!!.id}"
        AppUnderTest.click(detail, R.id.addChemical)
        Kit.pick("Glyphosate 450")
        val chemicalDialog = Kit.shown<SprayChemicalFragment>(detail)
        // Typed, then OK at once: the field keeps its focus
        val rate = chemicalDialog.findViewById<EditText>(R.id.application_rate_edit_text)
        // setText is used on the focused field instead of AppUnderTest.type, so the field never
        // loses focus before OK is pressed.
        rate.requestFocus()
        rate.setText("2.5")
        AppUnderTest.press(dialog = chemicalDialog)
        val chemical = AppUnderTest.record("$path/chemicals")!!.values.single() as Map<*, *>
        assertEquals(2.5, Kit.num(chemical["applicationRate"]), 0.0)
    }

    @Test
    fun aRefusedWaterRateLeavesTheSprayEquipmentOpen() {
        val main = Kit.openList { it.navigateToSprayLogs() }
        val detail = Kit.fab<SprayLogDetailActivity>(main)
        val path = "sprayLogs/${detail.sprayLog!!.id}"
        AppUnderTest.click(detail, R.id.equipment_detail)
        val equipment = Kit.shown<SprayEquipmentFragment>(detail)
        // A water rate of 0 gets the same message as a missing one.
        AppUnderTest.type(equipment.findViewById(R.id.water_rate_edit_text), "0")
        AppUnderTest.type(equipment.findViewById(R.id.total_water_in_tank_edit_text), "2000")
        AppUnderTest.press(dialog = equipment)
        assertTrue(AppUnderTest.dialogText().contains("The water rate was not specified"))
        AppUnderTest.press()
        // After the error is dismissed, the equipment dialog must still be showing so the rate can
        // be corrected.
        assertTrue(equipment.isShowing)

        AppUnderTest.type(equipment.findViewById(R.id.water_rate_edit_text), "100")
        AppUnderTest.press(dialog = equipment)
        // Both water fields are saved once the corrected rate is accepted.
        assertEquals(listOf(100.0, 2000.0), listOf("waterRate", "totalWaterInTank").map { Kit.num(AppUnderTest.record(path)!![it]) })
    }

    @Test
    fun theLoadCalculatorPutsNoMoreWaterInTheTankThanItHolds() {
        val main = Kit.openList { it.navigateToSprayLogs() }
        val detail = Kit.fab<SprayLogDetailActivity>(main)
        // A paddock, the water rate and the tank size are all set before the calculator opens.
        AppUnderTest.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")
        AppUnderTest.click(detail, R.id.equipment_detail)
        val equipment = Kit.shown<SprayEquipmentFragment>(detail)
        AppUnderTest.type(equipment.findViewById(R.id.water_rate_edit_text), "400")
        AppUnderTest.type(equipment.findViewById(R.id.total_water_in_tank_edit_text), "1000")
        AppUnderTest.press(dialog = equipment)
        Kit.settle()
        AppUnderTest.click(detail, R.id.calculator)
        val calculator = Kit.shown<SprayLogLoadCalculatorFragment>(detail)
        // A 1000 L tank at 400 L/ha covers 2.5 ha: 2 whole hectares, 800 L
        assertEquals(listOf("800", "MAX 800"), listOf(R.id.water_in_tank_actual_text_view, R.id.water_in_tank_max_text_view).map { AppUnderTest.text(calculator, it) })
    }

    @Test
    fun theListOpensByDueDateAndTheStatusTabSortsItBothWays() {
        AppUnderTest.writeSubscriberData("sprayLogs/-NseedSprayLog006", mapOf("crop" to "Oats pre-emergent", "status" to 0, "lastUpdatedDate" to 1717000000.0, "dueDate" to 1718000000.0, "equipmentId" to ""))
        AppUnderTest.writeSubscriberData("sprayLogs/-NseedSprayLog007", mapOf("crop" to "Barley knockdown", "status" to 1, "lastUpdatedDate" to 1717100000.0, "dueDate" to 1717500000.0, "equipmentId" to ""))
        val main = Kit.openList { it.navigateToSprayLogs() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        // Tab index 3 is the status tab that the rest of the test clicks.
        val status = main.findViewById<TabLayout>(R.id.spraylogsTabLayout).getTabAt(3)!!
        // Reduces each row to which of the two seeded crops it shows, skipping rows that match
        // neither.
        fun order() = AppUnderTest.rowTexts(list).mapNotNull { row -> listOf("Oats", "Barley").firstOrNull { row.contains(it) } }
        assertEquals(listOf("Barley", "Oats"), order()) // Due, the default: the sooner due first
        status.view.performClick()
        AppUnderTest.idle()
        assertEquals(listOf("Barley", "Oats"), order()) // In Progress, then Raised
        // The first click sorts ascending and puts an up triangle in the tab title; the second
        // click sorts the other way and shows a down triangle.
        assertEquals("Status\u25B2", status.text)
        status.view.performClick() // again: the other way round
        AppUnderTest.idle()
        assertEquals(listOf("Oats", "Barley"), order())
        assertEquals("Status\u25BC", status.text)
    }

    @Test
    fun theListStopsListeningWhileALogIsOpenAndCatchesUpOnReturn() {
        // Two logs are seeded. The shared check opens the first and is given the key and crop of
        // the second.
        for ((id, crop) in listOf("-NseedSprayLog003" to "Oats knockdown", "-NseedSprayLog004" to "Canola desiccation"))
            AppUnderTest.writeSubscriberData("sprayLogs/$id", mapOf("crop" to crop, "status" to 0, "lastUpdatedDate" to 1717200000.0, "equipmentId" to ""))
        val main = Kit.openList { it.navigateToSprayLogs() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.checkListStopsListeningWhileOpen(main, list, "sprayLogs", "Oats knockdown", "-NseedSprayLog004", "Canola desiccation")
    }

    @Test
    fun aLogOpenedFromTheFarmActivityScreenIsNotOpenedAgainOnReturn() {
        // Timestamps are in seconds like the seeded dates. Using the current time, with UID named
        // as an operator, gives the farm activity list a row for this log.
        val now = System.currentTimeMillis() / 1000.0
        AppUnderTest.writeSubscriberData("sprayLogs/-NseedSprayLog005", mapOf("crop" to "Lupin clean-up", "status" to 1, "operators" to mapOf(UID to "Sam Farmer"),
            "createdDate" to now, "lastUpdatedDate" to now, "equipmentId" to ""))
        val main = AppUnderTest.signIn()
        AppUnderTest.click(main, R.id.farm_activity_button)
        val intent = AppUnderTest.nextStarted(main)
        val farm = AppUnderTest.launch<FarmActivityActivity>(intent)
        AppUnderTest.waitFor("the farm activity list") { farm.findViewById<android.view.View>(R.id.farm_activity_view).visibility == android.view.View.VISIBLE }
        // Taps the farm activity list's row for the one seeded log.
        AppUnderTest.tapRow(farm, R.id.farm_activities_list, "")
        // Robolectric does not pass results between activities by itself, so the farm activity
        // screen's result is delivered to main here.
        shadowOf(main).receiveResult(intent, shadowOf(farm).resultCode, shadowOf(farm).resultIntent)
        // The spray log list opens the log; the user reads it and goes back to the list
        AppUnderTest.whileCovered<SprayLogDetailActivity>(main) { Kit.settle() }
        Kit.settle()
        // No further activity may be started once the covering detail screen is gone.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun turningTheScreenOfANewSprayLogKeepsThatOneLog() {
        val main = Kit.openList { it.navigateToSprayLogs() }
        main.findViewById<android.view.View>(R.id.fab).performClick()
        // Built with an ActivityController so recreate can stand in for turning the screen.
        val screen = Robolectric.buildActivity(SprayLogDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        Kit.settle()
        val id = screen.get().sprayLog!!.id
        screen.recreate()
        Kit.settle()
        // Recreation must not write a second log.
        assertEquals(setOf(id), AppUnderTest.record("sprayLogs")!!.keys)
        // The recreated screen must hold the same log rather than a new one.
        assertEquals(id, screen.get().sprayLog!!.id)
    }

    @Test
    fun aSprayLogCompletedElsewhereNoLongerOpensItsChemicalsOrApplicationsForEditing() {
        // Status 1 with a chemical and an application, so both lists show rows that open for
        // editing.
        AppUnderTest.writeSubscriberData("sprayLogs/-NseedSprayLog002", mapOf("crop" to "Barley pre-emergent", "status" to 1, "startedDate" to 1717200000.0,
            "lastUpdatedDate" to 1717200000.0, "equipmentId" to "", "waterRate" to 100.0, "totalWaterInTank" to 2000.0,
            "chemicals" to mapOf("-NseedSprayChem02" to mapOf("chemId" to "-NseedChemical001", "name" to "Glyphosate 450",
                "applicationRate" to 1.5, "applicationRateUnits" to 0)),
            "applications" to mapOf("-NseedSprayApp001" to mapOf("date" to 1717200000.0, "temperature" to 22.0, "windSpeed" to 11.0, "humidity" to 55.0))))
        val main = Kit.openList { it.navigateToSprayLogs() }
        AppUnderTest.tapRow(main.findViewById<RecyclerView>(R.id.sprayLogList), "Barley pre-emergent")
        val detail = AppUnderTest.launch<SprayLogDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        val chemicals = detail.findViewById<RecyclerView>(R.id.spraylog_chemical_list)
        val applications = detail.findViewById<RecyclerView>(R.id.spraylog_application_list)
        assertTrue(AppUnderTest.row(chemicals, "Glyphosate 450").itemView.hasOnClickListeners())
        // The application row is found by the %RH text its humidity shows.
        assertTrue(AppUnderTest.row(applications, "%RH").itemView.hasOnClickListeners())

        // Another device finishes the log while it is open here
        AppUnderTest.writeSubscriberData("sprayLogs/-NseedSprayLog002/status", 3)
        Kit.settle()
        AppUnderTest.row(chemicals, "Glyphosate 450").itemView.performClick()
        AppUnderTest.row(applications, "%RH").itemView.performClick()
        AppUnderTest.idle()
        // The clicks are still made, but no chemical or conditions dialog may be added to the
        // fragment manager.
        assertTrue(detail.supportFragmentManager.fragments.none { it is SprayChemicalFragment || it is SprayApplicationFragment })
    }
}
