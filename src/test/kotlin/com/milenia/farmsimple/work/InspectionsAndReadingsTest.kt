/*
 * Covers equipment inspections and pump readings against two seeded equipment items: a tractor
 * with equipmentType 0 and a pump with equipmentType 2. Each main flow opens its list, adds
 * through the FAB dialog, and checks the validation alerts in order before a valid save. It then
 * reopens the record to change a value and swipes left to delete it. Two tests seed a record and
 * enter a lone "." to check how number fields treat it. The last test recreates the inspection
 * screen while the template picker is open.
 */
package com.milenia.farmsimple.work

import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.jobs.equipmentInspections.EquipmentInspectionDetailActivity
import com.milenia.farmsimple.jobs.equipmentInspections.SelectChecklistTemplateDialogFragment
import com.milenia.farmsimple.jobs.pumpReadings.PumpReadingDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InspectionsAndReadingsTest {
    @Before
    fun setUp() {
        AppUnderTest.reset()
        AppUnderTest.writeSubscriberData("equipment/-Nequip1", mapOf("brand" to "John Deere", "name" to "6120", "type" to "Tractor", "equipmentType" to 0))
        AppUnderTest.writeSubscriberData("equipment/-Nequip2", mapOf("brand" to "Grundfos", "name" to "Bore pump", "type" to "Pump", "equipmentType" to 2))
    }

    /**
     * Builds a checklist item map. In these tests, type 0 items are ticked through a checkbox and
     * a type 1 item is edited as a number.
     */
    private fun item(description: String, index: Int, type: Int) = mapOf("description" to description, "index" to index, "type" to type)

    /**
     * Clicks the list's FAB, which opens the add dialog for the current screen.
     */
    private fun fab(main: MainActivity) = AppUnderTest.click(main.window.decorView, R.id.fab)

    @Test
    fun anInspectionTicksItsTemplatesItemsAndCanBeChangedAndDeleted() {
        // Two templates are seeded. After the tractor is picked, the dialog shows General daily,
        // and the test then switches to entry 1, Tractor weekly, with its two items.
        AppUnderTest.writeSubscriberData("checklistTemplates/-Ntemplate1", mapOf("name" to "General daily", "defaultForType" to 1,
            "items" to mapOf("-Nitem1" to item("Oil level", 0, 0))))
        AppUnderTest.writeSubscriberData("checklistTemplates/-Ntemplate2", mapOf("name" to "Tractor weekly", "defaultForType" to 0,
            "items" to mapOf("-Nitem2" to item("Tyres", 0, 0), "-Nitem3" to item("Hours", 1, 1))))
        val main = AppUnderTest.signIn()
        main.navigateToEquipmentInspection()
        AppUnderTest.idle()
        fab(main)
        val add = AppUnderTest.fragmentDialog(main)
        // Confirming with no equipment shows the error alert. press() only dismisses the alert, so
        // the add dialog stays open for the next steps.
        AppUnderTest.press(dialog = add)
        assertEquals("Error | No equipment specified | OK", AppUnderTest.dialogText())
        AppUnderTest.press()

        AppUnderTest.click(add.window!!.decorView, R.id.inspection_equipment_text_view)
        Ui.choose(AppUnderTest.fragmentDialog(main), 1) // the tractor (sorted by brand)
        assertTrue(AppUnderTest.texts(add.window!!.decorView).contains("General daily"))
        AppUnderTest.click(add.window!!.decorView, R.id.inspection_template_text_view)
        Ui.choose(AppUnderTest.fragmentDialog(main), 1) // Tractor weekly
        val items = add.findViewById<RecyclerView>(R.id.inspection_item_list)
        // Only Tyres is ticked; the Hours item is left empty.
        AppUnderTest.rows(items).first { AppUnderTest.texts(it.itemView).contains("Tyres") }.itemView.findViewById<CheckBox>(R.id.item_checkbox).performClick()
        Ui.typeAndDone(add, R.id.inspection_notes_edit_text, "Front left soft")
        AppUnderTest.press(dialog = add)

        // Exactly one inspection must exist. Its equipmentName joins the brand and name, and the
        // template's name and the notes are copied in.
        val (id, record) = Ui.records("equipmentInspections").entries.single()
        assertEquals("John Deere 6120", record["equipmentName"])
        assertEquals("Tractor weekly", record["templateName"])
        assertEquals("Front left soft", record["notes"])
        val saved = record["items"] as Map<*, *>
        // The ticked item is stored with value true under its item key.
        assertEquals(true, (saved["-Nitem2"] as Map<*, *>)["value"])

        val list = main.findViewById<RecyclerView>(R.id.jobList)
        AppUnderTest.tapRow(list, "John Deere 6120")
        val detail = AppUnderTest.launchNext<EquipmentInspectionDetailActivity>(main)
        AppUnderTest.rows(detail.findViewById(R.id.inspection_item_list)).first { AppUnderTest.texts(it.itemView).contains("Tyres") }
            .itemView.findViewById<CheckBox>(R.id.item_checkbox).performClick()
        AppUnderTest.idle()
        // Unticking in the detail screen writes false back once pending work has run.
        assertEquals(false, ((Ui.records("equipmentInspections")[id]!!["items"] as Map<*, *>)["-Nitem2"] as Map<*, *>)["value"])
        detail.finish()

        // A left swipe on the row, confirmed with press(), deletes the inspection.
        AppUnderTest.swipe(list, AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).contains("John Deere 6120") }, ItemTouchHelper.LEFT)
        AppUnderTest.press()
        assertTrue(Ui.records("equipmentInspections").isEmpty())
    }

    @Test
    fun aPumpReadingNeedsAPumpAndAReadingAndCanBeChangedAndDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToPumpReading()
        AppUnderTest.idle()
        fab(main)
        val add = AppUnderTest.fragmentDialog(main)
        AppUnderTest.press(dialog = add)
        assertEquals("Error | A pump was not specified | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
        AppUnderTest.click(add.window!!.decorView, R.id.pump_equipment_text_view)
        Ui.choose(AppUnderTest.fragmentDialog(main), 0) // only pumps are offered
        // With a pump chosen but no reading entered, a second, different error is shown.
        // Validation checks the pump first and the reading second.
        AppUnderTest.press(dialog = add)
        assertEquals("Error | An hour or meter reading was not specified | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
        // Entered hours of 1520.5 are stored as a Double in hoursReading.
        add.findViewById<EditText>(R.id.pump_hours_edit_text).setText("1520.5")
        AppUnderTest.press(dialog = add)

        val (id, reading) = Ui.records("pumpReadings").entries.single()
        assertEquals("Grundfos Bore pump", reading["equipmentName"])
        assertEquals(1520.5, reading["hoursReading"])

        val list = main.findViewById<RecyclerView>(R.id.jobList)
        AppUnderTest.tapRow(list, "Grundfos Bore pump")
        val detail = AppUnderTest.launchNext<PumpReadingDetailActivity>(main)
        // A meter reading of 88 entered in the detail screen is stored as the Long 88L.
        Ui.typeAndDone(detail, R.id.pump_meter_edit_text, "88")
        AppUnderTest.idle()
        assertEquals(88L, Ui.records("pumpReadings")[id]!!["meterReading"])
        detail.finish()

        AppUnderTest.swipe(list, AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).contains("Grundfos Bore pump") }, ItemTouchHelper.LEFT)
        AppUnderTest.press()
        assertTrue(Ui.records("pumpReadings").isEmpty())
    }

    @Test
    fun aReadingOfOnlyADecimalPointIsNotSaved() {
        // The reading is seeded with meterReading 88 and a date in seconds, which is
        // currentTimeMillis divided by 1000.0.
        AppUnderTest.writeSubscriberData("pumpReadings/-Nreading1", mapOf("equipmentId" to "-Nequip2", "equipmentName" to "Grundfos Bore pump",
            "hoursReading" to 1520.5, "meterReading" to 88, "units" to 0, "notes" to "", "date" to System.currentTimeMillis() / 1000.0))
        val main = AppUnderTest.signIn()
        main.navigateToPumpReading()
        AppUnderTest.idle()
        AppUnderTest.tapRow(main.findViewById<RecyclerView>(R.id.jobList), "Grundfos Bore pump")
        val detail = AppUnderTest.launchNext<PumpReadingDetailActivity>(main)
        // A lone "." is not a number, so the stored meterReading must stay at the seeded 88.
        Ui.typeAndDone(detail, R.id.pump_meter_edit_text, ".")
        AppUnderTest.idle()
        assertEquals(88L, Ui.records("pumpReadings")["-Nreading1"]!!["meterReading"])
    }

    @Test
    fun anInspectionNumberOfOnlyADecimalPointDoesNotCrash() {
        AppUnderTest.writeSubscriberData("equipmentInspections/-Ninspection1", mapOf("equipmentId" to "-Nequip1", "equipmentName" to "John Deere 6120",
            "notes" to "", "date" to System.currentTimeMillis() / 1000.0, "items" to mapOf("-Nitem3" to item("Hours", 0, 1) + mapOf("value" to 1200))))
        val main = AppUnderTest.signIn()
        main.navigateToEquipmentInspection()
        AppUnderTest.idle()
        AppUnderTest.tapRow(main.findViewById<RecyclerView>(R.id.jobList), "John Deere 6120")
        val detail = AppUnderTest.launchNext<EquipmentInspectionDetailActivity>(main)
        val hours = AppUnderTest.rows(detail.findViewById(R.id.inspection_item_list)).single().itemView.findViewById<EditText>(R.id.item_edit_text)
        // The value is changed while the field has focus and is stored when focus is lost.
        // Entering "." must leave the stored value as 0 without a crash.
        hours.requestFocus()
        hours.setText(".")
        hours.clearFocus()
        AppUnderTest.idle()
        assertEquals(0L, ((Ui.records("equipmentInspections")["-Ninspection1"]!!["items"] as Map<*, *>)["-Nitem3"] as Map<*, *>)["value"])
    }

    @Test
    fun theTemplatePickerClosesWhenTheScreenIsTurned() {
        AppUnderTest.writeSubscriberData("checklistTemplates/-Ntemplate1", mapOf("name" to "General daily", "defaultForType" to 1,
            "items" to mapOf("-Nitem1" to item("Oil level", 0, 0))))
        AppUnderTest.writeSubscriberData("equipmentInspections/-Ninspection1", mapOf("equipmentId" to "-Nequip1", "equipmentName" to "John Deere 6120",
            "notes" to "", "date" to System.currentTimeMillis() / 1000.0))
        val main = AppUnderTest.signIn()
        main.navigateToEquipmentInspection()
        AppUnderTest.idle()
        AppUnderTest.tapRow(main.findViewById<RecyclerView>(R.id.jobList), "John Deere 6120")
        // The activity controller is kept instead of using launchNext, because recreate below
        // needs it.
        val screen = Robolectric.buildActivity(EquipmentInspectionDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        AppUnderTest.idle()
        AppUnderTest.click(screen.get().window.decorView, R.id.inspection_template_text_view)
        // The template picker is the fragment tagged "dialog", which is the tag the check after
        // recreate looks up.
        assertTrue(screen.get().supportFragmentManager.findFragmentByTag("dialog") is SelectChecklistTemplateDialogFragment)
        screen.recreate()
        AppUnderTest.idle()
        // Turned, the picker could no longer apply a template picked on it: it closes
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("dialog"))
    }
}
