/*
 * Exercises the grazing list and grazing detail screens against one paddock on the seed farm and
 * one livestock group, both written in setUp. Each test signs in, navigates to grazing, and
 * reaches GrazingDetailActivity either from the FAB or by tapping a row. It then checks the stored
 * grazing records and what the screens show. The long test follows one record through creation,
 * paddock and livestock selection, starting, copying gated by the subscription, and deletion. Each
 * step depends on the one before, so their order matters.
 */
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
        AppUnderTest.reset()
        AppUnderTest.writeSubscriberData("farms/-NseedFarm0000000001/paddocks/-Npaddock1", mapOf("name" to "River Flat", "size" to 12.0, "status" to 0))
        AppUnderTest.writeSubscriberData("livestock/-Nlive1", mapOf("name" to "Heifers", "type" to "Cattle", "number" to 40, "typeIcon" to 0))
    }

    @Test
    fun theGrazingListSortsByStatusBothWays() {
        // The two records differ only in status (0 and 1) and lastUpdatedDate. Descriptions are
        // empty, so only the status label tells the rows apart.
        AppUnderTest.writeSubscriberData("grazing/-Ng1", mapOf("description" to "", "status" to 0, "scheduledDate" to 0.0, "lastUpdatedDate" to 1.0))
        AppUnderTest.writeSubscriberData("grazing/-Ng2", mapOf("description" to "", "status" to 1, "scheduledDate" to 0.0, "lastUpdatedDate" to 2.0))
        val main = AppUnderTest.signIn()
        main.navigateToLivestockGrazing()
        AppUnderTest.idle()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        // The tab at index 3 is the status sort. Selecting it a second time is expected to reverse
        // the order.
        val statusTab = main.findViewById<TabLayout>(R.id.spraylogsTabLayout).getTabAt(3)!!
        // order() takes every row's texts, lowercases them, keeps only the two status labels and
        // drops repeats. The result is the order in which the statuses first appear.
        fun order() = AppUnderTest.rows(list).flatMap { AppUnderTest.texts(it.itemView) }.map { it.lowercase() }.filter { it == "scheduled" || it == "in progress" }.distinct()
        statusTab.select()
        val ascending = order()
        statusTab.select() // again: the other way round
        // Ascending puts "in progress" before "scheduled", and the second selection must give
        // exactly the reverse list.
        assertEquals(listOf("in progress", "scheduled"), ascending)
        assertEquals(ascending.reversed(), order())
    }

    @Test
    fun aGrazingRecordGetsPaddocksAndLivestockAndIsCopiedPastTheSubscriptionCheckAndDeleted() {
        val main = AppUnderTest.signIn()
        main.navigateToLivestockGrazing()
        AppUnderTest.idle()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val detail = AppUnderTest.launchNext<GrazingDetailActivity>(main)
        // The FAB creates the record straight away, so exactly one grazing key exists before
        // anything is filled in. single() would fail on zero or two.
        val id = Ui.records("grazing").keys.single()

        AppUnderTest.click(detail.window.decorView, R.id.addFarm)
        val paddocks = AppUnderTest.fragmentDialog(detail)
        // Finds the River Flat row in the sectioned paddock list and ticks its checkbox before the
        // paddock dialog is confirmed.
        AppUnderTest.rows(paddocks.findViewById(R.id.paddocks_sectioned_list)).first { AppUnderTest.texts(it.itemView).contains("River Flat") }
            .itemView.findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = paddocks)

        AppUnderTest.click(detail.window.decorView, R.id.addLivestock)
        val livestock = AppUnderTest.fragmentDialog(detail)
        // Confirming with no livestock picked raises an error alert, whose title, message and
        // button dialogText joins with " | ".
        AppUnderTest.press(dialog = livestock)
        assertEquals("Error | Livestock not selected | OK", AppUnderTest.dialogText())
        AppUnderTest.press()
        AppUnderTest.click(livestock.window!!.decorView, R.id.livestock_name_text_view)
        // Picks entry 0, the only seeded livestock group, and then enters a head count of 25.
        Ui.choose(AppUnderTest.fragmentDialog(detail), 0)
        livestock.findViewById<EditText>(R.id.livestock_number_edit_text).setText("25")
        AppUnderTest.press(dialog = livestock)

        val record = Ui.records("grazing")[id]!!
        // Paddocks are stored nested by farm id and then by paddock id, so the farm's map must
        // hold exactly the ticked paddock.
        assertEquals(setOf("-Npaddock1"), ((record["paddocks"] as Map<*, *>)["-NseedFarm0000000001"] as Map<*, *>).keys)
        // Stored numbers come back as Long, hence 0L and 25L. The saved number is the entered 25,
        // not the group's seeded 40.
        assertEquals(mapOf("name" to "Heifers", "type" to "Cattle", "typeIcon" to 0L, "number" to 25L), (record["livestock"] as Map<*, *>)["-Nlive1"])
        assertTrue(Ui.screen(detail).contains("Heifers"))
        detail.finish()
        AppUnderTest.idle()

        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        AppUnderTest.tapRow(list, "River Flat")
        val again = AppUnderTest.launchNext<GrazingDetailActivity>(main)
        AppUnderTest.click(again.window.decorView, R.id.grazingStartButton)
        assertEquals(1L, Ui.records("grazing")[id]!!["status"]) // In progress
        again.finish()
        AppUnderTest.idle()
        // row() looks the row up again before each swipe, because swiping rebinds the list's rows.
        fun row() = AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).any { t -> t.contains("River Flat") } }
        AppUnderTest.swipe(list, row(), ItemTouchHelper.RIGHT)
        // Without a valid subscription the FAB is disabled and a right swipe adds no copy, so the
        // count stays at 1.
        assertFalse(main.findViewById<android.view.View>(R.id.fab).isEnabled) // copying needs a valid subscription
        assertEquals(1, Ui.records("grazing").size)
        // Once a valid subscription is written, a right swipe asks for confirmation and press()
        // accepts it, giving 2 records. A left swipe and confirmation then deletes one, leaving 1.
        AppUnderTest.writeValidSubscription()
        AppUnderTest.idle()
        AppUnderTest.swipe(list, row(), ItemTouchHelper.RIGHT)
        AppUnderTest.press()
        assertEquals(2, Ui.records("grazing").size)
        AppUnderTest.swipe(list, row(), ItemTouchHelper.LEFT)
        AppUnderTest.press()
        assertEquals(1, Ui.records("grazing").size)
    }

    @Test
    fun aUserWithGrazingButNotHarvestRightsStartsAScheduledGrazing() {
        AppUnderTest.writeSubscriberData("users/seedUser0001/permissions", 165) // Admin
        // 1 shl 13 is 8192, a single bit in permissionsMap.
        AppUnderTest.writeSubscriberData("users/seedUser0001/permissionsMap", 1 shl 13) // Grazing only
        AppUnderTest.writeSubscriberData("grazing/-Ng1", mapOf("description" to "", "status" to 0, "scheduledDate" to 0.0, "lastUpdatedDate" to 1.0,
            "paddocks" to mapOf("-NseedFarm0000000001" to mapOf("-Npaddock1" to mapOf("name" to "River Flat")))))
        val main = AppUnderTest.signIn()
        main.navigateToLivestockGrazing()
        AppUnderTest.idle()
        AppUnderTest.tapRow(main.findViewById<RecyclerView>(R.id.sprayLogList), "River Flat")
        val detail = AppUnderTest.launchNext<GrazingDetailActivity>(main)
        // This user must not see the not-assigned notice, and must be able to press Start so the
        // record's status becomes 1.
        assertFalse(Ui.screen(detail).contains("Task not assigned to you"))
        AppUnderTest.click(detail.window.decorView, R.id.grazingStartButton)
        assertEquals(1L, Ui.records("grazing")["-Ng1"]!!["status"]) // In progress
    }
}
