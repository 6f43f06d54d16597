package com.milenia.farmsimple.assets

import androidx.recyclerview.widget.ItemTouchHelper
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.Screens.node
import com.milenia.farmsimple.assets.livestock.LivestockActivity
import com.milenia.farmsimple.assets.livestock.LivestockDetailActivity
import com.milenia.farmsimple.assets.livestock.VetProductDetailActivity
import com.milenia.farmsimple.models.assets.LivestockIcon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class LivestockTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    /** The + button, then one of the "Add to Livestock Assets" choices. */
    private fun <T : android.app.Activity> addTo(list: LivestockActivity, button: Int): T {
        Screens.click(list, R.id.fab)
        Screens.click(Screens.dialog(list), button)
        return Screens.next(list)
    }

    @Test
    fun addChangeAndDeleteLivestock() {
        val list = Screens.open<LivestockActivity>(AssetType.Livestock)
        val add = addTo<LivestockDetailActivity>(list, R.id.add_livestock_button)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The livestock name was not specified"))
        Screens.press()
        Screens.type(add, R.id.livestock_name_edit_text, "Weaners")
        Screens.type(add, R.id.livestock_type_edit_text, "Angus")
        Screens.type(add, R.id.livestock_number_edit_text, "40")
        Screens.done(add)
        val (id, saved) = child("livestock", "name", "Weaners")!!
        assertEquals(40, (saved["number"] as Number).toInt())

        Screens.tapRow(list, R.id.livestock_list, "Weaners")
        val detail = Screens.next<LivestockDetailActivity>(list)
        Screens.click(detail, R.id.livestock_icon_button)
        Screens.choose(LivestockIcon.Sheep.string())
        Screens.press()
        assertEquals(LivestockIcon.Sheep.ordinal, (node("livestock/$id")!!["typeIcon"] as Number).toInt())
        Screens.type(detail, R.id.livestock_number_edit_text, "38")
        assertEquals(38, (node("livestock/$id")!!["number"] as Number).toInt())

        // Archived livestock leaves the list until the filter shows it
        Screens.swipe(list, R.id.livestock_list, "Weaners", ItemTouchHelper.RIGHT)
        Screens.press()
        assertEquals(true, node("livestock/$id")!!["archived"])
        AppUnderTest.waitFor("the row to hide") { Screens.rows(list, R.id.livestock_list).isEmpty() }
        val menu = RoboMenu(list)
        list.onCreateOptionsMenu(menu)
        (menu.findItem(R.id.feature_filter) as RoboMenuItem).click()
        Screens.choose("Show Archived")
        Screens.press()
        Screens.swipe(list, R.id.livestock_list, "Weaners")
        Screens.press()
        assertNull(node("livestock/$id"))
    }

    @Test
    fun addChangeAndDeleteAVetProduct() {
        val list = Screens.open<LivestockActivity>(AssetType.Livestock)
        val add = addTo<VetProductDetailActivity>(list, R.id.add_vet_product_button)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The veterinary product name was not specified"))
        Screens.press()
        Screens.type(add, R.id.name_edit_text, "Drench")
        Screens.type(add, R.id.withholding_edit_text, "14 days")
        Screens.done(add)
        val (id, saved) = child("vetProducts", "name", "Drench")!!
        assertEquals("14 days", saved["withholding"])

        Screens.tapRow(list, R.id.vet_products_list, "Drench")
        val detail = Screens.next<VetProductDetailActivity>(list)
        Screens.type(detail, R.id.rate_edit_text, "1 mL/10 kg")
        assertEquals("1 mL/10 kg", node("vetProducts/$id")!!["rate"])
        Screens.type(detail, R.id.name_edit_text, "")
        assertEquals("The veterinary product name must be specified", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        Screens.swipe(list, R.id.vet_products_list, "Drench")
        Screens.press()
        assertNull(node("vetProducts/$id"))
    }
}
