package com.milenia.farmsimple.work

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.work.Ui.SUB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Before
    fun setUp() {
        AppUnderTest.reset()
        Ui.allowMaps()
    }

    @Test
    fun addAJobWithCategoryDueDatePriorityAndAssignee() {
        Ui.seed("farms/-NseedFarm0000000001/paddocks/-Npaddock1", mapOf("name" to "River Flat", "size" to 12.0, "status" to 0))
        val main = AppUnderTest.signIn()
        main.navigateToJobTracker()
        Ui.idle()
        Ui.click(main.window.decorView, R.id.fab)
        val detail = Ui.next<JobDetailActivity>(main)
        val id = Ui.records("jobs").keys.single()

        detail.findViewById<EditText>(R.id.editTextDescription).apply { setText("Fix the north fence") }
            .onEditorAction(EditorInfo.IME_ACTION_DONE)
        Ui.click(detail.window.decorView, R.id.textViewPriority)
        Ui.choose(Ui.latestDialog(), 1)
        Ui.press(Ui.latestDialog())

        Ui.click(detail.window.decorView, R.id.textViewDue)
        Ui.dialogFragment(detail).dialog!!.findViewById<DatePicker>(R.id.due_date_picker).updateDate(2031, 4, 20)
        Ui.press(Ui.dialogFragment(detail).dialog!!)

        Ui.click(detail.window.decorView, R.id.textViewAssigned)
        val assign = Ui.dialogFragment(detail).dialog as android.app.AlertDialog
        assign.listView.adapter.getView(0, null, assign.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        Ui.press(assign)

        Ui.click(detail.window.decorView, R.id.textViewCategory)
        val category = Ui.dialogFragment(detail).dialog!!
        category.findViewById<Spinner>(R.id.jobCategorySpinner).setSelection(2)
        Ui.idle()
        val row = Ui.rows(category.findViewById(R.id.job_category_sectioned_list)).first { Ui.texts(it.itemView).contains("River Flat") }
        row.itemView.findViewById<CheckBox>(R.id.job_category_checkbox).performClick()
        Ui.press(category)

        Ui.click(detail.window.decorView, R.id.jobStartButton)
        Ui.press(Ui.latestDialog())

        val job = Ui.records("jobs")[id]!!
        println(job)
        assertEquals("Fix the north fence", job["description"])
        assertEquals(1L, job["priority"])
        assertEquals(mapOf("seedUser0001" to "Sam Farmer"), job["users"])
        assertEquals(mapOf("-Npaddock1" to "Home Farm : River Flat"), job["categoryLinks"])
        assertEquals(2L, job["category"])
        assertEquals(2L, job["status"])
        assertTrue(Ui.screen(detail).contains("River Flat"))
        detail.finish()
        Ui.idle()
        assertTrue(Ui.screen(main), Ui.screen(main).contains("Fix the north fence"))
    }
}
