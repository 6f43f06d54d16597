/*
 * Tests a farm and what is added to it: paddocks, fuel tanks, silos, water storage, chemical
 * depots and weather stations. Most tests open the Home Farm through homeFarm and pick an item
 * type from the farm's + dialog with addToFarm. They then check the required-field errors on Done,
 * reread the saved fields, edit one field on the detail screen and delete by a confirmed swipe.
 * Paddocks, fuel tanks and silos are stored under the farm's path. Water storage, depots and
 * stations are top-level records tied back by farmId.
 */
package com.milenia.farmsimple.assets

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.farms.ChemicalDepotDetailActivity
import com.milenia.farmsimple.assets.farms.FarmActivity
import com.milenia.farmsimple.assets.farms.FarmDetailActivity
import com.milenia.farmsimple.assets.farms.FarmsActivity
import com.milenia.farmsimple.assets.farms.FuelTankDetailActivity
import com.milenia.farmsimple.assets.farms.PaddockDetailActivity
import com.milenia.farmsimple.assets.farms.SiloDetailActivity
import com.milenia.farmsimple.assets.farms.TicketCultivarVarietiesFragment
import com.milenia.farmsimple.assets.farms.TicketCultivarVarietyDialogFragment
import com.milenia.farmsimple.assets.farms.WaterStorageDetailActivity
import com.milenia.farmsimple.assets.farms.WeatherStationDetailActivity
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.assets.WeatherStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import weather.WeatherServers

@RunWith(RobolectricTestRunner::class)
class FarmsTest {
    /**
     * Path of the farm the tests find named Home Farm after reset. Paddocks, fuel tanks and silos
     * are nested below it.
     */
    private val farm = "farms/-NseedFarm0000000001"

    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * Opens the farms list and clicks the row just below the Home Farm match. It waits with idle,
     * then launches the activity that click started and returns it as the farm screen.
     */
    private fun homeFarm(): FarmActivity {
        val farms = Screens.open<FarmsActivity>(AssetType.Farms)
        Screens.row(farms, R.id.equipment_list, "Home Farm", below = 1).performClick()
        AppUnderTest.idle()
        return AppUnderTest.launchNext(farms)
    }

    /** The farm's + button, then one of the "Add to Farm" choices. */
    private fun <T : android.app.Activity> addToFarm(farmScreen: FarmActivity, button: Int): T {
        // The + button opens a fragment dialog whose buttons each start a different detail screen.
        // The caller's type argument must match the button chosen.
        AppUnderTest.click(farmScreen, R.id.farm_fab)
        AppUnderTest.click(AppUnderTest.fragmentDialog(farmScreen), button)
        return AppUnderTest.launchNext(farmScreen)
    }

    /** Ticks [name] in the cultivar picker on top and presses OK. */
    private fun pickCultivar(name: String) {
        // Each row view is built from the adapter to read its text. The first row containing name
        // wins, and if no row matches, first throws.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val lv = dialog.listView
        val position = (0 until lv.adapter.count).first { AppUnderTest.texts(lv.adapter.getView(it, null, lv)).contains(name) }
        // The matching row is built again and its check box clicked, then OK is pressed on the
        // same dialog.
        lv.adapter.getView(position, null, lv).findViewById<CheckBox>(R.id.cultivar_check_box).performClick()
        AppUnderTest.press(dialog = dialog)
    }

    @Test
    fun addAFarmWithPaddocksTanksAndSilos() {
        val farms = Screens.open<FarmsActivity>(AssetType.Farms)
        AppUnderTest.click(farms, R.id.fab)
        val dialog = ShadowDialog.getLatestDialog()
        // OK with an empty form shows a toast, and the same dialog is then filled in and accepted.
        AppUnderTest.press(dialog = dialog)
        assertEquals("A farm name was not specified", ShadowToast.getTextOfLatestToast())

        AppUnderTest.type(dialog, R.id.farm_name_edit_text, "North Block")
        // The counts create numbered children: 2 paddocks become Paddock 1 and Paddock 2, and 1
        // tank and 1 silo become Fuel Tank 1 and Silo 1.
        AppUnderTest.type(dialog, R.id.num_paddocks_edit_text, "2")
        AppUnderTest.type(dialog, R.id.num_fuel_tanks_edit_text, "1")
        AppUnderTest.type(dialog, R.id.num_silos_edit_text, "1")
        AppUnderTest.press(dialog = dialog)
        val (_, saved) = child("farms", "name", "North Block")!!
        assertEquals(setOf("Paddock 1", "Paddock 2"), (saved["paddocks"] as Map<*, *>).values.map { (it as Map<*, *>)["name"] }.toSet())
        assertEquals("Fuel Tank 1", ((saved["fuelTanks"] as Map<*, *>).values.single() as Map<*, *>)["name"])
        assertEquals("Silo 1", ((saved["silos"] as Map<*, *>).values.single() as Map<*, *>)["name"])
        // The list row under the farm's header sums up the count as 2 Paddocks.
        assertTrue(AppUnderTest.texts(Screens.row(farms, R.id.equipment_list, "North Block", below = 1)).contains("2 Paddocks"))
    }

