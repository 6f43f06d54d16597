/*
 * Drives the Water part of the Inventory screen in Robolectric, checking what each gesture writes
 * to the store and what the screens then show. Every test starts from a reset store with two
 * seeded storages. Each test signs in, opens the Water list through the Inventory bottom sheet and
 * picks a tab. It then works a storage screen, a ticket dialog or a ticket detail screen through
 * the shared AppUnderTest and InventoryKit helpers. Saved tickets are read back under
 * waterTickets, and a ticket opened from the list is launched from the intent the main screen last
 * started.
 */
package com.milenia.farmsimple.inventory

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import com.milenia.farmsimple.inventory.water.WaterStorageInventoryDetailActivity
import com.milenia.farmsimple.inventory.water.WaterTicketDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WaterInventoryTest {

    @Before
    fun setUp() {
        // Clears the store before seeding, so that keys("waterTickets") in each test sees only
        // tickets that test made or seeded itself.
        AppUnderTest.reset()
        // Two storages are needed so that a transfer has distinct from and to storages and the
        // search has one name to match and one to filter out.
        for ((id, name) in listOf("-Nstore1" to "Top Dam", "-Nstore2" to "Bottom Dam"))
            AppUnderTest.writeSubscriberData("waterStorage/$id", mapOf("name" to name, "farmId" to FARM, "capacity" to 100.0, "current" to 40.0, "units" to 0, "currentUnits" to 0, "notes" to ""))
    }

    /** The Water list, opened from the Inventory bottom sheet. */
    private fun openTab(main: MainActivity, tab: Int): RecyclerView {
        // Selecting the Inventory item opens a bottom sheet rather than a page, so the next line
        // takes it as the dialog on top.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_inventory
        dialog().findViewById<View>(R.id.inventory_water_image_view).performClick()
        // Waits until the water list is visible, because selecting a tab before that would act on
        // a list that is not yet on screen.
        AppUnderTest.waitFor("the water list") { main.findViewById<View>(R.id.water_list_view)?.visibility == View.VISIBLE }
        // The tests use tab 0 for storages, 1 for ingoing, 2 for outgoing and 3 for transfers.
        main.findViewById<TabLayout>(R.id.waterTabLayout).getTabAt(tab)!!.select()
        return main.findViewById(R.id.water_item_list)
    }

    private fun openStorage(main: MainActivity): WaterStorageInventoryDetailActivity {
        // Tapping the storage row starts the detail activity through an intent, and the next line
        // launches it by hand from that intent.
        AppUnderTest.row(openTab(main, 0), "Top Dam").itemView.performClick()
        return AppUnderTest.launch(AppUnderTest.nextStarted(main))
    }

    /**
     * Goes through Number because the stored amount can come back as any numeric type.
     */
    private fun amount(id: String) = (record("waterTickets/$id")["amount"] as Number).toDouble()

    @Test
    fun ingoingWaterIsAddedOnAStoragesScreenOnceSubscribed() {
        val main = AppUnderTest.signIn()
        var storage = openStorage(main)
        // Without a subscription, opening a storage shows this notice and hides addTicket, so no
        // ticket can be added.
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        assertEquals(View.GONE, storage.findViewById<View>(R.id.addTicket).visibility)
        // Finishes this screen so the storage is opened afresh after the subscription is written
        // and reads it anew.
        storage.finish()

        AppUnderTest.writeValidSubscription()
        storage = openStorage(main)
        storage.findViewById<View>(R.id.ingoing_tickets_switcher).performClick()
        storage.findViewById<View>(R.id.addTicket).performClick()
        val ticketDialog = dialog()
        fillIn(ticketDialog, R.id.amount_edit_text, "25")
        press("OK", ticketDialog)

        // single() fails unless exactly one ticket was saved, so this also checks that OK wrote no
        // duplicate.
        val id = keys("waterTickets").single()
        assertEquals("-Nstore1", record("waterTickets/$id")["storageId"])
        assertEquals(25.0, amount(id), 0.0)
        val tickets = storage.findViewById<RecyclerView>(R.id.tickets_list)
        // The ticket is in the store already, but the storage's list updates later, so the test
        // waits for the row.
        AppUnderTest.waitFor("the storage's new ticket") { AppUnderTest.rows(tickets).isNotEmpty() }
        storage.finish()

        val list = openTab(main, 1)
        AppUnderTest.waitFor("the ingoing row") { AppUnderTest.rows(list).size > 1 }
        AppUnderTest.rows(list).last().itemView.performClick()
        val detail = AppUnderTest.launch<WaterTicketDetailActivity>(AppUnderTest.nextStarted(main))
        val amountField = detail.findViewById<EditText>(R.id.amount_edit_text)
        // The detail screen fills the field after it loads the ticket, so the test waits for "25"
        // before editing.
        AppUnderTest.waitFor("the ticket") { amountField.text.toString() == "25" }
        amountField.requestFocus()
        // Focus is set first and cleared after, so the test relies on focus leaving the field to
        // save the new value.
        amountField.setText("30")
        amountField.clearFocus()
        AppUnderTest.waitFor("the change to be saved") { amount(id) == 30.0 }
        detail.finish()

        // The ingoing row is found by the storage name it shows.
        AppUnderTest.swipe(list, "Top Dam", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Delete Ingoing Ticket"))
        // With no dialog given, press acts on the confirmation now on top.
        press("Delete")
        assertTrue(keys("waterTickets").isEmpty())
    }

    @Test
    fun outgoingWaterIsAddedOnAStoragesScreen() {
        AppUnderTest.writeValidSubscription()
        val main = AppUnderTest.signIn()
        val storage = openStorage(main)
        storage.findViewById<View>(R.id.outgoing_tickets_switcher).performClick()
        storage.findViewById<View>(R.id.addTicket).performClick()
        val ticketDialog = dialog()
        fillIn(ticketDialog, R.id.amount_edit_text, "8")
        press("OK", ticketDialog)

        val id = keys("waterTickets").single()
        // Outgoing tickets are saved with type 1. The assertion compares a Long, so the type must
        // come back as one.
        assertEquals(1L, record("waterTickets/$id")["type"])
        assertEquals(8.0, amount(id), 0.0)
        storage.finish()
        val list = openTab(main, 2)
        AppUnderTest.waitFor("the outgoing row") { AppUnderTest.rows(list).size > 1 }
        AppUnderTest.rows(list).last().itemView.performClick()
        val detail = AppUnderTest.launch<WaterTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.amount_edit_text).text.toString() == "8" }
    }

    @Test
    fun transferFromTheFabMovesWaterBetweenStorages() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 3)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fab).visibility)
        main.findViewById<View>(R.id.fab).performClick()
        val ticketDialog = dialog()
        ticketDialog.findViewById<View>(R.id.from_water_storage_text_view).performClick()
        pick("Top Dam")
        ticketDialog.findViewById<View>(R.id.to_water_storage_text_view).performClick()
        pick("Bottom Dam")
        fillIn(ticketDialog, R.id.amount_edit_text, "12")
        press("OK", ticketDialog)

        val id = keys("waterTickets").single()
        val saved = record("waterTickets/$id")
        assertEquals(3L, saved["type"])
        // A transfer keeps its source in fromStorageId and its destination in storageId.
        assertEquals("-Nstore1", saved["fromStorageId"])
        assertEquals("-Nstore2", saved["storageId"])
        assertEquals(12.0, amount(id), 0.0)
        AppUnderTest.waitFor("the transfer row") { AppUnderTest.rows(list).size > 1 }
        AppUnderTest.rows(list).last().itemView.performClick()
        val detail = AppUnderTest.launch<WaterTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the transfer") { AppUnderTest.screenText(detail).any { it.contains("Bottom Dam") } }
    }

    @Test
    fun editingATransfersEquipmentKeepsItsMileage() {
        // Seeds a transfer that already has a piece of equipment with mileage 100 to 150. Opening
        // that equipment and pressing OK without changes must leave both readings as they were.
        AppUnderTest.writeSubscriberData("waterTickets/-Ntransfer1", mapOf("type" to 3, "storageId" to "-Nstore2", "storageName" to "Bottom Dam",
            "fromStorageId" to "-Nstore1", "fromStorageName" to "Top Dam", "amount" to 12.0, "units" to 0, "fromUnits" to 0, "status" to 0,
            "date" to System.currentTimeMillis() / 1000.0,
            "equipment" to mapOf("-Nequip1" to mapOf("equipmentId" to "-NseedEquip001", "name" to "Water cart", "equipmentType" to 0,
                "startMilage" to 100.0, "finishMilage" to 150.0, "milageUnits" to 0, "meterUnits" to 0))))
        val main = AppUnderTest.signIn()
        val list = openTab(main, 3)
        AppUnderTest.waitFor("the transfer row") { AppUnderTest.rows(list).size > 1 }
        AppUnderTest.rows(list).last().itemView.performClick()
        val detail = AppUnderTest.launch<WaterTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.tapRow(detail, R.id.ticket_equipment_list, "Water cart")
        AppUnderTest.press(dialog = AppUnderTest.fragmentDialog(detail))
        val saved = record("waterTickets/-Ntransfer1/equipment/-Nequip1")
        assertEquals(listOf(100.0, 150.0), listOf(saved["startMilage"], saved["finishMilage"]).map { (it as Number?)?.toDouble() })
    }

    @Test
    fun aLoneDecimalPointDoesNotChangeAnOutgoingAmount() {
        // Seeds an outgoing ticket of 8.0 so the test can type into a field that already holds a
        // value.
        AppUnderTest.writeSubscriberData("waterTickets/-Nout1", mapOf("type" to 1, "storageId" to "-Nstore1", "storageName" to "Top Dam", "amount" to 8.0,
            "units" to 0, "status" to 0, "date" to System.currentTimeMillis() / 1000.0))
        val main = AppUnderTest.signIn()
        val list = openTab(main, 2)
        AppUnderTest.waitFor("the outgoing row") { AppUnderTest.rows(list).size > 1 }
        AppUnderTest.rows(list).last().itemView.performClick()
        val detail = AppUnderTest.launch<WaterTicketDetailActivity>(AppUnderTest.nextStarted(main))
        val amountField = detail.findViewById<EditText>(R.id.amount_edit_text)
        AppUnderTest.waitFor("the ticket") { amountField.text.toString() == "8" }
        // A lone "." is not a number, so the saved amount must stay 8.0.
        AppUnderTest.type(amountField, ".")
        assertEquals(8.0, amount("-Nout1"), 0.0)
    }

    @Test
    fun searchingTheOutgoingTabShowsOnlyMatchingTickets() {
        for ((id, name) in listOf("-Nout1" to "Top Dam", "-Nout2" to "Bottom Dam"))
            AppUnderTest.writeSubscriberData("waterTickets/$id", mapOf("type" to 1, "storageId" to "-Nstore1", "storageName" to name, "amount" to 8.0,
                "units" to 0, "status" to 0, "date" to System.currentTimeMillis() / 1000.0))
        val main = AppUnderTest.signIn()
        val list = openTab(main, 2)
        AppUnderTest.waitFor("the outgoing rows") { AppUnderTest.rows(list).size > 2 }
        // Runs the main looper's delayed work for 300 ms before the search is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.feature_search).actionView as SearchView
        // Expands the search view so that the query below is applied.
        search.isIconified = false
        // Passes false so the query is not submitted. The rows must filter as the text changes.
        search.setQuery("bottom", false)
        AppUnderTest.idle()
        val shown = AppUnderTest.rowTexts(list)
        // The shown row texts are the failure message. A case-insensitive match is needed, because
        // "bottom" must find "Bottom Dam".
        assertTrue(shown.toString(), shown.any { it.contains("Bottom Dam") } && shown.none { it.contains("Top Dam") })
    }
}
