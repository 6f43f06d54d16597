package com.milenia.farmsimple.assets

import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.home.HomeFragment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Test-side steps a user takes on the asset screens: open them from home, tap rows of sectioned lists, swipe, confirm. */
object Screens {

    /** Home -> Actions List -> "All Assets" tile -> Assets, signed in with the seeded owner. */
    fun assets(): AssetsActivity {
        val main = AppUnderTest.signIn()
        val home = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment
        home.requireView().findViewById<View>(R.id.actions_list_button).performClick()
        val actions = AppUnderTest.launch<Activity>(shadowOf(main).nextStartedActivity)
        actions.findViewById<View>(R.id.all_assets_image_view).performClick()
        return AppUnderTest.launchNext(actions)
    }

    /** Taps the Assets row of [type] (a header and a row per type) and returns the screen it opens. */
    fun <T : Activity> open(type: AssetType): T {
        val assets = assets()
        AppUnderTest.idle()
        AppUnderTest.list(assets, R.id.assetsList).getChildAt(2 * type.ordinal + 1).performClick()
        return AppUnderTest.launchNext(assets)
    }

    /** The list's + button, then one of the "Add to ..." choices its dialog offers; returns the screen the choice opens. */
    fun <T : Activity> addFromFab(list: FragmentActivity, button: Int): T {
        AppUnderTest.click(list, R.id.fab)
        AppUnderTest.click(AppUnderTest.fragmentDialog(list), button)
        return AppUnderTest.launchNext(list)
    }

    /** The row showing [text], or in sectioned lists ([below] = 1) the row under the header showing it. */
    fun row(root: Any, id: Int, text: String, below: Int = 0): View {
        AppUnderTest.waitFor("a row '$text'") { AppUnderTest.rowTexts(root, id).any { it.contains(text) } }
        val rv = AppUnderTest.list(root, id)
        return rv.getChildAt((0 until rv.childCount).first { AppUnderTest.texts(rv.getChildAt(it)).joinToString(" ").contains(text) } + below)
    }

    /** Swipes the row showing [text] (or the one [below] it) the way the screen's ItemTouchHelper hands it on. */
    fun swipe(root: Any, id: Int, text: String, direction: Int = ItemTouchHelper.LEFT, below: Int = 0) {
        val row = row(root, id, text, below)
        val rv = AppUnderTest.list(root, id)
        AppUnderTest.swipe(rv, rv.getChildViewHolder(row), direction)
    }

    /** The screen's Done menu item, as the menu's onClick names it. */
    fun done(activity: Activity) {
        val item: MenuItem = RoboMenuItem(R.id.feature_done)
        val handler = activity.javaClass.methods.firstOrNull { it.name == "doneAction" }
        if (handler != null) handler.invoke(activity, item) else activity.onOptionsItemSelected(item)
        AppUnderTest.idle()
    }

    /** Picks the item reading [label] in the list dialog on top. */
    fun choose(label: String) {
        val lv = AppUnderTest.listView(AppUnderTest.latestDialog())
        AppUnderTest.tapItem(lv, (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().endsWith(label) })
    }

    /** The one child of [path] whose [key] equals [value], with its push id. */
    fun child(path: String, key: String, value: Any?): Pair<String, Map<String, Any?>>? =
        AppUnderTest.record(path)?.entries?.firstOrNull { (it.value as? Map<*, *>)?.get(key) == value }?.let {
            @Suppress("UNCHECKED_CAST")
            it.key to it.value as Map<String, Any?>
        }
}
