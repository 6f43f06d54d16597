/*
 * Drives the irrigation screens in Robolectric: water metering by storage height or rain
 * equivalent, fertiliser inputs, finishing with units and area, reopening, deleting and surviving
 * a trip to the background. setUp resets the store and seeds paddocks, one storage with a surface
 * area and slope factor, and the fertiliser Urea. Most tests start from newIrrigation, which also
 * sets the shared main field that later steps use to reach the list. rainOf20Millimetres and
 * addUrea are reused steps, and the expected totals in several tests come from the 2.5 ML that the
 * 20 mm step gives.
 */
package com.milenia.farmsimple.paddock

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.FARM
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailActivity
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationFinalisationDialogFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationInputDialogFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationRainEquivalentFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationWaterStorageDialogFragment
import com.milenia.farmsimple.paddockActivities.irrigation.SelectIrrigationInputFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IrrigationTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        Kit.seedPaddocks()
        // The storage height tests use the 1000 surface area and 0.9 slope factor seeded here as
        // inputs to the estimated total.
        AppUnderTest.writeSubscriberData("waterStorage/-NseedStorage001", mapOf("name" to "Top Dam", "farmId" to FARM, "surfaceArea" to 1000.0,
            "surfaceAreaUnits" to 2, "slopeFactor" to 0.9, "units" to 2, "currentUnits" to 2))
        // Urea is the one input every input test picks, and it is seeded unarchived so that it is
        // listed.
        AppUnderTest.writeSubscriberData("fertilisers/-NseedFertiliser1", mapOf("name" to "Urea", "form" to 0, "inventory" to 10.0,
            "inventoryUnits" to 10, "currentInventoryUnits" to 10, "archived" to false))
    }

    /**
     * Set by newIrrigation or by the test itself, and read after the detail screen closes to reach
     * the list and the intents it starts.
     */
    private lateinit var main: MainActivity

    private fun newIrrigation(): Pair<IrrigationDetailActivity, String> {
        main = Kit.openList { it.navigateToIrrigationRecords() }
        val detail = Kit.fab<IrrigationDetailActivity>(main)
        AppUnderTest.click(detail, R.id.addFarm)
        // Each new irrigation covers the North paddock, whose area the rain and area-covered
        // figures are based on.
        Kit.pickPaddock("North")
        return detail to "irrigation/${detail.record!!.id}"
    }

    // Natural sources metered as rain equivalent, with the total calculated from 20 mm of rain
    private fun rainOf20Millimetres(detail: IrrigationDetailActivity) {
        AppUnderTest.click(detail, R.id.water_source_type_text_view)
        Kit.pick("Natural Sources")
        AppUnderTest.click(detail, R.id.water_metering_type_text_view)
        Kit.pick("Rain Equivalent")
        AppUnderTest.click(detail, R.id.equivalent_rain_text_view)
        val rain = Kit.shown<IrrigationRainEquivalentFragment>(detail)
        AppUnderTest.type(rain.findViewById<EditText>(R.id.rain_amount_edit_text), "20")
        // Asks the dialog to calculate the total from the rain and the paddocks' area before OK,
        // so the calculated value is what gets saved.
        rain.findViewById<View>(R.id.calculate_estimated_total_text_view).performClick()
        AppUnderTest.press(dialog = rain)
    }

    @Test
    fun recordAnIrrigationFromAStorageWithAFertiliserInput() {
        val (detail, path) = newIrrigation()
        AppUnderTest.type(detail, R.id.editTextDescription, "Pre-irrigation")
        AppUnderTest.click(detail, R.id.water_metering_type_text_view)
        Kit.pick("Storage Height Change")
        // Picking "Storage Height Change" is saved at once as waterMeteringType 2.
        assertEquals(2L, AppUnderTest.record(path)!!["waterMeteringType"])

        // The storage and its levels; the drop gives the water used
        AppUnderTest.click(detail, R.id.add_water_storage_button)
        val storage = Kit.shown<IrrigationWaterStorageDialogFragment>(detail)
        // OK before a storage is picked is refused, so the error shows and the dialog stays open.
        AppUnderTest.press(dialog = storage)
        assertTrue(AppUnderTest.dialogText().contains("Water Storage not selected"))
        AppUnderTest.press()
        storage.findViewById<View>(R.id.name_text_view).performClick()
        // The storage picker loads its list after the tap, so the test settles before picking.
        Kit.settle()
        Kit.pick("Top Dam")
        AppUnderTest.type(storage.findViewById<EditText>(R.id.start_height_edit_text), "2.5")
        AppUnderTest.type(storage.findViewById<EditText>(R.id.finish_height_edit_text), "2.0")
        storage.findViewById<View>(R.id.calculate_estimated_total_text_view).performClick()
        // The test expects 0.45 from the 2.5 to 2.0 drop and the seeded surface area and slope
        // factor.
        assertEquals("0.45", storage.findViewById<EditText>(R.id.estimated_total_edit_text).text.toString())
        AppUnderTest.press(dialog = storage)
        assertEquals(0.45, Kit.num((AppUnderTest.record("$path/storages")!!.values.single() as Map<*, *>)["totalUsage"]), 1e-9)

        // A fertiliser applied with the water, changed from Potash to Urea before OK
        AppUnderTest.writeSubscriberData("fertilisers/-NseedFertiliser2", mapOf("name" to "Potash"))
        AppUnderTest.click(detail, R.id.addInput)
        val select = Kit.shown<SelectIrrigationInputFragment>(detail)
        val spinner = select.findViewById<Spinner>(R.id.inputTypeSpinner)
        // Calls the listener directly with position 2, the type whose list holds Urea and Potash
        // here, because a Spinner selection does not call it straight away.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2L)
        Kit.settle()
        val radio = { name: String -> AppUnderTest.views(AppUnderTest.row(select.findViewById(R.id.inputs_list), name).itemView).filterIsInstance<RadioButton>().first() }
        radio("Potash").performClick()
        radio("Urea").performClick()
        // Picking Urea after Potash must uncheck Potash, so only one input is chosen.
        assertEquals(listOf(false, true), listOf(radio("Potash").isChecked, radio("Urea").isChecked))
        AppUnderTest.press(dialog = select)
        val input = Kit.shown<IrrigationInputDialogFragment>(detail)
        AppUnderTest.type(input.findViewById<EditText>(R.id.application_rate_edit_text), "50")
        AppUnderTest.press(dialog = input)
        assertEquals("Urea", (AppUnderTest.record("$path/inputs")!!.values.single() as Map<*, *>)["name"])

        AppUnderTest.click(detail, R.id.harvestStartButton)
        assertEquals(1L, AppUnderTest.record(path)!!["status"])
        AppUnderTest.click(detail, R.id.harvestFinishButton)
        // Confirms the finish prompt, which opens the finalisation dialog pressed on the next
        // line.
        AppUnderTest.press()
        AppUnderTest.press(dialog = Kit.shown<IrrigationFinalisationDialogFragment>(detail))
        assertEquals(2L, AppUnderTest.record(path)!!["status"])

        detail.finish()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "Pre-irrigation")
        val again = AppUnderTest.launch<IrrigationDetailActivity>(AppUnderTest.nextStarted(main))
        // Lets the reopened screen load the record, since typing before that could be overwritten
        // by the load.
        Kit.settle()
        AppUnderTest.type(again, R.id.editTextDescription, "Pre-irrigation, north")
        assertEquals("Pre-irrigation, north", AppUnderTest.record(path)!!["description"])
        again.finish()
        AppUnderTest.swipe(list, "Pre-irrigation, north")
        AppUnderTest.press()
        assertNull(AppUnderTest.record(path))
    }

    @Test
    fun rainEquivalentIsTheRainOverThePaddocksArea() {
        val (detail, path) = newIrrigation()
        rainOf20Millimetres(detail)
        // 20 mm over 12.5 ha is 2,500 m3, 2.5 ML
        assertEquals(2.5, Kit.num((AppUnderTest.record("$path/rainEquivalent")!!.values.single() as Map<*, *>)["totalUsage"]), 1e-9)
        Kit.settle()
        assertEquals("Total Water: 2.5 ML", detail.findViewById<TextView>(R.id.water_storage_total_text_view).text.toString())
    }

    @Test
    fun theWaterUnitsPickedAtFinishBecomeTheIrrigationsUnits() {
        val (detail, path) = newIrrigation()
        rainOf20Millimetres(detail)
        AppUnderTest.click(detail, R.id.harvestStartButton)
        AppUnderTest.click(detail, R.id.harvestFinishButton)
        AppUnderTest.press()
        val finish = Kit.shown<IrrigationFinalisationDialogFragment>(detail)
        // The finalisation dialog starts from the 2.5 ML that the rain step saved.
        assertEquals("2.5", finish.findViewById<EditText>(R.id.total_water_edit_text).text.toString())

        // The 2.5 ML of rain is shown and kept in kilolitres once they are picked
        finish.findViewById<View>(R.id.total_water_units_text_view).performClick()
        Kit.pick("Kilolitres")
        // Closes the units picker with its negative button. The pick has already taken effect, as
        // the next two checks show.
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        // 2.5 ML is 2500 kL, so the total is converted along with the units.
        assertEquals("2500", finish.findViewById<EditText>(R.id.total_water_edit_text).text.toString())
        // The units are saved as 1 as soon as they are picked, before the finalisation OK.
        assertEquals(1L, AppUnderTest.record(path)!!["totalWaterUnits"])
        AppUnderTest.press(dialog = finish)
        Kit.settle()
        assertEquals("Total Water: 2500 KL", detail.findViewById<TextView>(R.id.water_storage_total_text_view).text.toString())
    }

    @Test
    fun aCalculatedRainTotalTypedBackToItsFormerValueIsSaved() {
        val (detail, path) = newIrrigation()
        rainOf20Millimetres(detail)
        Kit.settle()

        // Opened again: 40 mm calculates 5 ML, then the total is typed back to the 2.5 ML it had
        AppUnderTest.click(detail, R.id.equivalent_rain_text_view)
        val rain = Kit.shown<IrrigationRainEquivalentFragment>(detail)
        AppUnderTest.type(rain.findViewById<EditText>(R.id.rain_amount_edit_text), "40")
        rain.findViewById<View>(R.id.calculate_estimated_total_text_view).performClick()
        // 40 mm is double the 20 mm, so the calculated total starts with 5, as in 5 ML.
        assertTrue(rain.findViewById<EditText>(R.id.estimated_total_edit_text).text.startsWith("5"))
        // Typing 2.5 returns the total to the value already saved, and the save must still happen.
        AppUnderTest.type(rain.findViewById<EditText>(R.id.estimated_total_edit_text), "2.5")
        AppUnderTest.press(dialog = rain)
        assertEquals(2.5, Kit.num((AppUnderTest.record("$path/rainEquivalent")!!.values.single() as Map<*, *>)["totalUsage"]), 1e-9)
    }

    private fun addUrea(detail: IrrigationDetailActivity, rate: String) {
        AppUnderTest.click(detail, R.id.addInput)
        val select = Kit.shown<SelectIrrigationInputFragment>(detail)
        val spinner = select.findViewById<Spinner>(R.id.inputTypeSpinner)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2L)
        Kit.settle()
        // Picks Urea by the radio button in its row of the list loaded for the chosen type.
        AppUnderTest.views(AppUnderTest.row(select.findViewById(R.id.inputs_list), "Urea").itemView).filterIsInstance<RadioButton>().first().performClick()
        AppUnderTest.press(dialog = select)
        val input = Kit.shown<IrrigationInputDialogFragment>(detail)
        AppUnderTest.type(input.findViewById<EditText>(R.id.application_rate_edit_text), rate)
        AppUnderTest.press(dialog = input)
    }

    @Test
    fun theAreaCoveredSetAtFinishScalesTheInputAmountUsed() {
        val (detail, path) = newIrrigation()
        addUrea(detail, "50")
        AppUnderTest.click(detail, R.id.harvestStartButton)
        AppUnderTest.click(detail, R.id.harvestFinishButton)
        AppUnderTest.press()
        val finish = Kit.shown<IrrigationFinalisationDialogFragment>(detail)
        // One press takes the area from 12.5 to 12.0, a step of 0.5.
        finish.findViewById<View>(R.id.area_in_app_minus_button).performClick()
        AppUnderTest.press(dialog = finish)
        // 50 over 12 of the 12.5 ha
        assertEquals(12.0, Kit.num(AppUnderTest.record(path)!!["areaCovered"]), 1e-9)
        // The amount used is the rate times the area covered: 50 × 12 = 600, not 50 × 12.5 = 625.
        assertEquals(600.0, Kit.num((AppUnderTest.record("$path/inputs")!!.values.single() as Map<*, *>)["actualAmount"]), 1e-9)
    }

    @Test
    fun aRateOfOnlyADecimalPointIsAskedForAgain() {
        val (detail, path) = newIrrigation()
        // A rate of only "." is refused like an empty one.
        addUrea(detail, ".")
        assertTrue(AppUnderTest.dialogText().contains("The application rate was not specified"))
        // Nothing is written under inputs while the rate is refused.
        assertNull(AppUnderTest.record("$path/inputs"))
    }

    @Test
    fun aStorageHeightOfOnlyADecimalPointIsLeftUnset() {
        val (detail, path) = newIrrigation()
        AppUnderTest.click(detail, R.id.water_metering_type_text_view)
        Kit.pick("Storage Height Change")
        AppUnderTest.click(detail, R.id.add_water_storage_button)
        val storage = Kit.shown<IrrigationWaterStorageDialogFragment>(detail)
        storage.findViewById<View>(R.id.name_text_view).performClick()
        Kit.settle()
        Kit.pick("Top Dam")
        // A lone "." leaves the start height unset, which the storage saves as -1.0.
        AppUnderTest.type(storage.findViewById<EditText>(R.id.start_height_edit_text), ".")
        AppUnderTest.type(storage.findViewById<EditText>(R.id.finish_height_edit_text), "2.0")
        AppUnderTest.press(dialog = storage)
        val saved = AppUnderTest.record("$path/storages")!!.values.single() as Map<*, *>
        assertEquals(listOf(-1.0, 2.0), listOf(Kit.num(saved["startHeight"]), Kit.num(saved["finishHeight"])))
    }

    @Test
    fun anInputPickedBeforeLeavingTheAppIsSavedOnReturn() {
        main = Kit.openList { it.navigateToIrrigationRecords() }
        main.findViewById<View>(R.id.fab).performClick()
        // Builds the detail activity with a controller kept in hand, so the test can drive pause,
        // stop, restart and resume itself.
        val screen = Robolectric.buildActivity(IrrigationDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        Kit.settle()
        val detail = screen.get()
        AppUnderTest.click(detail, R.id.addInput)
        val select = Kit.shown<SelectIrrigationInputFragment>(detail)
        val spinner = select.findViewById<Spinner>(R.id.inputTypeSpinner)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2L)
        Kit.settle()
        AppUnderTest.views(AppUnderTest.row(select.findViewById(R.id.inputs_list), "Urea").itemView).filterIsInstance<RadioButton>().first().performClick()
        // The app goes to the background and comes back
        screen.pause().stop()
        screen.restart().resume()
        Kit.settle()
        // The same dialog fragment is pressed after resume, so the pick made before pause must
        // still be in place.
        AppUnderTest.press(dialog = select)
        val input = Kit.shown<IrrigationInputDialogFragment>(detail)
        AppUnderTest.type(input.findViewById<EditText>(R.id.application_rate_edit_text), "50")
        AppUnderTest.press(dialog = input)
        // Reads the record id from the activity, because this test does not use newIrrigation.
        assertEquals("Urea", (AppUnderTest.record("irrigation/${detail.record!!.id}/inputs")!!.values.single() as Map<*, *>)["name"])
    }

    @Test
    fun theListStopsListeningWhileAnIrrigationIsOpenAndCatchesUpOnReturn() {
        for ((id, description) in listOf("-NseedIrrigation01" to "Pre-irrigation", "-NseedIrrigation02" to "Finishing water"))
            // Seeds two irrigations, so the check has a row to open and a second record to change
            // while the list is meant to be unsubscribed.
            AppUnderTest.writeSubscriberData("irrigation/$id", mapOf("description" to description, "status" to 0, "lastUpdatedDate" to 1717200000.0))
        val main = Kit.openList { it.navigateToIrrigationRecords() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.checkListStopsListeningWhileOpen(main, list, "irrigation", "Pre-irrigation", "-NseedIrrigation02", "Finishing water")
    }
}
