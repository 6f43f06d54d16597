package com.milenia.farmsimple.assets

import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.Screens.node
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

    @Before
    fun setUp() = AppUnderTest.reset()

    /** The + button, then one of the "Add to Human Resources" choices. */
    private fun <T : android.app.Activity> addTo(list: HumanResourcesAssetsActivity, button: Int): T {
        Screens.click(list, R.id.fab)
        Screens.click(Screens.dialog(list), button)
        return Screens.next(list)
    }

    private fun addItem(detail: InductionTemplateDetailActivity, description: String) {
        Screens.click(detail, R.id.addInductionItem)
        val dialog = Screens.dialog(detail)
        Screens.type(dialog, R.id.description_edit_text, description)
        Screens.press(dialog = dialog)
    }

    @Test
    fun templatesAndWorkTypesComeWithTheirProducts() {
        val list = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        Screens.click(list, R.id.fab)
        val offered = Screens.texts(Screens.dialog(list).window!!.decorView)
        assertTrue(offered.none { it == "Add Induction Template" || it == "Add Work Type" })

        AppUnderTest.writeValidSubscription()
        val again = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        Screens.click(again, R.id.fab)
        assertTrue(Screens.texts(Screens.dialog(again).window!!.decorView).containsAll(listOf("Add Induction Template", "Add Work Type")))
    }

    @Test
    fun addAnInductionTemplateReorderItsItemsAndDeleteIt() {
        AppUnderTest.writeValidSubscription()
        val list = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        val add = addTo<InductionTemplateDetailActivity>(list, R.id.add_induction_template_button)
        addItem(add, "Site hazards")
        addItem(add, "Emergency exits")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The induction template name was not specified"))
        Screens.press()
        Screens.type(add, R.id.name_edit_text, "Farm induction")
        Screens.done(add)
        val (id, saved) = child("inductionTemplates", "name", "Farm induction")!!
        val indexOf = { items: Map<*, *>, d: String -> ((items.values.first { (it as Map<*, *>)["description"] == d } as Map<*, *>)["index"] as Number).toInt() }
        assertEquals(listOf(0, 1), listOf(indexOf(saved["items"] as Map<*, *>, "Site hazards"), indexOf(saved["items"] as Map<*, *>, "Emergency exits")))

        Screens.tapRow(list, R.id.induction_templates_list, "Farm induction")
        val detail = Screens.next<InductionTemplateDetailActivity>(list)
        AppUnderTest.waitFor("both items") { Screens.rows(detail, R.id.induction_template_items_list).size == 2 }
        val rv = Screens.list(detail, R.id.induction_template_items_list)
        val move = Screens.touchCallbacks(rv).first { it is InductionTemplateItemMoveCallback }
        val exits = rv.getChildViewHolder(Screens.row(detail, R.id.induction_template_items_list, "Emergency exits"))
        move.onMove(rv, exits, rv.getChildViewHolder(Screens.row(detail, R.id.induction_template_items_list, "Site hazards")))
        move.clearView(rv, exits)
        Screens.settle()
        val items = node("inductionTemplates/$id")!!["items"] as Map<*, *>
        assertEquals(listOf(1, 0), listOf(indexOf(items, "Site hazards"), indexOf(items, "Emergency exits")))

        Screens.swipe(list, R.id.induction_templates_list, "Farm induction")
        Screens.press()
        assertNull(node("inductionTemplates/$id"))
    }

    @Test
    fun addChangeAndDeleteAWorkType() {
        AppUnderTest.writeValidSubscription()
        val list = Screens.open<HumanResourcesAssetsActivity>(AssetType.HumanResources)
        val add = addTo<WorkTypeDetailActivity>(list, R.id.add_work_type_button)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The work type name was not specified"))
        Screens.press()
        Screens.type(add, R.id.name_edit_text, "Harvest")
        Screens.type(add, R.id.code_edit_text, "HV01")
        Screens.done(add)
        val (id, saved) = child("workTypes", "name", "Harvest")!!
        assertEquals("HV01", saved["code"])

        Screens.tapRow(list, R.id.work_types_list, "Harvest")
        val detail = Screens.next<WorkTypeDetailActivity>(list)
        Screens.type(detail, R.id.category_edit_text, "Seasonal")
        assertEquals("Seasonal", node("workTypes/$id")!!["category"])

        Screens.swipe(list, R.id.work_types_list, "Harvest")
        Screens.press()
        assertNull(node("workTypes/$id"))
    }
}
