package com.milenia.farmsimple.assets

import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.Screens.node
import com.milenia.farmsimple.assets.fertilisers.FertiliserDetailActivity
import com.milenia.farmsimple.assets.fertilisers.FertilisersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FertilisersTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    private fun addNutrient(detail: FertiliserDetailActivity, name: String, percent: String) {
        Screens.click(detail, R.id.fertiliser_add_nutrient_text_view)
        val dialog = Screens.dialog(detail)
        Screens.type(dialog, R.id.name_edit_text, name)
        Screens.type(dialog, R.id.composition_edit_text, percent)
        Screens.press(dialog = dialog)
    }

    private fun addFertiliser(list: FertilisersActivity, name: String): FertiliserDetailActivity {
        Screens.click(list, R.id.fab)
        val add = Screens.next<FertiliserDetailActivity>(list)
        Screens.type(add, R.id.fertiliser_name_edit_text, name)
        return add
    }

    @Test
    fun addAFertiliserWithItsNutrientsAndStock() {
        val list = Screens.open<FertilisersActivity>(AssetType.Fertilisers)
        val add = addFertiliser(list, "")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The fertiliser name was not specified"))
        Screens.press()
        Screens.type(add, R.id.fertiliser_name_edit_text, "Urea")
        Screens.type(add, R.id.inventory_edit_text, "500")
        addNutrient(add, "N", "46")
        assertTrue(Screens.rows(add, R.id.fertiliser_nutrients_list).single().contains("N"))
        Screens.done(add)

        val (id, saved) = child("fertilisers", "name", "Urea")!!
        assertEquals(46.0, (((saved["nutrients"] as Map<*, *>).values.single() as Map<*, *>)["value"] as Number).toDouble(), 0.0)
        val ticket = Screens.node("fertiliserTickets")!!.values.single() as Map<*, *>
        assertEquals(500.0, ((ticket["fertilisers"] as Map<*, *>)[id] as Number).toDouble(), 0.0)
        assertTrue(Screens.rows(list, R.id.fertiliser_list).any { it.contains("Urea") })

        // The same name again, in other case, is refused
        val again = addFertiliser(list, "UREA")
        Screens.done(again)
        assertTrue(AppUnderTest.dialogText().contains("Fertiliser name already assigned to another fertiliser"))
    }

    @Test
    fun changeAFertilisersNutrientsAndDeleteIt() {
        val list = Screens.open<FertilisersActivity>(AssetType.Fertilisers)
        Screens.done(addFertiliser(list, "Potash"))
        val (id, _) = child("fertilisers", "name", "Potash")!!

        Screens.tapRow(list, R.id.fertiliser_list, "Potash")
        val detail = Screens.next<FertiliserDetailActivity>(list)
        Screens.type(detail, R.id.fertiliser_name_edit_text, "Muriate of Potash")
        assertEquals("Muriate of Potash", node("fertilisers/$id")!!["name"])
        addNutrient(detail, "K", "50")
        AppUnderTest.waitFor("the nutrient row") { Screens.rows(detail, R.id.fertiliser_nutrients_list).size == 1 }
        assertEquals("K", ((node("fertilisers/$id")!!["nutrients"] as Map<*, *>).values.single() as Map<*, *>)["name"])
        Screens.swipe(detail, R.id.fertiliser_nutrients_list, "K")
        Screens.press()
        assertNull(node("fertilisers/$id")!!["nutrients"])

        Screens.swipe(list, R.id.fertiliser_list, "Muriate of Potash")
        Screens.press()
        assertNull(node("fertilisers/$id"))
    }
}
