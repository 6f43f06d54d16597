/*
 * Drives the harvest screens in Robolectric, from a new record through equipment, a fuel ticket,
 * start, finish, reopening, editing and deleting. Each test resets the store and seeds paddocks,
 * equipment and one fuel tank. It opens the harvest list through Kit and creates a record from its
 * button. Dialog fragments are found with Kit.shown and confirmed with AppUnderTest.press. Results
 * are read back from the harvest/<id> record, whose status moves from 1 on start to 2 on finish.
 */
package com.milenia.farmsimple.paddock

import android.location.LocationManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.FARM
import com.milenia.farmsimple.R
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.inventory.fuel.SelectFuelTankFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityAreaCoveredFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HarvestTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        Kit.seedPaddocks()
        Kit.seedEquipment()
        // The fuel ticket step picks this tank by its "Main Diesel" row, so the seeded name must
        // match.
        AppUnderTest.writeSubscriberData("farms/$FARM/fuelTanks/-NseedFuelTank01", mapOf("name" to "Main Diesel", "capacity" to 5000,
            "remaining" to 3000.0, "units" to 0, "type" to 0, "status" to 0))
    }

    @Test
    fun recordAHarvestWithHeaderFuelAndAreaCovered() {
        val main = Kit.openList { it.navigateToHarvests() }
        val detail = Kit.fab<HarvestDetailActivity>(main)
        // The record exists as soon as the screen opens, so its path is known before anything is
        // typed.
        val path = "harvest/${detail.record!!.id}"
        AppUnderTest.type(detail, R.id.editTextDescription, "Barley harvest")
        AppUnderTest.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")

        // The header and its hours; finish hours below start hours get the app's message
        AppUnderTest.click(detail, R.id.addEquipment)
        val equipment = Kit.shown<PlantingEquipmentDialogFragment>(detail)
        AppUnderTest.type(equipment.findViewById(R.id.start_hours_edit_text), "100")
        // A finish of 90 below a start of 100 is the case that must be refused with a message.
        AppUnderTest.type(equipment.findViewById(R.id.finish_hours_edit_text), "90")
        equipment.findViewById<View>(R.id.equipment_name_text_view).performClick()
        AppUnderTest.idle()
        Kit.pick("Hardi Commander")
        // This first OK brings up the error instead of saving, and the next press dismisses it.
        AppUnderTest.press(dialog = equipment)
        assertTrue(AppUnderTest.dialogText().contains("Equipment finish hours less than start hours"))
        AppUnderTest.press()
        AppUnderTest.type(equipment.findViewById(R.id.finish_hours_edit_text), "110")
        AppUnderTest.press(dialog = equipment)
        // The equipment node holds one entry under a generated key, and single() also checks that
        // the refused attempt saved nothing.
        val header = AppUnderTest.record("$path/equipment")!!.values.single() as Map<*, *>
        assertEquals(listOf(100.0, 110.0), listOf(Kit.num(header["startHours"]), Kit.num(header["finishHours"])))

        AppUnderTest.click(detail, R.id.harvestStartButton)
        assertEquals(1L, AppUnderTest.record(path)!!["status"])

        // A fuel ticket from the farm's tank, linked to this harvest
        AppUnderTest.click(detail, R.id.addFuelTicket)
        val tanks = Kit.shown<SelectFuelTankFragment>(detail)
        // Ticks the first checkbox in the "Main Diesel" row, which selects that tank before OK.
        AppUnderTest.views(AppUnderTest.row(tanks.findViewById(R.id.fuel_tanks_sectioned_list), "Main Diesel").itemView).filterIsInstance<CheckBox>().first().performClick()
        AppUnderTest.press(dialog = tanks)
        val ticket = Kit.shown<OutgoingFuelTicketFragment>(detail)
        AppUnderTest.type(ticket.findViewById<EditText>(R.id.amount_edit_text), "250")
        // OK with no equipment picked is refused with the message checked below.
        AppUnderTest.press(dialog = ticket)
        assertTrue(AppUnderTest.dialogText().contains("The equipment was not specified"))
        AppUnderTest.press()
        ticket.findViewById<View>(R.id.equipment_name_text_view).performClick()
        AppUnderTest.idle()
        Kit.pick("Hardi Commander")
        AppUnderTest.type(ticket.findViewById<EditText>(R.id.equipment_hrs_edit_view), "110")
        AppUnderTest.type(ticket.findViewById<EditText>(R.id.equipment_mileage_edit_view), "0")
        AppUnderTest.press(dialog = ticket)
        // Lets the ticket's write and the screen's totals settle before they are read.
        Kit.settle()
        val fuel = AppUnderTest.read("${AppUnderTest.SUBSCRIBER_PATH}/fuelTickets") as Map<*, *>
        // The fuel ticket is stored outside the harvest, under the subscriber's fuelTickets, and
        // points back to it through linkId.
        assertEquals(detail.record!!.id, (fuel.values.single() as Map<*, *>)["linkId"])
        assertTrue(detail.findViewById<TextView>(R.id.fuelTotal).text.startsWith("Total: 250"))

        // Finishing asks for the area covered, starting from the paddocks' 12.5 ha
        AppUnderTest.click(detail, R.id.harvestFinishButton)
        // Confirms the finish prompt, after which the area-covered dialog opens.
        AppUnderTest.press()
        val area = Kit.shown<ActivityAreaCoveredFragment>(detail)
        assertEquals("12.5", area.findViewById<TextView>(R.id.area_actual_text_view).text.toString())
        // One press of the add button takes the area from 12.5 to 13.0, a step of 0.5.
        area.findViewById<View>(R.id.area_add_button).performClick()
        AppUnderTest.press(dialog = area)
        assertEquals(13.0, Kit.num(AppUnderTest.record(path)!!["areaCovered"]), 0.0)
        assertEquals(2L, AppUnderTest.record(path)!!["status"])

        detail.finish()
        // The harvest list uses the sprayLogList view id.
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "Barley harvest")
        val again = AppUnderTest.launch<HarvestDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        AppUnderTest.type(again, R.id.editTextDescription, "Barley harvest, north")
        // The description is saved as it is typed, with no OK button.
        assertEquals("Barley harvest, north", AppUnderTest.record(path)!!["description"])
        again.finish()
        // Swiping the row needs the new description, since the list now shows it.
        AppUnderTest.swipe(list, "Barley harvest, north")
        AppUnderTest.press()
        assertNull(AppUnderTest.record(path))
    }

    @Test
    fun theListStopsListeningWhileAHarvestIsOpenAndCatchesUpOnReturn() {
        // Seeds two harvests, so the check has a row to open and a second record to change while
        // the list is meant to be unsubscribed.
        for ((id, description) in listOf("-NseedHarvest001" to "Wheat harvest", "-NseedHarvest002" to "Canola harvest"))
            AppUnderTest.writeSubscriberData("harvest/$id", mapOf("description" to description, "status" to 0, "lastUpdatedDate" to 1717200000.0))
        val main = Kit.openList { it.navigateToHarvests() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.checkListStopsListeningWhileOpen(main, list, "harvest", "Wheat harvest", "-NseedHarvest002", "Canola harvest")
    }

    @Test
    fun conditionsAreRecordedWithLocationServicesOffAndACalmWind() {
        val locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        // Both location providers are off, so the conditions are entered by hand and must still
        // save.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val main = Kit.openList { it.navigateToHarvests() }
        val detail = Kit.fab<HarvestDetailActivity>(main)
        val path = "harvest/${detail.record!!.id}"

        AppUnderTest.click(detail, R.id.addApplication)
        val conditions = Kit.shown<ActivityConditionsFragment>(detail)
        AppUnderTest.type(conditions.findViewById(R.id.air_temp_edit_text), "18")
        // A wind speed of 0 must be saved as 0.0 rather than refused or dropped.
        AppUnderTest.type(conditions.findViewById(R.id.wind_speed_edit_text), "0")
        AppUnderTest.type(conditions.findViewById(R.id.relative_humidity_edit_text), "60")
        AppUnderTest.press(dialog = conditions)
        val saved = AppUnderTest.record("$path/conditions")!!.values.single() as Map<*, *>
        assertEquals(listOf(18.0, 0.0, 60.0), listOf("temperature", "windSpeed", "humidity").map { Kit.num(saved[it]) })
    }

    @Test
    fun equipmentHoursFromZeroAndAStrayDecimalPointAreTaken() {
        val main = Kit.openList { it.navigateToHarvests() }
        val detail = Kit.fab<HarvestDetailActivity>(main)
        val path = "harvest/${detail.record!!.id}"

        AppUnderTest.click(detail, R.id.addEquipment)
        val equipment = Kit.shown<PlantingEquipmentDialogFragment>(detail)
        // A lone "." in start mileage leaves startMilage absent from the saved equipment.
        AppUnderTest.type(equipment.findViewById(R.id.start_milage_edit_text), ".")
        // A start of 0 hours is a real reading and must be saved as 0.0.
        AppUnderTest.type(equipment.findViewById(R.id.start_hours_edit_text), "0")
        AppUnderTest.type(equipment.findViewById(R.id.finish_hours_edit_text), "6.5")
        Kit.pickEquipment(detail, "Hardi Commander")
        val header = AppUnderTest.record("$path/equipment")!!.values.single() as Map<*, *>
        assertEquals(listOf(0.0, 6.5), listOf(Kit.num(header["startHours"]), Kit.num(header["finishHours"])))
        assertNull(header["startMilage"])
    }
}
