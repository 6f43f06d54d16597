package com.milenia.farmsimple.work

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.AppUnderTest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Small drivers for the work part's screens, on top of AppUnderTest. */
object Ui {
    const val SUB = "subscribers/${AppUnderTest.SUBSCRIBER}"

    fun idle() = AppUnderTest.waitFor("the main thread") { true }

    fun seed(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference("$SUB/$path").setValue(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun records(path: String): Map<String, Map<String, Any?>> = (AppUnderTest.read("$SUB/$path") as Map<String, Map<String, Any?>>?) ?: emptyMap()

    /** Maps views need the Play services version the AARs' manifests declare. */
    fun allowMaps() {
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        for (i in listOf(info, app.applicationInfo)) {
            if (i.metaData == null) i.metaData = Bundle()
            i.metaData.putInt("com.google.android.gms.version", 12451000)
        }
    }

    fun type(root: View, id: Int, text: String) {
        root.findViewById<EditText>(id).setText(text)
    }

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

    /** Taps the first row of [recycler] whose text contains [text]. */
    fun tapRow(recycler: RecyclerView, text: String) {
        val row = rows(recycler).first { texts(it.itemView).any { t -> t.contains(text) } }
        row.itemView.performClick()
        idle()
    }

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
