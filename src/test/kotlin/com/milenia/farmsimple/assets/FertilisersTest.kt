/*
 * Drives the fertiliser list and detail screens under Robolectric and checks what they write to
 * the stored records. Each test opens the list and adds a fertiliser through the fab. It then
 * reads records back by path with record, or by name match with child. Call order matters.
 * addFertiliser returns the detail screen that addNutrient and Screens.done then act on. Each
 * error dialog must be dismissed with press before more typing.
 */
package com.milenia.farmsimple.assets

import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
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

    /**
     * Resets AppUnderTest before every test. The assertions below depend on a clean start, because
     * single() throws if another entry is left in fertiliserTickets or in a nutrients map.
     */
    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * Opens the nutrient dialog from the detail screen, types the name and percent, and confirms
     * with that dialog's button. The percent is passed as raw text, so input such as a lone point
     * reaches the dialog's own check.
     */
    private fun addNutrient(detail: FertiliserDetailActivity, name: String, percent: String) {
        AppUnderTest.click(detail, R.id.fertiliser_add_nutrient_text_view)
        val dialog = AppUnderTest.fragmentDialog(detail)
        AppUnderTest.type(dialog, R.id.name_edit_text, name)
        AppUnderTest.type(dialog, R.id.composition_edit_text, percent)
        AppUnderTest.press(dialog = dialog)
    }

    /**
     * Taps the fab, takes the detail activity that the tap started, and types the name. It does
     * not save, so the caller decides when to call Screens.done.
     */
    private fun addFertiliser(list: FertilisersActivity, name: String): FertiliserDetailActivity {
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<FertiliserDetailActivity>(list)
        AppUnderTest.type(add, R.id.fertiliser_name_edit_text, name)
        return add
    }

    @Test
    fun addAFertiliserWithItsNutrientsAndStock() {
        val list = Screens.open<FertilisersActivity>(AssetType.Fertilisers)
        // An empty name comes first, so the save is refused with a dialog. That dialog must be
        // pressed away before the real name can be typed into the same screen.
        val add = addFertiliser(list, "")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The fertiliser name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.fertiliser_name_edit_text, "Urea")
        AppUnderTest.type(add, R.id.inventory_edit_text, "500")
        addNutrient(add, "N", "46")
        assertTrue(AppUnderTest.rowTexts(add, R.id.fertiliser_nutrients_list).single().contains("N"))
        Screens.done(add)

        // child returns the key and stored map of the fertilisers entry named Urea. The key is
        // used below to find the stock amount.
        val (id, saved) = child("fertilisers", "name", "Urea")!!
        assertEquals(46.0, (((saved["nutrients"] as Map<*, *>).values.single() as Map<*, *>)["value"] as Number).toDouble(), 0.0)
        // The 500 typed into inventory is found in the single fertiliserTickets entry, under the
        // fertiliser's key, and is stored as a number.
        val ticket = record("fertiliserTickets")!!.values.single() as Map<*, *>
        assertEquals(500.0, ((ticket["fertilisers"] as Map<*, *>)[id] as Number).toDouble(), 0.0)
        assertTrue(AppUnderTest.rowTexts(list, R.id.fertiliser_list).any { it.contains("Urea") })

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

        // Changes to an existing fertiliser are saved as they are typed. Each one is read back
        // from the record without calling done.
        AppUnderTest.tapRow(list, R.id.fertiliser_list, "Potash")
        val detail = AppUnderTest.launchNext<FertiliserDetailActivity>(list)
        AppUnderTest.type(detail, R.id.fertiliser_name_edit_text, "Muriate of Potash")
        assertEquals("Muriate of Potash", record("fertilisers/$id")!!["name"])
        addNutrient(detail, "K", "50")
        // The nutrient row may not appear at once, so the test waits for exactly one row before
        // checking the stored name.
        AppUnderTest.waitFor("the nutrient row") { AppUnderTest.rowTexts(detail, R.id.fertiliser_nutrients_list).size == 1 }
        assertEquals("K", ((record("fertilisers/$id")!!["nutrients"] as Map<*, *>).values.single() as Map<*, *>)["name"])
        // Swiping the only nutrient and confirming leaves no nutrients key at all on the record.
        Screens.swipe(detail, R.id.fertiliser_nutrients_list, "K")
        AppUnderTest.press()
        assertNull(record("fertilisers/$id")!!["nutrients"])

        // The list row now shows the new name, so the swipe must match Muriate of Potash.
        // Confirming deletes the whole record.
        Screens.swipe(list, R.id.fertiliser_list, "Muriate of Potash")
        AppUnderTest.press()
        assertNull(record("fertilisers/$id"))
    }

    @Test
    fun aCompositionOfOnlyAPointIsAskedFor() {
        val list = Screens.open<FertilisersActivity>(AssetType.Fertilisers)
        val add = addFertiliser(list, "Urea")
        // A composition of just a point is refused as if nothing were typed, and the nutrient
        // dialog reports it missing.
        addNutrient(add, "N", ".")
        assertTrue(AppUnderTest.dialogText().contains("The composition was not specified"))
    }
}