    @Test
    fun editAndDeleteAFarm() {
        val farmScreen = homeFarm()
        AppUnderTest.click(farmScreen, R.id.farm_general_layout)
        val detail = AppUnderTest.launchNext<FarmDetailActivity>(farmScreen)
        // Farm fields are written as typed; no Done is pressed before the street line is read
        // back.
        AppUnderTest.type(detail, R.id.farm_street_line1_edit_text, "2 Creek Road")
        assertEquals("2 Creek Road", record(farm)!!["streetLine1"])
        // Clearing the name is refused with a toast, and the stored name stays Home Farm.
        AppUnderTest.type(detail, R.id.farm_name_edit_text, "")
        assertEquals("The farm name must be specified", ShadowToast.getTextOfLatestToast())
        assertEquals("Home Farm", record(farm)!!["name"])

        // The farms list is opened afresh for the delete. The swipe targets the row below the
        // header, as the click in homeFarm does.
        val farms = Screens.open<FarmsActivity>(AssetType.Farms)
        Screens.swipe(farms, R.id.equipment_list, "Home Farm", below = 1)
        AppUnderTest.press()
        assertNull(record(farm))
        assertTrue(AppUnderTest.rowTexts(farms, R.id.equipment_list).none { it.contains("Home Farm") })
    }

    @Test
    fun addChangeAndDeleteAPaddock() {
        val farmScreen = homeFarm()
        val add = addToFarm<PaddockDetailActivity>(farmScreen, R.id.add_paddock_button)
        // Done with no name stops at an error dialog, which press dismisses before the form is
        // completed.
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The Paddock name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.paddock_name_edit_text, "Creek")
        AppUnderTest.type(add, R.id.paddock_size_edit_text, "42.5")
        AppUnderTest.click(add, R.id.paddock_cultivar_text_view)
        pickCultivar("Fallow")
        Screens.done(add)
        // The paddock is stored under the farm's paddocks, and the typed 42.5 keeps its fraction.
        val (id, saved) = child("$farm/paddocks", "name", "Creek")!!
        assertEquals(42.5, (saved["size"] as Number).toDouble(), 0.0)

        AppUnderTest.tapRow(farmScreen, R.id.paddockslist, "Creek")
        val detail = AppUnderTest.launchNext<PaddockDetailActivity>(farmScreen)
        // Changing the rotation on the detail screen updates both the label and the stored value,
        // which comes back as a Long.
        AppUnderTest.click(detail, R.id.paddock_rotation_text_view)
        Screens.choose("Double Crop")
        AppUnderTest.press()
        assertEquals("Double Crop", AppUnderTest.text(detail, R.id.paddock_rotation_text_view))
        assertEquals(2L, record("$farm/paddocks/$id")!!["rotation"])

