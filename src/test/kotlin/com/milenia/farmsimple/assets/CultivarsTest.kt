package com.milenia.farmsimple.assets

import android.widget.CheckBox
import android.widget.EditText
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.Screens.node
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

    private fun addVariety(detail: CultivarDetailActivity, name: String) {
        Screens.click(detail, R.id.cultivar_add_variety_text_view)
        val dialog = Screens.dialog(detail)
        Screens.type(dialog, R.id.name_edit_text, name)
        Screens.press(dialog = dialog)
    }

    @Test
    fun addACultivarWithAVariety() {
        val list = Screens.open<CultivarsActivity>(AssetType.Cultivars)
        Screens.click(list, R.id.fab)
        val add = Screens.next<CultivarDetailActivity>(list)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The cultivar name was not specified"))
        Screens.press()
        Screens.type(add, R.id.cultivar_name_edit_text, "Wheat")
        // Still in the field when Done is pressed (leaving it clears a zero weight)
        Screens.find<EditText>(add, R.id.grain_weight_edit_text).setText("0")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("Grain Weight cannot be set to zero"))
        Screens.press()
        Screens.type(add, R.id.grain_weight_edit_text, "42")
        Screens.find<CheckBox>(add, R.id.cultivar_moisture_check_box).performClick()
        addVariety(add, "Scepter")
        assertTrue(Screens.rows(add, R.id.cultivar_variety_list).single().contains("Scepter"))
        Screens.done(add)

        val (_, saved) = child("cultivars", "name", "Wheat")!!
        assertEquals(42.0, (saved["grainWeight"] as Number).toDouble(), 0.0)
        assertEquals(true, saved[CultivarTraitType.Moisture.ordinal.toString()])
        assertEquals(listOf("Scepter"), (saved["varieties"] as Map<*, *>).values.toList())
        assertTrue(Screens.rows(list, R.id.cultivars_list).any { it.contains("Wheat") })
    }

    @Test
    fun changeACultivarsVarietiesAndDeleteIt() {
        val list = Screens.open<CultivarsActivity>(AssetType.Cultivars)
        Screens.click(list, R.id.fab)
        val add = Screens.next<CultivarDetailActivity>(list)
        Screens.type(add, R.id.cultivar_name_edit_text, "Barley")
        Screens.done(add)
        val (id, _) = child("cultivars", "name", "Barley")!!

        Screens.tapRow(list, R.id.cultivars_list, "Barley")
        val detail = Screens.next<CultivarDetailActivity>(list)
        Screens.type(detail, R.id.cultivar_name_edit_text, "Malt Barley")
        assertEquals("Malt Barley", node("cultivars/$id")!!["name"])
        addVariety(detail, "Spartacus")
        addVariety(detail, "Compass")
        AppUnderTest.waitFor("both varieties") { Screens.rows(detail, R.id.cultivar_variety_list).size == 2 }
        assertEquals(setOf("Spartacus", "Compass"), (node("cultivars/$id")!!["varieties"] as Map<*, *>).values.toSet())

        Screens.swipe(detail, R.id.cultivar_variety_list, "Compass")
        Screens.press()
        assertEquals(listOf("Spartacus"), (node("cultivars/$id")!!["varieties"] as Map<*, *>).values.toList())

        Screens.swipe(list, R.id.cultivars_list, "Malt Barley")
        Screens.press()
        assertNull(node("cultivars/$id"))
    }
}
