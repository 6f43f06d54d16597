package com.milenia.farmsimple.work

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.milenia.farmsimple.AppUnderTest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Small drivers for the work part's screens, on top of AppUnderTest. */
object Ui {

    /** Lets the clock run on a little, for work posted to the next frames (menus, animations). */
    fun frames() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        AppUnderTest.idle()
    }

    /** Types [text] into field [id] of [root] and presses the keyboard's Done, staying in the field. */
    fun typeAndDone(root: Any, id: Int, text: String) =
        AppUnderTest.find<EditText>(root, id).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)

    @Suppress("UNCHECKED_CAST")
    fun records(path: String): Map<String, Map<String, Any?>> = (AppUnderTest.record(path) as Map<String, Map<String, Any?>>?) ?: emptyMap()

    /** Picks row [position] of an alert dialog's list (single choice, multi choice or items). */
    fun choose(dialog: Dialog, position: Int) = AppUnderTest.tapItem(AppUnderTest.listView(dialog), position)

    /** Picks the row of an alert dialog's list that shows [text]. */
    fun chooseText(dialog: Dialog, text: String) {
        val list = AppUnderTest.listView(dialog)
        choose(dialog, (0 until list.adapter.count).first { AppUnderTest.texts(list.adapter.getView(it, null, list)).contains(text) })
    }

    /** Answers the picture picker [from] started with an image file, as the gallery would. */
    fun pickImage(from: Activity) {
        val started = shadowOf(from).nextStartedActivityForResult
        val file = java.io.File(from.cacheDir, "gallery-${System.nanoTime()}.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val uri = Uri.fromFile(file)
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        AppUnderTest.idle()
    }

    fun grantCameraAndStorage() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun screen(activity: Activity) = AppUnderTest.screenText(activity).joinToString(" | ")
}
