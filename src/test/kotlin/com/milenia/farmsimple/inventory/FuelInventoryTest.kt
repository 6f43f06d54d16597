/*
 * Drives the fuel inventory screens under Robolectric against two seeded tanks on FARM and one
 * item of equipment. openTab navigates to fuel, waits for the progress indicator to go and selects
 * a tab. openTank opens Main Tank's screen, where ingoing and outgoing tickets are added after
 * choosing a switcher, while transfers start from the main FAB and use pickTank for both tanks.
 * Tests check stored fuelTickets records, the rows and detail screens, the subscription gate on
 * adding tickets, and the totals tab.
 */
package com.milenia.farmsimple.inventory

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.FARM
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.inventory.InventoryKit.dialog
import com.milenia.farmsimple.inventory.InventoryKit.fillIn
import com.milenia.farmsimple.inventory.InventoryKit.keys
import com.milenia.farmsimple.inventory.InventoryKit.pick
import com.milenia.farmsimple.inventory.InventoryKit.press
import com.milenia.farmsimple.inventory.InventoryKit.record
import com.milenia.farmsimple.inventory.fuel.FuelTankInventoryDetailActivity
import com.milenia.farmsimple.inventory.fuel.FuelTicketDetailActivity
import com.milenia.farmsimple.inventory.fuel.FuelTotalDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FuelInventoryTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        // Both tanks share type and units, and their remaining fuel adds to 2000 + 500 = 2500, the
        // figure checked on the totals tab.
        AppUnderTest.writeSubscriberData("farms/$FARM/fuelTanks/-Ntank1", mapOf("name" to "Main Tank", "capacity" to 10000, "remaining" to 2000.0, "units" to 0, "type" to 0, "status" to 0))
        AppUnderTest.writeSubscriberData("farms/$FARM/fuelTanks/-Ntank2", mapOf("name" to "Shed Tank", "capacity" to 5000, "remaining" to 500.0, "units" to 0, "type" to 0, "status" to 0))
        AppUnderTest.writeSubscriberData("equipment/-Nequip1", mapOf("brand" to "John Deere", "name" to "8R", "serial" to "", "year" to "2020"))
    }

    private fun openTab(main: MainActivity, tab: Int): RecyclerView {
        main.navigateToFuelInventory()
        // The fuel list is taken as loaded once the progress indicator is gone, not when a list
        // view turns visible.
        AppUnderTest.waitFor("the fuel list") { main.findViewById<View>(R.id.fuel_progress)?.visibility == View.GONE }
        main.findViewById<TabLayout>(R.id.fuelTabLayout).getTabAt(tab)!!.select()
        return main.findViewById(R.id.fuel_item_list)
    }

    /**
     * Always opens Main Tank from tab 0, so tickets added on the returned screen carry -Ntank1.
     */
    private fun openTank(main: MainActivity): FuelTankInventoryDetailActivity {
        AppUnderTest.row(openTab(main, 0), "Main Tank").itemView.performClick()
        return AppUnderTest.launch(AppUnderTest.nextStarted(main))
    }

    /** Ticks [tank] in the fuel tank picker and confirms. */
    private fun pickTank(tank: String) {
        val picker = dialog()
        val list = picker.findViewById<RecyclerView>(R.id.fuel_tanks_sectioned_list)
        // The picker's rows fill in after it opens, so the wait has to come before the row lookup;
        // the next line ticks the CheckBox found inside that row.
        AppUnderTest.waitFor("the fuel tanks") { AppUnderTest.rowTexts(list).any { it.contains(tank) } }
        (InventoryKit.find(AppUnderTest.row(list, tank).itemView) { it is CheckBox } as CheckBox).performClick()
        press("OK", picker)
    }

    @Test
    fun ingoingFuelIsAddedOnATanksScreenOnceSubscribed() {
        val main = AppUnderTest.signIn()
        var tank = openTank(main)
        // Without a subscription, opening a tank shows the subscription alert and hides the add
        // button. The screen is finished before the subscription is written, so the next openTank
        // builds a fresh screen that sees it.
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        assertEquals(View.GONE, tank.findViewById<View>(R.id.addTicket).visibility)
        tank.finish()

        AppUnderTest.writeValidSubscription()
        tank = openTank(main)
        // The switcher chosen before addTicket decides the kind of ticket: this one is later named
        // Ingoing in the delete prompt, and the outgoing test gets type 1.
        tank.findViewById<View>(R.id.ingoingFuelTicketsSwitcher).performClick()
        tank.findViewById<View>(R.id.addTicket).performClick()
        val ticketDialog = dialog()
        // An empty amount must be refused with an alert; press("OK") closes it and leaves the
        // ticket dialog open.
        fillIn(ticketDialog, R.id.amount_edit_text, "")
        press("OK", ticketDialog)
        assertTrue(AppUnderTest.dialogText().contains("An amount was not specified"))
        press("OK")
        fillIn(ticketDialog, R.id.supplier_edit_text, "Fuel Co")
        fillIn(ticketDialog, R.id.amount_edit_text, "1500")
        press("OK", ticketDialog)

        val id = keys("fuelTickets").single()
        val saved = record("fuelTickets/$id")
        assertEquals("-Ntank1", saved["fuelTankId"])
        assertEquals("Fuel Co", saved["supplier"])
        assertEquals(1500.0, (saved["amount"] as Number).toDouble(), 0.0)
        val tickets = tank.findViewById<RecyclerView>(R.id.fuel_tank_tickets_list)
        AppUnderTest.waitFor("the tank's new ticket") { AppUnderTest.rows(tickets).isNotEmpty() }

        AppUnderTest.rows(tickets).first().itemView.performClick()
        val detail = AppUnderTest.launch<FuelTicketDetailActivity>(AppUnderTest.nextStarted(tank))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.supplier_edit_text)?.text.toString() == "Fuel Co" }
        val supplier = detail.findViewById<EditText>(R.id.supplier_edit_text)
        // Focusing, setting the text and clearing focus stands in for a user editing the field and
        // leaving it, which is what gets the new supplier saved.
        supplier.requestFocus()
        supplier.setText("Fuel Co Pty")
        supplier.clearFocus()
        AppUnderTest.waitFor("the change to be saved") { record("fuelTickets/$id")["supplier"] == "Fuel Co Pty" }
        // The detail screen is finished so the swipe acts on the tank's own ticket list.
        detail.finish()

        // The tank's ticket row is matched by its amount text, "1500 litres".
        AppUnderTest.swipe(tickets, "1500 litres", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Delete Ingoing Ticket"))
        press("Delete")
        assertTrue(keys("fuelTickets").isEmpty())
    }

    @Test
    fun outgoingFuelNeedsEquipmentHoursAndMileage() {
        AppUnderTest.writeValidSubscription()
        val main = AppUnderTest.signIn()
        val tank = openTank(main)
        tank.findViewById<View>(R.id.outgoingFuelTicketsSwitcher).performClick()
        tank.findViewById<View>(R.id.addTicket).performClick()
        val ticketDialog = dialog()
        fillIn(ticketDialog, R.id.amount_edit_text, "120")
        press("OK", ticketDialog)
        // Equipment is checked first: an amount alone gives the equipment alert, and hours and
        // mileage are filled in only after it is picked.
        assertTrue(AppUnderTest.dialogText().contains("The equipment was not specified"))
        press("OK")
        ticketDialog.findViewById<View>(R.id.equipment_name_text_view).performClick()
        // The equipment is offered under its brand and name together, "John Deere 8R".
        pick("John Deere 8R")
        fillIn(ticketDialog, R.id.equipment_hrs_edit_view, "1200")
        fillIn(ticketDialog, R.id.equipment_mileage_edit_view, "0")
        press("OK", ticketDialog)

        val saved = record("fuelTickets/${keys("fuelTickets").single()}")
        assertEquals(1L, saved["type"])
        assertEquals("-Nequip1", saved["equipmentId"])
        assertEquals(120.0, (saved["amount"] as Number).toDouble(), 0.0)
        // Selects tab 2 without navigating again; the new ticket is then expected as the last row
        // once the list holds more than one.
        val outgoing = openTabAgain(main, 2)
        AppUnderTest.waitFor("the fuel list's new ticket") { AppUnderTest.rows(outgoing).size > 1 }
        AppUnderTest.rows(outgoing).last().itemView.performClick()
        val detail = AppUnderTest.launch<FuelTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { AppUnderTest.screenText(detail).contains("John Deere 8R") }
    }

    private fun openTabAgain(main: MainActivity, tab: Int): RecyclerView {
        main.findViewById<TabLayout>(R.id.fuelTabLayout).getTabAt(tab)!!.select()
        return main.findViewById(R.id.fuel_item_list)
    }

    @Test
    fun transferFromTheFabMovesFuelBetweenTanks() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 3)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fab).visibility)
        main.findViewById<View>(R.id.fab).performClick()
        val ticketDialog = dialog()
        ticketDialog.findViewById<View>(R.id.textViewFromFuelTank).performClick()
        // Choosing a tank before a fuel type is refused with this alert.
        assertTrue(AppUnderTest.dialogText().contains("Please select a fuel type before selecting a fuel tank"))
        press("OK")
        // The Fuel Type dialog is only expected after the main looper's clock is moved on 400 ms
        // past the alert's dismissal; its OK keeps whatever fuel type it offers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(AppUnderTest.dialogText().contains("Fuel Type"))
        press("OK")
        ticketDialog.findViewById<View>(R.id.textViewFromFuelTank).performClick()
        // The from-tank is Main Tank and the to-tank Shed Tank, matching fromFuelTankId -Ntank1
        // and fuelTankId -Ntank2 checked below.
        pickTank("Main Tank")
        ticketDialog.findViewById<View>(R.id.textViewToFuelTank).performClick()
        pickTank("Shed Tank")
        fillIn(ticketDialog, R.id.amount_edit_text, "300")
        press("OK", ticketDialog)

        val saved = record("fuelTickets/${keys("fuelTickets").single()}")
        // Transfers are stored with type 3 and the amount of 300.
        assertEquals(3L, saved["type"])
        assertEquals("-Ntank1", saved["fromFuelTankId"])
        assertEquals("-Ntank2", saved["fuelTankId"])
        assertEquals(300.0, (saved["amount"] as Number).toDouble(), 0.0)
        AppUnderTest.waitFor("the transfer row") { AppUnderTest.rowTexts(list).any { it.contains("Main Tank") } }
        AppUnderTest.row(list, "Main Tank").itemView.performClick()
        val detail = AppUnderTest.launch<FuelTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { AppUnderTest.screenText(detail).containsAll(listOf("Main Tank", "Shed Tank")) }
    }

    @Test
    fun aTransferTicketIsDeletedBySwipingLeft() {
        // Seeds a transfer of 300 from Main Tank to Shed Tank, dated now in seconds from the
        // current clock.
        AppUnderTest.writeSubscriberData("fuelTickets/-Ntransfer1", mapOf("type" to 3, "fromFarmId" to FARM, "fromFuelTankId" to "-Ntank1",
            "farmId" to FARM, "fuelTankId" to "-Ntank2", "amount" to 300.0, "units" to 0, "fuelType" to 0, "date" to System.currentTimeMillis() / 1000.0))
        val main = AppUnderTest.signIn()
        val list = openTab(main, 3)
        AppUnderTest.waitFor("the transfer row") { AppUnderTest.rowTexts(list).any { it.contains("Main Tank") } }
        AppUnderTest.swipe(list, "Main Tank", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText(), AppUnderTest.dialogText().contains("Delete Transfer Ticket"))
        press("Delete")
        assertTrue(keys("fuelTickets").isEmpty())
    }

    @Test
    fun totalsAddUpTheTanksOfEachFuelType() {
        val main = AppUnderTest.signIn()
        openTab(main, 4)
        val totals = main.findViewById<RecyclerView>(R.id.totals_list)
        // The total 2000 + 500 = 2500 is accepted with or without a grouping separator.
        assertTrue(AppUnderTest.rowTexts(totals).toString(), AppUnderTest.rowTexts(totals).any { it.contains("2,500") || it.contains("2500") })
        // Opening the Diesel total must list the tanks behind it, Shed Tank among them.
        AppUnderTest.row(totals, "Diesel").itemView.performClick()
        val detail = AppUnderTest.launch<FuelTotalDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the tanks of the total") { AppUnderTest.screenText(detail).any { it.contains("Shed Tank") } }
    }

    @Test
    fun aLoneDecimalPointIsNotAnIngoingAmount() {
        AppUnderTest.writeValidSubscription()
        val main = AppUnderTest.signIn()
        val tank = openTank(main)
        tank.findViewById<View>(R.id.ingoingFuelTicketsSwitcher).performClick()
        tank.findViewById<View>(R.id.addTicket).performClick()
        val ticketDialog = dialog()
        // A lone "." counts as no amount: the same alert appears and no ticket is written.
        fillIn(ticketDialog, R.id.amount_edit_text, ".")
        press("OK", ticketDialog)
        assertTrue(AppUnderTest.dialogText().contains("An amount was not specified"))
        assertTrue(keys("fuelTickets").isEmpty())
    }

    @Test
    fun aTransferTicketShowsItsFinishedMeterReading() {
        AppUnderTest.writeSubscriberData("fuelTickets/-Ntransfer1", mapOf("type" to 3, "fromFarmId" to FARM, "fromFuelTankId" to "-Ntank1",
            "farmId" to FARM, "fuelTankId" to "-Ntank2", "amount" to 300.0, "units" to 0, "fuelType" to 0, "finishedMeter" to 1234.0,
            "date" to System.currentTimeMillis() / 1000.0))
        val main = AppUnderTest.signIn()
        val list = openTab(main, 3)
        AppUnderTest.waitFor("the transfer row") { AppUnderTest.rowTexts(list).any { it.contains("Main Tank") } }
        AppUnderTest.row(list, "Main Tank").itemView.performClick()
        val detail = AppUnderTest.launch<FuelTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { AppUnderTest.screenText(detail).contains("Shed Tank") }
        // The stored finishedMeter of 1234.0 must show in the detail screen's field as "1234".
        assertEquals("1234", detail.findViewById<EditText>(R.id.finished_meter_reading_edit_text).text.toString())
    }

    @Test
    fun okInTheActivityPickerKeepsAnOutgoingTicketsLink() {
        AppUnderTest.writeValidSubscription()
        // Seeds an outgoing ticket on Main Tank linked with linkType 1 to -Nspray1, described as
        // "Wheat".
        AppUnderTest.writeSubscriberData("fuelTickets/-Nout1", mapOf("type" to 1, "farmId" to FARM, "fuelTankId" to "-Ntank1", "amount" to 120.0,
            "units" to 0, "fuelType" to 0, "equipmentId" to "-Nequip1", "hours" to 1200.0, "milage" to 0.0, "linkType" to 1,
            "linkId" to "-Nspray1", "linkDescription" to "Wheat", "date" to System.currentTimeMillis() / 1000.0))
        val main = AppUnderTest.signIn()
        val outgoing = openTab(main, 2)
        AppUnderTest.waitFor("the outgoing row") { AppUnderTest.rowTexts(outgoing).any { it.contains("Main Tank") } }
        AppUnderTest.row(outgoing, "Main Tank").itemView.performClick()
        val detail = AppUnderTest.launch<FuelTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { AppUnderTest.screenText(detail).contains("Wheat") }
        // Opening the activity picker and pressing OK without choosing anything must leave
        // linkType, linkId and linkDescription as they were stored.
        detail.findViewById<View>(R.id.activity_name_text_view).performClick()
        press("OK")

        val saved = record("fuelTickets/-Nout1")
        assertEquals(1L, saved["linkType"])
        assertEquals("-Nspray1", saved["linkId"])
        assertEquals("Wheat", saved["linkDescription"])
    }
}
