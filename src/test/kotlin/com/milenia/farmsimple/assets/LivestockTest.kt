/*
 * Exercises the livestock screen's two record kinds, livestock and veterinary products, through
 * add, edit, archive and delete, along with barcode scanning and the job history on a livestock's
 * detail screen. Some tests create records through the add screens. Others seed them under fixed
 * keys such as -Nlive1 with writeSubscriberData before the list opens. Pickers are answered with
 * Screens.choose and then press. Results for started activities are handed back through
 * Robolectric's shadow. Content that may arrive later, such as rows, history or a hidden row, is
 * awaited with waitFor rather than asserted at once.
 */
package com.milenia.farmsimple.assets

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.livestock.LivestockActivity
import com.milenia.farmsimple.assets.livestock.LivestockDetailActivity
import com.milenia.farmsimple.assets.livestock.VetProductDetailActivity
import com.milenia.farmsimple.models.assets.LivestockIcon
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class LivestockTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    @Test
    fun addChangeAndDeleteLivestock() {
        val list = Screens.open<LivestockActivity>(AssetType.Livestock)
        val add = Screens.addFromFab<LivestockDetailActivity>(list, R.id.add_livestock_button)
        Screens.done(add)
        // Saving with no name is refused with a dialog, and that dialog must be pressed away
        // before the fields can be filled.
        assertTrue(AppUnderTest.dialogText().contains("The livestock name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.livestock_name_edit_text, "Weaners")
        AppUnderTest.type(add, R.id.livestock_type_edit_text, "Angus")
        AppUnderTest.type(add, R.id.livestock_number_edit_text, "40")
        Screens.done(add)
        val (id, saved) = child("livestock", "name", "Weaners")!!
        // The count is typed as text and stored as a number, so it is read back with toInt.
        assertEquals(40, (saved["number"] as Number).toInt())

        AppUnderTest.tapRow(list, R.id.livestock_list, "Weaners")
        val detail = AppUnderTest.launchNext<LivestockDetailActivity>(list)
        AppUnderTest.click(detail, R.id.livestock_icon_button)
        // The icon is picked by its display string and stored as the LivestockIcon ordinal.
        // Reordering that enum would therefore change what stored typeIcon values mean.
        Screens.choose(LivestockIcon.Sheep.string())
        AppUnderTest.press()
        assertEquals(LivestockIcon.Sheep.ordinal, (record("livestock/$id")!!["typeIcon"] as Number).toInt())
        // Typing into the number field of an open record saves at once: 40 becomes 38 without
        // done.
        AppUnderTest.type(detail, R.id.livestock_number_edit_text, "38")
        assertEquals(38, (record("livestock/$id")!!["number"] as Number).toInt())

        // Archived livestock leaves the list until the filter shows it
        Screens.swipe(list, R.id.livestock_list, "Weaners", ItemTouchHelper.RIGHT)
        // A right swipe and a confirm archive the record rather than delete it. The record stays,
        // with archived set to true.
        AppUnderTest.press()
        assertEquals(true, record("livestock/$id")!!["archived"])
        AppUnderTest.waitFor("the row to hide") { AppUnderTest.rowTexts(list, R.id.livestock_list).isEmpty() }
        // Builds the options menu into a RoboMenu and clicks its filter item, then picks Show
        // Archived. The archived row is listed again and can be swiped.
        val menu = RoboMenu(list)
        list.onCreateOptionsMenu(menu)
        (menu.findItem(R.id.feature_filter) as RoboMenuItem).click()
        Screens.choose("Show Archived")
        AppUnderTest.press()
        // A swipe with no direction given, once confirmed, deletes the record outright.
        Screens.swipe(list, R.id.livestock_list, "Weaners")
        AppUnderTest.press()
        assertNull(record("livestock/$id"))
    }

    @Test
    fun addChangeAndDeleteAVetProduct() {
        val list = Screens.open<LivestockActivity>(AssetType.Livestock)
        val add = Screens.addFromFab<VetProductDetailActivity>(list, R.id.add_vet_product_button)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The veterinary product name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.name_edit_text, "Drench")
        AppUnderTest.type(add, R.id.withholding_edit_text, "14 days")
        Screens.done(add)
        val (id, saved) = child("vetProducts", "name", "Drench")!!
        // The withholding text is stored as the same string, unit and all.
        assertEquals("14 days", saved["withholding"])

        AppUnderTest.tapRow(list, R.id.vet_products_list, "Drench")
        val detail = AppUnderTest.launchNext<VetProductDetailActivity>(list)
        // Edits on an open product save as they are typed.
        AppUnderTest.type(detail, R.id.rate_edit_text, "1 mL/10 kg")
        assertEquals("1 mL/10 kg", record("vetProducts/$id")!!["rate"])
        // Clearing the name on an existing product is reported with a toast rather than a dialog.
        AppUnderTest.type(detail, R.id.name_edit_text, "")
        assertEquals("The veterinary product name must be specified", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        Screens.swipe(list, R.id.vet_products_list, "Drench")
        AppUnderTest.press()
        assertNull(record("vetProducts/$id"))
    }

    @Test
    fun barcodesScannedForANewVetProductAreSaved() {
        val list = Screens.open<LivestockActivity>(AssetType.Livestock)
        val add = Screens.addFromFab<VetProductDetailActivity>(list, R.id.add_vet_product_button)
        AppUnderTest.type(add, R.id.name_edit_text, "Drench")
        // The barcode button starts another activity. Its result is handed back by hand with the
        // scanned text under Intents.Scan.RESULT, and idle lets the screen take it in before done
        // saves the product.
        AppUnderTest.click(add, R.id.add_barcode)
        shadowOf(add).receiveResult(AppUnderTest.nextStarted(add), Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "9312345678907"))
        AppUnderTest.idle()
        Screens.done(add)
        // Barcodes are stored as a map from the scanned text to true.
        assertEquals(mapOf("9312345678907" to true), child("vetProducts", "name", "Drench")!!.second["barcodes"])
    }

    /**
     * Seeds one livestock under -Nlive1 with typeIcon 0, opens the list, taps the row and returns
     * the detail screen that the tap started.
     */
    private fun openHeifers(): LivestockDetailActivity {
        AppUnderTest.writeSubscriberData("livestock/-Nlive1", mapOf("name" to "Heifers", "type" to "Angus", "number" to 40, "typeIcon" to 0))
        val list = Screens.open<LivestockActivity>(AssetType.Livestock)
        AppUnderTest.tapRow(list, R.id.livestock_list, "Heifers")
        return AppUnderTest.launchNext(list)
    }

    @Test
    fun aNameChangedAndThenChangedBackIsSavedBack() {
        val detail = openHeifers()
        AppUnderTest.type(detail, R.id.livestock_name_edit_text, "Weaners")
        assertEquals("Weaners", record("livestock/-Nlive1")!!["name"])
        // Changing the name away and back must write both values; the record ends on Heifers
        // again.
        AppUnderTest.type(detail, R.id.livestock_name_edit_text, "Heifers")
        assertEquals("Heifers", record("livestock/-Nlive1")!!["name"])
    }

    @Test
    fun aLivestockLeftBeforeItsHistoryLoadsShowsOnlyTheHistoryOnReturn() {
        AppUnderTest.writeSubscriberData("livestock/-Nlive1", mapOf("name" to "Heifers", "type" to "Angus", "number" to 40, "typeIcon" to 0))
        // Seeds a grazing entry whose livestock map names -Nlive1. This entry is the history that
        // should appear.
        AppUnderTest.writeSubscriberData("grazing/-Ng1", mapOf("description" to "Rotate to River Flat", "status" to 0, "scheduledDate" to 0.0,
            "lastUpdatedDate" to 1.0, "livestock" to mapOf("-Nlive1" to mapOf("name" to "Heifers"))))
        val list = Screens.open<LivestockActivity>(AssetType.Livestock)
        AppUnderTest.tapRow(list, R.id.livestock_list, "Heifers")
        // The user leaves the record before its history has arrived, and comes back to it
        val detail = Robolectric.buildActivity(LivestockDetailActivity::class.java, AppUnderTest.nextStarted(list))
            .create().start().resume().pause().stop().restart().resume().get()
        AppUnderTest.waitFor("the history") { AppUnderTest.rowTexts(detail, R.id.livestock_job_history_list).any { it.contains("Rotate to River Flat") } }
        // Once the grazing entry is listed, the no-history text must be hidden.
        assertEquals(View.GONE, AppUnderTest.find<View>(detail, R.id.livestock_no_history_text_view).visibility)
    }

    @Test
    fun aJobCompletedForALivestockWithNoHistoryShowsInItsHistory() {
        val detail = openHeifers()
        val noHistory = AppUnderTest.find<View>(detail, R.id.livestock_no_history_text_view)
        // Waits until the empty-history text shows first, so the job written next is a change to a
        // screen that is already open.
        AppUnderTest.waitFor("the no-history text") { noHistory.visibility == View.VISIBLE }
        // Another device completes a job for this livestock while its screen is open
        AppUnderTest.writeSubscriberData("jobs/-Njob1", mapOf("description" to "Drench the heifers", "status" to 4,
            "categoryId" to "-Nlive1", "categoryDescription" to "Heifers", "completedDate" to 1.0, "lastUpdatedDate" to 1.0))
        // The job links to -Nlive1 through categoryId. When it arrives, the history list must
        // become visible and the no-history text must be hidden.
        AppUnderTest.waitFor("the job in the history") { AppUnderTest.rowTexts(detail, R.id.livestock_job_history_list).any { it.contains("Drench the heifers") } }
        assertEquals(View.VISIBLE, AppUnderTest.find<View>(detail, R.id.livestock_job_history_list).visibility)
        assertEquals(View.GONE, noHistory.visibility)
    }
}
