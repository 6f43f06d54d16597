package com.milenia.farmsimple.paddock

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Seeds and screen moves shared by the paddock activity tests. */
object Kit {
    const val SUB = "subscribers/${AppUnderTest.SUBSCRIBER}"
    const val FARM = "-NseedFarm0000000001"
    const val NORTH = "-NseedPaddock0001"

    fun seed(path: String, value: Any) {
        FirebaseDatabase.getInstance().getReference("$SUB/$path").setValue(value)
        idle()
    }

    /** Two paddocks on the seeded farm, as the farm screens store them. */
    fun seedPaddocks() = seed("farms/$FARM/paddocks", mapOf(
        NORTH to mapOf("name" to "North", "size" to 12.5, "units" to 0, "status" to 0, "year" to 2024),
        "-NseedPaddock0002" to mapOf("name" to "South", "size" to 7.5, "units" to 0, "status" to 0, "year" to 2024)))

    @Suppress("UNCHECKED_CAST")
    fun record(path: String) = AppUnderTest.read("$SUB/$path") as Map<String, Any?>?

    /** A stored number as the app reads it back (the database keeps whole numbers as Long). */
    fun num(value: Any?) = (value as Number).toDouble()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun settle() = repeat(10) { idle(); Thread.sleep(10) }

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

    fun views(root: View): List<View> {
        val all = ArrayList<View>()
        fun walk(v: View) { all.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(root)
        return all
    }

    fun laidOut(list: RecyclerView): RecyclerView {
        idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight.coerceAtLeast(1))
        return list
    }

    /** The row of [list] that shows [text]. */
    fun row(list: RecyclerView, text: String): RecyclerView.ViewHolder {
        laidOut(list)
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            if (views(child).any { it is TextView && it.text.toString().contains(text) }) return list.getChildViewHolder(child)
        }
        throw AssertionError("no row shows '$text' in ${rowTexts(list)}")
    }

    fun rowTexts(list: RecyclerView): List<String> {
        laidOut(list)
        return (0 until list.childCount).map { i -> views(list.getChildAt(i)).filterIsInstance<TextView>().joinToString(" ") { it.text } }
    }

    fun tapRow(list: RecyclerView, text: String) = row(list, text).itemView.performClick().also { idle() }

    /** Swipes a row as ItemTouchHelper would, through the callback the list attached. */
    fun swipe(list: RecyclerView, text: String, direction: Int = ItemTouchHelper.LEFT) {
        val holder = row(list, text)
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val field = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
        (field.get(helper) as ItemTouchHelper.Callback).onSwiped(holder, direction)
        idle()
    }

    /** Types into a field and leaves it the way the screens save: IME done, then focus moves on. */
    fun type(edit: EditText, text: String) {
        edit.requestFocus()
        edit.setText(text)
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        edit.clearFocus()
        idle()
    }

    fun type(root: Activity, id: Int, text: String) = type(root.findViewById<EditText>(id), text)

    fun click(activity: Activity, id: Int) { activity.findViewById<View>(id).performClick(); idle() }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** The dialog of the [T] dialog fragment [activity] shows. */
    inline fun <reified T : DialogFragment> shown(activity: FragmentActivity): AlertDialog =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().last().dialog as AlertDialog

    /** Picks an item of the list dialog on top. */
    fun pick(text: String) {
        val list = dialog().listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().contains(text) || itemText(list, it).contains(text) }
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        idle()
    }

    /** Ticks the check box of an item of the list dialog on top. */
    fun tick(text: String) {
        val list = dialog().listView
        val index = (0 until list.adapter.count).first { itemText(list, it).contains(text) }
        views(list.adapter.getView(index, null, list)).filterIsInstance<CheckBox>().first().performClick()
    }

    private fun itemText(list: android.widget.ListView, i: Int) =
        views(list.adapter.getView(i, null, list)).filterIsInstance<TextView>().joinToString(" ") { it.text }

    fun press(which: Int = AlertDialog.BUTTON_POSITIVE, dialog: AlertDialog = dialog()) { dialog.getButton(which).performClick(); idle() }

    fun seedEquipment() = seed("equipment/-NseedEquip001", mapOf("brand" to "Hardi", "name" to "Commander", "type" to "Boom sprayer", "archived" to false))

    /** In the equipment dialog [activity] shows: picks [name] from the equipment list, then DONE. */
    fun pickEquipment(activity: FragmentActivity, name: String) {
        val d = shown<PlantingEquipmentDialogFragment>(activity)
        d.findViewById<View>(R.id.equipment_name_text_view).performClick()
        idle()
        pick(name)
        press(dialog = d)
    }

    /** Ticks the paddock row [name] in the paddock picker on top, then OK. */
    fun pickPaddock(name: String) {
        val d = dialog()
        val list = d.findViewById<RecyclerView>(R.id.paddocks_sectioned_list)
        views(row(list, name).itemView).filterIsInstance<CheckBox>().first().performClick()
        press(dialog = d)
    }
}
