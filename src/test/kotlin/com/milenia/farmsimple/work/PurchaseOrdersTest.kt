package com.milenia.farmsimple.work

import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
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
        Ui.reset()
        Ui.seed("equipment/-Nequip1", mapOf("brand" to "John Deere", "name" to "6120", "type" to "Tractor", "equipmentType" to 0))
    }

    private fun done(root: android.view.View, id: Int, text: String) =
        root.findViewById<EditText>(id).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)

    @Test
    fun aPurchaseOrderGetsASupplierAnItemAndAFileAndIsCompletedAndDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToPurchaseOrders()
        Ui.idle()
        Ui.click(main.window.decorView, R.id.fab)
        val detail = Ui.next<PurchaseDetailActivity>(main)
        val id = Ui.records("purchaseOrders").keys.single()
        done(detail.window.decorView, R.id.editTextDescription, "PO-1042")

        Ui.click(detail.window.decorView, R.id.textViewSupplier)
        val supplier = Ui.dialogFragment(detail).dialog!!
        done(supplier.window!!.decorView, R.id.supplier_name_edit_text, "Rural Supplies")
        done(supplier.window!!.decorView, R.id.supplier_phone_edit_text, "07 4600 1234")
        Ui.click(supplier.window!!.decorView, R.id.autocomplete_search_image)
        val search = shadowOf(detail).nextStartedActivityForResult.intent
        val place = Robolectric.buildActivity(AutocompleteActivity::class.java, search).create().get()
        shadowOf(detail).receiveResult(search, shadowOf(place).resultCode, shadowOf(place).resultIntent)
        Ui.press(supplier)

        Ui.click(detail.window.decorView, R.id.addPurchaseItem)
        val item = Ui.dialogFragment(detail).dialog!!
        Ui.press(item)
        assertEquals("Error | Item was not specified | OK", AppUnderTest.dialogText())
        Ui.press(Ui.latestDialog())
        done(item.window!!.decorView, R.id.item_name_edit_text, "Hydraulic filter")
        Ui.press(item)
        assertEquals("Error | Quantity was not specified | OK", AppUnderTest.dialogText())
        Ui.press(Ui.latestDialog())
        done(item.window!!.decorView, R.id.item_quantity_edit_text, "2")
        Ui.click(item.window!!.decorView, R.id.category_text_view)
        val category = Ui.dialogFragment(detail).dialog!!
        category.findViewById<Spinner>(R.id.jobCategorySpinner).setSelection(1) // Equipment
        Ui.idle()
        Ui.rows(category.findViewById(R.id.job_category_sectioned_list)).first { Ui.texts(it.itemView).contains("John Deere 6120") }
            .itemView.findViewById<CheckBox>(R.id.job_category_checkbox).performClick()
        Ui.press(category)
        Ui.press(item)

        val order = Ui.records("purchaseOrders")[id]!!
        assertEquals("PO-1042", order["externalNumber"])
        assertEquals("Rural Supplies", order["supplierName"])
        assertEquals("07 4600 1234", order["supplierPhone"])
        val (itemId, saved) = (order["purchaseItems"] as Map<*, *>).entries.single()
        saved as Map<*, *>
        assertEquals(listOf("Hydraulic filter", "2", 1L, "-Nequip1"), listOf(saved["name"], saved["amount"], saved["category"], saved["equipmentId"]))

        Ui.rows(detail.findViewById(R.id.purchase_item_list)).single().itemView.findViewById<CheckBox>(R.id.item_check_box).performClick()
        Ui.idle()
        assertEquals(1L, ((Ui.records("purchaseOrders")[id]!!["purchaseItems"] as Map<*, *>)[itemId] as Map<*, *>)["status"])
        java.io.File(detail.getExternalFilesDir(null), "Quote 1042.pdf").writeText("%PDF-1.4 quote")
        Ui.click(detail.window.decorView, R.id.addFile)
        Ui.press(Ui.latestDialog()) // Choose File
        Ui.choose(Ui.dialogFragment(detail).dialog!!, 0)
        AppUnderTest.waitFor("the upload's file entry") { Ui.records("purchaseOrders")[id]!!["files"] != null }
        assertEquals("Quote 1042.pdf", ((Ui.records("purchaseOrders")[id]!!["files"] as Map<*, *>).values.single() as Map<*, *>)["fileName"])
        detail.finish()
        Ui.idle()

        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Ui.tapRow(list, "Rural Supplies")
        val again = Ui.next<PurchaseDetailActivity>(main)
        Ui.click(again.window.decorView, R.id.purchaseStartButton)
        Ui.click(again.window.decorView, R.id.purchaseFinishButton)
        Ui.press(Ui.latestDialog())
        assertEquals(2L, Ui.records("purchaseOrders")[id]!!["status"]) // Completed
        again.finish()
        Ui.idle()
        val row = Ui.rows(list).first { Ui.texts(it.itemView).any { t -> t.contains("Rural Supplies") } }
        Ui.swipe(list, row, ItemTouchHelper.LEFT)
        Ui.press(Ui.latestDialog())
        assertTrue(Ui.records("purchaseOrders").isEmpty())
    }
}
