/*
 * Robolectric tests that drive the grain inventory screens the way a user would and then check
 * both the stored records and the text on screen. Each test starts from the data seeded in setUp,
 * which is one cultivar and two empty silos. Some tests also write tickets or contracts directly
 * with seedIngoing and writeSubscriberData, before or after signing in. After signIn, a test opens
 * a tab with openTab, works through dialogs with addTicket, tick, fillIn and press, and launches
 * detail activities from the intent the tapped row started. Results are read back with keys and
 * record, and silo contents are re-read each time through siloRow, which reopens the silo tab.
 */
package com.milenia.farmsimple.inventory

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.FARM
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.inventory.InventoryKit.dialog
import com.milenia.farmsimple.inventory.InventoryKit.fillIn
import com.milenia.farmsimple.inventory.InventoryKit.find
import com.milenia.farmsimple.inventory.InventoryKit.keys
import com.milenia.farmsimple.inventory.InventoryKit.pick
import com.milenia.farmsimple.inventory.InventoryKit.press
import com.milenia.farmsimple.inventory.InventoryKit.record
import com.milenia.farmsimple.inventory.grain.GrainSiloDetailActivity
import com.milenia.farmsimple.inventory.grain.SelectContractDialogFragment
import com.milenia.farmsimple.inventory.grain.TicketDetailActivity
import com.milenia.farmsimple.models.inventory.ContractStatus
import com.milenia.farmsimple.paddock.Kit.listeners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Activities, dialogs and the main looper all run in Robolectric's simulation, so the tests move
 * time forward themselves with later or AppUnderTest.idle instead of waiting on real threads.
 */
@RunWith(RobolectricTestRunner::class)
class GrainInventoryTest {

    @Before
    fun setUp() {
        // Clears all stored data so each test starts only from the seed below and whatever that
        // test writes itself.
        AppUnderTest.reset()
        // Every ticket and contract seeded in this class uses cultivarId -Ncult1, so "Wheat" is
        // the name the tick dialogs look for.
        AppUnderTest.writeSubscriberData("cultivars/-Ncult1", mapOf("name" to "Wheat", "grainWeight" to 80, "colourRgb" to 0xB15928))
        // Both silos start with capacity 100. Their contents on screen come only from tickets, so
        // a silo with no tickets shows "Contents: Empty".
        AppUnderTest.writeSubscriberData("farms/$FARM/silos/-Nsilo1", mapOf("name" to "Silo One", "capacity" to 100, "cultivarId" to "-Ncult1", "units" to 0, "notes" to ""))
        AppUnderTest.writeSubscriberData("farms/$FARM/silos/-Nsilo2", mapOf("name" to "Silo Two", "capacity" to 100, "cultivarId" to "-Ncult1", "units" to 0, "notes" to ""))
    }

    /**
     * Returns the list of whichever tab is selected. The tests use index 0 for silos, 1 for
     * ingoing, 2 for outgoing, 3 for transfers, 4 for contracts and 5 for cultivar totals.
     */
    private fun openTab(main: MainActivity, tab: Int): RecyclerView {
        main.navigateToGrainInventory()
        // The tab is only selected once the progress view is GONE, that is, once the grain list
        // has loaded. Selecting a tab any earlier could leave the list with no rows.
        AppUnderTest.waitFor("the grain list") { main.findViewById<View>(R.id.grain_progress)?.visibility == View.GONE }
        main.findViewById<TabLayout>(R.id.grainTabLayout).getTabAt(tab)!!.select()
        return main.findViewById(R.id.grainItemList)
    }

