package com.milenia.farmsimple.assets

import android.app.AlertDialog
import android.widget.CheckBox
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.YearFragment
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.rain.RainActivity
import com.milenia.farmsimple.assets.rain.RainChartDialogFragment
import com.milenia.farmsimple.assets.rain.RainGaugeDetailActivity
import com.milenia.farmsimple.assets.rain.RainRecordDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Robolectric runner runs the Android views and the main looper in the JVM, so the waitFor and
 * idle calls drive everything the screens post.
 */
@RunWith(RobolectricTestRunner::class)
class RainTest {

    /**
     * Reloads the seed data and clears auth, storage, preferences and the app's process-wide
     * flags, so no test sees another test's gauges or records.
     */
    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * Selects the gauges tab first: on the records tab the same + button opens a record screen, as
     * the second test shows.
     */
    private fun addGauge(rain: RainActivity, name: String) {
        tab(rain, 0)
        // The button is only tapped once it shows, which waitFor checks after each idle of the
        // main looper.
        AppUnderTest.waitFor("the + button") { rain.findViewById<android.view.View>(R.id.fab).visibility == android.view.View.VISIBLE }
        AppUnderTest.click(rain, R.id.fab)
        val add = AppUnderTest.launchNext<RainGaugeDetailActivity>(rain)
        AppUnderTest.type(add, R.id.rain_gauge_name_edit_text, name)
        Screens.done(add)
    }

    /** 0: the gauges, 1: the records (the screen opens on the records). */
    private fun tab(rain: RainActivity, position: Int) {
        // Selecting a tab posts its work, and idle runs it so the list shows that tab's rows
        // before the next step.
        rain.findViewById<TabLayout>(R.id.rainTabLayout).getTabAt(position)!!.select()
        AppUnderTest.idle()
    }

    @Test
    fun addChangeAndDeleteARainGauge() {
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        tab(rain, 0)
        AppUnderTest.waitFor("the + button") { rain.findViewById<android.view.View>(R.id.fab).visibility == android.view.View.VISIBLE }
        AppUnderTest.click(rain, R.id.fab)
        val add = AppUnderTest.launchNext<RainGaugeDetailActivity>(rain)
        Screens.done(add)
        // Done with an empty name must be refused with this message, and press then dismisses it
        // with the positive button.
        assertTrue(AppUnderTest.dialogText().contains("The rain gauge name was not specified"))
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.rain_gauge_name_edit_text, "House Gauge")
        Screens.done(add)
        // The gauge saved by Done is found by its name, and only its generated id is kept.
        val (id, _) = child("rainGauges", "name", "House Gauge")!!

        AppUnderTest.tapRow(rain, R.id.rainItemList, "House Gauge")
        val detail = AppUnderTest.launchNext<RainGaugeDetailActivity>(rain)
        AppUnderTest.type(detail, R.id.rain_gauge_name_edit_text, "Shed Gauge")
        // No Done here: type sends the editor's Done action and clears focus, and the rename must
        // already be stored.
        assertEquals("Shed Gauge", record("rainGauges/$id")!!["name"])

