/*
 * Checks the human resources screens: which add options the fab offers, and the add, edit, reorder
 * and delete paths for induction templates and work types. The fab menu lists the template and
 * work type entries only after writeValidSubscription, so every test that adds either writes it
 * first. Records are read back through child by name or through record by path. Item order is
 * changed by calling the list's InductionTemplateItemMoveCallback directly rather than by touch.
 */
package com.milenia.farmsimple.assets

import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.humanResources.HumanResourcesAssetsActivity
import com.milenia.farmsimple.assets.humanResources.InductionTemplateDetailActivity
import com.milenia.farmsimple.assets.humanResources.InductionTemplateItemMoveCallback
import com.milenia.farmsimple.assets.humanResources.WorkTypeDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HumanResourcesTest {

    /**
     * Resets AppUnderTest before each test, so subscription state written in one test does not
     * decide what another test's fab offers.
     */
    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * Adds one item through the item dialog on the template screen. The assertion below shows that
     * items added this way get index 0 and then 1, in the order they are added.
     */
    private fun addItem(detail: InductionTemplateDetailActivity, description: String) {
        AppUnderTest.click(detail, R.id.addInductionItem)
        val dialog = AppUnderTest.fragmentDialog(detail)
        AppUnderTest.type(dialog, R.id.description_edit_text, description)
        AppUnderTest.press(dialog = dialog)
    }

    @Test
    fun templatesAndWorkTypesComeWithTheirProducts() {
        val list = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        AppUnderTest.click(list, R.id.fab)
        // Without a subscription written, the fab dialog offers neither entry. The list is then
        // opened again after writing it, and the same fab offers both.
        val offered = AppUnderTest.texts(AppUnderTest.fragmentDialog(list).window!!.decorView)
        assertTrue(offered.none { it == "Add Induction Template" || it == "Add Work Type" })

        AppUnderTest.writeValidSubscription()
        val again = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        AppUnderTest.click(again, R.id.fab)
        assertTrue(AppUnderTest.texts(AppUnderTest.fragmentDialog(again).window!!.decorView).containsAll(listOf("Add Induction Template", "Add Work Type")))
    }

    @Test
    fun addAnInductionTemplateReorderItsItemsAndDeleteIt() {
        AppUnderTest.writeValidSubscription()
        val list = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        val add = Screens.addFromFab<InductionTemplateDetailActivity>(list, R.id.add_induction_template_button)
        addItem(add, "Site hazards")
        addItem(add, "Emergency exits")
        // Items can be added before the template is named. The save is refused for the missing
        // name, but both items survive the refusal and are stored once the name is typed.
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The induction template name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.name_edit_text, "Farm induction")
        Screens.done(add)
        val (id, saved) = child("inductionTemplates", "name", "Farm induction")!!
        // Finds the item whose description matches among the map's values and returns its index
        // field as an Int. It throws if no item has that description.
        val indexOf = { items: Map<*, *>, d: String -> ((items.values.first { (it as Map<*, *>)["description"] == d } as Map<*, *>)["index"] as Number).toInt() }
        assertEquals(listOf(0, 1), listOf(indexOf(saved["items"] as Map<*, *>, "Site hazards"), indexOf(saved["items"] as Map<*, *>, "Emergency exits")))

        AppUnderTest.tapRow(list, R.id.induction_templates_list, "Farm induction")
        val detail = AppUnderTest.launchNext<InductionTemplateDetailActivity>(list)
        // The detail screen may fill its list later, so the test waits for both rows before
        // looking them up.
        AppUnderTest.waitFor("both items") { AppUnderTest.rowTexts(detail, R.id.induction_template_items_list).size == 2 }
        val rv = AppUnderTest.list(detail, R.id.induction_template_items_list)
        // Takes the move callback attached to the item list and plays a drag by hand: onMove of
        // Emergency exits onto Site hazards, then clearView and idle. After that, the record shows
        // Site hazards at 1 and Emergency exits at 0.
        val move = AppUnderTest.touchCallbacks(rv).first { it is InductionTemplateItemMoveCallback }
        val exits = rv.getChildViewHolder(Screens.row(detail, R.id.induction_template_items_list, "Emergency exits"))
        move.onMove(rv, exits, rv.getChildViewHolder(Screens.row(detail, R.id.induction_template_items_list, "Site hazards")))
        move.clearView(rv, exits)
        AppUnderTest.idle()
        val items = record("inductionTemplates/$id")!!["items"] as Map<*, *>
        assertEquals(listOf(1, 0), listOf(indexOf(items, "Site hazards"), indexOf(items, "Emergency exits")))

        // Swiping the template in the list and confirming removes the whole record, items
        // included.
        Screens.swipe(list, R.id.induction_templates_list, "Farm induction")
        AppUnderTest.press()
        assertNull(record("inductionTemplates/$id"))
    }

    @Test
    fun addChangeAndDeleteAWorkType() {
        AppUnderTest.writeValidSubscription()
        val list = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        // The work type screen is reached through its own button in the fab dialog, which is only
        // offered once the subscription is written.
        val add = Screens.addFromFab<WorkTypeDetailActivity>(list, R.id.add_work_type_button)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The work type name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.name_edit_text, "Harvest")
        AppUnderTest.type(add, R.id.code_edit_text, "HV01")
        Screens.done(add)
        val (id, saved) = child("workTypes", "name", "Harvest")!!
        // Fields other than the name, such as the code, are stored as typed.
        assertEquals("HV01", saved["code"])

        AppUnderTest.tapRow(list, R.id.work_types_list, "Harvest")
        val detail = AppUnderTest.launchNext<WorkTypeDetailActivity>(list)
        // Edits on an open work type are saved as they are typed, with no done call.
        AppUnderTest.type(detail, R.id.category_edit_text, "Seasonal")
        assertEquals("Seasonal", record("workTypes/$id")!!["category"])

        Screens.swipe(list, R.id.work_types_list, "Harvest")
        AppUnderTest.press()
        assertNull(record("workTypes/$id"))
    }

    @Test
    fun aWorkTypeRenamedAndRenamedBackKeepsItsFirstName() {
        AppUnderTest.writeValidSubscription()
        // Seeds a work type under the fixed key -Nwt1, so the screen edits a record whose path is
        // known in advance.
        AppUnderTest.writeSubscriberData("workTypes/-Nwt1", mapOf("name" to "Harvest", "code" to "HV01"))
        val list = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        AppUnderTest.tapRow(list, R.id.work_types_list, "Harvest")
        val detail = AppUnderTest.launchNext<WorkTypeDetailActivity>(list)
        AppUnderTest.type(detail, R.id.name_edit_text, "Harvesting")
        assertEquals("Harvesting", record("workTypes/-Nwt1")!!["name"])
        // Each rename is read back at once. Returning to the first name must therefore write it to
        // the record again, not leave Harvesting in place.
        AppUnderTest.type(detail, R.id.name_edit_text, "Harvest")
        assertEquals("Harvest", record("workTypes/-Nwt1")!!["name"])
    }
}
