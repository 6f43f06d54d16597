/*
 * Exercises the chemicals list and its detail screen: adding through the + button, the required
 * and unique name, live edits, batch numbers, attached files and swipe deletion. Each test starts
 * from a reset app and opens the list. Results are read back with record and child, which yield
 * maps of stored fields by path or by a matching field.
 */
package com.milenia.farmsimple.assets

import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.chemicals.ChemicalDetailActivity
import com.milenia.farmsimple.assets.chemicals.ChemicalsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChemicalsTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * Fills the add screen with the given name, a fixed actives line and an inventory of 20, then
     * presses Done. The screen is returned so callers can check whether it closed, which means the
     * save passed, or stayed open behind an error dialog.
     */
    private fun addChemical(list: ChemicalsActivity, name: String): ChemicalDetailActivity {
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<ChemicalDetailActivity>(list)
        AppUnderTest.type(add, R.id.chemical_name_edit_text, name)
        AppUnderTest.type(add, R.id.actives_edit_text, "450 g/L glyphosate")
        AppUnderTest.type(add, R.id.inventory_edit_text, "20")
        Screens.done(add)
        return add
    }

    @Test
    fun addEditAndDeleteAChemical() {
        val list = Screens.open<ChemicalsActivity>(AssetType.Chemicals)
        assertTrue(addChemical(list, "Roundup").isFinishing)
        // child finds the record whose name matches and gives back its key and fields. The key is
        // needed to reach the record again by its path.
        val (id, saved) = child("chemicals", "name", "Roundup")!!
        assertEquals("450 g/L glyphosate", saved["actives"])
        // Opening stock goes in as a stocktake ticket
        val ticket = AppUnderTest.record("chemicalTickets")!!.values.single() as Map<*, *>
        // The ticket's chemicals map is keyed by the new chemical's id. Its value is the opening
        // inventory, so the 20 typed comes back as 20.0.
        assertEquals(20.0, ((ticket["chemicals"] as Map<*, *>)[id] as Number).toDouble(), 0.0)

        AppUnderTest.tapRow(list, R.id.chemicals_list, "Roundup")
        val detail = AppUnderTest.launchNext<ChemicalDetailActivity>(list)
        // Editing an existing chemical needs no Done: the new name is already in the store once
        // typed.
        AppUnderTest.type(detail, R.id.chemical_name_edit_text, "Roundup CT")
        assertEquals("Roundup CT", AppUnderTest.record("chemicals/$id")!!["name"])

        // A batch number, made current
        AppUnderTest.click(detail, R.id.add_batch_number)
        val batch = ShadowDialog.getLatestDialog()
        AppUnderTest.type(batch, R.id.batch_number_edit_text, "B-1001")
        // The switch is set before OK, so the batch becomes the chemical's current one as well as
        // a row in the list.
        AppUnderTest.find<androidx.appcompat.widget.SwitchCompat>(batch, R.id.current_switch).isChecked = true
        AppUnderTest.press(dialog = batch)
        assertEquals("B-1001", AppUnderTest.record("chemicals/$id")!!["currentBatchNo"])
        assertTrue(AppUnderTest.rowTexts(detail, R.id.batch_number_list).single().contains("B-1001"))

        // The swipe opens a confirmation, which press accepts. The record is gone at once, while
        // the list row's removal is only awaited.
        Screens.swipe(list, R.id.chemicals_list, "Roundup CT")
        AppUnderTest.press()
        assertNull(AppUnderTest.record("chemicals/$id"))
        AppUnderTest.waitFor("the row to go") { AppUnderTest.rowTexts(list, R.id.chemicals_list).isEmpty() }
    }

    @Test
    fun aChemicalNeedsANameAndAUniqueOne() {
        val list = Screens.open<ChemicalsActivity>(AssetType.Chemicals)
        addChemical(list, "Roundup")
        AppUnderTest.waitFor("the row") { AppUnderTest.rowTexts(list, R.id.chemicals_list).size == 1 }

        val unnamed = addChemical(list, "")
        assertTrue(AppUnderTest.dialogText().contains("The chemical name was not specified"))
        AppUnderTest.press()
        // The first attempt with no name stops at an error and the screen stays open. The retry
        // differs from the stored name only in letter case and is still refused, so the name check
        // ignores case and the store keeps one chemical.
        AppUnderTest.type(unnamed, R.id.chemical_name_edit_text, "roundup")
        Screens.done(unnamed)
        assertTrue(AppUnderTest.dialogText().contains("Chemical name already assigned to another chemical"))
        assertEquals(1, AppUnderTest.record("chemicals")!!.size)
    }

    @Test
    fun aFileIsStoredWithTheChemical() {
        val list = Screens.open<ChemicalsActivity>(AssetType.Chemicals)
        addChemical(list, "Roundup")
        AppUnderTest.writeValidSubscription()
        AppUnderTest.tapRow(list, R.id.chemicals_list, "Roundup")
        val detail = AppUnderTest.launchNext<ChemicalDetailActivity>(list)
        // The file is created in the app's external files directory before the chooser opens, so
        // choose can pick it by name.
        File(detail.getExternalFilesDir(null), "label.pdf").writeText("%PDF-1.4 label")

        AppUnderTest.click(detail, R.id.addFile)
        Screens.choose("label.pdf")
        val (id, _) = child("chemicals", "name", "Roundup")!!
        // The file entry may land after the chooser closes, so the test waits for exactly one
        // entry in the files map before checking the list row.
        AppUnderTest.waitFor("the file entry") { (AppUnderTest.record("chemicals/$id")!!["files"] as Map<*, *>?)?.size == 1 }
        assertTrue(AppUnderTest.rowTexts(detail, R.id.files_list).single().contains("label.pdf"))
    }

    @Test
    fun aChemicalCanBeAddedWithNoOpeningStock() {
        val list = Screens.open<ChemicalsActivity>(AssetType.Chemicals)
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<ChemicalDetailActivity>(list)
        AppUnderTest.type(add, R.id.chemical_name_edit_text, "Roundup")
        // With the inventory field cleared, saving succeeds but writes no stocktake ticket at all.
        AppUnderTest.type(add, R.id.inventory_edit_text, "")
        Screens.done(add)
        assertTrue(add.isFinishing)
        assertEquals("Roundup", child("chemicals", "name", "Roundup")!!.second["name"])
        assertNull(AppUnderTest.record("chemicalTickets"))
    }
}
