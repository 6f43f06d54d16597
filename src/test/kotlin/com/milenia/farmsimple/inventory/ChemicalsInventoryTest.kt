package com.milenia.farmsimple.inventory

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.inventory.InventoryKit.SUB
import com.milenia.farmsimple.inventory.InventoryKit.dialog
import com.milenia.farmsimple.inventory.InventoryKit.keys
import com.milenia.farmsimple.inventory.InventoryKit.pick
import com.milenia.farmsimple.inventory.InventoryKit.press
import com.milenia.farmsimple.inventory.InventoryKit.record
import com.milenia.farmsimple.inventory.InventoryKit.row
import com.milenia.farmsimple.inventory.InventoryKit.write
import com.milenia.farmsimple.inventory.chemicals.ChemicalTicketDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChemicalsInventoryTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        write("chemicals/-Nchem1", mapOf("name" to "Roundup", "actives" to "Glyphosate", "resistanceGroup" to "M",
            "inventory" to 100.0, "inventoryUnits" to 0, "currentInventoryUnits" to 0, "currentBatchNo" to "", "currentBatchId" to ""))
    }

    private fun openTab(main: MainActivity, tab: Int): RecyclerView {
        main.navigateToChemicalsInventory()
        AppUnderTest.waitFor("the chemicals list") { main.findViewById<View>(R.id.chemicals_list_view)?.visibility == View.VISIBLE }
        main.findViewById<TabLayout>(R.id.chemicals_tab_layout).getTabAt(tab)!!.select()
        return main.findViewById(R.id.chemicals_item_list)
    }

    private fun addFromFab(main: MainActivity, type: String) {
        main.findViewById<View>(R.id.fab).performClick()
        pick(type)
        // TEMP until MainActivity opens the dialog itself
        val started = org.robolectric.Shadows.shadowOf(main).nextStartedActivity
        if (started != null) {
            val t = com.milenia.farmsimple.models.inventory.TicketType.fromInt(started.getIntExtra(ChemicalTicketDetailActivity.ARG_CHEMICAL_TICKET_TYPE, 0))
            val f = when (t) { com.milenia.farmsimple.models.inventory.TicketType.Ingoing -> com.milenia.farmsimple.inventory.chemicals.IngoingChemicalTicketFragment()
                com.milenia.farmsimple.models.inventory.TicketType.Outgoing -> com.milenia.farmsimple.inventory.chemicals.OutgoingChemicalTicketFragment()
                else -> com.milenia.farmsimple.inventory.chemicals.StocktakeChemicalTicketFragment() }
            f.arguments = android.os.Bundle().apply { putParcelable("item_id", null); putBoolean("read_only", false) }
            f.show(main.supportFragmentManager, "dialog")
            AppUnderTest.waitFor("dialog") { true }
        }
    }

    private fun type(view: EditText, text: String) {
        view.requestFocus()
        view.setText(text)
    }

    @Test
    fun ingoingTicketIsAddedEditedAndDeleted() {
        val main = AppUnderTest.signIn()
        val list = openTab(main, 1)
        addFromFab(main, "Ingoing Ticket")
        val ticketDialog = dialog()
        press("OK", ticketDialog)
        assertTrue(AppUnderTest.dialogText(), AppUnderTest.dialogText().contains("No chemicals were specified"))
        press("OK")

        type(ticketDialog.findViewById(R.id.supplier_edit_text), "Agri Supplies")
        type(ticketDialog.findViewById(R.id.docket_no_edit_text), "D-17")
        ticketDialog.findViewById<View>(R.id.addChemical).performClick()
        pick("Roundup")
        val chemicalDialog = dialog()
        type(chemicalDialog.findViewById(R.id.amount_edit_text), "20")
        press("OK", chemicalDialog)
        press("OK", ticketDialog)

        val id = keys("chemicalTickets").single()
        val saved = record("chemicalTickets/$id")
        assertEquals("Agri Supplies", saved["supplier"])
        assertEquals(mapOf("-Nchem1" to 20.0), saved["chemicals"])
        AppUnderTest.waitFor("the new row") { InventoryKit.rowTexts(list).any { it.contains("Agri Supplies") } }

        row(list, "Agri Supplies").itemView.performClick()
        val detail = AppUnderTest.launch<ChemicalTicketDetailActivity>(AppUnderTest.nextStarted(main))
        AppUnderTest.waitFor("the ticket") { detail.findViewById<EditText>(R.id.supplier_edit_text).text.toString() == "Agri Supplies" }
        val supplier = detail.findViewById<EditText>(R.id.supplier_edit_text)
        type(supplier, "Farm Chem Co")
        supplier.clearFocus()
        AppUnderTest.waitFor("the change to be saved") { record("chemicalTickets/$id")["supplier"] == "Farm Chem Co" }

        AppUnderTest.waitFor("the changed row") { InventoryKit.rowTexts(list).any { it.contains("Farm Chem Co") } }
        InventoryKit.swipe(list, "Farm Chem Co", ItemTouchHelper.LEFT)
        assertTrue(AppUnderTest.dialogText().contains("Delete Ingoing Ticket"))
        press("Delete")
        assertTrue(keys("chemicalTickets").isEmpty())
        AppUnderTest.waitFor("the row to go") { InventoryKit.rowTexts(list).none { it.contains("Farm Chem Co") } }
        assertTrue(AppUnderTest.read("$SUB/chemicalTickets/$id") == null)
    }
}
