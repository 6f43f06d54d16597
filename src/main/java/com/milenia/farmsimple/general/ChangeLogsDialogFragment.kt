package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.jobs.ChangeLog

/**
 * Simple dialog fragment that lists change logs
 */
class ChangeLogsDialogFragment : BaseDialogFragment() {

    private var changeLogs = ArrayList<ChangeLog>()

    /**
     * Adapter for the change log list view
     */
    private lateinit var adapter: ArrayAdapter<ChangeLog>

    /**
     * Entries are appended, never replaced, and appear only once onStart copies them into the
     * adapter, so add them before the dialog starts.
     */
    fun addChangeLogs(changeLogs: ArrayList<ChangeLog>) {
        this.changeLogs.addAll(changeLogs)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class to construct the AlertDialog
        val builder = AlertDialog.Builder(activity)

        // Set the dialogs title
        builder.setTitle("Change Logs")

        // Define the adapter to link data to the dialog (list view)
        adapter = object : ArrayAdapter<ChangeLog>(requireContext(), android.R.layout.simple_list_item_1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView

                // Reuses a recycled row if one is passed in; otherwise inflates the shared
                // icon/name/tick row.
                if (view == null) {
                    val inflater = layoutInflater
                    view = inflater.inflate(R.layout.item_icon_oneline_tick, parent, false)
                }

                // The shared row layout has an icon and a tick, but change log rows hide both and
                // show only the details text.
                val itemIcon = view!!.findViewById<ImageView>(R.id.item_icon)
                itemIcon.visibility = View.GONE

                val itemTextView = view.findViewById<TextView>(R.id.item_name_text_view)
                // Non-null because the adapter is filled only from changeLogs, whose element type
                // is non-null.
                val item = getItem(position)!!
                itemTextView.text = item.details

                val itemImageView = view.findViewById<ImageView>(R.id.item_ticked_image_view)
                itemImageView.visibility = View.GONE

                return view
            }
        }

        // Set up the list view
        builder.setAdapter(adapter) { _, _ ->
            // Nothing to do
        }

        // Set up the button
        builder.setPositiveButton("OK", null)

        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // The adapter is cleared here; each run of onStart then adds the whole stored list.
        adapter.clear()
        adapter.addAll(changeLogs)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment
         */
        fun newInstance(): ChangeLogsDialogFragment {
            return ChangeLogsDialogFragment()
        }
    }
}
