package com.milenia.farmsimple.assets

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.home.HomeFragment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Test-side steps a user takes on the asset screens: open them from home, type, tap rows, swipe, confirm. */
object Screens {
    const val SUB = "subscribers/${AppUnderTest.SUBSCRIBER}"

    /** Home -> Actions List -> "All Assets" tile -> Assets, signed in with the seeded owner. */
    fun assets(): AssetsActivity {
        val main = AppUnderTest.signIn()
        val home = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment
        home.requireView().findViewById<View>(R.id.actions_list_button).performClick()
        val actions = AppUnderTest.launch<Activity>(shadowOf(main).nextStartedActivity)
        actions.findViewById<View>(R.id.all_assets_image_view).performClick()
        return AppUnderTest.launch(AppUnderTest.nextStarted(actions))
    }

    /** Taps the Assets row of [type] (a header and a row per type) and returns the screen it opens. */
    fun <T : Activity> open(type: AssetType): T {
        val assets = assets()
        settle()
        list(assets, R.id.assetsList).getChildAt(2 * type.ordinal + 1).performClick()
        return AppUnderTest.launch(AppUnderTest.nextStarted(assets))
    }

    fun <T : Activity> next(from: Activity): T = AppUnderTest.launch(AppUnderTest.nextStarted(from))

    fun settle() = AppUnderTest.waitFor("the main looper") { true }

    fun list(root: Any, id: Int): RecyclerView {
        val rv = find<RecyclerView>(root, id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 20000)
        return rv
    }

    /** The texts of each row [list] shows. */
    fun rows(root: Any, id: Int): List<String> {
        settle()
        val rv = list(root, id)
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" ") }
    }

    /** The row showing [text], or in sectioned lists ([below] = 1) the row under the header showing it. */
    fun row(root: Any, id: Int, text: String, below: Int = 0): View {
        AppUnderTest.waitFor("a row '$text'") { rows(root, id).any { it.contains(text) } }
        val rv = list(root, id)
        return rv.getChildAt((0 until rv.childCount).first { texts(rv.getChildAt(it)).joinToString(" ").contains(text) } + below)
    }

    fun tapRow(root: Any, id: Int, text: String, below: Int = 0) {
        row(root, id, text, below).performClick()
        settle()
    }

    /** Swipes the row showing [text] the way the screen's ItemTouchHelper hands it on. */
    fun swipe(root: Any, id: Int, text: String, direction: Int = ItemTouchHelper.LEFT, below: Int = 0) {
        val row = row(root, id, text, below)
        val rv = list(root, id)
        for (callback in touchCallbacks(rv)) callback.onSwiped(rv.getChildViewHolder(row), direction)
        settle()
    }

    /** The callbacks of the ItemTouchHelpers attached to [rv] (swipe, and drag where a list reorders). */
    fun touchCallbacks(rv: RecyclerView): List<ItemTouchHelper.Callback> =
        (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().map {
            ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(it) as ItemTouchHelper.Callback
        }

    /** Types [text] into a field and leaves it, as the user does (the screens save on focus loss / Done). */
    fun type(root: Any, id: Int, text: String) {
        val field = find<EditText>(root, id)
        field.requestFocus()
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        field.clearFocus()
        settle()
    }

    fun text(root: Any, id: Int): String = find<TextView>(root, id).text.toString()

    fun click(root: Any, id: Int) {
        find<View>(root, id).performClick()
        settle()
    }

    /** The screen's Done menu item, as the menu's onClick names it. */
    fun done(activity: Activity) {
        val item: MenuItem = RoboMenuItem(R.id.feature_done)
        val handler = activity.javaClass.methods.firstOrNull { it.name == "doneAction" }
        if (handler != null) handler.invoke(activity, item) else activity.onOptionsItemSelected(item)
        settle()
    }

    /** The dialog of the fragment a screen shows with the tag "dialog". */
    fun dialog(activity: Activity): Dialog =
        ((activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("dialog") as androidx.fragment.app.DialogFragment).requireDialog()

    /** Presses a button ([which] = DialogInterface.BUTTON_POSITIVE...) of the dialog on top. */
    fun press(which: Int = DialogInterface.BUTTON_POSITIVE, dialog: Dialog = ShadowDialog.getLatestDialog()) {
        when (dialog) {
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        settle()
    }

    /** Picks the item reading [label] in the list dialog on top. */
    fun choose(label: String) {
        val dialog = ShadowDialog.getLatestDialog()
        val lv = when (dialog) {
            is android.app.AlertDialog -> dialog.listView
            else -> (dialog as androidx.appcompat.app.AlertDialog).listView
        }
        val position = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().endsWith(label) }
        lv.performItemClick(lv.adapter.getView(position, null, lv), position, position.toLong())
        settle()
    }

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

    @Suppress("UNCHECKED_CAST")
    fun node(path: String): Map<String, Any?>? = AppUnderTest.read("$SUB/$path") as Map<String, Any?>?

    /** The one child of [path] whose [key] equals [value], with its push id. */
    fun child(path: String, key: String, value: Any?): Pair<String, Map<String, Any?>>? =
        node(path)?.entries?.firstOrNull { (it.value as? Map<*, *>)?.get(key) == value }?.let {
            @Suppress("UNCHECKED_CAST")
            it.key to it.value as Map<String, Any?>
        }
}
