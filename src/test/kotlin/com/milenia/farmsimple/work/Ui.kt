package com.milenia.farmsimple.work

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.AppUnderTest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Small drivers for the work part's screens, on top of AppUnderTest. */
object Ui {
    const val SUB = "subscribers/${AppUnderTest.SUBSCRIBER}"

    /** AppUnderTest.reset(), and FileProvider's roots, which it keeps per process from the first test's data folder. */
    fun reset() {
        AppUnderTest.reset()
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun idle() = AppUnderTest.waitFor("the main thread") { true }

    /** Lets the clock run on a little, for work posted to the next frames (menus, animations). */
    fun frames() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        idle()
    }

    fun seed(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference("$SUB/$path").setValue(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun records(path: String): Map<String, Map<String, Any?>> = (AppUnderTest.read("$SUB/$path") as Map<String, Map<String, Any?>>?) ?: emptyMap()

    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        idle()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun dialogFragment(activity: FragmentActivity, tag: String = "dialog"): DialogFragment =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    /** Presses a button (DialogInterface.BUTTON_…) of an android or appcompat AlertDialog. */
    fun press(dialog: Dialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        when (dialog) {
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
            else -> error("not an alert dialog: $dialog")
        }
        idle()
    }

    /** Picks row [position] of an alert dialog's list (single choice, multi choice or items). */
    fun choose(dialog: Dialog, position: Int) {
        val list: ListView = when (dialog) {
            is android.app.AlertDialog -> dialog.listView
            is androidx.appcompat.app.AlertDialog -> dialog.listView
            else -> error("not an alert dialog: $dialog")
        }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
    }

    /** Picks the row of an alert dialog's list that shows [text]. */
    fun chooseText(dialog: Dialog, text: String) {
        val list: ListView = (dialog as? android.app.AlertDialog)?.listView ?: (dialog as androidx.appcompat.app.AlertDialog).listView
        choose(dialog, (0 until list.adapter.count).first { texts(list.adapter.getView(it, null, list)).contains(text) })
    }

    fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
    }

    /** The row views a RecyclerView shows, laid out as on a tall screen. */
    fun rows(recycler: RecyclerView): List<RecyclerView.ViewHolder> {
        idle()
        layout(recycler)
        return (0 until recycler.childCount).map { recycler.getChildViewHolder(recycler.getChildAt(it)) }
    }

    /** Taps the first row of [recycler] (not a section header) whose text contains [text]. */
    fun tapRow(recycler: RecyclerView, text: String) {
        val row = rows(recycler).first { it.itemView.hasOnClickListeners() && texts(it.itemView).any { t -> t.contains(text) } }
        row.itemView.performClick()
        idle()
    }

    /** Swipes a row the way the list's ItemTouchHelper reports it. */
    fun swipe(recycler: RecyclerView, holder: RecyclerView.ViewHolder, direction: Int) {
        val helper = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(holder, direction)
        idle()
    }

    /** Answers the picture picker [from] started with an image file, as the gallery would. */
    fun pickImage(from: Activity) {
        val started = shadowOf(from).nextStartedActivityForResult
        val file = java.io.File(from.cacheDir, "gallery-${System.nanoTime()}.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val uri = Uri.fromFile(file)
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    fun grantCameraAndStorage() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is android.widget.TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    fun screen(activity: Activity) = AppUnderTest.screenText(activity).joinToString(" | ")

    fun <T : Activity> next(from: Activity): T = AppUnderTest.launch(AppUnderTest.nextStarted(from))
}
