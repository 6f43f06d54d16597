/*
 * Covers the other-assets screen: nozzles, water licences and checklist templates, through add,
 * edit, reorder and delete. Saved records are found by name through child or by path through
 * record. Choices from pickers are stored as enum ordinals. Checklist item order is tested two
 * ways: by calling ChecklistTemplateItemMoveCallback's onMove and clearView directly, and by
 * dispatching touch events to a row's drag handle. Seeded templates use keys -Ni0, -Ni1 and -Ni2
 * whose index fields start equal to their position, so a map of key to saved index shows the new
 * order directly.
 */
package com.milenia.farmsimple.assets

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.other.ChecklistTemplateDetailActivity
import com.milenia.farmsimple.assets.other.ChecklistTemplateItemMoveCallback
import com.milenia.farmsimple.assets.other.NozzleDetailActivity
import com.milenia.farmsimple.assets.other.OtherAssetsActivity
import com.milenia.farmsimple.assets.other.WaterLicenceDetailActivity
import com.milenia.farmsimple.models.assets.DropletSizes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtherAssetsTest {

    /**
     * Resets AppUnderTest before each test. Several tests seed the same key -Nct1 and must not see
     * one another's template.
     */
    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * Adds one checklist item through the item dialog. Items get index 0, 1 and so on in the order
     * they are added, as the template test below shows.
     */
    private fun addItem(detail: ChecklistTemplateDetailActivity, description: String) {
        AppUnderTest.click(detail, R.id.addChecklistItem)
        val dialog = AppUnderTest.fragmentDialog(detail)
        AppUnderTest.type(dialog, R.id.description_edit_text, description)
        AppUnderTest.press(dialog = dialog)
    }

    @Test
    fun addChangeAndDeleteANozzle() {
        val list = Screens.open<OtherAssetsActivity>(AssetType.OtherAssets)
        val add = Screens.addFromFab<NozzleDetailActivity>(list, R.id.add_nozzle_button)
        Screens.done(add)
        // Saving with no name is refused, and the dialog must be pressed away before typing.
        assertTrue(AppUnderTest.dialogText().contains("The nozzle name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.nozzle_name_edit_text, "AIXR 110-02")
        AppUnderTest.type(add, R.id.operating_pressure_edit_text, "3")
        Screens.done(add)
        val (id, saved) = child("nozzles", "name", "AIXR 110-02")!!
        // The pressure typed as 3 is stored as the number 3.0.
        assertEquals(3.0, (saved["operatingPressure"] as Number).toDouble(), 0.0)

        AppUnderTest.tapRow(list, R.id.nozzles_list, "AIXR 110-02")
        val detail = AppUnderTest.launchNext<NozzleDetailActivity>(list)
        AppUnderTest.click(detail, R.id.droplet_size_text_view)
        // The droplet size is chosen by display string and stored as its DropletSizes ordinal.
        Screens.choose(DropletSizes.Coarse.string())
        AppUnderTest.press()
        assertEquals(DropletSizes.Coarse.ordinal, (record("nozzles/$id")!!["dropletSize"] as Number).toInt())

        Screens.swipe(list, R.id.nozzles_list, "AIXR 110-02")
        AppUnderTest.press()
        assertNull(record("nozzles/$id"))
    }

    @Test
    fun addChangeAndDeleteAWaterLicence() {
        val list = Screens.open<OtherAssetsActivity>(AssetType.OtherAssets)
        val add = Screens.addFromFab<WaterLicenceDetailActivity>(list, R.id.add_water_licence_button)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The water licence name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.name_edit_text, "River Allocation")
        AppUnderTest.type(add, R.id.licence_no_edit_text, "WAL-123")
        AppUnderTest.type(add, R.id.entitlement_edit_text, "250")
        Screens.done(add)
        val (id, saved) = child("waterLicences", "name", "River Allocation")!!
        assertEquals(250.0, (saved["entitlement"] as Number).toDouble(), 0.0)

        AppUnderTest.tapRow(list, R.id.water_licences_list, "River Allocation")
        val detail = AppUnderTest.launchNext<WaterLicenceDetailActivity>(list)
        // Edits on an open licence save as they are typed.
        AppUnderTest.type(detail, R.id.catchment_edit_text, "Upper Murray")
        assertEquals("Upper Murray", record("waterLicences/$id")!!["catchment"])

        Screens.swipe(list, R.id.water_licences_list, "River Allocation")
        AppUnderTest.press()
        assertNull(record("waterLicences/$id"))
    }

    @Test
    fun addAChecklistTemplateReorderItsItemsAndDeleteIt() {
        val list = Screens.open<OtherAssetsActivity>(AssetType.OtherAssets)
        val add = Screens.addFromFab<ChecklistTemplateDetailActivity>(list, R.id.add_checklist_template_button)
        addItem(add, "Check tyres")
        addItem(add, "Check oil")
        // Both items were added before the name. The refused save keeps them, and they are stored
        // once the template is named.
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The checklist template name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.name_edit_text, "Ute pre-start")
        Screens.done(add)
        val (id, saved) = child("checklistTemplates", "name", "Ute pre-start")!!
        // Returns the index of the item with the given description, read as an Int. It throws if
        // no item matches.
        val indexOf = { items: Map<*, *>, d: String -> ((items.values.first { (it as Map<*, *>)["description"] == d } as Map<*, *>)["index"] as Number).toInt() }
        assertEquals(listOf(0, 1), listOf(indexOf(saved["items"] as Map<*, *>, "Check tyres"), indexOf(saved["items"] as Map<*, *>, "Check oil")))

        AppUnderTest.tapRow(list, R.id.checklist_templates_list, "Ute pre-start")
        val detail = AppUnderTest.launchNext<ChecklistTemplateDetailActivity>(list)
        // The detail list may fill later, so the test waits for both rows before looking them up.
        AppUnderTest.waitFor("both items") { AppUnderTest.rowTexts(detail, R.id.checklist_template_items_list).size == 2 }
        // Drag "Check oil" above "Check tyres" with its handle
        val rv = AppUnderTest.list(detail, R.id.checklist_template_items_list)
        val move = AppUnderTest.touchCallbacks(rv).first { it is ChecklistTemplateItemMoveCallback }
        val oil = rv.getChildViewHolder(Screens.row(detail, R.id.checklist_template_items_list, "Check oil"))
        // onMove carries Check oil onto Check tyres, and then clearView and idle run before the
        // read. The stored indexes become tyres 1 and oil 0.
        move.onMove(rv, oil, rv.getChildViewHolder(Screens.row(detail, R.id.checklist_template_items_list, "Check tyres")))
        move.clearView(rv, oil)
        AppUnderTest.idle()
        val items = record("checklistTemplates/$id")!!["items"] as Map<*, *>
        assertEquals(listOf(1, 0), listOf(indexOf(items, "Check tyres"), indexOf(items, "Check oil")))

        // Swiping an item inside the detail screen and confirming removes only that item. The
        // write may land later, so the test waits until one item is left.
        Screens.swipe(detail, R.id.checklist_template_items_list, "Check tyres")
        AppUnderTest.press()
        AppUnderTest.waitFor("the item to go") { (record("checklistTemplates/$id")!!["items"] as Map<*, *>).size == 1 }

        // Deleting the template from the list removes the whole record.
        Screens.swipe(list, R.id.checklist_templates_list, "Ute pre-start")
        AppUnderTest.press()
        assertNull(record("checklistTemplates/$id"))
    }

    @Test
    fun aChecklistItemIsDraggedByItsHandleAndTheNewOrderSaved() {
        val items = listOf("Check tyres", "Check oil", "Check lights")
        // Seeds three items keyed -Ni0 to -Ni2 with index 0 to 2 and type 0, in list order.
        AppUnderTest.writeSubscriberData("checklistTemplates/-Nct1", mapOf("name" to "Ute pre-start",
            "items" to items.withIndex().associate { (i, d) -> "-Ni$i" to mapOf("description" to d, "index" to i, "type" to 0) }))
        val list = Screens.open<OtherAssetsActivity>(AssetType.OtherAssets)
        AppUnderTest.tapRow(list, R.id.checklist_templates_list, "Ute pre-start")
        val detail = AppUnderTest.launchNext<ChecklistTemplateDetailActivity>(list)
        val lights = Screens.row(detail, R.id.checklist_template_items_list, "Check lights")
        val rv = AppUnderTest.list(detail, R.id.checklist_template_items_list)
        // A finger down on the handle of "Check lights", up past the top of "Check oil", and off
        val handle = lights.findViewById<View>(R.id.drag_icon)
        // The touch point is the centre of the handle in the list's coordinates: the row's offset
        // plus the handle's offset plus half the handle's size.
        val x = lights.left + handle.left + handle.width / 2f
        val y = lights.top + handle.top + handle.height / 2f
        // The sequence is: down on the handle, a move 1 pixel up, a move one row height plus 2
        // pixels up, then up at that same place. The list is laid out after each event, so rows
        // moved by the drag are measured anew.
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -1f,
                MotionEvent.ACTION_MOVE to -lights.height - 2f, MotionEvent.ACTION_UP to -lights.height - 2f)) {
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + dy, 0))
            AppUnderTest.layOut(rv)
        }
        // Runs the main looper 500 ms ahead, so work posted after the finger lifts is done before
        // the record is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val saved = record("checklistTemplates/-Nct1")!!["items"] as Map<*, *>
        // Check lights passed Check oil but not Check tyres. So -Ni0 stays at 0, -Ni2 becomes 1
        // and -Ni1 becomes 2.
        assertEquals(mapOf("-Ni0" to 0, "-Ni2" to 1, "-Ni1" to 2), saved.mapValues { ((it.value as Map<*, *>)["index"] as Number).toInt() })
    }

    @Test
    fun aNozzleWithJustAPointForItsPressureIsSavedWithNoPressure() {
        val list = Screens.open<OtherAssetsActivity>(AssetType.OtherAssets)
        val add = Screens.addFromFab<NozzleDetailActivity>(list, R.id.add_nozzle_button)
        AppUnderTest.type(add, R.id.nozzle_name_edit_text, "XR 110-03")
        // A lone point as pressure is accepted and stored as 0.0. A lone point as a fertiliser
        // composition is refused.
        AppUnderTest.type(add, R.id.operating_pressure_edit_text, ".")
        Screens.done(add)
        assertEquals(0.0, (child("nozzles", "name", "XR 110-03")!!.second["operatingPressure"] as Number).toDouble(), 0.0)
    }

    @Test
    fun aChecklistItemDraggedUpTwoRowsLandsOnTop() {
        val items = listOf("Check tyres", "Check oil", "Check lights")
        AppUnderTest.writeSubscriberData("checklistTemplates/-Nct1", mapOf("name" to "Ute pre-start",
            "items" to items.withIndex().associate { (i, d) -> "-Ni$i" to mapOf("description" to d, "index" to i, "type" to 0) }))
        val list = Screens.open<OtherAssetsActivity>(AssetType.OtherAssets)
        AppUnderTest.tapRow(list, R.id.checklist_templates_list, "Ute pre-start")
        val detail = AppUnderTest.launchNext<ChecklistTemplateDetailActivity>(list)
        val lights = Screens.row(detail, R.id.checklist_template_items_list, "Check lights")
        val rv = AppUnderTest.list(detail, R.id.checklist_template_items_list)
        val move = AppUnderTest.touchCallbacks(rv).first { it is ChecklistTemplateItemMoveCallback }
        // A single onMove takes Check lights straight onto Check tyres, two rows up.
        move.onMove(rv, rv.getChildViewHolder(lights), rv.getChildViewHolder(Screens.row(detail, R.id.checklist_template_items_list, "Check tyres")))
        move.clearView(rv, rv.getChildViewHolder(lights))
        AppUnderTest.idle()
        val saved = record("checklistTemplates/-Nct1")!!["items"] as Map<*, *>
        // After clearView and idle, lights takes index 0, and tyres and oil shift down to 1 and 2.
        assertEquals(mapOf("-Ni2" to 0, "-Ni0" to 1, "-Ni1" to 2), saved.mapValues { ((it.value as Map<*, *>)["index"] as Number).toInt() })
    }
}