        Screens.swipe(rain, R.id.rainItemList, "Shed Gauge")
        // The swipe asks for confirmation, and the positive button deletes the gauge record.
        AppUnderTest.press()
        assertNull(record("rainGauges/$id"))
    }

    @Test
    fun recordRainOnTwoGaugesThenChangeAndDeleteARecord() {
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        addGauge(rain, "North")
        addGauge(rain, "South")
        // Polls until both added gauges are listed, because rowTexts runs what is due and lays the
        // list out again on each try.
        AppUnderTest.waitFor("both gauges") { AppUnderTest.rowTexts(rain, R.id.rainItemList).count { it.contains("North") || it.contains("South") } == 2 }
        tab(rain, 1)
        AppUnderTest.click(rain, R.id.fab)
        val add = AppUnderTest.launchNext<RainRecordDetailActivity>(rain)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("A rain gauge was not specified"))
        AppUnderTest.press()
        AppUnderTest.click(add, R.id.rain_gauge_text_view)
        // The gauge picker is the dialog fragment tagged "dialog", here a framework AlertDialog.
        val gauges = AppUnderTest.fragmentDialog(add) as AlertDialog
        AppUnderTest.waitFor("the gauges") { gauges.listView.adapter.count == 2 }
        // Ticks each gauge's checkbox through a row view the adapter builds. The text checked
        // below shows that the picker takes both ticks.
        for (i in 0 until 2) gauges.listView.adapter.getView(i, null, gauges.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = gauges)
        // Sorting the names makes the check independent of the order the picker lists them in, so
        // "South, North" also passes.
        assertEquals("North, South", AppUnderTest.text(add, R.id.rain_gauge_text_view).split(", ").sorted().joinToString(", "))
        AppUnderTest.type(add, R.id.rain_amount_edit_text, "12.5")
        Screens.done(add)
        // One record is stored per ticked gauge: two gauges give two records, each with the amount
        // 12.5.
        val records = record("rainRecords")!!.values.map { it as Map<*, *> }
        assertEquals(2, records.size)
        assertTrue(records.all { (it["amount"] as Number).toDouble() == 12.5 })

        AppUnderTest.waitFor("the records") { AppUnderTest.rowTexts(rain, R.id.rainItemList).count { it.contains("12.5") } == 2 }
        AppUnderTest.tapRow(rain, R.id.rainItemList, "North")
        val detail = AppUnderTest.launchNext<RainRecordDetailActivity>(rain)
        AppUnderTest.type(detail, R.id.rain_amount_edit_text, "8")
        val northId = child("rainGauges", "name", "North")!!.first
        // The North record is found through its gauge's id, so the edit is shown to have reached
        // the right one of the two records.
        val (recordId, saved) = child("rainRecords", "gaugeId", northId)!!
        assertEquals(8.0, (saved["amount"] as Number).toDouble(), 0.0)

        Screens.swipe(rain, R.id.rainItemList, "North")
        AppUnderTest.press()
        assertNull(record("rainRecords/$recordId"))
    }

    @Test
    fun inchesAreStoredAsMillimetresAndChartedByMonth() {
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        addGauge(rain, "North")
        AppUnderTest.waitFor("the gauge") { AppUnderTest.rowTexts(rain, R.id.rainItemList).any { it.contains("North") } }
        tab(rain, 1)
        AppUnderTest.click(rain, R.id.fab)
        val add = AppUnderTest.launchNext<RainRecordDetailActivity>(rain)
        AppUnderTest.click(add, R.id.rain_gauge_text_view)
        val gauges = AppUnderTest.fragmentDialog(add) as AlertDialog
        AppUnderTest.waitFor("the gauge") { gauges.listView.adapter.count == 1 }
        gauges.listView.adapter.getView(0, null, gauges.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = gauges)
        AppUnderTest.click(add, R.id.rain_amount_units_text_view)
        // Sets the entry units to inches before the amount is typed.
        Screens.choose("in")
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.rain_amount_edit_text, "1")
        Screens.done(add)
        // 1 inch is stored as 25.4 millimetres, with 0.01 of slack for rounding.
        assertEquals(25.4, ((record("rainRecords")!!.values.single() as Map<*, *>)["amount"] as Number).toDouble(), 0.01)

        tab(rain, 0)
        AppUnderTest.tapRow(rain, R.id.rainItemList, "North")
        val gauge = AppUnderTest.launchNext<RainGaugeDetailActivity>(rain)
        AppUnderTest.waitFor("the chart link") { gauge.findViewById<android.view.View>(R.id.rain_chart_view).visibility == android.view.View.VISIBLE }
        AppUnderTest.click(gauge, R.id.rain_chart_text_view)
        // The chart totals the stored millimetres, 25.4, not the 1 that was typed.
        assertTrue(AppUnderTest.text(AppUnderTest.fragmentDialog(gauge), R.id.total_text_view).startsWith("Total: 25.4"))
    }

    @Test
    fun aGaugeDeletedWhileTheListIsCoveredGoesFromIt() {
        AppUnderTest.writeSubscriberData("rainGauges/g1", mapOf("name" to "North"))
        AppUnderTest.writeSubscriberData("rainGauges/g2", mapOf("name" to "South"))
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        tab(rain, 0)
        AppUnderTest.tapRow(rain, R.id.rainItemList, "North")
        // South is deleted while the gauge screen covers the stopped list. The list, restarted
        // once it is uncovered, must drop the row.
        AppUnderTest.whileCovered<RainGaugeDetailActivity>(rain) { AppUnderTest.writeSubscriberData("rainGauges/g2", null) }
        assertTrue(AppUnderTest.rowTexts(rain, R.id.rainItemList).none { it.contains("South") })
    }

    @Test
    fun aGaugeNameChangedBackIsSavedAgain() {
        AppUnderTest.writeSubscriberData("rainGauges/g1", mapOf("name" to "North"))
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        tab(rain, 0)
        AppUnderTest.tapRow(rain, R.id.rainItemList, "North")
        val detail = AppUnderTest.launchNext<RainGaugeDetailActivity>(rain)
        AppUnderTest.type(detail, R.id.rain_gauge_name_edit_text, "Shed")
        // Typing the first name back must write again. A record left at "Shed" would fail the
        // check below.
        AppUnderTest.type(detail, R.id.rain_gauge_name_edit_text, "North")
        assertEquals("North", record("rainGauges/g1")!!["name"])
    }

    @Test
    fun anAmountChangedBackIsSavedAgain() {
        AppUnderTest.writeSubscriberData("rainGauges/g1", mapOf("name" to "North"))
        AppUnderTest.writeSubscriberData("rainRecords/r1", mapOf("date" to "2026-03-01", "gaugeId" to "g1", "amount" to 12.5, "rainUnits" to 0))
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        // No tab is selected, because the screen opens on the records, where the row names its
        // gauge.
        AppUnderTest.tapRow(rain, R.id.rainItemList, "North")
        val detail = AppUnderTest.launchNext<RainRecordDetailActivity>(rain)
        AppUnderTest.type(detail, R.id.rain_amount_edit_text, "8")
        // As with the gauge name, restoring the original amount after a change must be stored
        // again.
        AppUnderTest.type(detail, R.id.rain_amount_edit_text, "12.5")
        assertEquals(12.5, (record("rainRecords/r1")!!["amount"] as Number).toDouble(), 0.0)
    }

    @Test
    fun theChartsYearPickerClosesWhenTheScreenIsTurned() {
        AppUnderTest.writeSubscriberData("rainGauges/g1", mapOf("name" to "North"))
        AppUnderTest.writeSubscriberData("rainRecords/r1", mapOf("date" to "2026-03-01", "gaugeId" to "g1", "amount" to 12.5, "rainUnits" to 0))
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        tab(rain, 0)
        AppUnderTest.tapRow(rain, R.id.rainItemList, "North")
        // The screen is built here rather than with launch so that the test keeps its controller
        // for recreate below.
        val screen = Robolectric.buildActivity(RainGaugeDetailActivity::class.java, AppUnderTest.nextStarted(rain)).setup()
        AppUnderTest.waitFor("the chart link") { screen.get().findViewById<android.view.View>(R.id.rain_chart_view).visibility == android.view.View.VISIBLE }
        AppUnderTest.click(screen.get(), R.id.rain_chart_text_view)
        AppUnderTest.click(AppUnderTest.fragmentDialog(screen.get()), R.id.year_text_view)
        // The year picker takes the "dialog" tag while it is open.
        assertTrue(screen.get().supportFragmentManager.findFragmentByTag("dialog") is YearFragment)
        // recreate destroys and rebuilds the activity as a configuration change does, and the
        // fragment manager restores its fragments.
        screen.recreate()
        AppUnderTest.idle()
        // The year picker, which cannot hand a year back once turned, closes; the chart stays
        assertTrue(screen.get().supportFragmentManager.findFragmentByTag("dialog") is RainChartDialogFragment)
    }
}
