/*
 * These tests drive the vet treatment screens under Robolectric through AppUnderTest and check
 * what ends up stored under "vetTreatments". Each test starts from a reset store holding one
 * livestock group and one vet product. The first test follows one treatment through its whole
 * life. It is created from the list's fab, given livestock and a product with a batch (hitting
 * each validation error on the way), gets a file attached, is started and finished, and is finally
 * swiped away. The second test checks that recreating the screen of a new treatment, as a rotation
 * would, still leaves one record.
 */
package com.milenia.farmsimple.work

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.livestockActivities.vet.VetDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VetTreatmentsTest {
    @Before
    fun setUp() {
        // The reset comes first, so the store holds only these two records. Row 0 of each picker
        // below is then one of them, as the later name checks confirm.
        AppUnderTest.reset()
        AppUnderTest.writeSubscriberData("livestock/-Nlive1", mapOf("name" to "Heifers", "type" to "Cattle", "number" to 40, "typeIcon" to 0))
        AppUnderTest.writeSubscriberData("vetProducts/-Nvp1", mapOf("name" to "Cydectin", "actives" to "Moxidectin", "rate" to "1 ml/10 kg", "withholding" to "14 days"))
    }

    /**
     * Expects a dialog reading exactly the title Error, this message and an OK button, then
     * presses that button so the flow can go on.
     */
    private fun errorAndOk(expected: String) {
        assertEquals("Error | $expected | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
    }

    @Test
    fun aTreatmentRecordsLivestockAProductWithItsBatchAndAFileAndIsDeleted() {
        Ui.grantCameraAndStorage()
        val main = AppUnderTest.signIn()
        main.navigateToLivestockVetRecords()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val detail = AppUnderTest.launchNext<VetDetailActivity>(main)
        // Tapping the fab has already saved a new treatment, so its key exists before any field is
        // filled in. single() fails if there is not exactly one record.
        val id = Ui.records("vetTreatments").keys.single()
        val root = detail.window.decorView

        AppUnderTest.click(root, R.id.addLivestock)
        val livestock = AppUnderTest.fragmentDialog(detail)
        // The livestock dialog opens a second list dialog for the name. Once row 0 is picked
        // there, pressing the first dialog's button confirms the choice.
        AppUnderTest.click(livestock.window!!.decorView, R.id.livestock_name_text_view)
        Ui.choose(AppUnderTest.fragmentDialog(detail), 0)
        AppUnderTest.press(dialog = livestock)

        AppUnderTest.click(root, R.id.add_product)
        val product = AppUnderTest.fragmentDialog(detail)
        // Confirming before a product is chosen must raise an error and leave the product dialog
        // open.
        AppUnderTest.press(dialog = product)
        errorAndOk("Vet Product not selected")
        AppUnderTest.click(product.window!!.decorView, R.id.name_text_view)
        Ui.choose(AppUnderTest.fragmentDialog(detail), 0)
        AppUnderTest.click(product.window!!.decorView, R.id.add)
        val batch = AppUnderTest.fragmentDialog(detail)
        // The batch dialog checks the batch number before the expiry, giving one error per press,
        // and closes only once both are set. The product dialog is confirmed after it.
        AppUnderTest.press(dialog = batch)
        errorAndOk("Batch No not specified")
        batch.findViewById<EditText>(R.id.batch_no_edit_text).setText("B2291")
        AppUnderTest.press(dialog = batch)
        errorAndOk("Expiry not specified")
        batch.findViewById<EditText>(R.id.expiry_edit_text).setText("03/2027")
        AppUnderTest.press(dialog = batch)
        AppUnderTest.press(dialog = product)

        // Livestock is stored under its own key, while the product and its batch get new keys,
        // hence values.single(). The product's fields must equal those written to
        // vetProducts/-Nvp1.
        val record = Ui.records("vetTreatments")[id]!!
        assertEquals("Heifers", ((record["livestock"] as Map<*, *>)["-Nlive1"] as Map<*, *>)["name"])
        val saved = (record["products"] as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf("Cydectin", "Moxidectin", "1 ml/10 kg", "14 days"), listOf(saved["name"], saved["actives"], saved["rate"], saved["withholding"]))
        assertEquals(mapOf("batchNo" to "B2291", "expiry" to "03/2027"), (saved["batchList"] as Map<*, *>).values.single())
        assertTrue(Ui.screen(detail).contains("Cydectin"))

        // The file is written to the app's external files folder before the file choice opens. Row
        // 0 of the list that follows is expected to be this file, as the name check below asserts.
        java.io.File(detail.getExternalFilesDir(null), "Vet invoice.pdf").writeText("%PDF-1.4 invoice")
        AppUnderTest.click(root, R.id.addFile)
        AppUnderTest.press() // Choose File
        Ui.choose(AppUnderTest.fragmentDialog(detail), 0)
        // The upload completes asynchronously, so this polls until the record gains a files entry.
        AppUnderTest.waitFor("the upload's file entry") { Ui.records("vetTreatments")[id]!!["files"] != null }
        assertEquals("Vet invoice.pdf", ((Ui.records("vetTreatments")[id]!!["files"] as Map<*, *>).values.single() as Map<*, *>)["fileName"])
        // A photo starts the picture picker; the picked photo becomes a one-page PDF, which
        // android.graphics.pdf.PdfDocument cannot write under Robolectric, so the test stops here.
        AppUnderTest.click(root, R.id.addFile)
        // Row 1 of the add-file choice is the photo route. The test only checks that it starts a
        // chooser for a result.
        Ui.choose(AppUnderTest.latestDialog(), 1)
        AppUnderTest.press()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).nextStartedActivityForResult.intent.action)

        detail.finish()
        AppUnderTest.idle()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "Heifers")
        val again = AppUnderTest.launchNext<VetDetailActivity>(main)
        // Start, then Finish with its confirmation pressed, sets the status to 2, which is read
        // back as a Long.
        AppUnderTest.click(again.window.decorView, R.id.vetStartButton)
        AppUnderTest.click(again.window.decorView, R.id.vetFinishButton)
        AppUnderTest.press()
        assertEquals(2L, Ui.records("vetTreatments")[id]!!["status"]) // Completed
        again.finish()
        AppUnderTest.idle()
        // Swiping the Heifers row left and confirming must remove the stored record itself, not
        // just the row.
        AppUnderTest.swipe(list, AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).any { t -> t.contains("Heifers") } }, ItemTouchHelper.LEFT)
        AppUnderTest.press()
        assertTrue(Ui.records("vetTreatments").isEmpty())
    }

    @Test
    fun aNewTreatmentTurnedOnItsSideStaysOneRecord() {
        val main = AppUnderTest.signIn()
        main.navigateToLivestockVetRecords()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        // The activity is built from the intent the fab started instead of being launched, so its
        // controller can recreate it as a rotation would. The recreated screen must not save a
        // second treatment.
        val screen = Robolectric.buildActivity(VetDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        screen.recreate()
        AppUnderTest.idle()
        assertEquals(1, Ui.records("vetTreatments").size)
    }
}
