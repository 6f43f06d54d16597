/*
 * Tests the equipment list. Brand and name are required on add, and year, type, serial and
 * registration are saved. A swipe either deletes or, to the right, archives. The archive test also
 * drives the options-menu filter that hides archived rows.
 */
package com.milenia.farmsimple.assets

import androidx.recyclerview.widget.ItemTouchHelper
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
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

    /**
     * Adds equipment with only a brand and a name, then presses Done.
     */
    private fun addEquipment(list: EquipmentActivity, brand: String, name: String) {
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<EquipmentDetailActivity>(list)
        AppUnderTest.type(add, R.id.equipment_brand_edit_text, brand)
        AppUnderTest.type(add, R.id.equipment_name_edit_text, name)
        Screens.done(add)
    }

    @Test
    fun addChangeAndDeleteEquipment() {
        val list = Screens.open<EquipmentActivity>(AssetType.Equipment)
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<EquipmentDetailActivity>(list)
        AppUnderTest.type(add, R.id.equipment_name_edit_text, "8R 410")
        Screens.done(add)
        // With a name but no brand, Done stops at the missing-brand error, so the brand is checked
        // on its own.
        assertTrue(AppUnderTest.dialogText().contains("The equipment brand was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.equipment_brand_edit_text, "John Deere")
        AppUnderTest.type(add, R.id.equipment_year_edit_text, "2021")
        Screens.done(add)
        val (id, saved) = child("equipment", "name", "8R 410")!!
        // The year is typed as text but stored as a number.
        assertEquals(2021, (saved["year"] as Number).toInt())

        AppUnderTest.tapRow(list, R.id.equipment_list, "8R 410")
        val detail = AppUnderTest.launchNext<EquipmentDetailActivity>(list)
        AppUnderTest.click(detail, R.id.equipment_type_text_view)
        // The type is picked by the label EquipmentType gives for Tractor and is stored as that
        // enum's ordinal.
        Screens.choose(EquipmentType.Tractor.string())
        AppUnderTest.press()
        assertEquals(EquipmentType.Tractor.ordinal, (record("equipment/$id")!!["equipmentType"] as Number).toInt())
        // The serial number is saved as it is typed, without pressing Done.
        AppUnderTest.type(detail, R.id.equipment_serial_no_edit_text, "SN-77")
        assertEquals("SN-77", record("equipment/$id")!!["serial"])

        Screens.swipe(list, R.id.equipment_list, "8R 410")
        AppUnderTest.press()
        assertNull(record("equipment/$id"))
        assertTrue(AppUnderTest.rowTexts(list, R.id.equipment_list).isEmpty())
    }

    @Test
    fun archivedEquipmentCanBeHidden() {
        val list = Screens.open<EquipmentActivity>(AssetType.Equipment)
        addEquipment(list, "Hardi", "Navigator")
        // Swiping right and confirming sets archived rather than deleting. The row then shows
        // brand, name and an archived suffix.
        Screens.swipe(list, R.id.equipment_list, "Navigator", ItemTouchHelper.RIGHT)
        AppUnderTest.press()
        assertEquals(true, child("equipment", "name", "Navigator")!!.second["archived"])
        AppUnderTest.waitFor("the archived row") { AppUnderTest.rowTexts(list, R.id.equipment_list).any { it.contains("Hardi Navigator (archived)") } }

        // A RoboMenu is filled by the activity's own onCreateOptionsMenu so that its filter item
        // exists to be clicked.
        val menu = RoboMenu(list)
        list.onCreateOptionsMenu(menu)
        (menu.findItem(R.id.feature_filter) as RoboMenuItem).click()
        // Choosing Hide Archived and confirming empties the list, since the only piece of
        // equipment is archived.
        Screens.choose("Hide Archived")
        AppUnderTest.press()
        assertTrue(AppUnderTest.rowTexts(list, R.id.equipment_list).isEmpty())
    }

    @Test
    fun newEquipmentKeepsItsRegistration() {
        val list = Screens.open<EquipmentActivity>(AssetType.Equipment)
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<EquipmentDetailActivity>(list)
        AppUnderTest.type(add, R.id.equipment_brand_edit_text, "Toyota")
        AppUnderTest.type(add, R.id.equipment_name_edit_text, "Hilux")
        AppUnderTest.type(add, R.id.registration_edit_text, "ABC123")
        Screens.done(add)
        // The registration typed on the add screen lands in the regoNumber field.
        assertEquals("ABC123", child("equipment", "name", "Hilux")!!.second["regoNumber"])
    }
}
