/*
 * Lists every entry in the app's external files directory and passes the tapped File to mListener.
 * The adapter is built in onCreateDialog and refilled in every onStart, so the list reflects the
 * directory each time the dialog becomes visible.
 */
package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import java.io.File

class SelectFileDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    private var adapter: ArrayAdapter<File>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Files")

        // Because getView is overridden, rows use item_icon_oneline_progress rather than the
        // layout passed here.
        adapter = object: ArrayAdapter<File>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: layoutInflater.inflate(R.layout.item_icon_oneline_progress, parent, false)

                val file = getItem(position)

                val icon = row.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(Color.BLACK))
                icon.setImageResource(R.drawable.ic_pdf_outlined)

                val scale = icon.context.resources.displayMetrics.density
                // The icon is sized to 25 dp; at a density of 2.0 that is 50 pixels.
                val pixels = (25 * scale).toInt()
                icon.layoutParams.height = pixels
                icon.layoutParams.width = pixels

                row.findViewById<TextView>(R.id.item_name_text_view).text = file!!.name
                row.findViewById<ProgressBar>(R.id.item_progress_bar).visibility = View.GONE

                return row
            }

        }

        builder.setAdapter(adapter) { _, which ->
            if (mListener != null) {
                // which is the tapped row's position in the adapter; without a listener, a tap
                // only closes the dialog.
                adapter!!.getItem(which)?.let { mListener.onFileSelected(it) }
            }
        }
            .setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        adapter!!.clear()

        // Every entry is listed with the PDF icon, directories included. A null directory or a
        // null listFiles result leaves the list empty.
        val externalFilesDir = requireContext().getExternalFilesDir(null)
        val files: Array<File>?
        if (externalFilesDir != null) {
            files = externalFilesDir.listFiles()
            if (files != null) {
                adapter!!.addAll(files.toCollection(ArrayList()))
            }
        }

        adapter!!.notifyDataSetChanged()
    }

    interface OnFragmentInteractionListener {
        fun onFileSelected(selected: File)
    }

}
