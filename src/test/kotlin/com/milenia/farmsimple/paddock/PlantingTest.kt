/*
 * Exercises the planting screens under Robolectric, checking the record each step stores under the
 * planting path. The tests create, edit and delete a planting with a paddock, an input and
 * equipment; take start conditions from a weather station; finish with a planted area; and survive
 * screen recreation and trips to the background. Each test resets the database and seeds paddocks,
 * one piece of equipment, and one cultivar with one variety. Dialogs are reached through their
 * DialogFragment instances, so a specific dialog's button can be pressed while others are stacked
 * above or below it.
 */
package com.milenia.farmsimple.paddock

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.FARM
import com.milenia.farmsimple.R
import com.milenia.farmsimple.paddock.Kit.NORTH
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailActivity
import com.milenia.farmsimple.paddockActivities.planting.PlantingFinishedFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingInputFragment
import com.milenia.farmsimple.paddockActivities.planting.SelectPlantingInputFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weather.WeatherServers

@RunWith(RobolectricTestRunner::class)
class PlantingTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        Kit.seedPaddocks()
        Kit.seedEquipment()
        // The one cultivar carries one variety, which the input picker lists as Scepter and which
        // the saved input names together with the cultivar.
        AppUnderTest.writeSubscriberData("cultivars/-NseedCultivar01", mapOf("name" to "Wheat", "varieties" to mapOf("-NseedVariety01" to "Scepter")))
    }

    @Test
    fun recordAPlantingWithSeedVarietyAndPlanter() {
        val main = Kit.openList { it.navigateToPlantings() }
        val detail = Kit.fab<PlantingDetailActivity>(main)
        val path = "planting/${detail.record!!.id}"
        // The FAB alone creates the record: it exists with status 0 before any field is filled in,
        // so its id can be read from the detail screen straight away.
        assertEquals(0L, AppUnderTest.record(path)!!["status"])

        AppUnderTest.type(detail, R.id.editTextDescription, "Wheat sowing")
        assertEquals("Wheat sowing", AppUnderTest.record(path)!!["description"])
        AppUnderTest.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")
        // The picked paddock is stored under the seeded farm id and the paddock's key, together
        // with its name.
        assertEquals("North", AppUnderTest.record("$path/paddocks/$FARM/$NORTH")!!["name"])

        // The input: a cultivar's variety and its rate
        AppUnderTest.click(detail, R.id.addInput)
        val select = Kit.shown<SelectPlantingInputFragment>(detail)
        val spinner = select.findViewById<Spinner>(R.id.inputTypeSpinner)
        // The spinner's listener is called directly with position 1, the same call a user's
        // selection makes, so the cultivar's varieties load; settle lets the list fill.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1L)
        Kit.settle()
        val varieties = select.findViewById<RecyclerView>(R.id.inputs_list)
        AppUnderTest.views(AppUnderTest.row(varieties, "Scepter").itemView).filterIsInstance<RadioButton>().first().performClick()
        AppUnderTest.press(dialog = select)
        val input = Kit.shown<PlantingInputFragment>(detail)
        AppUnderTest.press(dialog = input)
        // Saving the input without a rate is refused with this message; press() dismisses it, and
        // the input dialog stays open for the rate.
        assertTrue(AppUnderTest.dialogText().contains("The application rate was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(input.findViewById(R.id.application_rate_edit_text), "80")
        AppUnderTest.press(dialog = input)
        val saved = AppUnderTest.record("$path/inputs")!!.values.single() as Map<*, *>
        // The saved input keeps both ids and a display name that joins cultivar and variety with "
        // : ".
        assertEquals(listOf("-NseedCultivar01", "-NseedVariety01", "Wheat : Scepter"), listOf(saved["categoryId"], saved["varietyId"], saved["name"]))
        assertEquals(80.0, Kit.num(saved["rate"]), 0.0)

        // The planter; DONE without one gets the app's message
        AppUnderTest.click(detail, R.id.addEquipment)
        // DONE is pressed on the equipment dialog, found by its fragment, before anything is
        // picked, which produces the message checked next.
        AppUnderTest.press(dialog = Kit.shown<com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment>(detail))
        assertTrue(AppUnderTest.dialogText().contains("Equipment Not Specified"))
        AppUnderTest.press()
        Kit.pickEquipment(detail, "Hardi Commander")
        // The stored equipment entry's name is the brand and name joined by a space, the same text
        // the list item was matched on.
        assertEquals("Hardi Commander", (AppUnderTest.record("$path/equipment")!!.values.single() as Map<*, *>)["name"])

        // Listed, opened again from its row, changed, and deleted by a swipe
        detail.finish()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "Wheat sowing")
        val again = AppUnderTest.launch<PlantingDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        AppUnderTest.type(again, R.id.editTextDescription, "Wheat sowing, east")
        assertEquals("Wheat sowing, east", AppUnderTest.record(path)!!["description"])
        again.finish()
        AppUnderTest.swipe(list, "Wheat sowing, east")
        AppUnderTest.press()
        assertNull(AppUnderTest.record(path))
    }

    @Test
    fun startingAPlantingTakesTheConditionsFromTheNearestStation() {
        WeatherServers.start()
        // updateChildren changes only these keys under general and leaves any other settings
        // there; the key and secret come from WeatherServers.
        FirebaseDatabase.getInstance().getReference("${AppUnderTest.SUBSCRIBER_PATH}/general").updateChildren(mapOf("defaultWeatherProvider" to 1,
            "davisApiKey" to WeatherServers.DAVIS_KEY, "davisApiSecret" to WeatherServers.DAVIS_SECRET))
        // This is the only station seeded, and its coordinates lie close to the position set
        // below, so it is the one found as nearest.
        AppUnderTest.writeSubscriberData("weatherStations/-NseedStation001", mapOf("name" to "Hill Paddock", "deviceId" to "120001", "weatherProvider" to 2,
            "lat" to -27.4810, "lng" to 151.8830))
        val app = RuntimeEnvironment.getApplication()
        // Granting fine location and enabling the GPS provider lets the nearest-station path reach
        // the point where it uses a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val main = Kit.openList { it.navigateToPlantings() }
        val detail = Kit.fab<PlantingDetailActivity>(main)
        val path = "planting/${detail.record!!.id}"

        AppUnderTest.click(detail, R.id.harvestStartButton)
        // Starting the planting opens the conditions fragment; single() fails if it is absent or
        // present more than once.
        val conditions = detail.supportFragmentManager.fragments.filterIsInstance<ActivityConditionsFragment>().single()
        conditions.dialog!!.findViewById<View>(R.id.nearest_station_button).performClick()
        // The device's position fix, as the location provider hands it over
        conditions.userLocation = Location(LocationManager.GPS_PROVIDER).apply { latitude = -27.49; longitude = 151.88 }
        // processLocation is called by hand once userLocation is set, instead of waiting for a fix
        // from the location provider.
        conditions.processLocation()
        // The station lookup and its weather request are asynchronous, so the test waits for the
        // station name in the top dialog and then dismisses that dialog.
        AppUnderTest.waitFor("the station's weather") { AppUnderTest.dialogText().contains("Hill Paddock") }
        AppUnderTest.press()
        // Pressing the conditions dialog's own button saves the conditions and completes the
        // start, which the status of 1 below confirms.
        AppUnderTest.press(dialog = conditions.dialog as android.app.AlertDialog)
        val saved = AppUnderTest.record("$path/conditions")!!.values.single() as Map<*, *>
        // The station id is stored in brackets, as the text of a list holding one id.
        assertEquals("[120001]", saved["weatherStationId"])
        // Temperature is compared within 0.1, while humidity must match exactly.
        assertEquals(22.8, Kit.num(saved["temperature"]), 0.1)
        assertEquals(55.0, Kit.num(saved["humidity"]), 0.0)
        assertEquals(1L, AppUnderTest.record(path)!!["status"])
    }

    @Test
    fun aNewPlantingTurnedOnItsSideStaysOneRecord() {
        val main = Kit.openList { it.navigateToPlantings() }
        main.findViewById<View>(R.id.fab).performClick()
        // recreate destroys and rebuilds the new detail screen as a rotation does; the rebuilt
        // screen must reuse the record the FAB created, so the planting node holds exactly one
        // child.
        Robolectric.buildActivity(PlantingDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup().recreate()
        Kit.settle()
        assertEquals(1, AppUnderTest.record("planting")!!.size)
    }

    @Test
    fun theAreaPlantedSetAtFinishScalesTheInputAmountUsed() {
        val path = "planting/-NseedPlanting001"
        // The planting is seeded as already started, with the North paddock and one input at rate
        // 80, so the test can go straight to finishing it.
        AppUnderTest.writeSubscriberData(path, mapOf("description" to "Wheat sowing", "status" to 1,
            "paddocks" to mapOf(FARM to mapOf(NORTH to mapOf("name" to "North", "year" to 2024))),
            "inputs" to mapOf("-NseedInput00001" to mapOf("name" to "Wheat", "category" to 1, "categoryId" to "-NseedCultivar01",
                "varietyId" to "", "rate" to 80.0, "rateUnits" to 1))))
        val main = Kit.openList { it.navigateToPlantings() }
        AppUnderTest.tapRow(main.findViewById<RecyclerView>(R.id.sprayLogList), "Wheat sowing")
        val detail = AppUnderTest.launch<PlantingDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        AppUnderTest.click(detail, R.id.harvestFinishButton)
        // press() accepts the first dialog that finishing opens, before the finish fragment is
        // looked up.
        AppUnderTest.press()
        val finish = Kit.shown<PlantingFinishedFragment>(detail)
        assertTrue(AppUnderTest.rowTexts(finish.findViewById<RecyclerView>(R.id.input_usage_list)).single().contains("Wheat"))
        // One tap of minus takes the area from the paddock's seeded 12.5 down to 12, the value
        // asserted next.
        finish.findViewById<View>(R.id.area_covered_minus_button).performClick()
        AppUnderTest.press(dialog = finish)
        // 80 kg/ha over 12 of the 12.5 ha
        assertEquals(12.0, Kit.num(AppUnderTest.record(path)!!["areaPlanted"]), 1e-9)
        // actualAmount is the rate times the area planted: 80 × 12 = 960.
        assertEquals(960.0, Kit.num(AppUnderTest.record("$path/inputs/-NseedInput00001")!!["actualAmount"]), 1e-9)
    }

    @Test
    fun anInputPickedAfterComingBackToTheAppIsSaved() {
        val main = Kit.openList { it.navigateToPlantings() }
        main.findViewById<View>(R.id.fab).performClick()
        // buildActivity keeps a controller, so the test can drive the screen's lifecycle directly
        // further down.
        val screen = Robolectric.buildActivity(PlantingDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        Kit.settle()
        val detail = screen.get()
        AppUnderTest.click(detail, R.id.addInput)
        val select = Kit.shown<SelectPlantingInputFragment>(detail)
        val spinner = select.findViewById<Spinner>(R.id.inputTypeSpinner)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1L)
        Kit.settle()
        // The app goes to the background and comes back
        screen.pause().stop()
        // The picker fragment obtained before the trip to the background is used again after it:
        // its variety list must still respond, and its pick must still reach the input dialog.
        screen.restart().resume()
        Kit.settle()
        AppUnderTest.views(AppUnderTest.row(select.findViewById(R.id.inputs_list), "Scepter").itemView).filterIsInstance<RadioButton>().first().performClick()
        AppUnderTest.press(dialog = select)
        val input = Kit.shown<PlantingInputFragment>(detail)
        AppUnderTest.type(input.findViewById(R.id.application_rate_edit_text), "80")
        AppUnderTest.press(dialog = input)
        // single() requires exactly one saved input, the one picked after the screen came back.
        val saved = AppUnderTest.record("planting/${detail.record!!.id}/inputs")!!.values.single() as Map<*, *>
        assertEquals("Wheat : Scepter", saved["name"])
    }

    @Test
    fun theListStopsListeningWhileAPlantingIsOpenAndCatchesUpOnReturn() {
        for ((id, description) in listOf("-NseedPlanting001" to "Wheat sowing", "-NseedPlanting002" to "Canola sowing"))
            AppUnderTest.writeSubscriberData("planting/$id", mapOf("description" to description, "status" to 0, "lastUpdatedDate" to 1717200000.0))
        val main = Kit.openList { it.navigateToPlantings() }
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.checkListStopsListeningWhileOpen(main, list, "planting", "Wheat sowing", "-NseedPlanting002", "Canola sowing")
    }

    @Test
    fun theInputPickerClosesWhenTheScreenIsTurned() {
        AppUnderTest.writeSubscriberData("planting/-NseedPlanting001", mapOf("description" to "Wheat sowing", "status" to 1,
            "inputs" to mapOf("-NseedInput00001" to mapOf("name" to "Wheat", "category" to 1, "categoryId" to "-NseedCultivar01",
                "varietyId" to "", "rate" to 80.0, "rateUnits" to 1))))
        val main = Kit.openList { it.navigateToPlantings() }
        AppUnderTest.tapRow(main.findViewById<RecyclerView>(R.id.sprayLogList), "Wheat sowing")
        val screen = Robolectric.buildActivity(PlantingDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        Kit.settle()
        // Tapping the existing input opens the input dialog, and its category field then opens the
        // picker over it.
        AppUnderTest.tapRow(screen.get(), R.id.activity_input_list, "Wheat")
        AppUnderTest.click(Kit.shown<PlantingInputFragment>(screen.get()), R.id.input_category)
        // shown() throws if no picker fragment is present, so this line checks that the picker
        // opened before the screen is recreated.
        Kit.shown<SelectPlantingInputFragment>(screen.get())
        screen.recreate()
        Kit.settle()
        // Turned, the picker could no longer hand an input back to the input dialog: it closes
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is SelectPlantingInputFragment })
    }
}