        // A paddock is deleted from the farm screen's own list, not from the farms list.
        Screens.swipe(farmScreen, R.id.paddockslist, "Creek")
        AppUnderTest.press()
        assertNull(record("$farm/paddocks/$id"))
        assertTrue(AppUnderTest.rowTexts(farmScreen, R.id.paddockslist).none { it.contains("Creek") })
    }

    @Test
    fun aPaddocksCultivarCarriesItsVarieties() {
        // A cultivar with one variety is written first, so the picker and the variety selection
        // have something to offer.
        AppUnderTest.writeSubscriberData("cultivars/-NseedCultivar01", mapOf("name" to "Wheat", "varieties" to mapOf("-NseedVariety01" to "Scepter")))
        val farmScreen = homeFarm()
        val add = addToFarm<PaddockDetailActivity>(farmScreen, R.id.add_paddock_button)
        AppUnderTest.type(add, R.id.paddock_name_edit_text, "Hill")
        AppUnderTest.type(add, R.id.paddock_size_edit_text, "10")
        AppUnderTest.click(add, R.id.paddock_cultivar_text_view)
        pickCultivar("Wheat")
        AppUnderTest.click(add, R.id.paddock_varieties_text_view)
        // Three dialogs stack here: the paddock's variety list, the dialog for one variety, and
        // the selection of its name. Each is fetched with fragmentDialog right after the click
        // that opens it.
        val varieties = AppUnderTest.fragmentDialog(add)
        AppUnderTest.click(varieties, R.id.addVariety)
        val variety = AppUnderTest.fragmentDialog(add)
        AppUnderTest.click(variety, R.id.variety_name_text_view)
        val select = AppUnderTest.fragmentDialog(add)
        AppUnderTest.tapRow(select, R.id.cultivar_variety_list, "Scepter")
        AppUnderTest.press(dialog = select)
        // The amount is typed after the name is chosen. OK on the variety dialog adds one row to
        // the list, and OK on the list puts the variety name on the paddock form.
        AppUnderTest.type(variety, R.id.variety_amount_edit_text, "100")
        AppUnderTest.press(dialog = variety)
        assertTrue(AppUnderTest.rowTexts(varieties, R.id.ticket_cultivar_variety_list).single().contains("Scepter"))
        AppUnderTest.press(dialog = varieties)
        assertEquals("Scepter", AppUnderTest.text(add, R.id.paddock_varieties_text_view))
        Screens.done(add)

        val (_, saved) = child("$farm/paddocks", "name", "Hill")!!
        // The paddock keeps the cultivar's key, and its varieties map is keyed by the variety's
        // key with the name inside.
        assertEquals("-NseedCultivar01", saved["cultivarId"])
        assertEquals("Scepter", ((saved["varieties"] as Map<*, *>)["-NseedVariety01"] as Map<*, *>)["name"])
    }

    @Test
    fun addChangeAndDeleteAFuelTank() {
        val farmScreen = homeFarm()
        val add = addToFarm<FuelTankDetailActivity>(farmScreen, R.id.add_fuel_tank_button)
        AppUnderTest.type(add, R.id.fuel_tank_name_edit_text, "Bowser")
        AppUnderTest.type(add, R.id.fuel_tank_capacity_edit_text, "5000")
        Screens.done(add)
        // A name and a capacity are not enough: Done asks for the tank type, which is picked from
        // a list and confirmed with press.
        assertTrue(AppUnderTest.dialogText().contains("The fuel tank type was not specified"))
        AppUnderTest.press()
        AppUnderTest.click(add, R.id.fuel_tank_type_text_view)
        Screens.choose("Unleaded")
        AppUnderTest.press()
        Screens.done(add)
        val (id, saved) = child("$farm/fuelTanks", "name", "Bowser")!!
        // A capacity typed as 5000 is stored as a Long.
        assertEquals(5000L, saved["capacity"])

        AppUnderTest.tapRow(farmScreen, R.id.fuelTankslist, "Bowser")
        val detail = AppUnderTest.launchNext<FuelTankDetailActivity>(farmScreen)
        AppUnderTest.type(detail, R.id.fuel_tank_capacity_edit_text, "6000")
        // The edited capacity is compared through Number, so the check holds whether it comes back
        // as a whole or a decimal type.
        assertEquals(6000.0, (record("$farm/fuelTanks/$id")!!["capacity"] as Number).toDouble(), 0.0)

        Screens.swipe(farmScreen, R.id.fuelTankslist, "Bowser")
        AppUnderTest.press()
        assertNull(record("$farm/fuelTanks/$id"))
    }

    @Test
    fun addChangeAndDeleteASilo() {
        val farmScreen = homeFarm()
        val add = addToFarm<SiloDetailActivity>(farmScreen, R.id.add_silo_button)
        AppUnderTest.type(add, R.id.silo_name_edit_text, "Silo North")
        AppUnderTest.type(add, R.id.silo_capacity_edit_text, "120")
        Screens.done(add)
        // A silo needs a cultivar; Empty is one of the picker's entries and satisfies the check.
        assertTrue(AppUnderTest.dialogText().contains("The silo cultivar was not specified"))
        AppUnderTest.press()
        AppUnderTest.click(add, R.id.silo_cultivar_text_view)
        pickCultivar("Empty")
        Screens.done(add)
        val (id, _) = child("$farm/silos", "name", "Silo North")!!

        AppUnderTest.tapRow(farmScreen, R.id.siloslist, "Silo North")
        val detail = AppUnderTest.launchNext<SiloDetailActivity>(farmScreen)
        AppUnderTest.type(detail, R.id.silo_name_edit_text, "Silo South")
        assertEquals("Silo South", record("$farm/silos/$id")!!["name"])

        Screens.swipe(farmScreen, R.id.siloslist, "Silo South")
        AppUnderTest.press()
        assertNull(record("$farm/silos/$id"))
    }

    @Test
    fun addChangeAndDeleteAWaterStorage() {
        val farmScreen = homeFarm()
        val add = addToFarm<WaterStorageDetailActivity>(farmScreen, R.id.add_water_storage_button)
        AppUnderTest.type(add, R.id.name_edit_text, "Top Dam")
        Screens.done(add)
        // Capacity is required for water storage and is checked on Done after the name is given.
        assertTrue(AppUnderTest.dialogText().contains("The water storage capacity was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.water_storage_capacity_edit_text, "12")
        Screens.done(add)
        // Water storage is a top-level record, linked to the farm only by its farmId.
        val (id, saved) = child("waterStorage", "name", "Top Dam")!!
        assertEquals("-NseedFarm0000000001", saved["farmId"])

        AppUnderTest.tapRow(farmScreen, R.id.water_storage_list, "Top Dam")
        val detail = AppUnderTest.launchNext<WaterStorageDetailActivity>(farmScreen)
        AppUnderTest.type(detail, R.id.name_edit_text, "Bottom Dam")
        assertEquals("Bottom Dam", record("waterStorage/$id")!!["name"])

        Screens.swipe(farmScreen, R.id.water_storage_list, "Bottom Dam")
        AppUnderTest.press()
        assertNull(record("waterStorage/$id"))
    }

    @Test
    fun chemicalDepotsComeWithEnterprise() {
        var farmScreen = homeFarm()
        AppUnderTest.click(farmScreen, R.id.farm_fab)
        // Without a valid subscription, the + button shows a subscription message and its dialog
        // offers no Chemical Depot choice.
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        assertTrue(AppUnderTest.texts(AppUnderTest.fragmentDialog(farmScreen).window!!.decorView).none { it.contains("Chemical Depot") })

        AppUnderTest.writeValidSubscription()
        // After the subscription is written, a new farm screen is opened before the depot button
        // is used.
        farmScreen = homeFarm()
        val add = addToFarm<ChemicalDepotDetailActivity>(farmScreen, R.id.add_chemical_depot_button)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The chemical depot name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.name_edit_text, "Shed")
        Screens.done(add)
        // Depots, like water storage, are found by name at the top level.
        val (id, _) = child("chemicalDepots", "name", "Shed")!!

        AppUnderTest.tapRow(farmScreen, R.id.chemical_depots_list, "Shed")
        val detail = AppUnderTest.launchNext<ChemicalDepotDetailActivity>(farmScreen)
        AppUnderTest.type(detail, R.id.name_edit_text, "Main Shed")
        assertEquals("Main Shed", record("chemicalDepots/$id")!!["name"])

        Screens.swipe(farmScreen, R.id.chemical_depots_list, "Main Shed")
        AppUnderTest.press()
        assertNull(record("chemicalDepots/$id"))
    }

    @Test
    fun addADavisStationFromTheAccountsStations() {
        WeatherServers.start()
        // The subscriber's general settings switch the provider's API on and carry the key and
        // secret from WeatherServers.
        FirebaseDatabase.getInstance().getReference("${AppUnderTest.SUBSCRIBER_PATH}/general").updateChildren(mapOf(
            "davisApiAvailable" to true, "davisApiKey" to WeatherServers.DAVIS_KEY, "davisApiSecret" to WeatherServers.DAVIS_SECRET))
        AppUnderTest.writeValidSubscription()
        val farmScreen = homeFarm()
        val add = addToFarm<WeatherStationDetailActivity>(farmScreen, R.id.add_weather_station_button)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The weather station name was not specified"))
        AppUnderTest.press()
        AppUnderTest.click(add, R.id.service_provider_text_view)
        Screens.choose("Davis Instruments")
        // The provider list is closed with the negative button after the choice is made.
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        AppUnderTest.click(add, R.id.davis_station_lookup_text_view)
        val lv = (AppUnderTest.fragmentDialog(add) as AlertDialog).listView
        // The station list fills once the lookup returns, so the test waits for both entries. It
        // then clicks the one named Hill Paddock, found through the adapter's items rather than by
        // position.
        AppUnderTest.waitFor("the account's stations") { lv.adapter.count == 2 }
        lv.adapter.getView((0 until 2).first { (lv.adapter.getItem(it) as WeatherStation).name == "Hill Paddock" }, null, lv).performClick()
        AppUnderTest.idle()
        Screens.done(add)
        val (id, saved) = child("weatherStations", "name", "Hill Paddock")!!
        // The saved station carries the device id of the picked entry and the Home Farm's key as
        // farmId.
        assertEquals("120001", saved["deviceId"])
        assertEquals("-NseedFarm0000000001", saved["farmId"])

        AppUnderTest.tapRow(farmScreen, R.id.weather_stations_list, "Hill Paddock")
        val detail = AppUnderTest.launchNext<WeatherStationDetailActivity>(farmScreen)
        // Notes on an existing station are written as typed.
        AppUnderTest.type(detail, R.id.notes_edit_text, "By the gate")
        assertEquals("By the gate", record("weatherStations/$id")!!["notes"])

        Screens.swipe(farmScreen, R.id.weather_stations_list, "Hill Paddock")
        AppUnderTest.press()
        assertNull(record("weatherStations/$id"))
    }

    @Test
    fun aGoannaAgStationIsVerifiedBeforeItIsSaved() {
        WeatherServers.start()
        // The API key for this provider is written under common rather than under the subscriber.
        AppUnderTest.write("common/goannaAgApiKey", WeatherServers.GRAPHQL_KEY)
        AppUnderTest.writeValidSubscription()
        val add = addToFarm<WeatherStationDetailActivity>(homeFarm(), R.id.add_weather_station_button)
        AppUnderTest.type(add, R.id.location_id_edit_text, "101")
        AppUnderTest.type(add, R.id.device_id_edit_text, "x")
        // A device id that is not a number is refused with an error dialog when Verify is pressed.
        AppUnderTest.click(add, R.id.verify_device_button)
        assertTrue(AppUnderTest.dialogText().contains("The location ID or device ID is not a number"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.name_edit_text, "Mine")
        AppUnderTest.type(add, R.id.device_id_edit_text, "5001")
        // Done before verification is refused even with a name and a numeric device id.
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The device has not been validated"))
        AppUnderTest.press()

        AppUnderTest.click(add, R.id.verify_device_button)
        // The check finishes later, and its success shows as the button's text changing to
        // VERIFIED.
        AppUnderTest.waitFor("the check") { AppUnderTest.text(add, R.id.verify_device_button) == "VERIFIED" }
        Screens.done(add)
        val saved = child("weatherStations", "name", "Mine")!!.second
        assertEquals("5001", saved["deviceId"])
        // The saved record also carries a lat value the test never typed.
        assertEquals(-27.5598, saved["lat"])
    }

    @Test
    fun aFarmFieldEditedBackToItsFirstValueIsSaved() {
        val farmScreen = homeFarm()
        AppUnderTest.click(farmScreen, R.id.farm_general_layout)
        val detail = AppUnderTest.launchNext<FarmDetailActivity>(farmScreen)
        // Both edits are saved, including the second one that returns the name to the value the
        // screen opened with.
        AppUnderTest.type(detail, R.id.farm_name_edit_text, "North Block")
        assertEquals("North Block", record(farm)!!["name"])
        AppUnderTest.type(detail, R.id.farm_name_edit_text, "Home Farm")
        assertEquals("Home Farm", record(farm)!!["name"])
    }

    @Test
    fun swipingAFarmHeaderLeavesTheFarm() {
        val farms = Screens.open<FarmsActivity>(AssetType.Farms)
        // This swipe has no below, so it falls on the Home Farm match itself. Neither the record
        // nor the row may disappear.
        Screens.swipe(farms, R.id.equipment_list, "Home Farm")
        assertTrue(record(farm) != null)
        assertTrue(AppUnderTest.rowTexts(farms, R.id.equipment_list).any { it.contains("Home Farm") })
    }

    @Test
    fun aDeletedWaterStorageStaysOffTheFarmsCount() {
        AppUnderTest.writeValidSubscription()
        // With a valid subscription and one storage seeded for the Home Farm, the farm's row
        // counts 1 Water Storage.
        AppUnderTest.writeSubscriberData("waterStorage/-NseedWater01", mapOf("name" to "Top Dam", "farmId" to "-NseedFarm0000000001", "capacity" to 12))
        val farms = Screens.open<FarmsActivity>(AssetType.Farms)
        assertTrue(AppUnderTest.texts(Screens.row(farms, R.id.equipment_list, "Home Farm", below = 1)).contains("1 Water Storage"))
        AppUnderTest.writeSubscriberData("waterStorage/-NseedWater01", null)
        // A change to the farm follows the storage's removal. After it, the count must read 0
        // Water Storages rather than keep the deleted one.
        AppUnderTest.writeSubscriberData("$farm/streetLine1", "2 Creek Road")
        assertTrue(AppUnderTest.texts(Screens.row(farms, R.id.equipment_list, "Home Farm", below = 1)).contains("0 Water Storages"))
    }

    @Test
    fun addAFuelTankWithAFractionalCapacity() {
        val add = addToFarm<FuelTankDetailActivity>(homeFarm(), R.id.add_fuel_tank_button)
        AppUnderTest.type(add, R.id.fuel_tank_name_edit_text, "Bowser")
        AppUnderTest.type(add, R.id.fuel_tank_capacity_edit_text, "2500.5")
        AppUnderTest.click(add, R.id.fuel_tank_type_text_view)
        Screens.choose("Unleaded")
        AppUnderTest.press()
        Screens.done(add)
        // 2500.5 is saved as the whole number 2501, so the capacity is rounded, not cut, to a
        // Long.
        assertEquals(2501L, child("$farm/fuelTanks", "name", "Bowser")!!.second["capacity"])
    }

    @Test
    fun paddocksMeasuredInSquareMetresOrFeetShowTheirAreaInAcres() {
        // The subscriber shows areas in acres, while the two paddocks are stored in other units.
        // 10000 square metres is about 2.47 acres, shown as 2.5, and 100000 square feet is about
        // 2.30 acres, shown as 2.3. Areas are therefore converted and given to one decimal.
        AppUnderTest.writeSubscriberData("general/paddockUnits", PaddockUnits.Acres.ordinal)
        AppUnderTest.writeSubscriberData("$farm/paddocks/-NseedPaddock01", mapOf("name" to "Creek", "size" to 10000, "units" to PaddockUnits.Sqm.ordinal))
        AppUnderTest.writeSubscriberData("$farm/paddocks/-NseedPaddock02", mapOf("name" to "Hill", "size" to 100000, "units" to PaddockUnits.SqFt.ordinal))
        val farmScreen = homeFarm()
        assertTrue(AppUnderTest.texts(Screens.row(farmScreen, R.id.paddockslist, "Creek")).any { it.contains("2.5 acres") })
        assertTrue(AppUnderTest.texts(Screens.row(farmScreen, R.id.paddockslist, "Hill")).any { it.contains("2.3 acres") })
    }

    @Test
    fun aFuelTankCapacityOfOnlyAPointIsRefused() {
        AppUnderTest.writeSubscriberData("$farm/fuelTanks/-NseedTank01", mapOf("name" to "Bowser", "capacity" to 5000, "type" to 1))
        val farmScreen = homeFarm()
        AppUnderTest.tapRow(farmScreen, R.id.fuelTankslist, "Bowser")
        val detail = AppUnderTest.launchNext<FuelTankDetailActivity>(farmScreen)
        // A lone point on an existing tank is refused at once with a toast, and the stored 5000 is
        // kept. On a new tank, the same input is refused only when Done is pressed.
        AppUnderTest.type(detail, R.id.fuel_tank_capacity_edit_text, ".")
        assertEquals("The fuel tank capacity must be specified", ShadowToast.getTextOfLatestToast())
        assertEquals(5000.0, (record("$farm/fuelTanks/-NseedTank01")!!["capacity"] as Number).toDouble(), 0.0)

        val add = addToFarm<FuelTankDetailActivity>(farmScreen, R.id.add_fuel_tank_button)
        AppUnderTest.type(add, R.id.fuel_tank_name_edit_text, "Header")
        AppUnderTest.type(add, R.id.fuel_tank_capacity_edit_text, ".")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The fuel tank capacity was not specified"))
    }

    @Test
    fun theVarietiesAndDavisStationListsCloseWhenTheScreenIsTurned() {
        // Seeds a cultivar with a variety and sets up the station lookup as in the tests above, so
        // both dialog chains can be opened from one farm screen.
        AppUnderTest.writeSubscriberData("cultivars/-NseedCultivar01", mapOf("name" to "Wheat", "varieties" to mapOf("-NseedVariety01" to "Scepter")))
        WeatherServers.start()
        FirebaseDatabase.getInstance().getReference("${AppUnderTest.SUBSCRIBER_PATH}/general").updateChildren(mapOf(
            "davisApiAvailable" to true, "davisApiKey" to WeatherServers.DAVIS_KEY, "davisApiSecret" to WeatherServers.DAVIS_SECRET))
        AppUnderTest.writeValidSubscription()
        val farmScreen = homeFarm()

        // A paddock's varieties, and a variety being added to them: OK on a turned copy could no
        // longer hand the list or the variety back
        AppUnderTest.click(farmScreen, R.id.farm_fab)
        AppUnderTest.click(AppUnderTest.fragmentDialog(farmScreen), R.id.add_paddock_button)
        // The paddock screen is built with Robolectric.buildActivity from the intent the farm
        // screen started. Its controller is kept so recreate can turn the screen later.
        val paddock = Robolectric.buildActivity(PaddockDetailActivity::class.java, AppUnderTest.nextStarted(farmScreen)).setup()
        AppUnderTest.type(paddock.get(), R.id.paddock_name_edit_text, "Hill")
        AppUnderTest.click(paddock.get(), R.id.paddock_cultivar_text_view)
        pickCultivar("Wheat")
        AppUnderTest.click(paddock.get(), R.id.paddock_varieties_text_view)
        // The tag dialog first finds the varieties list and then, once Add is clicked, the variety
        // dialog.
        assertTrue(paddock.get().supportFragmentManager.findFragmentByTag("dialog") is TicketCultivarVarietiesFragment)
        AppUnderTest.click(AppUnderTest.fragmentDialog(paddock.get()), R.id.addVariety)
        assertTrue(paddock.get().supportFragmentManager.findFragmentByTag("dialog") is TicketCultivarVarietyDialogFragment)
        paddock.recreate()
        AppUnderTest.idle()
        // After recreate and idle, no fragment is left under that tag, so neither dialog comes
        // back on the turned screen.
        assertNull(paddock.get().supportFragmentManager.findFragmentByTag("dialog"))

        // A weather station's Davis lookup: a station picked on a turned copy could no longer be handed back
        AppUnderTest.click(farmScreen, R.id.farm_fab)
        AppUnderTest.click(AppUnderTest.fragmentDialog(farmScreen), R.id.add_weather_station_button)
        val station = Robolectric.buildActivity(WeatherStationDetailActivity::class.java, AppUnderTest.nextStarted(farmScreen)).setup()
        AppUnderTest.click(station.get(), R.id.service_provider_text_view)
        Screens.choose("Davis Instruments")
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        AppUnderTest.click(station.get(), R.id.davis_station_lookup_text_view)
        val lv = (AppUnderTest.fragmentDialog(station.get()) as AlertDialog).listView
        // The turn is made only once the station list holds its two entries, while the dialog is
        // showing them.
        AppUnderTest.waitFor("the account's stations") { lv.adapter.count == 2 }
        station.recreate()
        AppUnderTest.idle()
        // As with the paddock, the lookup dialog must be gone after the turn.
        assertNull(station.get().supportFragmentManager.findFragmentByTag("dialog"))
    }
}
