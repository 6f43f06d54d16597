/*
 * Robolectric tests drive MainActivity's home screen. They seed subscriber data, sign in, then tap
 * home buttons, tiles and bottom navigation items. Each then checks which list fragment sits in
 * R.id.fragment_container and which bottom navigation item is selected. The forResult helper runs
 * the round trip of opening a child activity from home, acting in it, and handing its result back
 * to MainActivity. Some tests write data after sign-in to check the home counts follow live
 * changes, and two recreate the activity to check what survives it.
 */
package com.milenia.farmsimple.home

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.home.Ui.UID
import com.milenia.farmsimple.inventory.chemicals.ChemicalsFragment
import com.milenia.farmsimple.inventory.fuel.FuelFragment
import com.milenia.farmsimple.inventory.water.WaterFragment
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.jobs.jobs.JobFragment
import com.milenia.farmsimple.jobs.pumpReadings.PumpReadingFragment
import com.milenia.farmsimple.paddock.Kit.listeners
import com.milenia.farmsimple.paddockActivities.planting.PlantingFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailActivity
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogFragment
import com.milenia.farmsimple.personnel.qualifications.QualificationsFragment
import com.milenia.farmsimple.personnel.timesheets.TimesheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * JUnit runs this before every test method, so each test begins from AppUnderTest.reset rather
     * than from what the last test left.
     */
    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * A getter, so each read gives a fresh time: seconds with a fractional part, because the
     * milliseconds are divided by 1000.0.
     */
    private val now get() = System.currentTimeMillis() / 1000.0

    /**
     * Root view of whatever fragment fills the container. The !! and requireView make the test
     * fail at once if no fragment is attached or its view is not created yet.
     */
    private fun home(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()

    /**
     * Unlike home, this gives null for an empty container instead of throwing, so an isInstance
     * check fails as a plain assertion.
     */
    private fun shown(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * The id of the selected bottom navigation item, used to check that opening a list also
     * highlights its section.
     */
    private fun checkedItem(main: MainActivity) = main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId

    /** Taps a home button that opens a screen for a result, lets the user act there, and hands the result back. */
    private fun <T : Activity> forResult(main: MainActivity, button: Int, act: (T) -> Unit) {
        AppUnderTest.click(home(main), button)
        // The intent MainActivity started is kept, because receiveResult below must be given that
        // same intent to match the pending request.
        val intent = AppUnderTest.nextStarted(main)
        // The screen is built from that intent, so it sees whatever extras the home button put
        // there.
        val screen = AppUnderTest.launch<T>(intent)
        act(screen)
        // The action must have finished the screen; otherwise there is no result to hand back and
        // the test stops here.
        assertTrue(screen.isFinishing)
        // Robolectric does not carry results between activities by itself, so the screen's result
        // code and data are passed to MainActivity by hand.
        shadowOf(main).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Lets whatever MainActivity does with the result, such as a fragment switch, run before
        // the caller asserts.
        AppUnderTest.idle()
    }

    @Test
    fun homeCountsOpenJobsAndSprayLogs() {
        val me = mapOf(UID to "Sam Farmer")
        AppUnderTest.writeSubscriberData("jobs", mapOf(
            "-Njob1" to mapOf("name" to "Fix the boundary fence", "status" to 0),
            "-Njob2" to mapOf("name" to "Service the header", "status" to 2, "users" to me),
            "-Njob3" to mapOf("name" to "Clean the shed", "status" to 4, "users" to me)))
        AppUnderTest.writeSubscriberData("sprayLogs", mapOf(
            "-Nspray1" to mapOf("status" to 1, "operators" to me),
            "-Nspray2" to mapOf("status" to 3, "operators" to me)))
        val main = AppUnderTest.signIn()
        // A lambda rather than a value, so each call reads the four text views afresh after later
        // writes.
        val counts = { listOf(R.id.jobs_open_text, R.id.jobs_assigned_to_you_text, R.id.spray_logs_open_text, R.id.spray_logs_assigned_to_you_text).map { AppUnderTest.text(home(main), it) } }
        // Job 3 (status 4) is not counted, so jobs 1 and 2 give 2 open, and only job 2 of those
        // has the UID in users, giving 1. Of the spray logs only status 1 counts, giving 1 open
        // and 1 assigned.
        assertEquals(listOf("2", "1", "1", "1"), counts())

        // Records raised on another device while home is showing
        AppUnderTest.writeSubscriberData("jobs/-Njob4", mapOf("name" to "Check troughs", "status" to 1, "users" to me))
        // Writing null removes the record, so the only open spray log drops out of both spray
        // counts.
        AppUnderTest.writeSubscriberData("sprayLogs/-Nspray1", null)
        // Job 4 (status 1, assigned) raises jobs to 3 open and 2 assigned, while the removed spray
        // log takes both spray counts to 0.
        assertEquals(listOf("3", "2", "0", "0"), counts())
    }

    @Test
    fun theAddButtonStillAddsAfterTheScreenTurns() {
        AppUnderTest.signIn()
        // A second MainActivity is built through a controller so that recreate can be called on
        // it, as a screen rotation would.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().navigateToJobTracker()
        AppUnderTest.idle()
        // After recreate, controller.get() returns the new instance. Its FAB must start
        // JobDetailActivity again for the assertion to pass.
        controller.recreate()
        AppUnderTest.idle()
        AppUnderTest.click(controller.get(), R.id.fab)
        assertEquals(JobDetailActivity::class.java.name, AppUnderTest.nextStarted(controller.get()).component!!.className)
    }

    @Test
    fun actionsListTilesOpenTheirLists() {
        val main = AppUnderTest.signIn()
        for ((tile, list, item) in listOf(
            Triple(R.id.jobs_image_view, JobFragment::class.java, R.id.nav_jobs),
            Triple(R.id.spraying_image_view, SprayLogFragment::class.java, R.id.nav_activities),
            Triple(R.id.inventory_chemicals_image_view, ChemicalsFragment::class.java, R.id.nav_inventory),
            Triple(R.id.inventory_water_image_view, WaterFragment::class.java, R.id.nav_inventory),
            Triple(R.id.qualifications_image_view, QualificationsFragment::class.java, R.id.nav_personnel))) {
            // Each round starts from home, because the previous round leaves a list fragment
            // shown.
            main.showHomeFragment()
            AppUnderTest.idle()
            // The tile is tapped inside ActionsListActivity, and the result it hands back makes
            // MainActivity switch to the matching list.
            forResult<ActionsListActivity>(main, R.id.actions_list_button) { AppUnderTest.click(it, tile) }
            assertTrue(list.isInstance(shown(main)))
            // Chemicals and water both expect nav_inventory, so several lists share one navigation
            // section.
            assertEquals(item, checkedItem(main))
        }
    }

    @Test
    fun bottomNavigationSheetsOpenTheChosenList() {
        val main = AppUnderTest.signIn()
        for ((item, tile, list) in listOf(
            Triple(R.id.nav_activities, R.id.planting_image_view, PlantingFragment::class.java),
            Triple(R.id.nav_jobs, R.id.pump_reading_image_view, PumpReadingFragment::class.java),
            Triple(R.id.nav_inventory, R.id.inventory_fuel_image_view, FuelFragment::class.java),
            Triple(R.id.nav_personnel, R.id.personnel_timesheets_image_view, TimesheetFragment::class.java))) {
            // Fires the menu item as if tapped. For these four items a sheet tagged "dialog"
            // appears instead of a list.
            main.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.performIdentifierAction(item, 0)
            AppUnderTest.idle()
            // The !! fails the test if no sheet was added under that tag.
            val sheet = main.supportFragmentManager.findFragmentByTag("dialog")!!
            AppUnderTest.click(sheet.requireView(), tile)
            assertTrue(list.isInstance(shown(main)))
            assertEquals(item, checkedItem(main))
        }
    }

    @Test
    fun aBottomSheetShownWhileTheScreenTurnsComesBack() {
        AppUnderTest.signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.performIdentifierAction(R.id.nav_personnel, 0)
        AppUnderTest.idle()
        controller.recreate()
        AppUnderTest.idle()
        // The sheet shown before recreate is expected back in the new instance's fragment manager,
        // under the same tag and of the same type.
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("dialog") is PersonnelListDialogFragment)
    }

    @Test
    fun aFarmActivityRowOpensItsRecord() {
        // The dates are seconds from now, in the same unit the now getter gives.
        AppUnderTest.writeSubscriberData("sprayLogs/-Nspray1", mapOf("status" to 1, "operators" to mapOf(UID to "Sam Farmer"), "createdDate" to now, "lastUpdatedDate" to now))
        val main = AppUnderTest.signIn()
        forResult<FarmActivityActivity>(main, R.id.farm_activity_button) { farm ->
            AppUnderTest.waitFor("the farm activity list") { AppUnderTest.find<View>(farm, R.id.farm_activity_view).visibility == View.VISIBLE }
            AppUnderTest.tapRow(farm, R.id.farm_activities_list, "")
        }
        // The one tap both switches home to the spray log list with its section selected and
        // starts the record's detail screen.
        assertTrue(shown(main) is SprayLogFragment)
        assertEquals(R.id.nav_activities, checkedItem(main))
        val opened = AppUnderTest.nextStarted(main)
        assertEquals(SprayLogDetailActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun theFarmActivityScreenLeavesNoListenersWhenClosed() {
        val main = AppUnderTest.signIn()
        // The silos path is built from the test farm id AppUnderTest.FARM.
        val paths = listOf("jobs", "sprayLogs", "farms", "farms/${AppUnderTest.FARM}/silos", "chemicals")
        // Listener counts per path are taken after sign-in. Listeners home itself keeps are then
        // part of both sides of the comparison.
        val before = paths.map { listeners(it) }
        AppUnderTest.click(home(main), R.id.farm_activity_button)
        val farm = AppUnderTest.launchNext<FarmActivityActivity>(main)
        AppUnderTest.waitFor("the farm activity list") { AppUnderTest.find<View>(farm, R.id.farm_activity_view).visibility == View.VISIBLE }
        // The toolbar's up item is sent straight to the activity, then leave takes the screen
        // away.
        farm.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        AppUnderTest.leave(farm)
        // Equal lists mean every listener the screen added on these paths was removed again.
        assertEquals(before, paths.map { listeners(it) })
    }

    @Test
    fun mapOptionsChooseTheFilterAndLabels() {
        val main = AppUnderTest.signIn()
        AppUnderTest.click(home(main), R.id.map_view_button)
        val map = AppUnderTest.launchNext<MapViewActivity>(main)
        AppUnderTest.waitFor("the map to load") { AppUnderTest.find<View>(map, R.id.map_view).visibility == View.VISIBLE }
        // Reads a private field of MapViewActivity by reflection, so renaming mapFilterSelection,
        // showMapLabels or showArchived breaks this test.
        fun kept(name: String) = MapViewActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(map)
        fun options() {
            // A MenuBuilder is filled by the activity's own onCreateOptionsMenu, and its
            // feature_filter item is fired to open the options dialog.
            androidx.appcompat.view.menu.MenuBuilder(map).also { map.onCreateOptionsMenu(it) }.performIdentifierAction(R.id.feature_filter, 0)
            AppUnderTest.idle()
        }

        options()
        assertEquals(listOf("Paddocks", "Livestock", "Silos"), AppUnderTest.rowTexts(AppUnderTest.latestDialog(), R.id.map_options_list))
        AppUnderTest.tapRow(AppUnderTest.latestDialog(), R.id.map_options_list, "Silos")
        AppUnderTest.click(AppUnderTest.latestDialog(), R.id.map_options_show_labels)
        AppUnderTest.press(android.content.DialogInterface.BUTTON_NEGATIVE)
        // Silos was tapped, but after the negative button the filter is still Paddocks.
        // showMapLabels is true at this point.
        assertEquals(MapFilterSelection.Paddocks, kept("mapFilterSelection"))
        assertEquals(true, kept("showMapLabels"))

        options()
        AppUnderTest.tapRow(AppUnderTest.latestDialog(), R.id.map_options_list, "Silos")
        AppUnderTest.click(AppUnderTest.latestDialog(), R.id.map_options_show_labels)
        AppUnderTest.click(AppUnderTest.latestDialog(), R.id.map_options_show_archived)
        AppUnderTest.press()
        // The default button applies Silos. The labels switch, tapped a second time, now reads
        // false and the archived switch true.
        assertEquals(MapFilterSelection.Silos, kept("mapFilterSelection"))
        assertEquals(false, kept("showMapLabels"))
        assertEquals(true, kept("showArchived"))

        // The dialog opens again with the choices made
        options()
        // For each row shown, the visibility of its tick image, in list order.
        val ticks = AppUnderTest.list(AppUnderTest.latestDialog(), R.id.map_options_list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<View>(R.id.item_ticked_image_view).visibility } }
        // Only the third row, Silos, shows its tick, matching the saved filter.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), ticks)
        assertEquals(false, AppUnderTest.find<SwitchCompat>(AppUnderTest.latestDialog(), R.id.map_options_show_labels).isChecked)
        assertEquals(true, AppUnderTest.find<SwitchCompat>(AppUnderTest.latestDialog(), R.id.map_options_show_archived).isChecked)
    }

    @Test
    fun aJobOrSprayLogCompletedWhileHomeShowsLeavesTheCounts() {
        val me = mapOf(UID to "Sam Farmer")
        AppUnderTest.writeSubscriberData("jobs/-Njob1", mapOf("name" to "Fix the boundary fence", "status" to 1, "users" to me))
        AppUnderTest.writeSubscriberData("sprayLogs/-Nspray1", mapOf("status" to 1, "operators" to me))
        val main = AppUnderTest.signIn()
        val counts = { listOf(R.id.jobs_open_text, R.id.jobs_assigned_to_you_text, R.id.spray_logs_open_text, R.id.spray_logs_assigned_to_you_text).map { AppUnderTest.text(home(main), it) } }
        assertEquals(listOf("1", "1", "1", "1"), counts())

        // Only the status child is written, leaving the name and assignment in place. Statuses 4
        // and 3 take the job and the spray log out of every count.
        AppUnderTest.writeSubscriberData("jobs/-Njob1/status", 4)
        AppUnderTest.writeSubscriberData("sprayLogs/-Nspray1/status", 3)
        assertEquals(listOf("0", "0", "0", "0"), counts())
    }
}
