package com.milenia.farmsimple.work

import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.jobs.equipmentInspections.EquipmentInspectionDetailActivity
import com.milenia.farmsimple.jobs.pumpReadings.PumpReadingDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InspectionsAndReadingsTest {
    @Before
    fun setUp() {
        Ui.reset()
        Ui.seed("equipment/-Nequip1", mapOf("brand" to "John Deere", "name" to "6120", "type" to "Tractor", "equipmentType" to 0))
        Ui.seed("equipment/-Nequip2", mapOf("brand" to "Grundfos", "name" to "Bore pump", "type" to "Pump", "equipmentType" to 2))
    }

    private fun item(description: String, index: Int, type: Int) = mapOf("description" to description, "index" to index, "type" to type)

    private fun fab(main: MainActivity) = Ui.click(main.window.decorView, R.id.fab)

    @Test
    fun anInspectionTicksItsTemplatesItemsAndCanBeChangedAndDeleted() {
        Ui.seed("checklistTemplates/-Ntemplate1", mapOf("name" to "General daily", "defaultForType" to 1,
            "items" to mapOf("-Nitem1" to item("Oil level", 0, 0))))
        Ui.seed("checklistTemplates/-Ntemplate2", mapOf("name" to "Tractor weekly", "defaultForType" to 0,
            "items" to mapOf("-Nitem2" to item("Tyres", 0, 0), "-Nitem3" to item("Hours", 1, 1))))
        val main = AppUnderTest.signIn()
        main.navigateToEquipmentInspection()
        Ui.idle()
        fab(main)
        val add = Ui.dialogFragment(main).dialog!!
        Ui.press(add)
        assertEquals("Error | No equipment specified | OK", AppUnderTest.dialogText())
        Ui.press(Ui.latestDialog())

        Ui.click(add.window!!.decorView, R.id.inspection_equipment_text_view)
        Ui.choose(Ui.dialogFragment(main).dialog!!, 1) // the tractor (sorted by brand)
        assertTrue(Ui.texts(add.window!!.decorView).contains("General daily"))
        Ui.click(add.window!!.decorView, R.id.inspection_template_text_view)
        Ui.choose(Ui.dialogFragment(main).dialog!!, 1) // Tractor weekly
        val items = add.findViewById<RecyclerView>(R.id.inspection_item_list)
        Ui.rows(items).first { Ui.texts(it.itemView).contains("Tyres") }.itemView.findViewById<CheckBox>(R.id.item_checkbox).performClick()
        add.findViewById<EditText>(R.id.inspection_notes_edit_text).apply { setText("Front left soft") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Ui.press(add)

        val (id, record) = Ui.records("equipmentInspections").entries.single()
        assertEquals("John Deere 6120", record["equipmentName"])
        assertEquals("Tractor weekly", record["templateName"])
        assertEquals("Front left soft", record["notes"])
        val saved = record["items"] as Map<*, *>
        assertEquals(true, (saved["-Nitem2"] as Map<*, *>)["value"])

        val list = main.findViewById<RecyclerView>(R.id.jobList)
        Ui.tapRow(list, "John Deere 6120")
        val detail = Ui.next<EquipmentInspectionDetailActivity>(main)
        Ui.rows(detail.findViewById(R.id.inspection_item_list)).first { Ui.texts(it.itemView).contains("Tyres") }
            .itemView.findViewById<CheckBox>(R.id.item_checkbox).performClick()
        Ui.idle()
        assertEquals(false, ((Ui.records("equipmentInspections")[id]!!["items"] as Map<*, *>)["-Nitem2"] as Map<*, *>)["value"])
        detail.finish()

        Ui.swipe(list, Ui.rows(list).first { Ui.texts(it.itemView).contains("John Deere 6120") }, ItemTouchHelper.LEFT)
        Ui.press(Ui.latestDialog())
        assertTrue(Ui.records("equipmentInspections").isEmpty())
    }

    @Test
    fun aPumpReadingNeedsAPumpAndAReadingAndCanBeChangedAndDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToPumpReading()
        Ui.idle()
        fab(main)
        val add = Ui.dialogFragment(main).dialog!!
        Ui.press(add)
        assertEquals("Error | A pump was not specified | OK", AppUnderTest.dialogText())
        Ui.press(Ui.latestDialog())
        Ui.click(add.window!!.decorView, R.id.pump_equipment_text_view)
        Ui.choose(Ui.dialogFragment(main).dialog!!, 0) // only pumps are offered
        Ui.press(add)
        assertEquals("Error | An hour or meter reading was not specified | OK", AppUnderTest.dialogText())
        Ui.press(Ui.latestDialog())
        add.findViewById<EditText>(R.id.pump_hours_edit_text).setText("1520.5")
        Ui.press(add)

        val (id, reading) = Ui.records("pumpReadings").entries.single()
        assertEquals("Grundfos Bore pump", reading["equipmentName"])
        assertEquals(1520.5, reading["hoursReading"])

        val list = main.findViewById<RecyclerView>(R.id.jobList)
        Ui.tapRow(list, "Grundfos Bore pump")
        val detail = Ui.next<PumpReadingDetailActivity>(main)
        detail.findViewById<EditText>(R.id.pump_meter_edit_text).apply { setText("88") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Ui.idle()
        assertEquals(88L, Ui.records("pumpReadings")[id]!!["meterReading"])
        detail.finish()

        Ui.swipe(list, Ui.rows(list).first { Ui.texts(it.itemView).contains("Grundfos Bore pump") }, ItemTouchHelper.LEFT)
        Ui.press(Ui.latestDialog())
        assertTrue(Ui.records("pumpReadings").isEmpty())
    }
}
