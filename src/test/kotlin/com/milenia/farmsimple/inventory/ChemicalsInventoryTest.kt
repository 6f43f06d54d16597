/*
 * Drives the chemicals inventory screens under Robolectric and checks both what is written to the
 * stored subscriber data and what the lists and detail screens show. Each test starts from the
 * single chemical that setUp seeds with 100 in stock, signs in, and reaches a list through
 * openTab, which navigates, waits for the list view and then selects a tab. Tickets are made
 * through the FAB's type menu and the ticket and chemical-line dialogs, then read back with keys
 * and record, while list rows are found by their text and clicked open or swiped left to delete. A
 * detail screen is launched from the intent its parent started, so the row click must come before
 * nextStarted.
 */
package com.milenia.farmsimple.inventory

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.ChemicalDepotDialogFragment
import com.milenia.farmsimple.general.DateRangeFragment
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.inventory.InventoryKit.dialog
import com.milenia.farmsimple.inventory.InventoryKit.fillIn
import com.milenia.farmsimple.inventory.InventoryKit.keys
import com.milenia.farmsimple.inventory.InventoryKit.pick
import com.milenia.farmsimple.inventory.InventoryKit.press
import com.milenia.farmsimple.inventory.InventoryKit.record
import com.milenia.farmsimple.inventory.chemicals.ChemicalInventoryDetailActivity
import com.milenia.farmsimple.inventory.chemicals.ChemicalTicketDetailActivity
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
class ChemicalsInventoryTest {

    @Before
    fun setUp() {
        // Clearing first means each test sees only the chemical below plus whatever it writes
        // itself, which is what lets the later single() calls expect exactly one ticket.
        AppUnderTest.reset()
        // This stock of 100 is the base of the worked totals in the tests: 100 + 35 - 5 = 130 in
        // the stock test, 80 - 100 = -20 for a stocktake, and 100 + 25 = 125 once a seeded ingoing
        // ticket of 25 exists.
        AppUnderTest.writeSubscriberData("chemicals/-Nchem1", mapOf("name" to "Roundup", "actives" to "Glyphosate", "resistanceGroup" to "M",
            "inventory" to 100.0, "inventoryUnits" to 0, "currentInventoryUnits" to 0, "currentBatchNo" to "", "currentBatchId" to ""))
    }

    /**
     * Returns the item list shared by every tab, which shows whichever tab is selected. As the
     * tests use them, tab 0 lists stock, 1 ingoing, 2 outgoing, 3 stocktake and 4 transfer
     * tickets. Calling it again on the same main activity navigates afresh and returns the same
     * view.
     */
    private fun openTab(main: MainActivity, tab: Int): RecyclerView {
        main.navigateToChemicalsInventory()
        // Selecting a tab before the list view is visible would act on a screen that has not
        // loaded yet.
        AppUnderTest.waitFor("the chemicals list") { main.findViewById<View>(R.id.chemicals_list_view)?.visibility == View.VISIBLE }
        main.findViewById<TabLayout>(R.id.chemicals_tab_layout).getTabAt(tab)!!.select()
        return main.findViewById(R.id.chemicals_item_list)
    }

