/*
 * Drives the soil test list and detail screens under Robolectric against seeded subscriber data:
 * before each test, two records are written, one with status 0 and one with status 3. Each test
 * opens the list through a signed-in main activity. The first test checks three things: the add
 * button starts no screen, a tapped row opens a detail screen showing the seeded fields with notes
 * disabled, and swipe-to-delete refuses the status 3 record but removes the status 0 one. The
 * second test hands both records to a shared Kit check on list listening.
 */
package com.milenia.farmsimple.paddock

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.FARM
import com.milenia.farmsimple.R
import com.milenia.farmsimple.paddock.Kit.NORTH
import com.milenia.farmsimple.paddockActivities.soilTesting.SoilTestDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Soil tests come in from the lab already made; the app shows them and deletes those not locked. */
@RunWith(RobolectricTestRunner::class)
class SoilTestTest {

    /**
     * Builds one soil test record. Only sampleId and status vary, so the two seeded records differ
     * in their row text and in the status the delete check looks at. The one property entry is
     * what the detail screen is expected to show.
     */
    private fun soilTest(sampleId: String, status: Int) = mapOf("sampleId" to sampleId, "farmId" to FARM, "farmName" to "Home Farm",
        "paddockId" to NORTH, "paddockName" to "North", "pointName" to "P1", "source" to 1, "status" to status,
        "sampleDate" to 1717200000.0, "sampleDepthFrom" to 0.0, "sampleDepthTo" to 10.0,
        "properties" to mapOf("-NseedProperty01" to mapOf("name" to "pH (CaCl2)", "unit" to "", "value" to "5.4")))

    @Before
    fun setUp() {
        // Reset comes first so that each test starts from empty data before paddocks and soil
        // tests are written.
        AppUnderTest.reset()
        Kit.seedPaddocks()
        // Status 0 marks the record this test expects to delete. Status 3 on the next line marks
        // the one whose delete is refused as locked.
        AppUnderTest.writeSubscriberData("soilTests/-NseedSoilTest001", soilTest("ST-1001", 0))
        AppUnderTest.writeSubscriberData("soilTests/-NseedSoilTest002", soilTest("ST-1002", 3))
    }

    @Test
    fun soilTestsAreListedShownAndDeletedUnlessLocked() {
        val main = AppUnderTest.signIn()
        main.navigateToSoilTestRecords()
        Kit.settle()
        val list = main.findViewById<RecyclerView>(R.id.jobList)
        // Waits until the ST-1002 row appears before any row is tapped or swiped.
        AppUnderTest.waitFor("the soil tests") { AppUnderTest.rowTexts(list).any { it.contains("ST-1002") } }
        // Nothing in the app makes a soil test, so the list's add button opens nothing
        main.findViewById<View>(R.id.fab).performClick()
        AppUnderTest.idle()
        // Null means the click started no activity.
        assertNull(shadowOf(main).nextStartedActivity)

        AppUnderTest.tapRow(list, "ST-1001")
        // Robolectric does not launch a started activity on its own, so the intent from the row
        // tap is taken from main and launched here.
        val detail = AppUnderTest.launch<SoilTestDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        val shown = AppUnderTest.screenText(detail).joinToString("|")
        // The joined screen text is the assertion message, so a failure shows everything the
        // detail screen displayed.
        assertTrue(shown, listOf("ST-1001", "P1", "FarmLab", "pH (CaCl2)", "5.4").all { shown.contains(it) })
        assertFalse(detail.findViewById<EditText>(R.id.editTextNotes).isEnabled)
        detail.finish()

        AppUnderTest.swipe(list, "ST-1002")
        assertTrue(AppUnderTest.dialogText().contains("Cannot delete a soil test which has been locked"))
        // Dismissing with the negative button must leave the locked record in the data.
        AppUnderTest.press(android.app.AlertDialog.BUTTON_NEGATIVE)
        assertNotNull(AppUnderTest.record("soilTests/-NseedSoilTest002"))
        AppUnderTest.swipe(list, "ST-1001")
        AppUnderTest.press()
        // The unlocked record's data path is gone after the confirming press.
        assertNull(AppUnderTest.record("soilTests/-NseedSoilTest001"))
    }

    @Test
    fun theListStopsListeningWhileASoilTestIsOpenAndCatchesUpOnReturn() {
        val main = AppUnderTest.signIn()
        main.navigateToSoilTestRecords()
        Kit.settle()
        val list = main.findViewById<RecyclerView>(R.id.jobList)
        AppUnderTest.waitFor("the soil tests") { AppUnderTest.rowTexts(list).any { it.contains("ST-1002") } }
        Kit.checkListStopsListeningWhileOpen(main, list, "soilTests", "ST-1001", "-NseedSoilTest002", "ST-1002")
    }
}
