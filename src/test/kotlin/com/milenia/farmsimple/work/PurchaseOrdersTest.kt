/*
 * Drives one purchase order through its whole life on the app's screens and checks the stored
 * record after each stage. Pressing the add button creates the record at once, so its single key
 * is captured and used for every later lookup in purchaseOrders. The order gets a description, a
 * supplier with a place picked through the autocomplete screen, one item tied to the equipment
 * written in setUp, a ticked item and an attached file. It is then reopened from the list,
 * started, finished and swiped away.
 */
package com.milenia.farmsimple.work

import android.widget.CheckBox
import android.widget.Spinner
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.purchaseOrders.PurchaseDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseOrdersTest {
    @Before
    fun setUp() {
        AppUnderTest.reset()
        // The category picker shows this brand and name joined by a space, and the saved item's
        // equipmentId must equal this key.
        AppUnderTest.writeSubscriberData("equipment/-Nequip1", mapOf("brand" to "John Deere", "name" to "6120", "type" to "Tractor", "equipmentType" to 0))
    }

    @Test
    fun aPurchaseOrderGetsASupplierAnItemAndAFileAndIsCompletedAndDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToPurchaseOrders()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val detail = AppUnderTest.launchNext<PurchaseDetailActivity>(main)
        // The record exists as soon as the detail screen opens, so keys.single() both captures its
        // id and checks that only one order was created.
        val id = Ui.records("purchaseOrders").keys.single()
        Ui.typeAndDone(detail.window.decorView, R.id.editTextDescription, "PO-1042")

        AppUnderTest.click(detail.window.decorView, R.id.textViewSupplier)
        val supplier = AppUnderTest.fragmentDialog(detail)
        Ui.typeAndDone(supplier.window!!.decorView, R.id.supplier_name_edit_text, "Rural Supplies")
        Ui.typeAndDone(supplier.window!!.decorView, R.id.supplier_phone_edit_text, "07 4600 1234")
        AppUnderTest.click(supplier.window!!.decorView, R.id.autocomplete_search_image)
        // The place search is started for a result. Its intent is taken from the shadow and run in
        // a separate AutocompleteActivity, and that activity's result code and intent are handed
        // back to the detail screen.
        val search = shadowOf(detail).nextStartedActivityForResult.intent
        val place = Robolectric.buildActivity(AutocompleteActivity::class.java, search).create().get()
        shadowOf(detail).receiveResult(search, shadowOf(place).resultCode, shadowOf(place).resultIntent)
        AppUnderTest.press(dialog = supplier)

        AppUnderTest.click(detail.window.decorView, R.id.addPurchaseItem)
        val item = AppUnderTest.fragmentDialog(detail)
        // With no name entered, pressing raises the item error dialog, and the next press closes
        // it so the item dialog can be filled in. The quantity is only checked once a name is
        // present.
        AppUnderTest.press(dialog = item)
        assertEquals("Error | Item was not specified | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
        Ui.typeAndDone(item.window!!.decorView, R.id.item_name_edit_text, "Hydraulic filter")
        AppUnderTest.press(dialog = item)
        assertEquals("Error | Quantity was not specified | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
        Ui.typeAndDone(item.window!!.decorView, R.id.item_quantity_edit_text, "2")
        AppUnderTest.click(item.window!!.decorView, R.id.category_text_view)
        val category = AppUnderTest.fragmentDialog(detail)
        category.findViewById<Spinner>(R.id.jobCategorySpinner).setSelection(1) // Equipment
        // Idling lets the sectioned list reload for the chosen category before its rows are
        // searched.
        AppUnderTest.idle()
        AppUnderTest.rows(category.findViewById(R.id.job_category_sectioned_list)).first { AppUnderTest.texts(it.itemView).contains("John Deere 6120") }
            .itemView.findViewById<CheckBox>(R.id.job_category_checkbox).performClick()
        AppUnderTest.press(dialog = category)
        AppUnderTest.press(dialog = item)

        val order = Ui.records("purchaseOrders")[id]!!
        assertEquals("PO-1042", order["externalNumber"])
        assertEquals("Rural Supplies", order["supplierName"])
        assertEquals("07 4600 1234", order["supplierPhone"])
        // The item map holds exactly one entry. Its key is kept so the same item's status can be
        // read after its check box is clicked.
        val (itemId, saved) = (order["purchaseItems"] as Map<*, *>).entries.single()
        saved as Map<*, *>
        // The quantity is stored as the typed text "2", while the category is stored as the number
        // 1, matching the spinner position chosen above.
        assertEquals(listOf("Hydraulic filter", "2", 1L, "-Nequip1"), listOf(saved["name"], saved["amount"], saved["category"], saved["equipmentId"]))

        AppUnderTest.rows(detail.findViewById(R.id.purchase_item_list)).single().itemView.findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.idle()
        assertEquals(1L, ((Ui.records("purchaseOrders")[id]!!["purchaseItems"] as Map<*, *>)[itemId] as Map<*, *>)["status"])
        // The file is written into the app's external files folder first, so the chooser opened
        // below has an entry at position 0.
        java.io.File(detail.getExternalFilesDir(null), "Quote 1042.pdf").writeText("%PDF-1.4 quote")
        AppUnderTest.click(detail.window.decorView, R.id.addFile)
        AppUnderTest.press() // Choose File
        Ui.choose(AppUnderTest.fragmentDialog(detail), 0)
        // The upload completes asynchronously, so the test polls until the order gains a files
        // node before it reads the file name.
        AppUnderTest.waitFor("the upload's file entry") { Ui.records("purchaseOrders")[id]!!["files"] != null }
        assertEquals("Quote 1042.pdf", ((Ui.records("purchaseOrders")[id]!!["files"] as Map<*, *>).values.single() as Map<*, *>)["fileName"])
        detail.finish()
        AppUnderTest.idle()

        // On the main screen, the purchase order list uses the sprayLogList id.
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "Rural Supplies")
        val again = AppUnderTest.launchNext<PurchaseDetailActivity>(main)
        AppUnderTest.click(again.window.decorView, R.id.purchaseStartButton)
        AppUnderTest.click(again.window.decorView, R.id.purchaseFinishButton)
        // This press confirms the finish, and the status is only checked as 2 after it.
        AppUnderTest.press()
        assertEquals(2L, Ui.records("purchaseOrders")[id]!!["status"]) // Completed
        again.finish()
        AppUnderTest.idle()
        val row = AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).any { t -> t.contains("Rural Supplies") } }
        // A left swipe asks for confirmation, and the press that follows accepts it, removing the
        // only order.
        AppUnderTest.swipe(list, row, ItemTouchHelper.LEFT)
        AppUnderTest.press()
        assertTrue(Ui.records("purchaseOrders").isEmpty())
    }
}