    /**
     * The FAB must be visible on the chosen tab; its click opens a menu of ticket types, and pick
     * taps the row carrying that label.
     */
    private fun addFromFab(main: MainActivity, type: String) {
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fab).visibility)
        main.findViewById<View>(R.id.fab).performClick()
        pick(type)
    }

    @Test
    fun ingoingTicketIsAddedEditedAndDeleted() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 1)
        addFromFab(main, "Ingoing Ticket")
        val ticketDialog = dialog()
        // OK on an empty ticket must raise the no-chemicals alert instead of saving; press without
        // a dialog argument then dismisses that alert, leaving the ticket dialog open to be filled
        // in.
        press("OK", ticketDialog)
        assertTrue(AppUnderTest.dialogText(), AppUnderTest.dialogText().contains("No chemicals were specified"))
        press("OK")

        fillIn(ticketDialog.findViewById(R.id.supplier_edit_text), "Agri Supplies")
        fillIn(ticketDialog.findViewById(R.id.docket_no_edit_text), "D-17")
        // Adding a line takes two dialogs: the add button offers the chemicals, and picking
        // Roundup opens a second dialog for that line's amount, which must be confirmed before the
        // ticket's own OK.
        ticketDialog.findViewById<View>(R.id.addChemical).performClick()
        pick("Roundup")
        val chemicalDialog = dialog()
        fillIn(chemicalDialog.findViewById(R.id.amount_edit_text), "20")
        press("OK", chemicalDialog)
        press("OK", ticketDialog)

        // single() fails if the save wrote no ticket or more than one. The amount goes through
        // Number so the check holds whichever numeric type the stored value comes back as.
        val id = keys("chemicalTickets").single()
        val saved = record("chemicalTickets/$id")
        assertEquals("Agri Supplies", saved["supplier"])
        assertEquals(20.0, ((saved["chemicals"] as Map<*, *>)["-Nchem1"] as Number).toDouble(), 0.0)
        AppUnderTest.waitFor("the new row") { AppUnderTest.rowTexts(list).any { it.contains("Agri Supplies") } }

        AppUnderTest.row(list, "Agri Supplies").itemView.performClick()
        // nextStarted returns the intent the main activity started on the row click, and launch
        // brings up the ticket screen from it.
        val detail = AppUnderTest.launch<ChemicalTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.supplier_edit_text).text.toString() == "Agri Supplies" }
        val supplier = detail.findViewById<EditText>(R.id.supplier_edit_text)
        fillIn(supplier, "Farm Chem Co")
        // Losing focus is what makes the edited supplier get saved here; the wait polls the stored
        // record until the new name shows up.
        supplier.clearFocus()
        AppUnderTest.waitFor("the change to be saved") { record("chemicalTickets/$id")["supplier"] == "Farm Chem Co" }

        AppUnderTest.waitFor("the changed row") { AppUnderTest.rowTexts(list).any { it.contains("Farm Chem Co") } }
        // A left swipe only asks for confirmation; the record is gone once Delete is pressed.
        AppUnderTest.swipe(list, "Farm Chem Co", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Delete Ingoing Ticket"))
        press("Delete")
        assertTrue(keys("chemicalTickets").isEmpty())
        AppUnderTest.waitFor("the row to go") { AppUnderTest.rowTexts(list).none { it.contains("Farm Chem Co") } }
    }

    /**
     * Adds one Roundup line of the given amount to an open ticket dialog and leaves that dialog
     * open for its own OK.
     */
    private fun addChemicalLine(ticketDialog: android.app.Dialog, amount: String) {
        ticketDialog.findViewById<View>(R.id.addChemical).performClick()
        pick("Roundup")
        val chemicalDialog = dialog()
        fillIn(chemicalDialog.findViewById(R.id.amount_edit_text), amount)
        press("OK", chemicalDialog)
    }

    /**
     * Creates a whole ticket of the given menu type holding one Roundup line. The caller must
     * already be on a tab where the FAB is visible.
     */
    private fun addTicket(main: MainActivity, type: String, supplier: String, amount: String) {
        addFromFab(main, type)
        val ticketDialog = dialog()
        fillIn(ticketDialog.findViewById(R.id.supplier_edit_text), supplier)
        addChemicalLine(ticketDialog, amount)
        press("OK", ticketDialog)
    }

    @Test
    fun outgoingReturnTicketIsAddedAndDeleted() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 2)
        addTicket(main, "Outgoing Ticket", "Agri Supplies", "5")

        val id = keys("chemicalTickets").single()
        val saved = record("chemicalTickets/$id")
        // Outgoing tickets are stored with type 1 and listed with the text "Returned to Supplier",
        // which the row lookups below match on.
        assertEquals(1L, saved["type"])
        assertEquals("Agri Supplies", saved["supplier"])
        AppUnderTest.waitFor("the new row") { AppUnderTest.rowTexts(list).any { it.contains("Returned to Supplier") } }
        AppUnderTest.row(list, "Returned to Supplier").itemView.performClick()
        val detail = AppUnderTest.launch<ChemicalTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.supplier_edit_text).text.toString() == "Agri Supplies" }
        AppUnderTest.swipe(list, "Returned to Supplier", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Are you sure you wish to delete this outgoing ticket?"))
        press("Delete")
        assertTrue(keys("chemicalTickets").isEmpty())
    }

    @Test
    fun ticketsMoveTheChemicalsStock() {
        val main = AppUnderTest.signIn()
        openTab(main, 1)
        // Both tickets are added from tab 1's FAB. With stock 100, ingoing 35 and outgoing 5 give
        // 100 + 35 - 5 = 130, the amount checked on the stock tab.
        for ((type, amount) in listOf("Ingoing Ticket" to "35", "Outgoing Ticket" to "5"))
            addTicket(main, type, "Agri Supplies", amount)
        val stock = AppUnderTest.rowTexts(openTab(main, 0))
        assertTrue(stock.toString(), stock.any { it.contains("Amount: 130 L") })
    }

    @Test
    fun stocktakeRecordsTheCountAndTheDifferenceFromStock() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 3)
        addFromFab(main, "Stocktake Ticket")
        val ticketDialog = dialog()
        addChemicalLine(ticketDialog, "80")
        press("OK", ticketDialog)

        // A stocktake is stored with type 2. The counted 80 goes into reportedTotals, and the
        // chemical's amount holds the difference from stock, 80 - 100 = -20.
        val saved = record("chemicalTickets/${keys("chemicalTickets").single()}")
        assertEquals(2L, saved["type"])
        assertEquals(80.0, ((saved["reportedTotals"] as Map<*, *>)["-Nchem1"] as Number).toDouble(), 0.0)
        assertEquals(-20.0, ((saved["chemicals"] as Map<*, *>)["-Nchem1"] as Number).toDouble(), 0.0)
        // The new stocktake row is matched by its operator line, since this ticket has no
        // supplier.
        AppUnderTest.waitFor("the new row") { AppUnderTest.rowTexts(list).any { it.contains("Operator: Sam Farmer") } }
        AppUnderTest.row(list, "Operator: Sam Farmer").itemView.performClick()
        val detail = AppUnderTest.launch<ChemicalTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { AppUnderTest.rowTexts(detail.findViewById(R.id.ticket_chemicals_list)).any { it.contains("80") } }
    }

    @Test
    fun aChemicalShowsItsStockAndTickets() {
        // Seeds an ingoing ticket (type 0) of 25 for the chemical, so the detail screen shows 100
        // + 25 = 125.
        AppUnderTest.writeSubscriberData("chemicalTickets/-Ntkt1", mapOf("type" to 0, "number" to 3, "date" to 1700000000.0, "supplier" to "Agri Supplies", "docketNo" to "D-9",
            "status" to 0, "subType" to 0, "linkType" to 0, "operatorId" to "seedUser0001", "operatorName" to "Sam Farmer", "chemicals" to mapOf("-Nchem1" to 25.0)))
        val main = AppUnderTest.signIn()
        val list = openTab(main, 0)
        AppUnderTest.row(list, "Roundup").itemView.performClick()
        val detail = AppUnderTest.launch<ChemicalInventoryDetailActivity>(AppUnderTest.nextStarted(main))
        val tickets = detail.findViewById<RecyclerView>(R.id.chemical_tickets_list)
        AppUnderTest.waitFor("the chemical's tickets") { AppUnderTest.rows(tickets).isNotEmpty() }
        assertEquals("125", detail.findViewById<EditText>(R.id.amount_edit_text).text.toString())
        AppUnderTest.rows(tickets).first().itemView.performClick()
        // This ticket is started by the chemical's detail screen, so its intent is taken from
        // detail instead of main.
        val ticket = AppUnderTest.launch<ChemicalTicketDetailActivity>(AppUnderTest.nextStarted(detail))
        AppUnderTest.waitFor("the ticket") { ticket.findViewById<EditText>(R.id.docket_no_edit_text).text.toString() == "D-9" }
    }

    @Test
    fun aTicketOpenedFromAReadOnlyChemicalScreenIsReadOnly() {
        writeIngoingTicket()
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 0), "Roundup").itemView.performClick()
        // The read_only extra is added to the started intent before launch; the ticket opened from
        // that screen must then show its supplier field disabled.
        val detail = AppUnderTest.launch<ChemicalInventoryDetailActivity>(AppUnderTest.nextStarted(main).putExtra("read_only", true))
        val tickets = detail.findViewById<RecyclerView>(R.id.chemical_tickets_list)
        AppUnderTest.waitFor("the chemical's tickets") { AppUnderTest.rows(tickets).isNotEmpty() }
        AppUnderTest.rows(tickets).first().itemView.performClick()
        val ticket = AppUnderTest.launch<ChemicalTicketDetailActivity>(AppUnderTest.nextStarted(detail))
        val supplier = ticket.findViewById<EditText>(R.id.supplier_edit_text)
        AppUnderTest.waitFor("the ticket") { supplier.text.toString() == "Agri Supplies" }
        assertFalse(supplier.isEnabled)
    }

    @Test
    fun aTicketAddedAfterAChemicalsScreenClosesIsListed() {
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 0), "Roundup").itemView.performClick()
        val detail = AppUnderTest.launch<ChemicalInventoryDetailActivity>(AppUnderTest.nextStarted(main))
        // The detail screen is finished and left before the ticket is added, so the check is that
        // the main list still gets the new row once that screen is gone.
        detail.finish()
        AppUnderTest.leave(detail)

        val list = openTab(main, 1)
        addTicket(main, "Ingoing Ticket", "Agri Supplies", "20")
        assertEquals("Agri Supplies", record("chemicalTickets/${keys("chemicalTickets").single()}")["supplier"])
        AppUnderTest.waitFor("the new row") { AppUnderTest.rowTexts(list).any { it.contains("Agri Supplies") } }
    }

    @Test
    fun transferTicketsShowTheirDepotsAndAreDeleted() {
        // Sets up a valid subscription and two depots on FARM before the transfer ticket that
        // names them is written.
        AppUnderTest.writeValidSubscription()
        for ((id, name) in listOf("-Ndepot1" to "Main Shed", "-Ndepot2" to "North Store"))
            AppUnderTest.writeSubscriberData("chemicalDepots/$id", mapOf("name" to name, "farmId" to AppUnderTest.FARM, "notes" to ""))
        // A transfer is type 3 and carries both depot ids and names. The detail screen is expected
        // to show the chemical with its resistance group, "Roundup (M)", and the amount as "10 L".
        AppUnderTest.writeSubscriberData("chemicalTickets/-Ntkt1", mapOf("type" to 3, "number" to 0, "date" to 1700000000.0, "depotId" to "-Ndepot2", "depotName" to "North Store",
            "fromDepotId" to "-Ndepot1", "fromDepotName" to "Main Shed", "supplier" to "", "docketNo" to "", "notes" to "", "status" to 0, "subType" to 0,
            "linkType" to 0, "sprayLogId" to "", "sprayLogDescription" to "", "operatorId" to "seedUser0001", "operatorName" to "Sam Farmer",
            "chemicals" to mapOf("-Nchem1" to 10.0)))
        val main = AppUnderTest.signIn()
        val list = openTab(main, 4)
        AppUnderTest.waitFor("the transfer row") { AppUnderTest.rowTexts(list).any { it.contains("Depots: Main Shed to North Store") } }
        AppUnderTest.row(list, "Main Shed").itemView.performClick()
        val detail = AppUnderTest.launch<ChemicalTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the transfer") { AppUnderTest.screenText(detail).containsAll(listOf("Main Shed", "North Store", "Roundup (M)", "10 L")) }

        AppUnderTest.swipe(list, "Main Shed", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Delete Transfer Ticket"))
        press("Delete")
        assertTrue(keys("chemicalTickets").isEmpty())
    }

    @Test
    fun aChemicalsReportIsExportedAfterTheScreenTurns() {
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 0), "Roundup").itemView.performClick()
        // Built with Robolectric directly, not through launch, so that recreate can turn the
        // screen before the FAB is pressed; the date range picker for the report must still appear
        // under the tag "dialog".
        val screen = Robolectric.buildActivity(ChemicalInventoryDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup().recreate()
        screen.get().findViewById<View>(R.id.fab).performClick()
        AppUnderTest.idle()
        assertTrue(screen.get().supportFragmentManager.findFragmentByTag("dialog") is DateRangeFragment)
    }

    @Test
    fun aTicketCanBeDeletedOnceItsSprayLogIsNoLongerChargedOut() {
        // The spray log starts charged out and is cleared only after the row has loaded, so the
        // swipe checks that the plain delete prompt appears and the deletion goes through once
        // chargedOut is false.
        AppUnderTest.writeSubscriberData("sprayLogs/-Nspray1/chargedOut", true)
        AppUnderTest.writeSubscriberData("chemicalTickets/-Ntkt1", mapOf("type" to 1, "number" to 4, "date" to 1700000000.0, "supplier" to "",
            "docketNo" to "", "status" to 0, "subType" to 0, "linkType" to 0, "sprayLogId" to "-Nspray1", "sprayLogDescription" to "Wheat spray",
            "operatorId" to "seedUser0001", "operatorName" to "Sam Farmer", "chemicals" to mapOf("-Nchem1" to 5.0)))
        val main = AppUnderTest.signIn()
        val list = openTab(main, 2)
        AppUnderTest.waitFor("the outgoing row") { AppUnderTest.rowTexts(list).any { it.contains("Wheat spray") } }
        AppUnderTest.writeSubscriberData("sprayLogs/-Nspray1/chargedOut", false)
        AppUnderTest.swipe(list, "Wheat spray", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText(), AppUnderTest.dialogText().contains("Are you sure you wish to delete this outgoing ticket?"))
        press("Delete")
        assertTrue(keys("chemicalTickets").isEmpty())
    }

    /**
     * Writes the same ingoing ticket as aChemicalShowsItsStockAndTickets: 25 of Roundup from Agri
     * Supplies with docket D-9.
     */
    private fun writeIngoingTicket() = AppUnderTest.writeSubscriberData("chemicalTickets/-Ntkt1", mapOf("type" to 0, "number" to 3, "date" to 1700000000.0,
        "supplier" to "Agri Supplies", "docketNo" to "D-9", "status" to 0, "subType" to 0, "linkType" to 0, "operatorId" to "seedUser0001",
        "operatorName" to "Sam Farmer", "chemicals" to mapOf("-Nchem1" to 25.0)))

    @Test
    fun aSupplierChangedBackIsSaved() {
        writeIngoingTicket()
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 1), "Agri Supplies").itemView.performClick()
        val detail = AppUnderTest.launch<ChemicalTicketDetailActivity>(AppUnderTest.nextStarted(main))
        val supplier = detail.findViewById<EditText>(R.id.supplier_edit_text)
        AppUnderTest.waitFor("the ticket") { supplier.text.toString() == "Agri Supplies" }
        // Going to another name and then back means the second save writes a value equal to the
        // one first loaded. Each step waits until the stored supplier matches before moving on.
        for (name in listOf("Farm Chem Co", "Agri Supplies")) {
            fillIn(supplier, name)
            supplier.clearFocus()
            AppUnderTest.waitFor("$name to be saved") { record("chemicalTickets/-Ntkt1")["supplier"] == name }
        }
    }

    @Test
    fun aTicketsChemicalStaysOpenAndItsDepotPickerClosesWhenTheScreenTurns() {
        writeIngoingTicket()
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 1), "Agri Supplies").itemView.performClick()
        // Built directly so the same controller can recreate the ticket screen, as in
        // aChemicalsReportIsExportedAfterTheScreenTurns.
        val screen = Robolectric.buildActivity(ChemicalTicketDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        // Clicking the depot field must open the depot picker under the tag "dialog".
        AppUnderTest.click(screen.get(), R.id.chemical_depot_text_view)
        assertTrue(screen.get().supportFragmentManager.findFragmentByTag("dialog") is ChemicalDepotDialogFragment)
        // A depot picked on a turned copy could no longer be handed back to the ticket
        screen.recreate()
        AppUnderTest.idle()
        // After the turn no fragment is left under that tag, so the depot picker is gone.
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("dialog"))

        // Tapping the Roundup line opens that line's dialog. After a second turn it must still be
        // showing, holding the seeded amount of 25.
        AppUnderTest.tapRow(screen.get(), R.id.ticket_chemicals_list, "Roundup")
        screen.recreate()
        AppUnderTest.idle()
        assertEquals("25", AppUnderTest.fragmentDialog(screen.get()).findViewById<EditText>(R.id.amount_edit_text).text.toString())
    }
}
