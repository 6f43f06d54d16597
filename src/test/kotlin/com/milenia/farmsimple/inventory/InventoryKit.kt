package com.milenia.farmsimple.inventory

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.milenia.farmsimple.AppUnderTest
import org.robolectric.shadows.ShadowDialog

/** Reading back what the inventory screens write, and the few gestures their dialogs need. */
object InventoryKit {

    /** The keys under [path], as the app stores them. */
    fun keys(path: String): Set<String> = AppUnderTest.record(path)?.keys ?: emptySet()

    fun record(path: String): Map<String, Any?> = AppUnderTest.record(path)!!

    /** Puts [text] in [field] and leaves the focus there, as typing does before the user moves on. */
    fun fillIn(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
    }

    fun fillIn(dialog: Dialog, id: Int, text: String) = fillIn(dialog.findViewById<EditText>(id), text)

    /** The dialog on top: the last one shown that is still showing. */
    fun dialog(): Dialog {
        AppUnderTest.idle()
        return ShadowDialog.getShownDialogs().last { it.isShowing }
    }

    /** Taps the item showing [text] in the list of the dialog on top. */
    fun pick(text: String) {
        val d = dialog()
        val list = find(d.window!!.decorView) { it is ListView } as ListView
        val adapter = list.adapter
        val index = (0 until adapter.count).first { i -> AppUnderTest.texts(adapter.getView(i, null, list)).any { it.contains(text) } }
        AppUnderTest.tapItem(list, index)
    }

    /** Presses the dialog button labelled [label] on the dialog on top. */
    fun press(label: String, d: Dialog = dialog()) {
        val button = find(d.window!!.decorView) { it is Button && it.text.toString().equals(label, true) && it.isShown }
            ?: error("no $label button in ${AppUnderTest.texts(d.window!!.decorView)}")
        button.performClick()
        AppUnderTest.idle()
    }

    fun find(root: View, test: (View) -> Boolean): View? = AppUnderTest.views(root).firstOrNull(test)

}
