package com.milenia.farmsimple.inventory

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.AppUnderTest
import org.robolectric.shadows.ShadowDialog

/** Inventory assets written in the shape the assets screens write them, and the few gestures the inventory screens need. */
object InventoryKit {
    const val SUB = "subscribers/${AppUnderTest.SUBSCRIBER}"
    const val FARM = "-NseedFarm0000000001"

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference("$SUB/$path").setValue(value)
    }

    /** The keys under [path], as the app stores them. */
    @Suppress("UNCHECKED_CAST")
    fun keys(path: String): Set<String> = (AppUnderTest.read("$SUB/$path") as? Map<String, Any?>)?.keys ?: emptySet()

    @Suppress("UNCHECKED_CAST")
    fun record(path: String): Map<String, Any?> = AppUnderTest.read("$SUB/$path") as Map<String, Any?>

    fun texts(view: View): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return texts
    }

    /** Lays the list out on a tall screen and returns its rows' holders. */
    fun rows(list: RecyclerView): List<RecyclerView.ViewHolder> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
    }

    fun row(list: RecyclerView, text: String): RecyclerView.ViewHolder =
        rows(list).firstOrNull { h -> texts(h.itemView).any { it.contains(text) } }
            ?: error("no row with \"$text\" in ${rows(list).map { texts(it.itemView) }}")

    fun rowTexts(list: RecyclerView): List<String> = rows(list).flatMap { texts(it.itemView) }

    /** What the user's swipe hands to the list's ItemTouchHelper callback. */
    fun swipe(list: RecyclerView, text: String, direction: Int) {
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(row(list, text), direction)
    }

    /** The dialog on top: the last one shown that is still showing. */
    fun dialog(): Dialog {
        AppUnderTest.waitFor("the screen to settle") { true }
        return ShadowDialog.getShownDialogs().last { it.isShowing }
    }

    /** Taps the item showing [text] in the list of the dialog on top. */
    fun pick(text: String) {
        val d = dialog()
        val list = find(d.window!!.decorView) { it is ListView } as ListView
        val adapter = list.adapter
        val index = (0 until adapter.count).first { i -> texts(adapter.getView(i, null, list)).any { it.contains(text) } }
        list.performItemClick(adapter.getView(index, null, list), index, adapter.getItemId(index))
        AppUnderTest.waitFor("the pick of $text") { true }
    }

    /** Presses the dialog button labelled [label] on the dialog on top. */
    fun press(label: String, d: Dialog = dialog()) {
        val button = find(d.window!!.decorView) { it is Button && it.text.toString().equals(label, true) && it.isShown }
            ?: error("no $label button in ${texts(d.window!!.decorView)}")
        button.performClick()
        AppUnderTest.waitFor("$label to be handled") { true }
    }

    fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }

}
