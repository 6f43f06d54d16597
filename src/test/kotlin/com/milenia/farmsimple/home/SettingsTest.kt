/*
 * Robolectric tests cover the settings screens reached from the drawer and from home: units,
 * timesheets, grain, general settings, the Davis and Metos weather dialogs, and the subscription
 * screen. Each test opens a dialog or activity and types or picks values through AppUnderTest and
 * Ui. It reads the stored values back under SUBSCRIBER_PATH, and some reopen the dialog to see
 * them shown again. The weather tests start an in-process HttpServer on a free port and set a
 * system property to its URL before opening the settings screen. tearDown stops that server.
 * Validation messages are checked by pressing DONE or VERIFY with fields still empty, before
 * filling them.
 */
package com.milenia.farmsimple.home

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.SUBSCRIBER_PATH
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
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
    /**
     * The current test's server, or null for tests that start none; kept so tearDown can stop it.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() = AppUnderTest.reset()

    @After
    fun tearDown() {
        // stop(0) closes without waiting for open exchanges, and the ?. skips tests that never
        // started a server.
        server?.stop(0)
    }

    /**
     * The default argument signs in afresh when a caller has no MainActivity. The drawer's
     * settings item makes MainActivity start SettingsActivity, which launchNext then builds.
     */
    private fun settings(main: MainActivity = AppUnderTest.signIn()): SettingsActivity {
        Ui.drawer(main, R.id.nav_settings)
        return AppUnderTest.launchNext(main)
    }

    /**
     * Two launches deep: main starts SettingsActivity, and its general settings tile starts
     * GeneralSettingsActivity.
     */
    private fun generalSettings(): GeneralSettingsActivity {
        val settings = settings()
        AppUnderTest.click(settings, R.id.general_settings_image_view)
        return AppUnderTest.launchNext(settings)
    }

    /**
     * Reads one key of the subscriber's general node; for example general("units") reads
     * $SUBSCRIBER_PATH/general/units. The Metos test expects null for a key not yet saved.
     */
    private fun general(key: String) = AppUnderTest.read("$SUBSCRIBER_PATH/general/$key")

    /** A local stand-in for a weather service: answers every request under [path] with [json]; returns its base URL. */
    private fun weatherService(path: String, json: String): String {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one. Backlog
        // 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // HttpServer matches contexts by path prefix, so every request starting with path gets
            // the same 200 reply, whatever follows or its query.
            createContext(path) { exchange ->
                val body = json.toByteArray()
                // The content length must be the byte count of the encoded body, so the string is
                // turned into bytes first.
                exchange.sendResponseHeaders(200, body.size.toLong())
                // use closes the response stream, which completes the exchange.
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The real port is read back from the bound address, as port 0 was only a request for any
        // free one.
        return "http://localhost:${server!!.address.port}"
    }

    @Test
    fun unitSettingsAreSavedAndShownAgain() {
        val settings = settings()
        AppUnderTest.click(settings, R.id.units_settings_image_view)
        val units = AppUnderTest.latestDialog()
        AppUnderTest.click(units, R.id.units_text_view)
        // Ui.choose picks an entry of the open list by its text. The next assertion also uses the
        // list of entries it returns.
        Ui.choose(Units.Imperial.string())
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        // The choice is stored as the enum's ordinal widened to Long, which is how numbers read
        // back here.
        assertEquals(Units.Imperial.ordinal.toLong(), general("units"))

        // The area and water choices follow the units system
        AppUnderTest.click(units, R.id.paddock_units_text_view)
        // With Imperial chosen, the area list offers Acres, Hectares and SqFt in that order.
        assertEquals(listOf(PaddockUnits.Acres, PaddockUnits.Hectares, PaddockUnits.SqFt).map { it.string() }, Ui.choose(PaddockUnits.Acres.string()))
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        AppUnderTest.click(units, R.id.water_units_text_view)
        Ui.choose(WaterUnits.Gallons.string())
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(PaddockUnits.Acres.ordinal.toLong(), general("paddockUnits"))
        assertEquals(WaterUnits.Gallons.ordinal.toLong(), general("waterUnits"))
        // Closes the units dialog itself with its default button, so the tile below opens a fresh
        // one.
        AppUnderTest.press(dialog = units)

        AppUnderTest.click(settings, R.id.units_settings_image_view)
        // The reopened dialog shows each stored choice as its display string.
        assertEquals(listOf(Units.Imperial.string(), PaddockUnits.Acres.string(), WaterUnits.Gallons.string()),
            listOf(R.id.units_text_view, R.id.paddock_units_text_view, R.id.water_units_text_view).map { AppUnderTest.text(AppUnderTest.latestDialog(), it) })
    }

    @Test
    fun timesheetSettingsAreSavedAndShownAgain() {
        val settings = settings()
        AppUnderTest.click(settings, R.id.timesheet_settings_image_view)
        val timesheets = AppUnderTest.latestDialog()
        AppUnderTest.click(timesheets, R.id.timesheet_start_day_text_view)
        // The negative button after each choice is what confirms it.
        Ui.choose(Day.Wednesday.string())
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        AppUnderTest.click(timesheets, R.id.timesheet_duration_text_view)
        Ui.choose(TimesheetDuration.TwoWeeks.string())
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        // Two-week timesheets ask which week starts the cycle
        Ui.choose("Next Week")
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        // Typed fields are stored without any button press: the reads below run while the dialog
        // is still open.
        AppUnderTest.type(timesheets, R.id.payroll_email_edit_text, "payroll@example.com")
        AppUnderTest.type(timesheets, R.id.timesheet_disclaimer_edit_text, "Hours are approved by the manager")
        assertEquals(Day.Wednesday.ordinal.toLong(), general("timesheetStartDay"))
        assertEquals(TimesheetDuration.TwoWeeks.ordinal.toLong(), general("timesheetDuration"))
        // The reference is in seconds, so it is compared with the current time divided by 1000.0.
        // Next Week puts it after now.
        assertTrue((general("timesheetWeekStartDateRef") as Number).toDouble() > System.currentTimeMillis() / 1000.0)
        assertEquals("payroll@example.com", general("payrollEmail"))
        // Unlike the other timesheet fields, the disclaimer lives under timesheetSettings rather
        // than general.
        assertEquals("Hours are approved by the manager", AppUnderTest.read("$SUBSCRIBER_PATH/timesheetSettings/timesheetDisclaimer"))
        AppUnderTest.press(dialog = timesheets)

        AppUnderTest.click(settings, R.id.timesheet_settings_image_view)
        assertEquals(listOf(Day.Wednesday.string(), TimesheetDuration.TwoWeeks.string(), "payroll@example.com", "Hours are approved by the manager"),
            listOf(R.id.timesheet_start_day_text_view, R.id.timesheet_duration_text_view, R.id.payroll_email_edit_text, R.id.timesheet_disclaimer_edit_text).map { AppUnderTest.text(AppUnderTest.latestDialog(), it) })
    }

    @Test
    fun grainSettingsKeepCropYearsRegistrationsAndTheDisclaimer() {
        val settings = settings()
        AppUnderTest.click(settings, R.id.grain_settings_image_view)
        val grain = AppUnderTest.latestDialog()

        AppUnderTest.click(grain, R.id.add_crop_year_button)
        val cropYear = AppUnderTest.latestDialog()
        AppUnderTest.type(cropYear, R.id.name_edit_text, "2024/25")
        // DONE with only a name shows a missing-code message. press() then closes that message,
        // and the crop-year dialog stays open for the code.
        AppUnderTest.press(dialog = cropYear)
        assertTrue(AppUnderTest.dialogText().contains("Code was not Specified"))
        AppUnderTest.press()
        AppUnderTest.type(cropYear, R.id.code_edit_text, "CY25")
        AppUnderTest.find<SwitchCompat>(cropYear, R.id.default_switch).isChecked = true
        AppUnderTest.press(dialog = cropYear)
        @Suppress("UNCHECKED_CAST")
        val (id, saved) = (AppUnderTest.read("$SUBSCRIBER_PATH/grainSettings/cropYears") as Map<String, Any?>).entries.single()
        assertEquals(mapOf("display" to "2024/25", "code" to "CY25"), saved)
        // The default switch stores that same id as defaultCropYear.
        assertEquals(id, AppUnderTest.read("$SUBSCRIBER_PATH/grainSettings/defaultCropYear"))
        assertTrue(AppUnderTest.rowTexts(grain, R.id.settings_crop_years_list).single().contains("2024/25"))

        // Opened again from its row and changed
        AppUnderTest.tapRow(grain, R.id.settings_crop_years_list, "2024/25")
        AppUnderTest.type(AppUnderTest.latestDialog(), R.id.code_edit_text, "CY2025")
        // press() with no dialog acts on the latest one, the reopened crop-year dialog. The code
        // is updated under the existing id rather than added anew.
        AppUnderTest.press()
        assertEquals("CY2025", AppUnderTest.read("$SUBSCRIBER_PATH/grainSettings/cropYears/$id/code"))

        AppUnderTest.click(grain, R.id.add_grower_registration_button)
        val registration = AppUnderTest.latestDialog()
        // An empty registration is refused, and the name is the field reported.
        AppUnderTest.press(dialog = registration)
        assertTrue(AppUnderTest.dialogText().contains("Name was not Specified"))
        AppUnderTest.press()
        AppUnderTest.type(registration, R.id.name_edit_text, "NGR")
        AppUnderTest.type(registration, R.id.code_edit_text, "12345678")
        AppUnderTest.press(dialog = registration)
        @Suppress("UNCHECKED_CAST")
        val rego = (AppUnderTest.read("$SUBSCRIBER_PATH/grainSettings/growerRegistrations") as Map<String, Map<String, Any?>>).values.single()
        // The dialog's name and code fields are stored as regoName and regoNumber.
        assertEquals(mapOf("regoName" to "NGR", "regoNumber" to "12345678"), rego)

        AppUnderTest.type(grain, R.id.ticket_disclaimer_edit_text, "Weights are estimates")
        // The ticket disclaimer is stored on typing alone, with no button pressed.
        assertEquals("Weights are estimates", AppUnderTest.read("$SUBSCRIBER_PATH/grainSettings/ticketDisclaimer"))
    }

    @Test
    fun generalSettingsOpenFromHomeAndShowThere() {
        val main = AppUnderTest.signIn()
        val home = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        // The first emergency contact's phone button on home opens GeneralSettingsActivity.
        AppUnderTest.click(home, R.id.emergency_contact1_phone_button)
        val screen = AppUnderTest.launchNext<GeneralSettingsActivity>(main)
        AppUnderTest.type(screen, R.id.emergency_contact1_name_edit_text, "Dr Jones")
        AppUnderTest.type(screen, R.id.emergency_contact1_phone_edit_text, "0400 111 222")
        AppUnderTest.type(screen, R.id.subscriber_name_edit_text, "Example Farming Pty Ltd")
        // Each typed value is already stored while the screen is still open.
        assertEquals("Dr Jones", general("emergencyContact1Name"))
        assertEquals("0400 111 222", general("emergencyContact1PhoneNumber"))
        assertEquals("Example Farming Pty Ltd", general("name"))

        // Showing home again gives a new home view, which must read the contact just saved.
        main.showHomeFragment()
        AppUnderTest.idle()
        val shown = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        assertEquals("Dr Jones", AppUnderTest.text(shown, R.id.emergency_contact1_name_text))
        // The phone number is shown as the button's own text.
        assertEquals("0400 111 222", AppUnderTest.text(shown, R.id.emergency_contact1_phone_button))
    }

    @Test
    fun davisApiKeysAreVerifiedThenSaved() {
        // The base URL is set before the settings screen opens. The reply lists two stations, so
        // the success message below reports 2.
        System.setProperty("farmsimple.server.davis", weatherService("/stations", """{"stations":[{"station_id":1001},{"station_id":1002}]}"""))
        val screen = generalSettings()
        AppUnderTest.click(screen, R.id.davis_instruments_api_text_view)
        val davis = AppUnderTest.latestDialog()
        AppUnderTest.click(davis, R.id.api_enabled_switch)
        AppUnderTest.click(davis, R.id.verify_api_settings_button)
        // Enabling and verifying with empty fields reports the missing key or secret before any
        // request.
        assertTrue(AppUnderTest.dialogText().contains("The API key or secret was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(davis, R.id.api_key_edit_text, "davis-key")
        AppUnderTest.type(davis, R.id.api_secret_edit_text, "davis-secret")
        AppUnderTest.click(davis, R.id.verify_api_settings_button)
        // The wait allows for the check's reply; the station count in the message is the length of
        // the stations array.
        AppUnderTest.waitFor("the Davis check") { AppUnderTest.dialogText().contains("There are 2 stations attached to this account") }
        AppUnderTest.press()
        // Closing the dialog after a passed check stores availability, key and secret, and the
        // general screen then shows Enabled.
        AppUnderTest.press(dialog = davis)
        assertEquals(true, general("davisApiAvailable"))
        assertEquals("davis-key", general("davisApiKey"))
        assertEquals("davis-secret", general("davisApiSecret"))
        assertEquals("Enabled", AppUnderTest.text(screen, R.id.davis_instruments_api_text_view))
    }

    @Test
    fun aDavisSecretTypedJustBeforeVerifyIsVerifiedAndSaved() {
        System.setProperty("farmsimple.server.davis", weatherService("/stations", """{"stations":[{"station_id":1001}]}"""))
        val screen = generalSettings()
        AppUnderTest.click(screen, R.id.davis_instruments_api_text_view)
        val davis = AppUnderTest.latestDialog()
        AppUnderTest.click(davis, R.id.api_enabled_switch)
        AppUnderTest.type(davis, R.id.api_key_edit_text, "davis-key")
        // The secret is typed and VERIFY tapped straight away, the field still focused
        val secret = AppUnderTest.find<android.widget.EditText>(davis, R.id.api_secret_edit_text)
        secret.requestFocus()
        // setText leaves focus on the field. Verify must still pick up this text, and DONE must
        // store it.
        secret.setText("davis-secret")
        AppUnderTest.click(davis, R.id.verify_api_settings_button)
        AppUnderTest.waitFor("the Davis check") { AppUnderTest.dialogText().contains("There are 1 stations attached to this account") }
        AppUnderTest.press()
        AppUnderTest.press(dialog = davis)
        assertEquals("davis-secret", general("davisApiSecret"))
    }

    @Test
    fun metosApiKeysAreVerifiedAgainstAStationThenSaved() {
        // The trailing slash makes every station id requested under /station/ get the same named
        // station.
        System.setProperty("farmsimple.server.metos", weatherService("/station/", """{"name":{"custom":"North Paddock Station"}}"""))
        val screen = generalSettings()
        AppUnderTest.click(screen, R.id.metos_api_text_view)
        val metos = AppUnderTest.latestDialog()
        AppUnderTest.click(metos, R.id.api_enabled_switch)
        AppUnderTest.type(metos, R.id.api_public_key_edit_text, "metos-public")
        AppUnderTest.type(metos, R.id.api_private_key_edit_text, "metos-private")
        // Not yet verified: DONE refuses to save
        AppUnderTest.press(dialog = metos)
        assertTrue(AppUnderTest.dialogText().contains("API Settings not validated"))
        // A refused DONE stores nothing, so the availability flag is still absent.
        assertNull(general("metosApiAvailable"))
        AppUnderTest.press()

        // A new dialog is opened and both keys are typed again from scratch.
        AppUnderTest.click(screen, R.id.metos_api_text_view)
        val again = AppUnderTest.latestDialog()
        AppUnderTest.click(again, R.id.api_enabled_switch)
        AppUnderTest.type(again, R.id.api_public_key_edit_text, "metos-public")
        AppUnderTest.type(again, R.id.api_private_key_edit_text, "metos-private")
        AppUnderTest.click(again, R.id.verify_api_settings_button)
        // Metos verification needs a test station id besides the keys, and reports it missing
        // first.
        assertTrue(AppUnderTest.dialogText().contains("A Station ID to test the keys against was not provided"))
        AppUnderTest.press()
        AppUnderTest.type(again, R.id.api_test_station_id_edit_text, "00208E6F")
        AppUnderTest.click(again, R.id.verify_api_settings_button)
        // Success shows the station's custom name taken from the reply.
        AppUnderTest.waitFor("the Metos check") { AppUnderTest.dialogText().contains("North Paddock Station") }
        AppUnderTest.press()
        AppUnderTest.press(dialog = again)
        // Only the public key is asserted among the stored keys.
        assertEquals(true, general("metosApiAvailable"))
        assertEquals("metos-public", general("metosApiPublicKey"))
        assertEquals("Enabled", AppUnderTest.text(screen, R.id.metos_api_text_view))
    }

    @Test
    fun theSubscriptionWarningOpensTheStoredSubscription() {
        // One open spray log gives the list a row that can be swiped.
        AppUnderTest.writeSubscriberData("sprayLogs/-Nspray1", mapOf("status" to 1, "operators" to mapOf(Ui.UID to "Sam Farmer")))
        val main = AppUnderTest.signIn()
        main.navigateToSprayLogs()
        AppUnderTest.idle()
        // Copying a spray log (swipe right) is behind the subscription check
        val list = (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as SprayLogFragment).requireView()
        // The wait is for more than one row, and the last child is the one swiped.
        AppUnderTest.waitFor("the spray log row") { AppUnderTest.rowTexts(list, R.id.sprayLogList).size > 1 }
        val rv = AppUnderTest.list(list, R.id.sprayLogList)
        // A right swipe on a row, which starts a copy, is refused with the subscription warning.
        AppUnderTest.swipe(rv, rv.getChildViewHolder(rv.getChildAt(rv.childCount - 1)), ItemTouchHelper.RIGHT)
        assertTrue(AppUnderTest.dialogText().contains("You do not have a valid subscription"))
        // The warning's negative button makes MainActivity start SubscriptionActivity, which is
        // then built from that intent.
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)

        val subscription = AppUnderTest.launchNext<SubscriptionActivity>(main)
        // With no subscription stored, the header shows ProductType.None and both not-subscribed
        // views are visible.
        assertEquals(ProductType.None.string(), AppUnderTest.text(subscription, R.id.subs_type_header_text_view))
        assertEquals(View.VISIBLE, AppUnderTest.find<View>(subscription, R.id.subs_not_subscribed_view).visibility)
        assertEquals(View.VISIBLE, AppUnderTest.find<View>(subscription, R.id.no_active_sub_view).visibility)

        // A renewal stored while the screen is open shows at once
        AppUnderTest.writeValidSubscription()
        // The test waits until "Max Users: 1" shows, then expects the product type header and an
        // expiry line starting "Renews: ".
        AppUnderTest.waitFor("the renewal") { AppUnderTest.text(subscription, R.id.subs_max_users_header_text_view) == "Max Users: 1" }
        assertEquals(ProductType.EnterpriseAndHrSub.string(), AppUnderTest.text(subscription, R.id.subs_type_header_text_view))
        assertNotNull(AppUnderTest.text(subscription, R.id.subs_expiry_header_text_view).takeIf { it.startsWith("Renews: ") })
    }
}
