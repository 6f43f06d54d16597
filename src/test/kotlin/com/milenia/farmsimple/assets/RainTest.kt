package com.milenia.farmsimple.assets

import android.app.AlertDialog
import android.widget.CheckBox
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.Screens.node
import com.milenia.farmsimple.assets.rain.RainActivity
import com.milenia.farmsimple.assets.rain.RainGaugeDetailActivity
import com.milenia.farmsimple.assets.rain.RainRecordDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RainTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    private fun addGauge(rain: RainActivity, name: String) {
        tab(rain, 0)
        AppUnderTest.waitFor("the + button") { rain.findViewById<android.view.View>(R.id.fab).visibility == android.view.View.VISIBLE }
        Screens.click(rain, R.id.fab)
        val add = Screens.next<RainGaugeDetailActivity>(rain)
        Screens.type(add, R.id.rain_gauge_name_edit_text, name)
        Screens.done(add)
    }

    /** 0: the gauges, 1: the records (the screen opens on the records). */
    private fun tab(rain: RainActivity, position: Int) {
        rain.findViewById<TabLayout>(R.id.rainTabLayout).getTabAt(position)!!.select()
        Screens.settle()
    }

    @Test
    fun addChangeAndDeleteARainGauge() {
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        tab(rain, 0)
        AppUnderTest.waitFor("the + button") { rain.findViewById<android.view.View>(R.id.fab).visibility == android.view.View.VISIBLE }
        Screens.click(rain, R.id.fab)
        val add = Screens.next<RainGaugeDetailActivity>(rain)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("The rain gauge name was not specified"))
        Screens.press()
        Screens.type(add, R.id.rain_gauge_name_edit_text, "House Gauge")
        Screens.done(add)
        val (id, _) = child("rainGauges", "name", "House Gauge")!!

        Screens.tapRow(rain, R.id.rainItemList, "House Gauge")
        val detail = Screens.next<RainGaugeDetailActivity>(rain)
        Screens.type(detail, R.id.rain_gauge_name_edit_text, "Shed Gauge")
        assertEquals("Shed Gauge", node("rainGauges/$id")!!["name"])

        Screens.swipe(rain, R.id.rainItemList, "Shed Gauge")
        Screens.press()
        assertNull(node("rainGauges/$id"))
    }

    @Test
    fun recordRainOnTwoGaugesThenChangeAndDeleteARecord() {
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        addGauge(rain, "North")
        addGauge(rain, "South")
        AppUnderTest.waitFor("both gauges") { Screens.rows(rain, R.id.rainItemList).count { it.contains("North") || it.contains("South") } == 2 }
        tab(rain, 1)
        Screens.click(rain, R.id.fab)
        val add = Screens.next<RainRecordDetailActivity>(rain)
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("A rain gauge was not specified"))
        Screens.press()
        Screens.click(add, R.id.rain_gauge_text_view)
        val gauges = Screens.dialog(add) as AlertDialog
        AppUnderTest.waitFor("the gauges") { gauges.listView.adapter.count == 2 }
        for (i in 0 until 2) gauges.listView.adapter.getView(i, null, gauges.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        Screens.press(dialog = gauges)
        assertEquals("North, South", Screens.text(add, R.id.rain_gauge_text_view).split(", ").sorted().joinToString(", "))
        Screens.type(add, R.id.rain_amount_edit_text, "12.5")
        Screens.done(add)
        val records = node("rainRecords")!!.values.map { it as Map<*, *> }
        assertEquals(2, records.size)
        assertTrue(records.all { (it["amount"] as Number).toDouble() == 12.5 })

        AppUnderTest.waitFor("the records") { Screens.rows(rain, R.id.rainItemList).count { it.contains("12.5") } == 2 }
        Screens.tapRow(rain, R.id.rainItemList, "North")
        val detail = Screens.next<RainRecordDetailActivity>(rain)
        Screens.type(detail, R.id.rain_amount_edit_text, "8")
        val northId = child("rainGauges", "name", "North")!!.first
        val (recordId, record) = child("rainRecords", "gaugeId", northId)!!
        assertEquals(8.0, (record["amount"] as Number).toDouble(), 0.0)

        Screens.swipe(rain, R.id.rainItemList, "North")
        Screens.press()
        assertNull(node("rainRecords/$recordId"))
    }

    @Test
    fun inchesAreStoredAsMillimetresAndChartedByMonth() {
        val rain = Screens.open<RainActivity>(AssetType.Rain)
        addGauge(rain, "North")
        AppUnderTest.waitFor("the gauge") { Screens.rows(rain, R.id.rainItemList).any { it.contains("North") } }
        tab(rain, 1)
        Screens.click(rain, R.id.fab)
        val add = Screens.next<RainRecordDetailActivity>(rain)
        Screens.click(add, R.id.rain_gauge_text_view)
        val gauges = Screens.dialog(add) as AlertDialog
        AppUnderTest.waitFor("the gauge") { gauges.listView.adapter.count == 1 }
        gauges.listView.adapter.getView(0, null, gauges.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        Screens.press(dialog = gauges)
        Screens.click(add, R.id.rain_amount_units_text_view)
        Screens.choose("in")
        Screens.press()
        Screens.type(add, R.id.rain_amount_edit_text, "1")
        Screens.done(add)
        assertEquals(25.4, ((node("rainRecords")!!.values.single() as Map<*, *>)["amount"] as Number).toDouble(), 0.01)

        tab(rain, 0)
        Screens.tapRow(rain, R.id.rainItemList, "North")
        val gauge = Screens.next<RainGaugeDetailActivity>(rain)
        AppUnderTest.waitFor("the chart link") { gauge.findViewById<android.view.View>(R.id.rain_chart_view).visibility == android.view.View.VISIBLE }
        Screens.click(gauge, R.id.rain_chart_text_view)
        assertTrue(Screens.text(Screens.dialog(gauge), R.id.total_text_view).startsWith("Total: 25.4"))
    }
}
