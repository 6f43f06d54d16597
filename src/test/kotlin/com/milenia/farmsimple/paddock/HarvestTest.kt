package com.milenia.farmsimple.paddock

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.inventory.fuel.SelectFuelTankFragment
import com.milenia.farmsimple.paddock.Kit.FARM
import com.milenia.farmsimple.paddockActivities.common.ActivityAreaCoveredFragment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HarvestTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        Kit.seedPaddocks()
        Kit.seedEquipment()
        Kit.seed("farms/$FARM/fuelTanks/-NseedFuelTank01", mapOf("name" to "Main Diesel", "capacity" to 5000,
            "remaining" to 3000.0, "units" to 0, "type" to 0, "status" to 0))
    }

    @Test
    fun recordAHarvestWithHeaderFuelAndAreaCovered() {
        val main = Kit.openList { it.navigateToHarvests() }
        val detail = Kit.fab<HarvestDetailActivity>(main)
        val path = "harvest/${detail.record!!.id}"
        Kit.type(detail, R.id.editTextDescription, "Barley harvest")
        Kit.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")

        // The header and its hours; finish hours below start hours get the app's message
        Kit.click(detail, R.id.addEquipment)
        val equipment = Kit.shown<PlantingEquipmentDialogFragment>(detail)
        Kit.type(equipment.findViewById(R.id.start_hours_edit_text), "100")
        Kit.type(equipment.findViewById(R.id.finish_hours_edit_text), "90")
        equipment.findViewById<View>(R.id.equipment_name_text_view).performClick()
        Kit.idle()
        Kit.pick("Hardi Commander")
        Kit.press(dialog = equipment)
        assertTrue(AppUnderTest.dialogText().contains("Equipment finish hours less than start hours"))
        Kit.press()
        Kit.type(equipment.findViewById(R.id.finish_hours_edit_text), "110")
        Kit.press(dialog = equipment)
        val header = Kit.record("$path/equipment")!!.values.single() as Map<*, *>
        assertEquals(listOf(100.0, 110.0), listOf(Kit.num(header["startHours"]), Kit.num(header["finishHours"])))

        Kit.click(detail, R.id.harvestStartButton)
        assertEquals(1L, Kit.record(path)!!["status"])

        // A fuel ticket from the farm's tank, linked to this harvest
        Kit.click(detail, R.id.addFuelTicket)
        val tanks = Kit.shown<SelectFuelTankFragment>(detail)
        Kit.views(Kit.row(tanks.findViewById(R.id.fuel_tanks_sectioned_list), "Main Diesel").itemView).filterIsInstance<CheckBox>().first().performClick()
        Kit.press(dialog = tanks)
        val ticket = Kit.shown<OutgoingFuelTicketFragment>(detail)
        Kit.type(ticket.findViewById<EditText>(R.id.amount_edit_text), "250")
        Kit.press(dialog = ticket)
        assertTrue(AppUnderTest.dialogText().contains("The equipment was not specified"))
        Kit.press()
        ticket.findViewById<View>(R.id.equipment_name_text_view).performClick()
        Kit.idle()
        Kit.pick("Hardi Commander")
        Kit.type(ticket.findViewById<EditText>(R.id.equipment_hrs_edit_view), "110")
        Kit.type(ticket.findViewById<EditText>(R.id.equipment_mileage_edit_view), "0")
        Kit.press(dialog = ticket)
        Kit.settle()
        val fuel = AppUnderTest.read("${Kit.SUB}/fuelTickets") as Map<*, *>
        assertEquals(detail.record!!.id, (fuel.values.single() as Map<*, *>)["linkId"])
        assertTrue(detail.findViewById<TextView>(R.id.fuelTotal).text.startsWith("Total: 250"))

        // Finishing asks for the area covered, starting from the paddocks' 12.5 ha
        Kit.click(detail, R.id.harvestFinishButton)
        Kit.press()
        val area = Kit.shown<ActivityAreaCoveredFragment>(detail)
        assertEquals("12.5", area.findViewById<TextView>(R.id.area_actual_text_view).text.toString())
        area.findViewById<View>(R.id.area_add_button).performClick()
        Kit.press(dialog = area)
        assertEquals(13.0, Kit.num(Kit.record(path)!!["areaCovered"]), 0.0)
        assertEquals(2L, Kit.record(path)!!["status"])

        detail.finish()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.tapRow(list, "Barley harvest")
        val again = AppUnderTest.launch<HarvestDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        Kit.type(again, R.id.editTextDescription, "Barley harvest, north")
        assertEquals("Barley harvest, north", Kit.record(path)!!["description"])
        again.finish()
        Kit.swipe(list, "Barley harvest, north")
        Kit.press()
        assertNull(Kit.record(path))
    }
}