    /**
     * Advances the main looper clock by ms and runs every task due in that time. The tests call it
     * with 400 after opening an add dialog, before they look for the cultivar picker.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Ticks the row showing [text] in the dialog on top (a list or a sectioned list) and presses OK. */
    private fun tick(text: String) {
        // Works on the dialog currently on top. The picker may be a plain ListView or a sectioned
        // RecyclerView, so both kinds are searched for.
        val d = dialog()
        val list = find(d.window!!.decorView) { it is ListView || it is RecyclerView }
        // For a ListView, every row is built straight from the adapter without being attached, and
        // the first row whose texts contain the text is used. first throws if no row matches. A
        // RecyclerView is instead polled until a matching row has been bound.
        val rowView = if (list is ListView) (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.first { AppUnderTest.texts(it).contains(text) }
        else { AppUnderTest.waitFor("$text to be listed") { AppUnderTest.rows(list as RecyclerView).any { AppUnderTest.texts(it.itemView).contains(text) } }; AppUnderTest.row(list as RecyclerView, text).itemView }
        (find(rowView) { it is CheckBox } as CheckBox).performClick()
        // Confirms the picker, which returns control to the dialog underneath.
        press("OK", d)
    }

    private fun addTicket(main: MainActivity, type: String?): Dialog {
        // The FAB must be visible on the current tab before it is clicked, so a tab that hides it
        // fails the test here.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fab).visibility)
        main.findViewById<View>(R.id.fab).performClick()
        // A non-null type is picked from the chooser the FAB opens first. The transfer test passes
        // null, and the FAB there leads straight to the ticket dialog.
        if (type != null) pick(type)
        return dialog()
    }

    private fun siloCurrent(main: MainActivity, silo: String): String {
        val list = openTab(main, 0)
        return AppUnderTest.texts(AppUnderTest.row(list, silo).itemView).joinToString(" ")
    }

    /** An ingoing ticket as the add dialog writes it. */
    private fun seedIngoing(id: String, silo: String, amount: Double, date: Double = 1700000000.0) = AppUnderTest.writeSubscriberData("tickets/$id", mapOf("type" to 0, "subType" to 0,
        "date" to date, "product" to "", "cultivarId" to "-Ncult1", "creationId" to "", "cropYearId" to "", "cropYearDisplay" to "",
        "cropYearCode" to "", "siloId" to silo, "amount" to amount, "endPointAmount" to 0.0, "tareWeight" to 0.0, "grossWeight" to 0.0,
        "notes" to "", "transportCo" to "", "driverName" to "", "externalDocketNo" to "", "rego" to "", "contractId" to "", "status" to 0, "ticketUnits" to 0))

    /**
     * Starts whatever activity the intent names, through Robolectric's setup lifecycle. It returns
     * the controller so that tests can later pause, stop, destroy or recreate that activity.
     */
    private fun launch(intent: android.content.Intent) = org.robolectric.Robolectric.buildActivity(
        Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup()

    /**
     * Goes through the full life of an ingoing ticket: validation prompts on add, the silo fill it
     * produces, a field edit on the detail screen, and deletion by swipe.
     */
    @Test
    fun ingoingTicketFillsItsSiloAndIsEditedAndDeleted() {
        val main = AppUnderTest.signIn()
        openTab(main, 1)
        val ticketDialog = addTicket(main, "Ingoing Ticket")
        later(400)
        tick("Wheat")
        ticketDialog.findViewById<View>(R.id.textViewSilo).performClick()
        tick("Silo One")
        press("OK", ticketDialog)
        // OK without an amount raises an alert instead of saving, and the first press("OK") below
        // only dismisses that alert.
        assertTrue(AppUnderTest.dialogText().contains("An amount was not specified"))
        press("OK")
        fillIn(ticketDialog, R.id.amount_edit_text, "25")
        press("OK", ticketDialog)
        // With an amount set, the missing-paddock warning appears next, and Continue saves the
        // ticket without paddocks.
        assertTrue(AppUnderTest.dialogText().contains("No paddocks specified"))
        press("Continue")

        // single fails unless exactly one ticket was written.
        val id = keys("tickets").single()
        val saved = record("tickets/$id")
        assertEquals("-Ncult1", saved["cultivarId"])
        assertEquals("-Nsilo1", saved["siloId"])
        assertEquals(25.0, (saved["amount"] as Number).toDouble(), 0.0)
        // One 25 t ticket into the empty Silo One should read back as 25 tonnes.
        assertTrue(siloRow(main, "Silo One").contains("Contents: 25 tonnes"))

        val list = openTab(main, 1)
        // On the ingoing tab the ticket row is found by its silo name.
        AppUnderTest.row(list, "Silo One").itemView.performClick()
        val detail = launch(AppUnderTest.nextStarted(main))
        val driver = detail.get().findViewById<EditText>(R.id.truck_driver_edit_text)
        // The driver field becomes enabled once the ticket has loaded, so the test waits for that
        // before typing into it.
        AppUnderTest.waitFor("the ticket") { driver.isEnabled }
        // Focusing, setting text and clearing focus act as typing and then leaving the field. The
        // saved value is awaited only after the screen has been torn down.
        driver.requestFocus()
        driver.setText("Jo Carter")
        driver.clearFocus()
        detail.pause().stop().destroy()
        AppUnderTest.waitFor("the change to be saved") { record("tickets/$id")["driverName"] == "Jo Carter" }

        // A left swipe on the row asks for confirmation first. The ticket is only gone once Delete
        // is pressed, and the silo then reads Empty again.
        AppUnderTest.swipe(openTab(main, 1), "Silo One", androidx.recyclerview.widget.ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Delete Ingoing Ticket"))
        press("Delete")
        assertTrue(keys("tickets").isEmpty())
        assertTrue(siloRow(main, "Silo One").contains("Contents: Empty"))
    }

    /**
     * Two seeded tickets with different date values. Only rows starting with "Nov" count as
     * section headers, and the whole row list is the failure message.
     */
    @Test
    fun ingoingTicketsOnTwoDatesShowUnderTwoDateSections() {
        seedIngoing("-Ntkt1", "-Nsilo1", 25.0, 1700049600.0)
        seedIngoing("-Ntkt2", "-Nsilo2", 7.0, 1700136000.0)
        val main = AppUnderTest.signIn()
        val rows = AppUnderTest.rowTexts(openTab(main, 1))
        assertEquals(rows.toString(), listOf("Nov 16, 2023", "Nov 15, 2023"), rows.filter { it.startsWith("Nov") })
    }

    /**
     * An outgoing ticket of 10 t from a silo holding 25 t should leave 15 t. The saved record
     * should carry type 1 where seeded ingoing tickets carry 0.
     */
    @Test
    fun outgoingTicketTakesFromItsSilo() {
        seedIngoing("-Ntkt1", "-Nsilo1", 25.0)
        val main = AppUnderTest.signIn()
        openTab(main, 2)
        val ticketDialog = addTicket(main, "Outgoing Ticket")
        later(400)
        tick("Wheat")
        ticketDialog.findViewById<View>(R.id.textViewSilo).performClick()
        tick("Silo One")
        fillIn(ticketDialog, R.id.amount_edit_text, "10")
        press("OK", ticketDialog)
        // Saving with no contract chosen raises a confirmation, and Create proceeds anyway.
        assertTrue(AppUnderTest.dialogText().contains("Are you sure you wish to create an outgoing ticket with no contract?"))
        press("Create")

        // Taking the seeded id away from the keys leaves only the new ticket, and single fails if
        // there is any other.
        val saved = record("tickets/${(keys("tickets") - "-Ntkt1").single()}")
        assertEquals(1L, saved["type"])
        assertEquals("-Nsilo1", saved["siloId"])
        assertTrue(siloRow(main, "Silo One").contains("Contents: 15 tonnes"))
        // Outgoing rows are matched by amount text. The detail screen counts as loaded once its
        // amount field shows the same value.
        AppUnderTest.row(openTab(main, 2), "10 tonnes").itemView.performClick()
        val detail = AppUnderTest.launch<android.app.Activity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.amount_edit_text)?.text.toString() == "10" }
    }

    /**
     * A 5 t transfer from Silo One, which holds 25 t, to the empty Silo Two should give 20 t and 5
     * t. The record keeps the source in fromSiloId and the destination in siloId, with type 3.
     */
    @Test
    fun transferTicketMovesGrainBetweenSilos() {
        seedIngoing("-Ntkt1", "-Nsilo1", 25.0)
        val main = AppUnderTest.signIn()
        openTab(main, 3)
        // null skips the type chooser, as explained at addTicket.
        val ticketDialog = addTicket(main, null)
        later(400)
        tick("Wheat")
        ticketDialog.findViewById<View>(R.id.from_silo_text_view).performClick()
        tick("Silo One")
        ticketDialog.findViewById<View>(R.id.to_silo_text_view).performClick()
        tick("Silo Two")
        fillIn(ticketDialog, R.id.amount_edit_text, "5")
        press("OK", ticketDialog)

        val saved = record("tickets/${(keys("tickets") - "-Ntkt1").single()}")
        assertEquals(3L, saved["type"])
        assertEquals("-Nsilo1", saved["fromSiloId"])
        assertEquals("-Nsilo2", saved["siloId"])
        assertTrue(siloRow(main, "Silo One").contains("Contents: 20 tonnes"))
        assertTrue(siloRow(main, "Silo Two").contains("Contents: 5 tonnes"))
        // Transfer rows are labelled with both silo names joined by an arrow.
        AppUnderTest.row(openTab(main, 3), "Silo One -> Silo Two").itemView.performClick()
        val detail = AppUnderTest.launch<android.app.Activity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.amount_edit_text)?.text.toString() == "5" }
    }

    /**
     * Without a subscription, the screen for tickets with no silo warns and hides its add button.
     * After writeValidSubscription, reopening it shows the button, and a ticket added there is
     * saved with an empty siloId and listed on that same screen.
     */
    @Test
    fun ticketsWithNoSiloAreAddedOnTheUnassignedScreenOnceSubscribed() {
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 0), "Unassigned Tickets").itemView.performClick()
        var unassigned = launch(AppUnderTest.nextStarted(main))
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        // The button state is checked while the warning is still showing, and the warning is
        // dismissed afterwards.
        assertEquals(View.GONE, unassigned.get().findViewById<View>(R.id.addTicket).visibility)
        press("OK")
        // The first copy of the screen is torn down before the second is opened, so only one copy
        // exists at a time.
        unassigned.pause().stop().destroy()

        AppUnderTest.writeValidSubscription()
        AppUnderTest.row(openTab(main, 0), "Unassigned Tickets").itemView.performClick()
        unassigned = launch(AppUnderTest.nextStarted(main))
        assertEquals(View.VISIBLE, unassigned.get().findViewById<View>(R.id.addTicket).visibility)
        unassigned.get().findViewById<View>(R.id.addTicket).performClick()
        later(400)
        tick("Wheat")
        // No silo is picked in this flow, so the dialog is fetched only after the cultivar picker
        // has closed.
        val ticketDialog = dialog()
        fillIn(ticketDialog, R.id.amount_edit_text, "12")
        press("OK", ticketDialog)
        press("Continue")

        val id = keys("tickets").single()
        assertEquals("", record("tickets/$id")["siloId"])
        val tickets = unassigned.get().findViewById<RecyclerView>(R.id.silo_tickets_list)
        AppUnderTest.waitFor("the unassigned ticket") { AppUnderTest.rowTexts(tickets).any { it.contains("12 tonnes") } }
        AppUnderTest.row(tickets, "12 tonnes").itemView.performClick()
        val detail = AppUnderTest.launch<android.app.Activity>(AppUnderTest.nextStarted(unassigned.get()))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.amount_edit_text)?.text.toString() == "12" }
    }

    /**
     * A silo's detail screen also warns when there is no subscription. It still shows its 25 t of
     * stock, and its chart dialog lists the silo name with both the total and the amount.
     */
    @Test
    fun siloShowsItsStockTicketsAndChart() {
        seedIngoing("-Ntkt1", "-Nsilo1", 25.0)
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 0), "Silo One").itemView.performClick()
        val silo = AppUnderTest.launch<GrainSiloDetailActivity>(AppUnderTest.nextStarted(main))
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        assertEquals(View.GONE, silo.findViewById<View>(R.id.addTicket).visibility)
        AppUnderTest.waitFor("the silo") { AppUnderTest.screenText(silo).any { it.contains("25") } }
        silo.findViewById<View>(R.id.siloChartImage).performClick()
        assertTrue(AppUnderTest.texts(dialog().window!!.decorView).containsAll(listOf("Silo One", "Total: 25 t", "Amount: 25 tonnes")))
    }

    /**
     * Changes Silo One to a cultivar with grain weight 65 and capacity 120. Then 28 t gives 28 /
     * 0.65 = 43.08 m³, and 43.08 / 120 = 35.90%. The silo list rounds that to 35.9% while the
     * detail screen shows two decimals.
     */
    @Test
    fun siloDetailWorksItsFillFromTheCultivarsGrainWeightAsTheSiloListDoes() {
        AppUnderTest.writeSubscriberData("cultivars/-Ncult2", mapOf("name" to "Barley", "grainWeight" to 65, "colourRgb" to 0x33A02C))
        AppUnderTest.writeSubscriberData("farms/$FARM/silos/-Nsilo1/cultivarId", "-Ncult2")
        AppUnderTest.writeSubscriberData("farms/$FARM/silos/-Nsilo1/capacity", 120)
        seedIngoing("-Ntkt1", "-Nsilo1", 28.0)
        val main = AppUnderTest.signIn()
        // siloRow is called twice here: once as the failure message and once for the check itself.
        assertTrue(siloRow(main, "Silo One"), siloRow(main, "Silo One").contains("Contents: 28 tonnes, 35.9% full"))
        AppUnderTest.row(openTab(main, 0), "Silo One").itemView.performClick()
        val silo = AppUnderTest.launch<GrainSiloDetailActivity>(AppUnderTest.nextStarted(main))
        // The detail numbers are read only once the details layout has become visible.
        AppUnderTest.waitFor("the silo") { silo.findViewById<View>(R.id.silo_details_layout).visibility == View.VISIBLE }
        // 28 t of barley at 65 kg/hl fills 43.08 of the silo's 120 m³
        assertEquals(listOf("43.08 m³", "35.90%"), listOf(AppUnderTest.text(silo, R.id.textViewContentsAmount), AppUnderTest.text(silo, R.id.textViewContentsPercentage)))
    }

    /**
     * Pressing the contracts FAB writes a new contract record before the screen is even edited,
     * since keys returns one entry right after launch. The buyer edit, a status change to
     * InProgress, the empty chart and a swipe delete all follow on that record.
     */
    @Test
    fun contractIsAddedFromTheFabStartedAndDeleted() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 4)
        main.findViewById<View>(R.id.fab).performClick()
        val contract = launch(AppUnderTest.nextStarted(main)).get()
        val id = keys("contracts").single()
        val buyer = contract.findViewById<EditText>(R.id.buyer_edit_text)
        AppUnderTest.waitFor("the contract") { buyer.isEnabled }
        buyer.requestFocus()
        buyer.setText("Grain Corp")
        buyer.clearFocus()
        AppUnderTest.waitFor("the buyer to be saved") { record("contracts/$id")["buyer"] == "Grain Corp" }
        contract.findViewById<View>(R.id.contract_status_action_button).performClick()
        assertTrue(AppUnderTest.dialogText().contains("Start Contract"))
        press("OK")
        // The status is stored as the enum ordinal and compared as a Long.
        AppUnderTest.waitFor("the start to be saved") { record("contracts/$id")["status"] == ContractStatus.InProgress.ordinal.toLong() }
        contract.findViewById<View>(R.id.contractChartButton).performClick()
        // No tickets point at the new contract, so its chart total is 0 t.
        assertTrue(AppUnderTest.texts(dialog().window!!.decorView).contains("Total: 0 t"))
        press("DONE")

        // The list is the one captured before the contract screen opened. The test polls it until
        // the buyer name appears.
        AppUnderTest.waitFor("the contract row") { AppUnderTest.rowTexts(list).any { it.contains("Grain Corp") } }
        AppUnderTest.swipe(list, "Grain Corp", androidx.recyclerview.widget.ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Delete Contract"))
        press("Delete")
        assertTrue(keys("contracts").isEmpty())
    }

    /**
     * The two seeded tickets of 25 t and 7 t are both Wheat, so the totals tab should show 32 with
     * the silos listed under the cultivar. A report choice dialog opened from there should be gone
     * after the activity is recreated.
     */
    @Test
    fun cultivarTotalAddsUpItsSilosAndReports() {
        seedIngoing("-Ntkt1", "-Nsilo1", 25.0)
        seedIngoing("-Ntkt2", "-Nsilo2", 7.0)
        val main = AppUnderTest.signIn()
        openTab(main, 5)
        val totals = main.findViewById<RecyclerView>(R.id.totals_list)
        assertTrue(AppUnderTest.rowTexts(totals).toString(), AppUnderTest.rowTexts(totals).any { it.contains("32") })
        AppUnderTest.row(totals, "Wheat").itemView.performClick()
        val screen = launch(AppUnderTest.nextStarted(main))
        val detail = screen.get()
        AppUnderTest.waitFor("the cultivar's silos") { AppUnderTest.screenText(detail).any { it.contains("Silo Two") } }
        // The report is a PDF, which the FAB offers as a summary or a details report
        detail.findViewById<View>(R.id.fab).performClick()
        // The summary button being shown confirms that the dialog opened from the FAB is the
        // report choice.
        assertTrue(dialog().findViewById<View>(R.id.cultivar_total_report_summary_button).isShown)
        // Turned with the screen, the report choice could no longer reach the report
        screen.recreate()
        AppUnderTest.idle()
        // After recreate, no fragment tagged "dialog" may remain in the new activity.
        assertNull((screen.get() as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("dialog"))
    }

    /**
     * Reopens the silo tab every time, so the check sees the current contents, and joins the row's
     * texts with spaces so that phrases spanning several views can be matched with contains.
     */
    private fun siloRow(main: MainActivity, silo: String) = AppUnderTest.texts(AppUnderTest.row(openTab(main, 0), silo).itemView).joinToString(" ")

    /**
     * AppUnderTest.type enters the price, and the test polls until the stored price equals exactly
     * 12.5.
     */
    @Test
    fun contractPriceTypedAndLeftWithDoneIsSaved() {
        val main = AppUnderTest.signIn()
        openTab(main, 4)
        main.findViewById<View>(R.id.fab).performClick()
        val contract = launch(AppUnderTest.nextStarted(main)).get()
        val id = keys("contracts").single()
        val price = contract.findViewById<EditText>(R.id.base_price_edit_text)
        AppUnderTest.waitFor("the contract") { price.isEnabled }
        AppUnderTest.type(price, "12.5")
        AppUnderTest.waitFor("the price to be saved") { (record("contracts/$id")["price"] as? Number)?.toDouble() == 12.5 }
    }


    /**
     * Seeded as ingoing and then turned into an outgoing ticket through its type. Entering a lone
     * "." as the end-point amount should store 0.0 and leave the 10 t amount unchanged.
     */
    @Test
    fun outgoingEndPointAmountLeftAsADecimalPointCountsAsNone() {
        seedIngoing("-Ntkt1", "-Nsilo1", 10.0)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/type", 1)
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 2), "10 tonnes").itemView.performClick()
        val detail = AppUnderTest.launch<android.app.Activity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.amount_edit_text)?.text.toString() == "10" }
        detail.findViewById<View>(R.id.textViewAmountDetails).performClick()
        val amounts = dialog()
        fillIn(amounts, R.id.end_point_amount_edit_text, ".")
        // The amounts dialog is confirmed with DONE, and the record is read straight after without
        // waiting.
        press("DONE", amounts)
        val saved = record("tickets/-Ntkt1")
        assertEquals(10.0, (saved["amount"] as Number).toDouble(), 0.0)
        assertEquals(0.0, (saved["endPointAmount"] as Number).toDouble(), 0.0)
    }


    /**
     * Ticking a paddock and then unticking it before OK leaves no paddock chosen. The add-paddock
     * control should still be shown afterwards.
     */
    @Test
    fun paddockTickedThenUntickedOnAnIngoingTicketLeavesTheTicketOpen() {
        AppUnderTest.writeSubscriberData("farms/$FARM/paddocks/-Npaddock1", mapOf("name" to "River Flat", "size" to 12.0, "status" to 0))
        seedIngoing("-Ntkt1", "-Nsilo1", 25.0)
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 1), "Silo One").itemView.performClick()
        val detail = AppUnderTest.launch<android.app.Activity>(AppUnderTest.nextStarted(main))
        // The add-paddock control is enabled only once the ticket has loaded.
        AppUnderTest.waitFor("the ticket") { detail.findViewById<View>(R.id.addFarm)?.isEnabled == true }
        detail.findViewById<View>(R.id.addFarm).performClick()
        val d = dialog()
        val list = find(d.window!!.decorView) { it is RecyclerView } as RecyclerView
        AppUnderTest.waitFor("the paddock") { AppUnderTest.rowTexts(list).any { it.contains("River Flat") } }
        val box = find(AppUnderTest.row(list, "River Flat").itemView) { it is CheckBox } as CheckBox
        box.performClick()
        box.performClick()
        press("OK", d)
        assertTrue(detail.findViewById<View>(R.id.addFarm).isShown)
    }

    /**
     * A write to a different ticket arrives while the add dialog is still filled in. The new
     * ticket must be saved with its own silo and amount, and with an empty driverName rather than
     * the other ticket's driver.
     */
    @Test
    fun newIngoingTicketKeepsItsOwnDetailsWhileAnotherTicketChanges() {
        seedIngoing("-Ntkt1", "-Nsilo2", 25.0)
        val main = AppUnderTest.signIn()
        openTab(main, 1)
        val ticketDialog = addTicket(main, "Ingoing Ticket")
        later(400)
        tick("Wheat")
        ticketDialog.findViewById<View>(R.id.textViewSilo).performClick()
        tick("Silo One")
        fillIn(ticketDialog, R.id.amount_edit_text, "10")
        // Another device edits the other ticket while this one is being added
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/driverName", "Sam Other")
        press("OK", ticketDialog)
        press("Continue")
        // As before, removing the seeded id leaves only the new ticket.
        val saved = record("tickets/${(keys("tickets") - "-Ntkt1").single()}")
        assertEquals("-Nsilo1", saved["siloId"])
        assertEquals("", saved["driverName"])
        assertEquals(10.0, (saved["amount"] as Number).toDouble(), 0.0)
    }

    /**
     * An outgoing ticket tied to a contract shows a price adjustment field. The value confirmed
     * with Done is 12.5, and a digit typed afterwards makes it 12.55. The stored priceAdj must end
     * as 12.55 once focus leaves the field.
     */
    @Test
    fun outgoingPriceAdjustmentCorrectedAfterDoneIsSaved() {
        AppUnderTest.writeSubscriberData("contracts/-Ncon1", mapOf("buyer" to "Grain Corp", "cultivarId" to "-Ncult1", "status" to 1, "price" to 300.0, "quantity" to 100.0))
        seedIngoing("-Ntkt1", "-Nsilo1", 10.0)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/type", 1)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/contractId", "-Ncon1")
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 2), "10 tonnes").itemView.performClick()
        val detail = AppUnderTest.launch<android.app.Activity>(AppUnderTest.nextStarted(main))
        val adjustment = detail.findViewById<EditText>(R.id.payment_adjustments_edit_text)
        // The test waits until the field is both shown and enabled, which happens once the
        // contract loads.
        AppUnderTest.waitFor("the settlement") { adjustment.isShown && adjustment.isEnabled }
        adjustment.requestFocus()
        adjustment.setText("12.5")
        adjustment.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        AppUnderTest.idle()
        // The user then types one more digit at the end before leaving the field
        adjustment.text.append("5")
        adjustment.clearFocus()
        AppUnderTest.idle()
        AppUnderTest.waitFor("the adjustment to be saved") { (record("tickets/-Ntkt1")["priceAdj"] as? Number)?.toDouble() == 12.55 }
    }

    /**
     * The driver is typed, then a grower registration is picked from a dialog before focus leaves
     * the driver field. Both the picked registration id and the typed driver must end up saved.
     */
    @Test
    fun transferFieldTypedBeforePickingAGrowerRegistrationIsSaved() {
        AppUnderTest.writeSubscriberData("grainSettings/growerRegistrations/-Nreg1", mapOf("regoName" to "Main Rego", "regoNumber" to "R123"))
        seedIngoing("-Ntkt1", "-Nsilo2", 5.0)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/type", 3)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/fromSiloId", "-Nsilo1")
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 3), "Silo One -> Silo Two").itemView.performClick()
        val detail = AppUnderTest.launch<android.app.Activity>(AppUnderTest.nextStarted(main))
        val driver = detail.findViewById<EditText>(R.id.truck_driver_edit_text)
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.amount_edit_text)?.text.toString() == "5" && driver.isEnabled }
        fillIn(driver, "Jo Carter")
        detail.findViewById<View>(R.id.grower_registration_name_text_view).performClick()
        val d = dialog()
        AppUnderTest.tapRow(find(d.window!!.decorView) { it is RecyclerView } as RecyclerView, "Main Rego")
        press("OK", d)
        driver.clearFocus()
        AppUnderTest.idle()
        val saved = record("tickets/-Ntkt1")
        assertEquals("-Nreg1", saved["growerRegoId"])
        assertEquals("Jo Carter", saved["driverName"])
    }

    /** Opens the seeded outgoing ticket -Ntkt1 (10 t, contract [contractId]) from the outgoing tab. */
    private fun openOutgoing(contractId: String): org.robolectric.android.controller.ActivityController<TicketDetailActivity> {
        seedIngoing("-Ntkt1", "-Nsilo1", 10.0)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/type", 1)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/contractId", contractId)
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 2), "10 tonnes").itemView.performClick()
        // Built with its class named directly, so tests can reach supportFragmentManager without a
        // cast.
        val detail = org.robolectric.Robolectric.buildActivity(TicketDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        // The contract row is enabled once the ticket has loaded. Callers rely on that before they
        // tap it.
        AppUnderTest.waitFor("the ticket") { detail.get().findViewById<View>(R.id.textViewContract).isEnabled }
        return detail
    }

    /**
     * The contract id points to no stored contract. The row reads "Unknown", and tapping it must
     * not add a dialog fragment.
     */
    @Test
    fun outgoingContractRowShownAsUnknownOpensNothingWhenTapped() {
        val detail = openOutgoing("-NgoneContract")
        assertEquals("Unknown", AppUnderTest.text(detail.get(), R.id.textViewContract))
        detail.get().findViewById<View>(R.id.textViewContract).performClick()
        AppUnderTest.idle()
        assertNull(detail.get().supportFragmentManager.findFragmentByTag("dialog"))
    }

    /**
     * Passing "" leaves the ticket with no contract. Tapping the row opens the picker fragment,
     * and recreating the activity must leave no "dialog" fragment behind.
     */
    @Test
    fun contractPickerClosesWhenTheScreenIsTurned() {
        val detail = openOutgoing("")
        detail.get().findViewById<View>(R.id.textViewContract).performClick()
        AppUnderTest.idle()
        assertTrue(detail.get().supportFragmentManager.findFragmentByTag("dialog") is SelectContractDialogFragment)
        detail.recreate()
        AppUnderTest.idle()
        assertNull(detail.get().supportFragmentManager.findFragmentByTag("dialog"))
    }

    /**
     * Contract -Ncon1 has a quantity of 100, and a second outgoing ticket -Ntkt2 takes 20 t of it.
     * The first picker row should therefore read 100 − 20 = 80 tonnes, 80%, even after -Ntkt1,
     * which has no contract, has been edited and saved.
     */
    @Test
    fun contractPickerShowsTheSameRemainingAfterTheTicketIsEdited() {
        AppUnderTest.writeSubscriberData("contracts/-Ncon1", mapOf("buyer" to "Grain Corp", "cultivarId" to "-Ncult1", "status" to 0, "price" to 300.0, "quantity" to 100.0))
        seedIngoing("-Ntkt2", "-Nsilo2", 20.0)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt2/type", 1)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt2/contractId", "-Ncon1")
        val detail = openOutgoing("")
        val driver = detail.get().findViewById<EditText>(R.id.truck_driver_edit_text)
        fillIn(driver, "Jo Carter")
        driver.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        AppUnderTest.waitFor("the driver to be saved") { record("tickets/-Ntkt1")["driverName"] == "Jo Carter" }
        detail.get().findViewById<View>(R.id.textViewContract).performClick()
        // The picker is a ListView, and its first row is built straight from the adapter to read
        // its text.
        val list = AppUnderTest.listView(dialog())
        val row = AppUnderTest.texts(list.adapter.getView(0, null, list))
        assertTrue(row.toString(), row.contains("Remaining: 80 tonnes, 80%"))
    }

    /**
     * Counts listeners on the paddock and silo paths before a transfer ticket's detail screen
     * opens. The counts must be equal again once that screen is destroyed and the looper has
     * idled.
     */
    @Test
    fun closedTransferTicketLeavesNoPaddockOrSiloListenersBehind() {
        seedIngoing("-Ntkt1", "-Nsilo2", 5.0)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/type", 3)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/fromSiloId", "-Nsilo1")
        val main = AppUnderTest.signIn()
        val list = openTab(main, 3)
        // The counts are taken after the transfer tab has loaded, so the list's own listeners are
        // part of the baseline.
        val before = listOf(listeners("farms/$FARM/paddocks"), listeners("farms/$FARM/silos"))
        AppUnderTest.row(list, "Silo One -> Silo Two").itemView.performClick()
        val detail = launch(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.get().findViewById<EditText>(R.id.amount_edit_text)?.text.toString() == "5" }
        detail.pause().stop().destroy()
        AppUnderTest.idle()
        assertEquals(before, listOf(listeners("farms/$FARM/paddocks"), listeners("farms/$FARM/silos")))
    }

    /** Wheat of variety Scepter, 25 t in each silo, and an outgoing ticket -Nout1 of 20 t taken 10 t from each. */
    private fun seedSplitOutgoing() {
        val scepter = mapOf("-Nvar1" to mapOf("name" to "Scepter", "amount" to 25.0, "amountType" to 0))
        seedIngoing("-Ntkt1", "-Nsilo1", 25.0)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt1/varieties", scepter)
        seedIngoing("-Ntkt2", "-Nsilo2", 25.0)
        AppUnderTest.writeSubscriberData("tickets/-Ntkt2/varieties", scepter)
        // Seeded with an empty siloId. The silos this outgoing ticket draws from come from the
        // silos map written below instead.
        seedIngoing("-Nout1", "", 20.0)
        AppUnderTest.writeSubscriberData("tickets/-Nout1/type", 1)
        AppUnderTest.writeSubscriberData("tickets/-Nout1/subType", 2)
        AppUnderTest.writeSubscriberData("tickets/-Nout1/siloAmountsType", 0)
        // The ticket takes 10 t from each silo, which makes up the whole 20 t.
        AppUnderTest.writeSubscriberData("tickets/-Nout1/silos", mapOf("-Nsilo1" to 10.0, "-Nsilo2" to 10.0))
        AppUnderTest.writeSubscriberData("tickets/-Nout1/varieties", mapOf("-Nvar1" to mapOf("name" to "Scepter", "amount" to 20.0, "amountType" to 0)))
    }

    /**
     * Silo One's 25 t of Scepter minus its 10 t share of the split outgoing ticket leaves 15 t,
     * both in the silo row and in the silo's variety list.
     */
    @Test
    fun outgoingTicketSplitAcrossSilosTakesEachSilosShareOfItsVarieties() {
        seedSplitOutgoing()
        val main = AppUnderTest.signIn()
        assertTrue(siloRow(main, "Silo One"), siloRow(main, "Silo One").contains("Contents: 15 tonnes"))
        AppUnderTest.row(openTab(main, 0), "Silo One").itemView.performClick()
        val silo = AppUnderTest.launch<GrainSiloDetailActivity>(AppUnderTest.nextStarted(main))
        val varieties = silo.findViewById<RecyclerView>(R.id.ticket_cultivar_variety_list)
        // The list is laid out first so that its rows are bound before their texts are read.
        AppUnderTest.waitFor("the silo's varieties") { AppUnderTest.rowTexts(AppUnderTest.layOut(varieties)).isNotEmpty() }
        // Silo One gave 10 t of the 20 t ticket, so 15 t of its 25 t of Scepter are left
        val row = AppUnderTest.rowTexts(varieties).single()
        // Checking for "15 " with a trailing space keeps numbers such as 150 from matching.
        assertTrue(row, row.contains("Scepter") && row.contains("15 "))
    }

    @Test
    fun outgoingAmountsAndSiloDialogsCloseWhenTheScreenIsTurned() {
        // Reuses the split outgoing ticket, whose row shows its 20 t total.
        seedSplitOutgoing()
        val main = AppUnderTest.signIn()
        AppUnderTest.row(openTab(main, 2), "20 tonnes").itemView.performClick()
        val detail = org.robolectric.Robolectric.buildActivity(TicketDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        AppUnderTest.waitFor("the ticket") { detail.get().findViewById<View>(R.id.addFarm).isEnabled }
        // Amounts edited on a turned copy, or a silo picked on one, could no longer reach the ticket
        for (opener in listOf(R.id.textViewAmountDetails, R.id.addFarm)) {
            detail.get().findViewById<View>(opener).performClick()
            AppUnderTest.idle()
            assertTrue(detail.get().supportFragmentManager.findFragmentByTag("dialog") != null)
            detail.recreate()
            AppUnderTest.idle()
            assertNull(detail.get().supportFragmentManager.findFragmentByTag("dialog"))
            AppUnderTest.waitFor("the ticket") { detail.get().findViewById<View>(R.id.addFarm).isEnabled }
        }
    }

    /**
     * Switching the weighbridge on and saving a gross weight of 50 makes the saved ticket redraw
     * the screen. The switch must still be checked, with its layout visible, after that redraw.
     */
    @Test
    fun outgoingWeighbridgeSwitchedOnStaysOnWhenTheTicketIsRedrawn() {
        val detail = openOutgoing("")
        val switch = detail.get().findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.weighbridge_switch)
        // The switch is only clicked once the ticket has loaded and enabled it.
        AppUnderTest.waitFor("the switch") { switch.isEnabled }
        switch.performClick()
        // The gross weight is saved, and the saved ticket redraws the screen
        val gross = detail.get().findViewById<EditText>(R.id.gross_weight_edit_text)
        fillIn(gross, "50")
        gross.clearFocus()
        AppUnderTest.waitFor("the gross weight to be saved") { (record("tickets/-Ntkt1")["grossWeight"] as? Number)?.toDouble() == 50.0 }
        AppUnderTest.idle()
        assertTrue(switch.isChecked)
        assertEquals(View.VISIBLE, detail.get().findViewById<View>(R.id.weighbridge_linear_layout).visibility)
    }
}
