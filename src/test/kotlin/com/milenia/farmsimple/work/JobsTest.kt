/*
 * Covers the job tracker: adding and editing a job in JobDetailActivity; sorting, filtering,
 * searching, copying and deleting in the job list; photos and files on a job; and markers on the
 * job map. setUp seeds River Flat on the seed farm, and job builds a full job record so seeded
 * jobs match saved ones. Tests reach screens through openJobs and openJob, act through dialogs
 * found by AppUnderTest, and assert on the stored job records. The map tests seed a paddock
 * outline and check where a new marker is placed.
 */
package com.milenia.farmsimple.work

import android.view.View
import android.widget.CheckBox
import android.widget.DatePicker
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
import com.milenia.farmsimple.home.FarmActivityActivity
import com.milenia.farmsimple.jobs.jobs.ImageActivity
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.jobs.jobs.MapItemDetailFragment
import com.milenia.farmsimple.models.assets.ActivityMapItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Before
    fun setUp() {
        AppUnderTest.reset()
        AppUnderTest.writeSubscriberData("farms/-NseedFarm0000000001/paddocks/-Npaddock1", mapOf("name" to "River Flat", "size" to 12.0, "status" to 0))
    }

    /**
     * Builds a job record with status 0, category 0 and no links unless given. Every date is 0.0
     * except lastUpdatedDate, which is the current time in seconds.
     */
    private fun job(description: String, priority: Int, category: Int = 0, links: Map<String, String>? = null) = mapOf(
        "creatorId" to "seedUser0001", "creatorName" to "Sam Farmer", "description" to description, "notes" to "",
        "category" to category, "categoryLinks" to links, "status" to 0, "priority" to priority, "dueDate" to 0.0,
        "startedDate" to 0.0, "completedDate" to 0.0, "lastUpdatedDate" to System.currentTimeMillis() / 1000.0)

    /**
     * Signs in, opens the job tracker and idles, so the list is loaded before the activity is
     * returned.
     */
    private fun openJobs(): MainActivity = AppUnderTest.signIn().also { it.navigateToJobTracker(); AppUnderTest.idle() }

    /**
     * Taps the row showing the description and returns the detail activity that the tap started.
     */
    private fun openJob(main: MainActivity, description: String): JobDetailActivity {
        AppUnderTest.tapRow(main.findViewById(R.id.jobList), description)
        return AppUnderTest.launchNext(main)
    }

    @Test
    fun addAJobWithCategoryDueDatePriorityAndAssignee() {
        val main = openJobs()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val detail = AppUnderTest.launchNext<JobDetailActivity>(main)
        // The FAB creates the job record immediately, so exactly one key exists before any field
        // is filled.
        val id = Ui.records("jobs").keys.single()

        Ui.typeAndDone(detail, R.id.editTextDescription, "Fix the north fence")
        AppUnderTest.click(detail.window.decorView, R.id.textViewPriority)
        // Choice 1 in the priority list is stored as priority 2, which is checked as High below.
        Ui.choose(AppUnderTest.latestDialog(), 1)
        AppUnderTest.press()

        AppUnderTest.click(detail.window.decorView, R.id.textViewDue)
        // DatePicker months start at 0, so updateDate(2031, 4, 20) sets 20 May 2031.
        AppUnderTest.fragmentDialog(detail).findViewById<DatePicker>(R.id.due_date_picker).updateDate(2031, 4, 20)
        AppUnderTest.press(dialog = AppUnderTest.fragmentDialog(detail))

        AppUnderTest.click(detail.window.decorView, R.id.textViewAssigned)
        val assign = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog
        // getView(0, ...) builds row 0 to reach its checkbox. That row is the signed-in user, who
        // is stored in users with their name.
        assign.listView.adapter.getView(0, null, assign.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = assign)

        AppUnderTest.click(detail.window.decorView, R.id.textViewCategory)
        val category = AppUnderTest.fragmentDialog(detail)
        // Spinner position 2 is stored as category 2. It lists paddocks, and ticking River Flat
        // stores the link text "Home Farm : River Flat" under the paddock's key.
        category.findViewById<Spinner>(R.id.jobCategorySpinner).setSelection(2)
        AppUnderTest.idle()
        val row = AppUnderTest.rows(category.findViewById(R.id.job_category_sectioned_list)).first { AppUnderTest.texts(it.itemView).contains("River Flat") }
        row.itemView.findViewById<CheckBox>(R.id.job_category_checkbox).performClick()
        AppUnderTest.press(dialog = category)

        AppUnderTest.click(detail.window.decorView, R.id.textViewCategory) // now shows the category's details
        val details = AppUnderTest.fragmentDialog(detail)
        assertTrue(AppUnderTest.rows(details.findViewById(R.id.job_link_list)).any { AppUnderTest.texts(it.itemView).contains("River Flat") })
        // The negative button closes the category details without changing the links.
        AppUnderTest.press(android.content.DialogInterface.BUTTON_NEGATIVE, details)

        // Start asks for confirmation, and press() accepts it, moving the job to status 2.
        AppUnderTest.click(detail.window.decorView, R.id.jobStartButton)
        AppUnderTest.press()

        val job = Ui.records("jobs")[id]!!
        assertEquals("Fix the north fence", job["description"])
        assertEquals(2L, job["priority"]) // High
        assertEquals(mapOf("seedUser0001" to "Sam Farmer"), job["users"])
        assertEquals(mapOf("-Npaddock1" to "Home Farm : River Flat"), job["categoryLinks"])
        assertEquals(2L, job["category"])
        assertEquals(2L, job["status"]) // In progress
        assertTrue(Ui.screen(detail).contains("Home Farm : River Flat"))
        detail.finish()
        AppUnderTest.idle()
        // The screen text is passed as the assertion message, so a failure shows what was listed.
        assertTrue(Ui.screen(main), Ui.screen(main).contains("Fix the north fence"))
    }

    @Test
    fun aJobStartedTodayIsListedInFarmActivity() {
        val main = openJobs()
        AppUnderTest.click(main.window.decorView, R.id.fab)
        val detail = AppUnderTest.launchNext<JobDetailActivity>(main)
        Ui.typeAndDone(detail, R.id.editTextDescription, "Fix the north fence")
        AppUnderTest.click(detail.window.decorView, R.id.jobStartButton)
        AppUnderTest.press()
        detail.finish()
        // Returning to the home fragment makes the farm activity button reachable from main.
        main.showHomeFragment()
        AppUnderTest.idle()
        AppUnderTest.click(main, R.id.farm_activity_button)
        val farm = AppUnderTest.launchNext<FarmActivityActivity>(main)
        // The farm activity list loads asynchronously, so the test waits until its view is visible
        // before reading rows.
        AppUnderTest.waitFor("the farm activity list") { AppUnderTest.find<View>(farm, R.id.farm_activity_view).visibility == View.VISIBLE }
        assertTrue(AppUnderTest.rowTexts(farm, R.id.farm_activities_list).any { it.contains("Fix the north fence") })
    }

    @Test
    fun theJobListSortsSearchesCopiesAndDeletes() {
        // Job 1 has priority 1 and a paddock link in category 2. Job 2 has priority 3 and no
        // category.
        AppUnderTest.writeSubscriberData("jobs/-Njob1", job("Fix the north fence", 1, 2, mapOf("-Npaddock1" to "Home Farm : River Flat")))
        AppUnderTest.writeSubscriberData("jobs/-Njob2", job("Service the pump", 3))
        val main = openJobs()
        val list = main.findViewById<RecyclerView>(R.id.jobList)
        main.findViewById<TabLayout>(R.id.jobsTabLayout).getTabAt(3)!!.select() // Priority
        AppUnderTest.idle()
        val shown = AppUnderTest.rows(list).flatMap { AppUnderTest.texts(it.itemView) }
        // Under the priority tab, the priority 3 job is listed before the priority 1 job. The row
        // texts are passed as the message on failure.
        assertTrue(shown.toString(), shown.indexOf("Service the pump") < shown.indexOf("Fix the north fence"))

        Ui.frames()
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.feature_search).actionView as SearchView
        search.isIconified = false
        val filters = main.findViewById<RecyclerView>(R.id.searchFilterList)
        // Filter row 2 leaves only paddock jobs, so just the linked fence job remains. Row 0 below
        // brings back every category.
        AppUnderTest.rows(filters)[2].itemView.performClick() // paddock jobs only
        AppUnderTest.idle()
        fun found() = AppUnderTest.rows(list).flatMap { AppUnderTest.texts(it.itemView) }
        assertTrue(found().contains("Fix the north fence") && !found().contains("Service the pump"))
        AppUnderTest.rows(filters)[0].itemView.performClick() // back to every category
        // The query "pump" matches only "Service the pump".
        search.setQuery("pump", false)
        AppUnderTest.idle()
        assertTrue(found().contains("Service the pump") && !found().contains("Fix the north fence"))
        // Clearing the query and collapsing the search view shows every row again before the
        // swipes.
        search.setQuery("", false)
        search.isIconified = true
        AppUnderTest.idle()

        val pumpRow = AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).contains("Service the pump") }
        // A right swipe, confirmed, copies the job, giving two records with the same description.
        AppUnderTest.swipe(list, pumpRow, ItemTouchHelper.RIGHT)
        AppUnderTest.press()
        assertEquals(2, Ui.records("jobs").values.count { it["description"] == "Service the pump" })
        // A left swipe, confirmed, deletes the fence job, so only the original pump job and its
        // copy remain.
        AppUnderTest.swipe(list, AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).contains("Fix the north fence") }, ItemTouchHelper.LEFT)
        AppUnderTest.press()
        assertEquals(listOf("Service the pump", "Service the pump"), Ui.records("jobs").values.map { it["description"] })
    }

    @Test
    fun aStartedJobKeepsAtLeastOneAssignee() {
        // The job is seeded as started (status 2) with a single assignee.
        AppUnderTest.writeSubscriberData("jobs/-Njob1", job("Fix the north fence", 1) + mapOf("status" to 2, "users" to mapOf("seedUser0001" to "Sam Farmer")))
        val detail = openJob(openJobs(), "Fix the north fence")
        AppUnderTest.click(detail.window.decorView, R.id.textViewAssigned)
        val assign = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog
        // Unticking the only assignee of a started job must raise the error and leave users
        // unchanged.
        assign.listView.adapter.getView(0, null, assign.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = assign)
        assertEquals("Error | At least one user must be assigned to this job as it has been started | OK", AppUnderTest.dialogText())
        assertEquals(mapOf("seedUser0001" to "Sam Farmer"), Ui.records("jobs")["-Njob1"]!!["users"])
    }

    @Test
    fun aFileIsUploadedToAJobAndItsPhotoIsShownChangedAndDeleted() {
        AppUnderTest.writeSubscriberData("jobs/-Njob1", job("Fix the north fence", 1))
        // A photo record is written under the job's key, so the detail screen has a thumbnail to
        // open.
        AppUnderTest.writeSubscriberData("photos/-Njob1", mapOf("data" to PNG, "url" to "", "path" to ""))
        Ui.grantCameraAndStorage()
        val main = openJobs()
        val detail = openJob(main, "Fix the north fence")
        AppUnderTest.click(detail.window.decorView, R.id.job_thumbnail_image_view)
        // Tapping the thumbnail opens ImageActivity, whose action bar title must be "Photo".
        assertEquals("Photo", AppUnderTest.launchNext<ImageActivity>(detail).supportActionBar!!.title)
        AppUnderTest.click(detail.window.decorView, R.id.job_add_change_photo_button)
        Ui.pickImage(detail)
        val photo = Ui.records("photos")["-Njob1"]!!["data"] as String
        // A picked image replaces the seeded data, so the stored data must be non-empty and differ
        // from PNG.
        assertTrue(photo.isNotEmpty() && photo != PNG)
        AppUnderTest.click(detail.window.decorView, R.id.job_delete_photo_button)
        AppUnderTest.press()
        assertTrue(Ui.records("photos").isEmpty())

        // Writes a file into the app's external files directory so it can be listed and picked as
        // entry 0 after choosing File.
        java.io.File(detail.getExternalFilesDir(null), "Fence quote.pdf").writeText("%PDF-1.4 quote")
        AppUnderTest.click(detail.window.decorView, R.id.addFile)
        AppUnderTest.press() // Choose File
        Ui.choose(AppUnderTest.fragmentDialog(detail), 0)
        // The upload finishes asynchronously, so the test waits for the files entry before reading
        // the single file's name.
        AppUnderTest.waitFor("the upload's file entry") { Ui.records("jobs")["-Njob1"]!!["files"] != null }
        val file = (Ui.records("jobs")["-Njob1"]!!["files"] as Map<*, *>).values.single() as Map<*, *>
        assertEquals("Fence quote.pdf", file["fileName"])
        detail.finish()
        val again = openJob(main, "Fix the north fence")
        val files = again.findViewById<RecyclerView>(R.id.files_list)
        // A left swipe on the file row, confirmed, removes the entry. The removal is asynchronous,
        // so the test waits until files is gone.
        AppUnderTest.swipe(files, AppUnderTest.rows(files).single { AppUnderTest.texts(it.itemView).contains("Fence quote.pdf") }, ItemTouchHelper.LEFT)
        AppUnderTest.press()
        AppUnderTest.waitFor("the file entry to go") { Ui.records("jobs")["-Njob1"]!!["files"] == null }
    }

    @Test
    fun aMarkerAddedOnTheJobMapIsEdited() {
        AppUnderTest.writeSubscriberData("jobs/-Njob1", job("Fix the north fence", 1, 2, mapOf("-Npaddock1" to "Home Farm : River Flat")))
        // The paddock outline is a triangle with corners at (-27.0, 151.0), (-27.1, 151.0) and
        // (-27.1, 151.1).
        AppUnderTest.writeSubscriberData("paddockMaps/-Npaddock1", listOf(mapOf("index" to 0, "lat" to -27.0, "lng" to 151.0),
            mapOf("index" to 1, "lat" to -27.1, "lng" to 151.0), mapOf("index" to 2, "lat" to -27.1, "lng" to 151.1)))
        val main = openJobs()
        val detail = openJob(main, "Fix the north fence")
        AppUnderTest.click(detail.window.decorView, R.id.job_map_text_view)
        val mapDialog = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog
        AppUnderTest.press(android.content.DialogInterface.BUTTON_NEGATIVE, mapDialog) // OPTIONS
        val options = AppUnderTest.fragmentDialog(detail)
        // Editing is switched on in the map options before the add-marker FAB is clicked.
        options.findViewById<SwitchCompat>(R.id.map_options_editing).performClick()
        AppUnderTest.press(dialog = options)
        AppUnderTest.click(mapDialog.window!!.decorView, R.id.add_map_marker_fab)
        val (markerId, data) = (Ui.records("jobs")["-Njob1"]!!["mapItems"] as Map<*, *>).entries.single()
        @Suppress("UNCHECKED_CAST")
        val item = ActivityMapItem(markerId as String, HashMap(data as Map<String, Any?>))
        // The corners span latitude -27.1 to -27.0 and longitude 151.0 to 151.1, so the new marker
        // must fall inside both ranges.
        assertTrue(item.lat in -27.1..-27.0 && item.lng in 151.0..151.1) // the paddock's centre

        // A marker tap opens its details; the map itself needs Play services
        MapItemDetailFragment.newInstance(jobUrl(), item).show(detail.supportFragmentManager, "dialog")
        AppUnderTest.idle()
        val details = AppUnderTest.fragmentDialog(detail)
        AppUnderTest.click(details.window!!.decorView, R.id.marker_status_text_view)
        // Status choice 2 is stored as 2L, and the notes are saved when the details dialog is
        // confirmed.
        Ui.choose(AppUnderTest.latestDialog(), 2)
        AppUnderTest.press()
        Ui.typeAndDone(details, R.id.editTextNotes, "Broken strainer post")
        AppUnderTest.press(dialog = details)
        val saved = (Ui.records("jobs")["-Njob1"]!!["mapItems"] as Map<*, *>)[markerId] as Map<*, *>
        assertEquals("Broken strainer post", saved["notes"])
        assertEquals(2L, saved["status"])
        // The job's detail screen must summarise the map items as "1 Marker".
        assertTrue(Ui.screen(detail).contains("1 Marker"))
    }

    @Test
    fun aMarkerAddedOnAJobMapOpenedAgainGoesToThePaddockAsItIsNow() {
        // paddock(lat) builds a triangle whose corners sit at lat and lat - 0.1, between
        // longitudes 151.0 and 151.1.
        fun paddock(lat: Double) = listOf(mapOf("index" to 0, "lat" to lat, "lng" to 151.0),
            mapOf("index" to 1, "lat" to lat - 0.1, "lng" to 151.0), mapOf("index" to 2, "lat" to lat - 0.1, "lng" to 151.1))
        AppUnderTest.writeSubscriberData("jobs/-Njob1", job("Fix the north fence", 1, 2, mapOf("-Npaddock1" to "Home Farm : River Flat")))
        AppUnderTest.writeSubscriberData("paddockMaps/-Npaddock1", paddock(-27.0))
        val main = openJobs()
        AppUnderTest.tapRow(main.findViewById(R.id.jobList), "Fix the north fence")
        val screen = Robolectric.buildActivity(JobDetailActivity::class.java, AppUnderTest.nextStarted(main)).setup()
        val detail = screen.get()
        AppUnderTest.click(detail.window.decorView, R.id.job_map_text_view)
        val mapDialog = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog

        // The user leaves the job with its map open, the paddock is mapped again further north
        // meanwhile, and the user comes back to the map
        screen.pause().stop()
        // The new outline spans latitude -26.1 to -26.0, so a marker still placed at the old -27.x
        // outline would fail the check below.
        AppUnderTest.writeSubscriberData("paddockMaps/-Npaddock1", paddock(-26.0))
        screen.restart().resume()
        AppUnderTest.idle()

        AppUnderTest.press(android.content.DialogInterface.BUTTON_NEGATIVE, mapDialog) // OPTIONS
        val options = AppUnderTest.fragmentDialog(detail)
        options.findViewById<SwitchCompat>(R.id.map_options_editing).performClick()
        AppUnderTest.press(dialog = options)
        AppUnderTest.click(mapDialog.window!!.decorView, R.id.add_map_marker_fab)
        val (markerId, data) = (Ui.records("jobs")["-Njob1"]!!["mapItems"] as Map<*, *>).entries.single()
        @Suppress("UNCHECKED_CAST")
        val item = ActivityMapItem(markerId as String, HashMap(data as Map<String, Any?>))
        assertTrue("${item.lat}", item.lat in -26.1..-26.0) // the paddock's centre now
    }

    /**
     * Seeded photo data. The test only checks that picking an image replaces it.
     */
    private val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    /**
     * Builds the string form of the database reference for job -Njob1 under the subscriber's path.
     */
    private fun jobUrl() = com.google.firebase.database.FirebaseDatabase.getInstance().getReference("${AppUnderTest.SUBSCRIBER_PATH}/jobs/-Njob1").toString()

    @Test
    fun aCopiedJobKeepsItsCategoryLinks() {
        AppUnderTest.writeSubscriberData("jobs/-Njob1", job("Fix the north fence", 1, 2, mapOf("-Npaddock1" to "Home Farm : River Flat")))
        val list = openJobs().findViewById<RecyclerView>(R.id.jobList)
        AppUnderTest.swipe(list, AppUnderTest.rows(list).first { AppUnderTest.texts(it.itemView).contains("Fix the north fence") }, ItemTouchHelper.RIGHT)
        AppUnderTest.press()
        // The copy is the only record whose key is not -Njob1, and its categoryLinks must equal
        // the original's.
        val copy = Ui.records("jobs").filterKeys { it != "-Njob1" }.values.single()
        assertEquals(mapOf("-Npaddock1" to "Home Farm : River Flat"), copy["categoryLinks"])
    }
}
