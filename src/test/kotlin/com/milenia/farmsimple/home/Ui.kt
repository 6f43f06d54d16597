package com.milenia.farmsimple.home

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import org.robolectric.shadows.ShadowDialog

/** Test-side steps a user takes on the start screens: drawer items, dialog buttons and lists, typing; seeding the stand-in. */
internal object Ui {
    const val SUB = "subscribers/${AppUnderTest.SUBSCRIBER}"
    const val UID = "seedUser0001"

    fun settle() = AppUnderTest.waitFor("the main looper") { true }

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        settle()
    }

    fun <T : Activity> next(from: Activity): T = AppUnderTest.launch(AppUnderTest.nextStarted(from))

    fun drawer(main: MainActivity, item: Int) {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        settle()
    }

    fun click(root: Any, id: Int) {
        find<View>(root, id).performClick()
        settle()
    }

    /** Types [text] into a field and leaves it, as the user does (the screens save on Done / focus loss). */
    fun type(root: Any, id: Int, text: String) {
        val field = find<EditText>(root, id)
        field.requestFocus()
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        field.clearFocus()
        settle()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Presses a button of [d], the dialog on top unless given. */
    fun press(which: Int = DialogInterface.BUTTON_POSITIVE, d: Dialog = dialog()) {
        when (d) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
        }
        settle()
    }

    /** Picks the row reading [label] in the list dialog on top; returns the rows it offered. */
    fun choose(label: String): List<String> {
        val lv = (dialog() as android.app.AlertDialog).listView
        val offered = (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
        val position = offered.indexOf(label)
        lv.performItemClick(lv.adapter.getView(position, null, lv), position, position.toLong())
        settle()
        return offered
    }

    fun list(root: Any, id: Int): RecyclerView = find<RecyclerView>(root, id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 20000)
    }

    fun rows(root: Any, id: Int): List<String> {
        settle()
        val rv = list(root, id)
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" ") }
    }

    fun tapRow(root: Any, id: Int, text: String) {
        AppUnderTest.waitFor("a row '$text'") { rows(root, id).any { it.contains(text) } }
        val rv = list(root, id)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).joinToString(" ").contains(text) }.performClick()
        settle()
    }

    fun text(root: Any, id: Int): String = find<TextView>(root, id).text.toString()

    @Suppress("UNCHECKED_CAST")
    fun <V : View> find(root: Any, id: Int): V = when (root) {
        is Activity -> root.findViewById<View>(id)
        is Dialog -> root.findViewById<View>(id)
        else -> (root as View).findViewById<View>(id)
    } as V

    fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }
}
