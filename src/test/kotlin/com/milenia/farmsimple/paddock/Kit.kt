package com.milenia.farmsimple.paddock

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.FARM
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** Seeds and screen moves shared by the paddock activity tests. */
object Kit {
    const val NORTH = "-NseedPaddock0001"

    /** Two paddocks on the seeded farm, as the farm screens store them. */
    fun seedPaddocks() = AppUnderTest.writeSubscriberData("farms/$FARM/paddocks", mapOf(
        NORTH to mapOf("name" to "North", "size" to 12.5, "units" to 0, "status" to 0, "year" to 2024),
        "-NseedPaddock0002" to mapOf("name" to "South", "size" to 7.5, "units" to 0, "status" to 0, "year" to 2024)))

    /** A stored number as the app reads it back (the database keeps whole numbers as Long). */
    fun num(value: Any?) = (value as Number).toDouble()

    fun settle() = repeat(10) { AppUnderTest.idle(); Thread.sleep(10) }

    /** Signs in and opens a list from MainActivity; waits until the list offers its FAB. */
    fun openList(show: (MainActivity) -> Unit): MainActivity {
        val main = AppUnderTest.signIn()
        show(main)
        AppUnderTest.waitFor("the list to load") { main.findViewById<View>(R.id.fab).visibility == View.VISIBLE }
        return main
    }

    fun <T : Activity> fab(main: MainActivity): T {
        main.findViewById<View>(R.id.fab).performClick()
        return AppUnderTest.launch<T>(AppUnderTest.nextStarted(main)).also { settle() }
    }

    fun dialog(): AlertDialog = AppUnderTest.latestDialog() as AlertDialog

    /** The dialog of the [T] dialog fragment [activity] shows. */
    inline fun <reified T : DialogFragment> shown(activity: FragmentActivity): AlertDialog =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().last().dialog as AlertDialog

    /** Picks an item of the list dialog on top. */
    fun pick(text: String) {
        val list = dialog().listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().contains(text) || itemText(list, it).contains(text) }
        AppUnderTest.tapItem(list, index)
    }

    /** Ticks the check box of an item of the list dialog on top. */
    fun tick(text: String) {
        val list = dialog().listView
        val index = (0 until list.adapter.count).first { itemText(list, it).contains(text) }
        AppUnderTest.views(list.adapter.getView(index, null, list)).filterIsInstance<CheckBox>().first().performClick()
    }

    private fun itemText(list: android.widget.ListView, i: Int) =
        AppUnderTest.views(list.adapter.getView(i, null, list)).filterIsInstance<TextView>().joinToString(" ") { it.text }

    fun seedEquipment() = AppUnderTest.writeSubscriberData("equipment/-NseedEquip001", mapOf("brand" to "Hardi", "name" to "Commander", "type" to "Boom sprayer", "archived" to false))

    /** In the equipment dialog [activity] shows: picks [name] from the equipment list, then DONE. */
    fun pickEquipment(activity: FragmentActivity, name: String) {
        val d = shown<PlantingEquipmentDialogFragment>(activity)
        d.findViewById<View>(R.id.equipment_name_text_view).performClick()
        AppUnderTest.idle()
        pick(name)
        AppUnderTest.press(dialog = d)
    }

    /** How many listeners the database stand-in holds at [path] under the seeded subscriber ("sprayLogs"...). */
    fun listeners(path: String): Int {
        val registrations = FirebaseDatabase::class.java.getDeclaredField("registrations").apply { isAccessible = true }.get(null) as List<*>
        return registrations.count { registration ->
            val query = registration!!.javaClass.getDeclaredField("query").apply { isAccessible = true }.get(registration)
            Query::class.java.getDeclaredField("path").apply { isAccessible = true }.get(query) == "${AppUnderTest.SUBSCRIBER_PATH}/$path"
        }
    }

    /**
     * Opens the record [kept] of [list] on [main] twice, as a user does. While it covers the list, the list holds no
     * listener at [path], and the second time another device deletes [path]/[deletedId] (the row [deleted]); back on
     * the list, it listens once more and shows [kept] without [deleted].
     */
    fun checkListStopsListeningWhileOpen(main: MainActivity, list: RecyclerView, path: String, kept: String, deletedId: String, deleted: String) {
        repeat(2) { time ->
            AppUnderTest.tapRow(list, kept)
            AppUnderTest.whileCovered<Activity>(main) {
                settle()
                assertEquals(0, listeners(path))
                if (time == 1) AppUnderTest.writeSubscriberData("$path/$deletedId", null)
            }
        }
        settle()
        assertEquals(1, listeners(path))
        assertTrue(AppUnderTest.rowTexts(list).none { it.contains(deleted) })
        assertTrue(AppUnderTest.rowTexts(list).any { it.contains(kept) })
    }

    /** Ticks the paddock row [name] in the paddock picker on top, then OK. */
    fun pickPaddock(name: String) {
        val d = dialog()
        val list = d.findViewById<RecyclerView>(R.id.paddocks_sectioned_list)
        AppUnderTest.views(AppUnderTest.row(list, name).itemView).filterIsInstance<CheckBox>().first().performClick()
        AppUnderTest.press(dialog = d)
    }
}
