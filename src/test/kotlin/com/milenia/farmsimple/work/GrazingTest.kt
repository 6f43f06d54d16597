package com.milenia.farmsimple.work

import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.livestockActivities.grazing.GrazingDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrazingTest {
    @Before
    fun setUp() {
        Ui.reset()
        Ui.seed("farms/-NseedFarm0000000001/paddocks/-Npaddock1", mapOf("name" to "River Flat", "size" to 12.0, "status" to 0))
        Ui.seed("livestock/-Nlive1", mapOf("name" to "Heifers", "type" to "Cattle", "number" to 40, "typeIcon" to 0))
    }

    @Test
    fun theGrazingListSortsByStatusBothWays() {
        Ui.seed("grazing/-Ng1", mapOf("description" to "", "status" to 0, "scheduledDate" to 0.0, "lastUpdatedDate" to 1.0))
        Ui.seed("grazing/-Ng2", mapOf("description" to "", "status" to 1, "scheduledDate" to 0.0, "lastUpdatedDate" to 2.0))
        val main = AppUnderTest.signIn()
        main.navigateToLivestockGrazing()
        Ui.idle()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        val statusTab = main.findViewById<TabLayout>(R.id.spraylogsTabLayout).getTabAt(3)!!
        fun order() = Ui.rows(list).flatMap { Ui.texts(it.itemView) }.map { it.lowercase() }.filter { it == "scheduled" || it == "in progress" }.distinct()
        statusTab.select()
        val ascending = order()
        statusTab.select() // again: the other way round
        assertEquals(listOf("in progress", "scheduled"), ascending)
        assertEquals(ascending.reversed(), order())
    }

    @Test
    fun aGrazingRecordGetsPaddocksAndLivestockAndIsCopiedPastTheSubscriptionCheckAndDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToLivestockGrazing()
        Ui.idle()
        Ui.click(main.window.decorView, R.id.fab)
        val detail = Ui.next<GrazingDetailActivity>(main)
        val id = Ui.records("grazing").keys.single()

        Ui.click(detail.window.decorView, R.id.addFarm)
        val paddocks = Ui.dialogFragment(detail).dialog!!
        Ui.rows(paddocks.findViewById(R.id.paddocks_sectioned_list)).first { Ui.texts(it.itemView).contains("River Flat") }
            .itemView.findViewById<CheckBox>(R.id.item_check_box).performClick()
        Ui.press(paddocks)

        Ui.click(detail.window.decorView, R.id.addLivestock)
        val livestock = Ui.dialogFragment(detail).dialog!!
        Ui.press(livestock)
        assertEquals("Error | Livestock not selected | OK", AppUnderTest.dialogText())
        Ui.press(Ui.latestDialog())
        Ui.click(livestock.window!!.decorView, R.id.livestock_name_text_view)
        Ui.choose(Ui.dialogFragment(detail).dialog!!, 0)
        livestock.findViewById<EditText>(R.id.livestock_number_edit_text).setText("25")
        Ui.press(livestock)

        val record = Ui.records("grazing")[id]!!
        assertEquals(setOf("-Npaddock1"), ((record["paddocks"] as Map<*, *>)["-NseedFarm0000000001"] as Map<*, *>).keys)
        assertEquals(mapOf("name" to "Heifers", "type" to "Cattle", "typeIcon" to 0L, "number" to 25L), (record["livestock"] as Map<*, *>)["-Nlive1"])
        assertTrue(Ui.screen(detail).contains("Heifers"))
        detail.finish()
        Ui.idle()

        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Ui.tapRow(list, "River Flat")
        val again = Ui.next<GrazingDetailActivity>(main)
        Ui.click(again.window.decorView, R.id.grazingStartButton)
        assertEquals(1L, Ui.records("grazing")[id]!!["status"]) // In progress
        again.finish()
        Ui.idle()
        fun row() = Ui.rows(list).first { Ui.texts(it.itemView).any { t -> t.contains("River Flat") } }
        Ui.swipe(list, row(), ItemTouchHelper.RIGHT)
        assertFalse(main.findViewById<android.view.View>(R.id.fab).isEnabled) // copying needs a valid subscription
        assertEquals(1, Ui.records("grazing").size)
        AppUnderTest.writeValidSubscription()
        Ui.idle()
        Ui.swipe(list, row(), ItemTouchHelper.RIGHT)
        Ui.press(Ui.latestDialog())
        assertEquals(2, Ui.records("grazing").size)
        Ui.swipe(list, row(), ItemTouchHelper.LEFT)
        Ui.press(Ui.latestDialog())
        assertEquals(1, Ui.records("grazing").size)
    }
}
