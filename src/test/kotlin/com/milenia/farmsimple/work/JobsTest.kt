package com.milenia.farmsimple.work

import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.jobs.jobs.ImageActivity
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.jobs.jobs.MapItemDetailFragment
import com.milenia.farmsimple.models.assets.ActivityMapItem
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
        Ui.reset()
        Ui.seed("farms/-NseedFarm0000000001/paddocks/-Npaddock1", mapOf("name" to "River Flat", "size" to 12.0, "status" to 0))
    }

    private fun job(description: String, priority: Int, category: Int = 0, links: Map<String, String>? = null) = mapOf(
        "creatorId" to "seedUser0001", "creatorName" to "Sam Farmer", "description" to description, "notes" to "",
        "category" to category, "categoryLinks" to links, "status" to 0, "priority" to priority, "dueDate" to 0.0,
        "startedDate" to 0.0, "completedDate" to 0.0, "lastUpdatedDate" to System.currentTimeMillis() / 1000.0)

    private fun openJobs(): MainActivity = AppUnderTest.signIn().also { it.navigateToJobTracker(); Ui.idle() }

    private fun openJob(main: MainActivity, description: String): JobDetailActivity {
        Ui.tapRow(main.findViewById(R.id.jobList), description)
        return Ui.next(main)
    }

    @Test
    fun addAJobWithCategoryDueDatePriorityAndAssignee() {
        val main = openJobs()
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

        Ui.click(detail.window.decorView, R.id.textViewCategory) // now shows the category's details
        val details = Ui.dialogFragment(detail).dialog!!
        assertTrue(Ui.rows(details.findViewById(R.id.job_link_list)).any { Ui.texts(it.itemView).contains("River Flat") })
        Ui.press(details, android.content.DialogInterface.BUTTON_NEGATIVE)

        Ui.click(detail.window.decorView, R.id.jobStartButton)
        Ui.press(Ui.latestDialog())

        val job = Ui.records("jobs")[id]!!
        assertEquals("Fix the north fence", job["description"])
        assertEquals(2L, job["priority"]) // High
        assertEquals(mapOf("seedUser0001" to "Sam Farmer"), job["users"])
        assertEquals(mapOf("-Npaddock1" to "Home Farm : River Flat"), job["categoryLinks"])
        assertEquals(2L, job["category"])
        assertEquals(2L, job["status"]) // In progress
        assertTrue(Ui.screen(detail).contains("Home Farm : River Flat"))
        detail.finish()
        Ui.idle()
        assertTrue(Ui.screen(main), Ui.screen(main).contains("Fix the north fence"))
    }

    @Test
    fun theJobListSortsSearchesCopiesAndDeletes() {
        Ui.seed("jobs/-Njob1", job("Fix the north fence", 1, 2, mapOf("-Npaddock1" to "Home Farm : River Flat")))
        Ui.seed("jobs/-Njob2", job("Service the pump", 3))
        val main = openJobs()
        val list = main.findViewById<RecyclerView>(R.id.jobList)
        main.findViewById<TabLayout>(R.id.jobsTabLayout).getTabAt(3)!!.select() // Priority
        Ui.idle()
        val shown = Ui.rows(list).flatMap { Ui.texts(it.itemView) }
        assertTrue(shown.toString(), shown.indexOf("Service the pump") < shown.indexOf("Fix the north fence"))

        Ui.frames()
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.feature_search).actionView as SearchView
        search.isIconified = false
        val filters = main.findViewById<RecyclerView>(R.id.searchFilterList)
        Ui.rows(filters)[2].itemView.performClick() // paddock jobs only
        Ui.idle()
        fun found() = Ui.rows(list).flatMap { Ui.texts(it.itemView) }
        assertTrue(found().contains("Fix the north fence") && !found().contains("Service the pump"))
        Ui.rows(filters)[0].itemView.performClick() // back to every category
        search.setQuery("pump", false)
        Ui.idle()
        assertTrue(found().contains("Service the pump") && !found().contains("Fix the north fence"))
        search.setQuery("", false)
        search.isIconified = true
        Ui.idle()

        val pumpRow = Ui.rows(list).first { Ui.texts(it.itemView).contains("Service the pump") }
        Ui.swipe(list, pumpRow, ItemTouchHelper.RIGHT)
        Ui.press(Ui.latestDialog())
        assertEquals(2, Ui.records("jobs").values.count { it["description"] == "Service the pump" })
        Ui.swipe(list, Ui.rows(list).first { Ui.texts(it.itemView).contains("Fix the north fence") }, ItemTouchHelper.LEFT)
        Ui.press(Ui.latestDialog())
        assertEquals(listOf("Service the pump", "Service the pump"), Ui.records("jobs").values.map { it["description"] })
    }

    @Test
    fun aStartedJobKeepsAtLeastOneAssignee() {
        Ui.seed("jobs/-Njob1", job("Fix the north fence", 1) + mapOf("status" to 2, "users" to mapOf("seedUser0001" to "Sam Farmer")))
        val detail = openJob(openJobs(), "Fix the north fence")
        Ui.click(detail.window.decorView, R.id.textViewAssigned)
        val assign = Ui.dialogFragment(detail).dialog as android.app.AlertDialog
        assign.listView.adapter.getView(0, null, assign.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        Ui.press(assign)
        assertEquals("Error | At least one user must be assigned to this job as it has been started | OK", AppUnderTest.dialogText())
        assertEquals(mapOf("seedUser0001" to "Sam Farmer"), Ui.records("jobs")["-Njob1"]!!["users"])
    }

    @Test
    fun aFileIsUploadedToAJobAndItsPhotoIsShownChangedAndDeleted() {
        Ui.seed("jobs/-Njob1", job("Fix the north fence", 1))
        Ui.seed("photos/-Njob1", mapOf("data" to PNG, "url" to "", "path" to ""))
        Ui.grantCameraAndStorage()
        val main = openJobs()
        val detail = openJob(main, "Fix the north fence")
        Ui.click(detail.window.decorView, R.id.job_thumbnail_image_view)
        assertEquals("Photo", Ui.next<ImageActivity>(detail).supportActionBar!!.title)
        Ui.click(detail.window.decorView, R.id.job_add_change_photo_button)
        Ui.pickImage(detail)
        val photo = Ui.records("photos")["-Njob1"]!!["data"] as String
        assertTrue(photo.isNotEmpty() && photo != PNG)
        Ui.click(detail.window.decorView, R.id.job_delete_photo_button)
        Ui.press(Ui.latestDialog())
        assertTrue(Ui.records("photos").isEmpty())

        java.io.File(detail.getExternalFilesDir(null), "Fence quote.pdf").writeText("%PDF-1.4 quote")
        Ui.click(detail.window.decorView, R.id.addFile)
        Ui.press(Ui.latestDialog()) // Choose File
        Ui.choose(Ui.dialogFragment(detail).dialog!!, 0)
        AppUnderTest.waitFor("the upload's file entry") { Ui.records("jobs")["-Njob1"]!!["files"] != null }
        val file = (Ui.records("jobs")["-Njob1"]!!["files"] as Map<*, *>).values.single() as Map<*, *>
        assertEquals("Fence quote.pdf", file["fileName"])
        detail.finish()
        val again = openJob(main, "Fix the north fence")
        val files = again.findViewById<RecyclerView>(R.id.files_list)
        Ui.swipe(files, Ui.rows(files).single { Ui.texts(it.itemView).contains("Fence quote.pdf") }, ItemTouchHelper.LEFT)
        Ui.press(Ui.latestDialog())
        AppUnderTest.waitFor("the file entry to go") { Ui.records("jobs")["-Njob1"]!!["files"] == null }
    }

    @Test
    fun aMarkerAddedOnTheJobMapIsEdited() {
        Ui.seed("jobs/-Njob1", job("Fix the north fence", 1, 2, mapOf("-Npaddock1" to "Home Farm : River Flat")))
        Ui.seed("paddockMaps/-Npaddock1", listOf(mapOf("index" to 0, "lat" to -27.0, "lng" to 151.0),
            mapOf("index" to 1, "lat" to -27.1, "lng" to 151.0), mapOf("index" to 2, "lat" to -27.1, "lng" to 151.1)))
        val main = openJobs()
        val detail = openJob(main, "Fix the north fence")
        Ui.click(detail.window.decorView, R.id.job_map_text_view)
        val mapDialog = Ui.dialogFragment(detail).dialog as android.app.AlertDialog
        Ui.press(mapDialog, android.content.DialogInterface.BUTTON_NEGATIVE) // OPTIONS
        val options = Ui.dialogFragment(detail).dialog!!
        options.findViewById<SwitchCompat>(R.id.map_options_editing).performClick()
        Ui.press(options)
        Ui.click(mapDialog.window!!.decorView, R.id.add_map_marker_fab)
        val (markerId, data) = (Ui.records("jobs")["-Njob1"]!!["mapItems"] as Map<*, *>).entries.single()
        @Suppress("UNCHECKED_CAST")
        val item = ActivityMapItem(markerId as String, HashMap(data as Map<String, Any?>))
        assertTrue(item.lat in -27.1..-27.0 && item.lng in 151.0..151.1) // the paddock's centre

        // A marker tap opens its details; the map itself needs Play services
        MapItemDetailFragment.newInstance(jobUrl(), item).show(detail.supportFragmentManager, "dialog")
        Ui.idle()
        val details = Ui.dialogFragment(detail).dialog!!
        Ui.click(details.window!!.decorView, R.id.marker_status_text_view)
        Ui.choose(Ui.latestDialog(), 2)
        Ui.press(Ui.latestDialog())
        details.findViewById<EditText>(R.id.editTextNotes).apply { setText("Broken strainer post") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Ui.press(details)
        val saved = (Ui.records("jobs")["-Njob1"]!!["mapItems"] as Map<*, *>)[markerId] as Map<*, *>
        assertEquals("Broken strainer post", saved["notes"])
        assertEquals(2L, saved["status"])
        assertTrue(Ui.screen(detail).contains("1 Marker"))
    }

    private val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    private fun jobUrl() = com.google.firebase.database.FirebaseDatabase.getInstance().getReference("${Ui.SUB}/jobs/-Njob1").toString()
}
