package com.milenia.farmsimple.assets

import androidx.recyclerview.widget.ItemTouchHelper
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.Screens.node
import com.milenia.farmsimple.assets.equipment.EquipmentActivity
import com.milenia.farmsimple.assets.equipment.EquipmentDetailActivity
import com.milenia.farmsimple.models.assets.EquipmentType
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
class EquipmentTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    private fun addEquipment(list: EquipmentActivity, brand: String, name: String) {
        Screens.click(list, R.id.fab)
        val add = Screens.next<EquipmentDetailActivity>(list)
        Screens.type(add, R.id.equipment_brand_edit_text, brand)
        Screens.type(add, R.id.equipment_name_edit_text, name)
        Screens.done(add)
    }

    @Test
    fun addChangeAndDeleteEquipment() {
        val list = Screens.open<EquipmentActivity>(AssetType.Equipment)
        Screens.click(list, R.id.fab)
        val add = Screens.next<EquipmentDetailActivity>(list)
        Screens.type(add, R.id.equipment_name_edit_text, "8R 410")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The equipment brand was not specified"))
        Screens.press()
        Screens.type(add, R.id.equipment_brand_edit_text, "John Deere")
        Screens.type(add, R.id.equipment_year_edit_text, "2021")
        Screens.done(add)
        val (id, saved) = child("equipment", "name", "8R 410")!!
        assertEquals(2021, (saved["year"] as Number).toInt())

        Screens.tapRow(list, R.id.equipment_list, "8R 410")
        val detail = Screens.next<EquipmentDetailActivity>(list)
        Screens.click(detail, R.id.equipment_type_text_view)
        Screens.choose(EquipmentType.Tractor.string())
        Screens.press()
        assertEquals(EquipmentType.Tractor.ordinal, (node("equipment/$id")!!["equipmentType"] as Number).toInt())
        Screens.type(detail, R.id.equipment_serial_no_edit_text, "SN-77")
        assertEquals("SN-77", node("equipment/$id")!!["serial"])

        Screens.swipe(list, R.id.equipment_list, "8R 410")
        Screens.press()
        assertNull(node("equipment/$id"))
        assertTrue(Screens.rows(list, R.id.equipment_list).isEmpty())
    }

    @Test
    fun archivedEquipmentCanBeHidden() {
        val list = Screens.open<EquipmentActivity>(AssetType.Equipment)
        addEquipment(list, "Hardi", "Navigator")
        Screens.swipe(list, R.id.equipment_list, "Navigator", ItemTouchHelper.RIGHT)
        Screens.press()
        assertEquals(true, child("equipment", "name", "Navigator")!!.second["archived"])
        AppUnderTest.waitFor("the archived row") { Screens.rows(list, R.id.equipment_list).any { it.contains("Hardi Navigator (archived)") } }

        val menu = RoboMenu(list)
        list.onCreateOptionsMenu(menu)
        (menu.findItem(R.id.feature_filter) as RoboMenuItem).click()
        Screens.choose("Hide Archived")
        Screens.press()
        assertTrue(Screens.rows(list, R.id.equipment_list).isEmpty())
    }
}
