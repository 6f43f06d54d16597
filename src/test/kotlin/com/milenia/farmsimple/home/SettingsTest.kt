package com.milenia.farmsimple.home

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.home.Ui.SUB
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.personnel.Day
import com.milenia.farmsimple.models.personnel.TimesheetDuration
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogFragment
import com.milenia.farmsimple.settings.GeneralSettingsActivity
import com.milenia.farmsimple.settings.SettingsActivity
import com.milenia.farmsimple.settings.SubscriptionActivity
import com.milenia.farmsimple.utils.ProductType
import com.sun.net.httpserver.HttpServer
import androidx.recyclerview.widget.ItemTouchHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private var server: HttpServer? = null

    @Before
    fun setUp() = AppUnderTest.reset()

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun settings(main: MainActivity = AppUnderTest.signIn()): SettingsActivity {
        Ui.drawer(main, R.id.nav_settings)
        return Ui.next(main)
    }

    private fun generalSettings(): GeneralSettingsActivity {
        val settings = settings()
        Ui.click(settings, R.id.general_settings_image_view)
        return Ui.next(settings)
    }

    private fun general(key: String) = AppUnderTest.read("$SUB/general/$key")

    /** A local stand-in for a weather service: answers every request under [path] with [json]; returns its base URL. */
    private fun weatherService(path: String, json: String): String {
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext(path) { exchange ->
                val body = json.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        return "http://localhost:${server!!.address.port}"
    }

    @Test
    fun unitSettingsAreSavedAndShownAgain() {
        val settings = settings()
        Ui.click(settings, R.id.units_settings_image_view)
        val units = Ui.dialog()
        Ui.click(units, R.id.units_text_view)
        Ui.choose(Units.Imperial.string())
        Ui.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Units.Imperial.ordinal.toLong(), general("units"))

        // The area and water choices follow the units system
        Ui.click(units, R.id.paddock_units_text_view)
        assertEquals(listOf(PaddockUnits.Acres, PaddockUnits.Hectares, PaddockUnits.SqFt).map { it.string() }, Ui.choose(PaddockUnits.Acres.string()))
        Ui.press(DialogInterface.BUTTON_NEGATIVE)
        Ui.click(units, R.id.water_units_text_view)
        Ui.choose(WaterUnits.Gallons.string())
        Ui.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(PaddockUnits.Acres.ordinal.toLong(), general("paddockUnits"))
        assertEquals(WaterUnits.Gallons.ordinal.toLong(), general("waterUnits"))
        Ui.press(d = units)

        Ui.click(settings, R.id.units_settings_image_view)
        assertEquals(listOf(Units.Imperial.string(), PaddockUnits.Acres.string(), WaterUnits.Gallons.string()),
            listOf(R.id.units_text_view, R.id.paddock_units_text_view, R.id.water_units_text_view).map { Ui.text(Ui.dialog(), it) })
    }

    @Test
    fun timesheetSettingsAreSavedAndShownAgain() {
        val settings = settings()
        Ui.click(settings, R.id.timesheet_settings_image_view)
        val timesheets = Ui.dialog()
        Ui.click(timesheets, R.id.timesheet_start_day_text_view)
        Ui.choose(Day.Wednesday.string())
        Ui.press(DialogInterface.BUTTON_NEGATIVE)
        Ui.click(timesheets, R.id.timesheet_duration_text_view)
        Ui.choose(TimesheetDuration.TwoWeeks.string())
        Ui.press(DialogInterface.BUTTON_NEGATIVE)
        // Two-week timesheets ask which week starts the cycle
        Ui.choose("Next Week")
        Ui.press(DialogInterface.BUTTON_NEGATIVE)
        Ui.type(timesheets, R.id.payroll_email_edit_text, "payroll@example.com")
        Ui.type(timesheets, R.id.timesheet_disclaimer_edit_text, "Hours are approved by the manager")
        assertEquals(Day.Wednesday.ordinal.toLong(), general("timesheetStartDay"))
        assertEquals(TimesheetDuration.TwoWeeks.ordinal.toLong(), general("timesheetDuration"))
        assertTrue((general("timesheetWeekStartDateRef") as Number).toDouble() > System.currentTimeMillis() / 1000.0)
        assertEquals("payroll@example.com", general("payrollEmail"))
        assertEquals("Hours are approved by the manager", AppUnderTest.read("$SUB/timesheetSettings/timesheetDisclaimer"))
        Ui.press(d = timesheets)

        Ui.click(settings, R.id.timesheet_settings_image_view)
        assertEquals(listOf(Day.Wednesday.string(), TimesheetDuration.TwoWeeks.string(), "payroll@example.com", "Hours are approved by the manager"),
            listOf(R.id.timesheet_start_day_text_view, R.id.timesheet_duration_text_view, R.id.payroll_email_edit_text, R.id.timesheet_disclaimer_edit_text).map { Ui.text(Ui.dialog(), it) })
    }

    @Test
    fun grainSettingsKeepCropYearsRegistrationsAndTheDisclaimer() {
        val settings = settings()
        Ui.click(settings, R.id.grain_settings_image_view)
        val grain = Ui.dialog()

        Ui.click(grain, R.id.add_crop_year_button)
        val cropYear = Ui.dialog()
        Ui.type(cropYear, R.id.name_edit_text, "2024/25")
        Ui.press(d = cropYear)
        assertTrue(AppUnderTest.dialogText().contains("Code was not Specified"))
        Ui.press()
        Ui.type(cropYear, R.id.code_edit_text, "CY25")
        Ui.find<SwitchCompat>(cropYear, R.id.default_switch).isChecked = true
        Ui.press(d = cropYear)
        @Suppress("UNCHECKED_CAST")
        val (id, saved) = (AppUnderTest.read("$SUB/grainSettings/cropYears") as Map<String, Any?>).entries.single()
        assertEquals(mapOf("display" to "2024/25", "code" to "CY25"), saved)
        assertEquals(id, AppUnderTest.read("$SUB/grainSettings/defaultCropYear"))
        assertTrue(Ui.rows(grain, R.id.settings_crop_years_list).single().contains("2024/25"))

        // Opened again from its row and changed
        Ui.tapRow(grain, R.id.settings_crop_years_list, "2024/25")
        Ui.type(Ui.dialog(), R.id.code_edit_text, "CY2025")
        Ui.press()
        assertEquals("CY2025", AppUnderTest.read("$SUB/grainSettings/cropYears/$id/code"))

        Ui.click(grain, R.id.add_grower_registration_button)
        val registration = Ui.dialog()
        Ui.press(d = registration)
        assertTrue(AppUnderTest.dialogText().contains("Name was not Specified"))
        Ui.press()
        Ui.type(registration, R.id.name_edit_text, "NGR")
        Ui.type(registration, R.id.code_edit_text, "12345678")
        Ui.press(d = registration)
        @Suppress("UNCHECKED_CAST")
        val rego = (AppUnderTest.read("$SUB/grainSettings/growerRegistrations") as Map<String, Map<String, Any?>>).values.single()
        assertEquals(mapOf("regoName" to "NGR", "regoNumber" to "12345678"), rego)

        Ui.type(grain, R.id.ticket_disclaimer_edit_text, "Weights are estimates")
        assertEquals("Weights are estimates", AppUnderTest.read("$SUB/grainSettings/ticketDisclaimer"))
    }

    @Test
    fun generalSettingsOpenFromHomeAndShowThere() {
        val main = AppUnderTest.signIn()
        val home = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        Ui.click(home, R.id.emergency_contact1_phone_button)
        val screen = Ui.next<GeneralSettingsActivity>(main)
        Ui.type(screen, R.id.emergency_contact1_name_edit_text, "Dr Jones")
        Ui.type(screen, R.id.emergency_contact1_phone_edit_text, "0400 111 222")
        Ui.type(screen, R.id.subscriber_name_edit_text, "Example Farming Pty Ltd")
        assertEquals("Dr Jones", general("emergencyContact1Name"))
        assertEquals("0400 111 222", general("emergencyContact1PhoneNumber"))
        assertEquals("Example Farming Pty Ltd", general("name"))

        main.showHomeFragment()
        Ui.settle()
        val shown = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        assertEquals("Dr Jones", Ui.text(shown, R.id.emergency_contact1_name_text))
        assertEquals("0400 111 222", Ui.text(shown, R.id.emergency_contact1_phone_button))
    }

    @Test
    fun davisApiKeysAreVerifiedThenSaved() {
        System.setProperty("farmsimple.server.davis", weatherService("/stations", """{"stations":[{"station_id":1001},{"station_id":1002}]}"""))
        val screen = generalSettings()
        Ui.click(screen, R.id.davis_instruments_api_text_view)
        val davis = Ui.dialog()
        Ui.click(davis, R.id.api_enabled_switch)
        Ui.click(davis, R.id.verify_api_settings_button)
        assertTrue(AppUnderTest.dialogText().contains("The API key or secret was not specified"))
        Ui.press()
        Ui.type(davis, R.id.api_key_edit_text, "davis-key")
        Ui.type(davis, R.id.api_secret_edit_text, "davis-secret")
        Ui.click(davis, R.id.verify_api_settings_button)
        AppUnderTest.waitFor("the Davis check") { AppUnderTest.dialogText().contains("There are 2 stations attached to this account") }
        Ui.press()
        Ui.press(d = davis)
        assertEquals(true, general("davisApiAvailable"))
        assertEquals("davis-key", general("davisApiKey"))
        assertEquals("davis-secret", general("davisApiSecret"))
        assertEquals("Enabled", Ui.text(screen, R.id.davis_instruments_api_text_view))
    }

    @Test
    fun metosApiKeysAreVerifiedAgainstAStationThenSaved() {
        System.setProperty("farmsimple.server.metos", weatherService("/station/", """{"name":{"custom":"North Paddock Station"}}"""))
        val screen = generalSettings()
        Ui.click(screen, R.id.metos_api_text_view)
        val metos = Ui.dialog()
        Ui.click(metos, R.id.api_enabled_switch)
        Ui.type(metos, R.id.api_public_key_edit_text, "metos-public")
        Ui.type(metos, R.id.api_private_key_edit_text, "metos-private")
        // Not yet verified: DONE refuses to save
        Ui.press(d = metos)
        assertTrue(AppUnderTest.dialogText().contains("API Settings not validated"))
        assertNull(general("metosApiAvailable"))
        Ui.press()

        Ui.click(screen, R.id.metos_api_text_view)
        val again = Ui.dialog()
        Ui.click(again, R.id.api_enabled_switch)
        Ui.type(again, R.id.api_public_key_edit_text, "metos-public")
        Ui.type(again, R.id.api_private_key_edit_text, "metos-private")
        Ui.click(again, R.id.verify_api_settings_button)
        assertTrue(AppUnderTest.dialogText().contains("A Station ID to test the keys against was not provided"))
        Ui.press()
        Ui.type(again, R.id.api_test_station_id_edit_text, "00208E6F")
        Ui.click(again, R.id.verify_api_settings_button)
        AppUnderTest.waitFor("the Metos check") { AppUnderTest.dialogText().contains("North Paddock Station") }
        Ui.press()
        Ui.press(d = again)
        assertEquals(true, general("metosApiAvailable"))
        assertEquals("metos-public", general("metosApiPublicKey"))
        assertEquals("Enabled", Ui.text(screen, R.id.metos_api_text_view))
    }

    @Test
    fun theSubscriptionWarningOpensTheStoredSubscription() {
        Ui.write("$SUB/sprayLogs/-Nspray1", mapOf("status" to 1, "operators" to mapOf(Ui.UID to "Sam Farmer")))
        val main = AppUnderTest.signIn()
        main.navigateToSprayLogs()
        Ui.settle()
        // Copying a spray log (swipe right) is behind the subscription check
        val list = (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as SprayLogFragment).requireView()
        AppUnderTest.waitFor("the spray log row") { Ui.rows(list, R.id.sprayLogList).size > 1 }
        val rv = Ui.list(list, R.id.sprayLogList)
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(rv.getChildViewHolder(rv.getChildAt(rv.childCount - 1)), ItemTouchHelper.RIGHT)
        Ui.settle()
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        Ui.press(DialogInterface.BUTTON_NEGATIVE)

        val subscription = Ui.next<SubscriptionActivity>(main)
        assertEquals(ProductType.None.string(), Ui.text(subscription, R.id.subs_type_header_text_view))
        assertEquals(View.VISIBLE, Ui.find<View>(subscription, R.id.subs_not_subscribed_view).visibility)
        assertEquals(View.VISIBLE, Ui.find<View>(subscription, R.id.no_active_sub_view).visibility)

        // A renewal stored while the screen is open shows at once
        AppUnderTest.writeValidSubscription()
        AppUnderTest.waitFor("the renewal") { Ui.text(subscription, R.id.subs_max_users_header_text_view) == "Max Users: 1" }
        assertEquals(ProductType.EnterpriseAndHrSub.string(), Ui.text(subscription, R.id.subs_type_header_text_view))
        assertNotNull(Ui.text(subscription, R.id.subs_expiry_header_text_view).takeIf { it.startsWith("Renews: ") })
    }
}
