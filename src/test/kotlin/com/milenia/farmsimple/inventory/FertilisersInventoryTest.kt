/*
 * Drives the fertiliser inventory screens under Robolectric in the same way as the chemicals
 * tests, starting from one seeded fertiliser, Urea, with 500 in stock. openTab navigates, waits
 * for the list view and selects a tab. addFromFab returns the ticket dialog for the chosen type,
 * and addFertiliserLine adds one Urea line to it. Stored tickets are read back with keys, record
 * and the amount helper, and rows are opened or swiped by their text. The fertiliser's own detail
 * screen is also checked, where editing the amount records a stocktake ticket.
 */
package com.milenia.farmsimple.inventory

import android.app.Dialog
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.inventory.InventoryKit.dialog
import com.milenia.farmsimple.inventory.InventoryKit.fillIn
import com.milenia.farmsimple.inventory.InventoryKit.keys
import com.milenia.farmsimple.inventory.InventoryKit.pick
import com.milenia.farmsimple.inventory.InventoryKit.press
import com.milenia.farmsimple.inventory.InventoryKit.record
import com.milenia.farmsimple.inventory.fertilisers.FertiliserInventoryDetailActivity
import com.milenia.farmsimple.inventory.fertilisers.FertiliserTicketDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FertilisersInventoryTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        // Stock of 500 is the base for the stocktake differences below: 420 - 500 = -80 and 450 -
        // 500 = -50.
        AppUnderTest.writeSubscriberData("fertilisers/-Nfert1", mapOf("name" to "Urea", "form" to 0, "inventory" to 500.0, "inventoryUnits" to 3, "currentInventoryUnits" to 3))
    }

    private fun openTab(main: MainActivity, tab: Int): RecyclerView {
        main.navigateToFertiliserInventory()
        AppUnderTest.waitFor("the fertilisers list") { main.findViewById<View>(R.id.fertilisers_list_view)?.visibility == View.VISIBLE }
        main.findViewById<TabLayout>(R.id.fertilisers_tab_layout).getTabAt(tab)!!.select()
        return main.findViewById(R.id.fertilisers_item_list)
    }

    /**
     * Unlike the chemicals helper, this one also returns the ticket dialog opened for the picked
     * type, so callers can fill it in.
     */
    private fun addFromFab(main: MainActivity, type: String): Dialog {
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fab).visibility)
        main.findViewById<View>(R.id.fab).performClick()
        pick(type)
        return dialog()
    }

    /**
     * Adds one Urea line of the given amount and confirms the line's dialog; the ticket dialog
     * stays open for its own OK.
     */
    private fun addFertiliserLine(ticketDialog: Dialog, amount: String) {
        ticketDialog.findViewById<View>(R.id.addFertiliser).performClick()
        pick("Urea")
        val line = dialog()
        fillIn(line.findViewById(R.id.amount_edit_text), amount)
        press("OK", line)
    }

    /**
     * Reads the amount for -Nfert1 from the map stored under key as a Double. A missing key or
     * entry makes the cast throw and fails the test.
     */
    private fun amount(saved: Map<String, Any?>, key: String) = ((saved[key] as Map<*, *>)["-Nfert1"] as Number).toDouble()

    @Test
    fun ingoingTicketIsAddedEditedAndDeleted() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 1)
        val ticketDialog = addFromFab(main, "Ingoing Ticket")
        fillIn(ticketDialog.findViewById(R.id.supplier_edit_text), "Fert Co")
        addFertiliserLine(ticketDialog, "250")
        press("OK", ticketDialog)

        val id = keys("fertiliserTickets").single()
        assertEquals(250.0, amount(record("fertiliserTickets/$id"), "fertilisers"), 0.0)
        AppUnderTest.waitFor("the new row") { AppUnderTest.rowTexts(list).any { it.contains("Fert Co") } }

        AppUnderTest.row(list, "Fert Co").itemView.performClick()
        val detail = AppUnderTest.launch<FertiliserTicketDetailActivity>(AppUnderTest.nextStarted(main))
        val supplier = detail.findViewById<EditText>(R.id.supplier_edit_text)
        AppUnderTest.waitFor("the ticket") { supplier.text.toString() == "Fert Co" }
        fillIn(supplier, "Fert Co Ltd")
        // The Done action is sent and focus is then cleared; the wait passes once the stored
        // supplier reads "Fert Co Ltd".
        supplier.onEditorAction(EditorInfo.IME_ACTION_DONE)
        supplier.clearFocus()
        AppUnderTest.waitFor("the change to be saved") { record("fertiliserTickets/$id")["supplier"] == "Fert Co Ltd" }

        AppUnderTest.waitFor("the changed row") { AppUnderTest.rowTexts(list).any { it.contains("Fert Co Ltd") } }
        AppUnderTest.swipe(list, "Fert Co Ltd", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Delete Ingoing Ticket"))
        press("Delete")
        assertTrue(keys("fertiliserTickets").isEmpty())
    }

    @Test
    fun outgoingTicketNeedsAFertiliserAndIsSaved() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 2)
        val ticketDialog = addFromFab(main, "Outgoing Ticket")
        // OK on a ticket without lines must raise the no-fertilisers alert; press("OK") closes it
        // and leaves the ticket dialog open.
        press("OK", ticketDialog)
        assertTrue(AppUnderTest.dialogText(), AppUnderTest.dialogText().contains("No fertilisers were specified"))
        press("OK")
        fillIn(ticketDialog.findViewById(R.id.docket_no_edit_text), "R-4")
        addFertiliserLine(ticketDialog, "40")
        press("OK", ticketDialog)

        val saved = record("fertiliserTickets/${keys("fertiliserTickets").single()}")
        // Outgoing tickets are stored with type 1 and listed as "Returned to Supplier".
        assertEquals(1L, saved["type"])
        assertEquals("R-4", saved["docketNo"])
        assertEquals(40.0, amount(saved, "fertilisers"), 0.0)
        AppUnderTest.waitFor("the new row") { AppUnderTest.rowTexts(list).any { it.contains("Returned to Supplier") } }
        AppUnderTest.row(list, "Returned to Supplier").itemView.performClick()
        val detail = AppUnderTest.launch<FertiliserTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.docket_no_edit_text).text.toString() == "R-4" }
    }

    @Test
    fun stocktakeRecordsTheCountAndTheDifferenceFromStock() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 3)
        val ticketDialog = addFromFab(main, "Stocktake Ticket")
        addFertiliserLine(ticketDialog, "420")
        press("OK", ticketDialog)

        val saved = record("fertiliserTickets/${keys("fertiliserTickets").single()}")
        // A stocktake is type 2: the count 420 goes into reportedTotals and the fertiliser's
        // amount holds 420 - 500 = -80.
        assertEquals(2L, saved["type"])
        assertEquals(420.0, amount(saved, "reportedTotals"), 0.0)
        assertEquals(-80.0, amount(saved, "fertilisers"), 0.0)
        AppUnderTest.waitFor("the new row") { AppUnderTest.rowTexts(list).any { it.contains("Operator: Sam Farmer") } }
        AppUnderTest.row(list, "Operator: Sam Farmer").itemView.performClick()
        val detail = AppUnderTest.launch<FertiliserTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { AppUnderTest.rowTexts(detail.findViewById(R.id.ticket_fertilisers_list)).any { it.contains("420") } }
    }

    @Test
    fun changingAFertilisersAmountRecordsAStocktake() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 0)
        AppUnderTest.row(list, "Urea").itemView.performClick()
        val detail = AppUnderTest.launch<FertiliserInventoryDetailActivity>(AppUnderTest.nextStarted(main))
        val amount = detail.findViewById<EditText>(R.id.amount_edit_text)
        AppUnderTest.waitFor("the fertiliser") { amount.text.toString() == "500" }
        // Editing the amount and pressing Done asks for confirmation. OK then records a stocktake
        // ticket with 450 reported and a difference of 450 - 500 = -50.
        fillIn(amount, "450")
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(AppUnderTest.dialogText().contains("Change Fertiliser Amount"))
        press("OK")

        val saved = record("fertiliserTickets/${keys("fertiliserTickets").single()}")
        assertEquals(2L, saved["type"])
        assertEquals(450.0, amount(saved, "reportedTotals"), 0.0)
        assertEquals(-50.0, amount(saved, "fertilisers"), 0.0)
    }

    @Test
    fun aLoneDecimalPointInTheAmountChangesNothing() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 0)
        AppUnderTest.row(list, "Urea").itemView.performClick()
        val detail = AppUnderTest.launch<FertiliserInventoryDetailActivity>(AppUnderTest.nextStarted(main))
        val amount = detail.findViewById<EditText>(R.id.amount_edit_text)
        AppUnderTest.waitFor("the fertiliser") { amount.text.toString() == "500" }
        // A lone "." is not a number; after Done and losing focus no ticket may be written.
        fillIn(amount, ".")
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE)
        amount.clearFocus()
        assertTrue(keys("fertiliserTickets").isEmpty())
    }
}
