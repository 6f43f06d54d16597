/*
 * Covers cultivars: the name and grain-weight checks on a new cultivar, trait flags, varieties
 * added through a dialog and removed by swipe, renaming, deletion, and the map colour. Varieties
 * are stored as a map from a generated key to a name. For that reason the assertions compare the
 * map's values rather than its keys.
 */
package com.milenia.farmsimple.assets

import android.widget.CheckBox
import android.widget.EditText
import com.flask.colorpicker.ColorPickerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.cultivars.CultivarDetailActivity
import com.milenia.farmsimple.assets.cultivars.CultivarsActivity
import com.milenia.farmsimple.models.assets.CultivarTraitType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CultivarsTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * Opens the add-variety dialog from the detail screen, types the name and presses OK. It is
     * used both on a new cultivar and on an existing one.
     */
    private fun addVariety(detail: CultivarDetailActivity, name: String) {
        AppUnderTest.click(detail, R.id.cultivar_add_variety_text_view)
        val dialog = AppUnderTest.fragmentDialog(detail)
        AppUnderTest.type(dialog, R.id.name_edit_text, name)
        AppUnderTest.press(dialog = dialog)
    }

    @Test
    fun addACultivarWithAVariety() {
        val list = Screens.open<CultivarsActivity>(AssetType.Cultivars)
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<CultivarDetailActivity>(list)
        // Done on an empty form must stop at the missing-name error before anything is saved.
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The cultivar name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.cultivar_name_edit_text, "Wheat")
        // Still in the field when Done is pressed (leaving it clears a zero weight)
        AppUnderTest.find<EditText>(add, R.id.grain_weight_edit_text).setText("0")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("Grain Weight cannot be set to zero"))
        AppUnderTest.press()
        // 42 then replaces the zero and is saved as a number, checked as 42.0.
        AppUnderTest.type(add, R.id.grain_weight_edit_text, "42")
        AppUnderTest.find<CheckBox>(add, R.id.cultivar_moisture_check_box).performClick()
        addVariety(add, "Scepter")
        assertTrue(AppUnderTest.rowTexts(add, R.id.cultivar_variety_list).single().contains("Scepter"))
        Screens.done(add)

        val (_, saved) = child("cultivars", "name", "Wheat")!!
        assertEquals(42.0, (saved["grainWeight"] as Number).toDouble(), 0.0)
        // Trait flags are stored under the trait enum's ordinal written as a string key. Here that
        // is the key for Moisture, set true by the ticked box.
        assertEquals(true, saved[CultivarTraitType.Moisture.ordinal.toString()])
        assertEquals(listOf("Scepter"), (saved["varieties"] as Map<*, *>).values.toList())
        assertTrue(AppUnderTest.rowTexts(list, R.id.cultivars_list).any { it.contains("Wheat") })
    }

    @Test
    fun changeACultivarsVarietiesAndDeleteIt() {
        val list = Screens.open<CultivarsActivity>(AssetType.Cultivars)
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<CultivarDetailActivity>(list)
        AppUnderTest.type(add, R.id.cultivar_name_edit_text, "Barley")
        Screens.done(add)
        val (id, _) = child("cultivars", "name", "Barley")!!

        AppUnderTest.tapRow(list, R.id.cultivars_list, "Barley")
        val detail = AppUnderTest.launchNext<CultivarDetailActivity>(list)
        AppUnderTest.type(detail, R.id.cultivar_name_edit_text, "Malt Barley")
        assertEquals("Malt Barley", record("cultivars/$id")!!["name"])
        addVariety(detail, "Spartacus")
        addVariety(detail, "Compass")
        // The second variety may show after the call returns, so both rows are awaited before the
        // store is checked.
        AppUnderTest.waitFor("both varieties") { AppUnderTest.rowTexts(detail, R.id.cultivar_variety_list).size == 2 }
        assertEquals(setOf("Spartacus", "Compass"), (record("cultivars/$id")!!["varieties"] as Map<*, *>).values.toSet())

        // A swipe on the detail screen's variety list, once confirmed, removes only that variety
        // from the cultivar's map.
        Screens.swipe(detail, R.id.cultivar_variety_list, "Compass")
        AppUnderTest.press()
        assertEquals(listOf("Spartacus"), (record("cultivars/$id")!!["varieties"] as Map<*, *>).values.toList())

        Screens.swipe(list, R.id.cultivars_list, "Malt Barley")
        AppUnderTest.press()
        assertNull(record("cultivars/$id"))
    }

    @Test
    fun aNewCultivarKeepsItsMapColour() {
        val list = Screens.open<CultivarsActivity>(AssetType.Cultivars)
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<CultivarDetailActivity>(list)
        AppUnderTest.type(add, R.id.cultivar_name_edit_text, "Canola")
        AppUnderTest.click(add, R.id.change_map_colour_text_view)
        val picker = AppUnderTest.latestDialog()
        // The picker is found by searching the dialog's view tree. Its colour is set as ARGB
        // 0xFF00FF00, and the saved colourRgb is 0x00FF00: the same colour with the alpha byte
        // dropped.
        AppUnderTest.views(picker.window!!.decorView).filterIsInstance<ColorPickerView>().single().setColor(0xFF00FF00.toInt())
        AppUnderTest.press(dialog = picker)
        Screens.done(add)
        assertEquals(0x00FF00, (child("cultivars", "name", "Canola")!!.second["colourRgb"] as Number).toInt())
    }
}
