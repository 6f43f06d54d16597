package com.milenia.farmsimple.paddock

import android.app.AlertDialog
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.paddock.Kit.FARM
import com.milenia.farmsimple.paddock.Kit.NORTH
import com.milenia.farmsimple.paddockActivities.spraylog.SprayApplicationFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayChemicalFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayEquipmentFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogChemicalUsageFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SprayLogTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        Kit.seedPaddocks()
        Kit.seed("chemicals/-NseedChemical001", mapOf("name" to "Glyphosate 450", "actives" to "450 g/L glyphosate",
            "resistanceGroup" to "9", "defaultApplicationRate" to -1.0, "defaultApplicationRateUnits" to 0,
            "inventory" to 200.0, "inventoryUnits" to 0, "currentInventoryUnits" to 0, "archived" to false))
    }

    @Test
    fun recordASprayLogWithPaddockAndChemical() {
        val main = Kit.openList { it.navigateToSprayLogs() }
        val detail = Kit.fab<SprayLogDetailActivity>(main)
        val path = "sprayLogs/${detail.sprayLog!!.id}"
        assertEquals(0L, Kit.record(path)!!["status"])

        Kit.type(detail, R.id.editTextDescription, "Wheat knockdown")
        assertEquals("Wheat knockdown", Kit.record(path)!!["crop"])

        Kit.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")
        assertEquals("North", Kit.record("$path/paddocks/$FARM/$NORTH")!!["name"])

        Kit.click(detail, R.id.addChemical)
        Kit.pick("Glyphosate 450")
        val chemicalDialog = Kit.shown<SprayChemicalFragment>(detail)
        Kit.press(dialog = chemicalDialog)
        assertTrue(AppUnderTest.dialogText().contains("The application rate was not specified"))
        Kit.press(dialog = Kit.dialog())
        Kit.type(chemicalDialog.findViewById<EditText>(R.id.application_rate_edit_text), "1.5")
        Kit.press(dialog = chemicalDialog)
        val chemical = Kit.record("$path/chemicals")!!.values.single() as Map<*, *>
        assertEquals("Glyphosate 450", chemical["name"])
        assertEquals(1.5, chemical["applicationRate"])

        // The list shows it; open it again from its row and change it
        detail.finish()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.tapRow(list, "Wheat knockdown")
        val again = AppUnderTest.launch<SprayLogDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        Kit.type(again, R.id.editTextDescription, "Wheat knockdown, second pass")
        assertEquals("Wheat knockdown, second pass", Kit.record(path)!!["crop"])
        again.finish()

        Kit.swipe(list, "second pass")
        Kit.press()
        assertNull(Kit.record(path))
        Kit.settle()
        assertTrue(Kit.rowTexts(list).none { it.contains("second pass") })
    }

    @Test
    fun sprayConditionsStartTheLogAndFinishingNeedsTheSprayEquipment() {
        Kit.seedEquipment()
        Kit.seed("nozzles/-NseedNozzle001", mapOf("name" to "AIXR 110-02", "operatingPressure" to 3.0, "operatingPressureUnits" to 1, "dropletSize" to 3))
        val main = Kit.openList { it.navigateToSprayLogs() }
        val detail = Kit.fab<SprayLogDetailActivity>(main)
        val path = "sprayLogs/${detail.sprayLog!!.id}"

        // Start asks for the spray conditions
        Kit.click(detail, R.id.spraylogStartButton)
        val conditions = Kit.shown<SprayApplicationFragment>(detail)
        Kit.press(dialog = conditions)
        assertTrue(AppUnderTest.dialogText().contains("The temperature was not specified"))
        Kit.press()
        Kit.type(conditions.findViewById(R.id.air_temp_edit_text), "22")
        Kit.type(conditions.findViewById(R.id.wind_speed_edit_text), "11")
        Kit.type(conditions.findViewById(R.id.relative_humidity_edit_text), "55")
        Kit.press(dialog = conditions)
        val application = Kit.record("$path/applications")!!.values.single() as Map<*, *>
        assertEquals(listOf(22.0, 11.0, 55.0), listOf("temperature", "windSpeed", "humidity").map { Kit.num(application[it]) })
        assertEquals(1L, Kit.record(path)!!["status"])
        Kit.click(detail, R.id.spraylogHoldButton)
        assertEquals(2L, Kit.record(path)!!["status"])
        Kit.click(detail, R.id.spraylogHoldButton)
        assertEquals(1L, Kit.record(path)!!["status"])

        Kit.click(detail, R.id.spraylogFinishButton)
        Kit.press()
        assertTrue(AppUnderTest.dialogText().contains("Spray equipment details not specified"))
        Kit.press()

        // Sprayer, nozzles, water rate and tank
        Kit.click(detail, R.id.equipment_detail)
        val equipment = Kit.shown<SprayEquipmentFragment>(detail)
        equipment.findViewById<android.view.View>(R.id.equipment_name_text_view).performClick()
        Kit.idle()
        Kit.pickEquipment(detail, "Hardi Commander")
        equipment.findViewById<android.view.View>(R.id.nozzles_text_view).performClick()
        Kit.settle()
        Kit.tick("AIXR 110-02")
        Kit.press()
        Kit.press(dialog = equipment)
        assertTrue(AppUnderTest.dialogText().contains("The water rate was not specified"))
        Kit.press()
        Kit.type(equipment.findViewById(R.id.water_rate_edit_text), "100")
        Kit.type(equipment.findViewById(R.id.total_water_in_tank_edit_text), "2000")
        Kit.press(dialog = equipment)
        val log = Kit.record(path)!!
        assertEquals(100.0, Kit.num(log["waterRate"]), 0.0)
        assertEquals(mapOf("-NseedNozzle001" to "AIXR 110-02"), log["nozzles"])
        assertEquals("Hardi Commander", ((log["equipment"] as Map<*, *>).values.single() as Map<*, *>)["name"])

        Kit.click(detail, R.id.spraylogFinishButton)
        Kit.press()
        Kit.press(dialog = Kit.shown<SprayLogChemicalUsageFragment>(detail))
        assertEquals(3L, Kit.record(path)!!["status"])
    }

    @Test
    fun copyingASprayLogIsBehindTheSubscriptionAndStartsAfresh() {
        Kit.seed("sprayLogs/-NseedSprayLog001", mapOf("crop" to "Canola clean-up", "status" to 3, "startedDate" to 1717200000.0,
            "completedDate" to 1717203600.0, "lastUpdatedDate" to 1717203600.0, "equipmentId" to "", "waterRate" to 100.0,
            "chemicals" to mapOf("-NseedSprayChem01" to mapOf("chemId" to "-NseedChemical001", "name" to "Glyphosate 450",
                "applicationRate" to 1.5, "applicationRateUnits" to 0))))
        val main = Kit.openList { it.navigateToSprayLogs() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.swipe(list, "Canola clean-up", ItemTouchHelper.RIGHT)
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        Kit.press()
        assertEquals(1, Kit.record("sprayLogs")!!.size)
        assertFalse(main.findViewById<android.view.View>(R.id.fab).isEnabled)

        AppUnderTest.writeValidSubscription()
        Kit.settle()
        Kit.swipe(list, "Canola clean-up", ItemTouchHelper.RIGHT)
        assertTrue(AppUnderTest.dialogText().contains("Copy this spray log?"))
        Kit.press()
        val copy = Kit.record("sprayLogs")!!.filterKeys { it != "-NseedSprayLog001" }.values.single() as Map<*, *>
        assertEquals(listOf(0L, "", 0L), listOf(copy["status"], copy["crop"], copy["completedDate"]))
        assertEquals("Glyphosate 450", ((copy["chemicals"] as Map<*, *>).values.single() as Map<*, *>)["name"])
    }
}
