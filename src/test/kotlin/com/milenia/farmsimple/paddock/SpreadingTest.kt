package com.milenia.farmsimple.paddock

import android.app.AlertDialog
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailActivity
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingFertiliserFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingFertiliserUsageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpreadingTest {

    @Before
    fun setUp() {
        AppUnderTest.reset()
        Kit.seedPaddocks()
        Kit.seed("fertilisers/-NseedFertiliser1", mapOf("name" to "Urea", "form" to 0, "inventory" to 10.0,
            "inventoryUnits" to 10, "currentInventoryUnits" to 10, "archived" to false))
    }

    @Test
    fun recordASpreadingWithFertiliserFromStartToFinish() {
        val main = Kit.openList { it.navigateToSpreadingRecords() }
        val detail = Kit.fab<SpreadingDetailActivity>(main)
        val path = "fertilising/${detail.record!!.id}"
        Kit.type(detail, R.id.editTextDescription, "Top dressing")
        Kit.click(detail, R.id.addFarm)
        Kit.pickPaddock("North")

        // The fertiliser and its rate
        Kit.click(detail, R.id.addFertiliser)
        val input = Kit.shown<SpreadingFertiliserFragment>(detail)
        Kit.press(AlertDialog.BUTTON_NEGATIVE)
        Kit.press(dialog = input)
        assertTrue(AppUnderTest.dialogText().contains("The fertiliser was not specified"))
        Kit.press()
        input.findViewById<android.view.View>(R.id.fertiliser_name_text_view).performClick()
        Kit.idle()
        Kit.pick("Urea")
        Kit.type(input.findViewById<EditText>(R.id.application_rate_edit_text), "100")
        Kit.press(dialog = input)
        val saved = Kit.record("$path/inputs")!!.values.single() as Map<*, *>
        assertEquals("Urea", saved["name"])
        assertEquals(100.0, Kit.num(saved["rate"]), 0.0)

        // Start records the conditions; finish records what was used
        Kit.click(detail, R.id.harvestStartButton)
        val conditions = Kit.shown<ActivityConditionsFragment>(detail)
        Kit.type(conditions.findViewById(R.id.air_temp_edit_text), "18")
        Kit.type(conditions.findViewById(R.id.wind_speed_edit_text), "9")
        Kit.type(conditions.findViewById(R.id.relative_humidity_edit_text), "60")
        Kit.press(dialog = conditions)
        assertEquals(18.0, Kit.num((Kit.record("$path/conditions")!!.values.single() as Map<*, *>)["temperature"]), 0.0)
        assertEquals(1L, Kit.record(path)!!["status"])
        Kit.click(detail, R.id.harvestFinishButton)
        Kit.press()
        Kit.press(dialog = Kit.shown<SpreadingFertiliserUsageFragment>(detail))
        assertEquals(2L, Kit.record(path)!!["status"])

        // Restarting a finished record is behind the subscription check
        Kit.settle()
        val restart = detail.findViewById<android.view.View>(R.id.harvest_restart_button)
        assertFalse(restart.isEnabled)
        AppUnderTest.writeValidSubscription()
        Kit.settle()
        assertTrue(restart.isEnabled)
        restart.performClick()
        Kit.press()
        assertEquals(1L, Kit.record(path)!!["status"])

        detail.finish()
        val list = main.findViewById<RecyclerView>(R.id.sprayLogList)
        Kit.tapRow(list, "Top dressing")
        val again = AppUnderTest.launch<SpreadingDetailActivity>(AppUnderTest.nextStarted(main))
        Kit.settle()
        Kit.type(again, R.id.editTextDescription, "Top dressing, urea")
        assertEquals("Top dressing, urea", Kit.record(path)!!["description"])
        again.finish()
        Kit.swipe(list, "Top dressing, urea")
        Kit.press()
        assertNull(Kit.record(path))
    }
}
