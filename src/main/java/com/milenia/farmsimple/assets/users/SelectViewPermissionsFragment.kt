package com.milenia.farmsimple.assets.users

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.utils.GeneralHelper

import java.util.BitSet

/**
 * Dialog of checkboxes, one per ViewPermissionsMap entry. Edits a copy of the user's bit set and
 * writes it back only when OK is pressed and something changed.
 */
class SelectViewPermissionsFragment : BaseDialogFragment() {

    // The selected user
    private var user: FsUser? = null

    // ArrayAdapter used for the ListView
    private var adapter: ArrayAdapter<Int>? = null

    // BitSet to map the current, updated list view permission to an index (same as ViewPermissionsMap ordinals)
    private var bitSet = BitSet(ViewPermissionsMap.count())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            user = requireArguments().getParcelable(ARG_FS_USER)
            // Clone so that ticking boxes never touches the user's own map before OK. The
            // comparison on OK depends on the two being separate objects.
            bitSet = user!!.viewPermissionsMap.clone() as BitSet
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("View Permissions Map")

        // ArrayAdapter holds ints that map to the ViewPermissionsMap ordinals
        adapter = object: ArrayAdapter<Int>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.item_user_permission, parent, false)
                // The adapter holds 0 until count() in order, so the row position is also the
                // ordinal.
                val viewPermissionsMap = ViewPermissionsMap.fromInt(position)

                // Get UI elements from the inflated layout
                val permissionsLayout: LinearLayout = view.findViewById(R.id.permissions_layout)
                val textView: TextView = view.findViewById(R.id.user_permissions_title)
                val checkBox: CheckBox = view.findViewById(R.id.permission_map_checkbox)

                // If the map is a RFU position, hide the view
                if (viewPermissionsMap.isRfu()) {
                    permissionsLayout.visibility = View.GONE
                    view.visibility = View.GONE
                    return view
                }

                // Recycled views may have been hidden before
                permissionsLayout.visibility = View.VISIBLE
                view.visibility = View.VISIBLE

                // Set the view title
                textView.text = viewPermissionsMap.string()

                // Check the position in the bit set to see if the user has permission
                checkBox.isChecked = bitSet[viewPermissionsMap.ordinal]

                // Disable changing the current user's view permissions
                checkBox.isEnabled = GeneralHelper.user!!.id != user?.id ?: false && GeneralHelper.user!!.addEditUsersEnabled()

                // Add listener to check changes
                checkBox.setOnClickListener { v ->
                    if (v is CheckBox) {
                        // Only the working copy changes here. Cancel or dismiss discards it.
                        bitSet[viewPermissionsMap.ordinal] = v.isChecked
                    }
                }

                // Add info dialog to the view's info button
                val viewInfo: ImageView = view.findViewById(R.id.user_permissions_info_image)
                viewInfo.setOnClickListener {
                    val adb = AlertDialog.Builder(activity)
                    adb.setMessage(viewPermissionsMap.message()).setCancelable(true).setNegativeButton("OK"
                    ) { dialog, _ -> dialog.cancel() }
                    val richAlertDialog = adb.create()
                    richAlertDialog.setTitle(viewPermissionsMap.string())
                    richAlertDialog.show()
                }

                // Return the view
                return view
            }
        }

        // Set the ArrayAdapter for the alert dialog
        builder.setAdapter(adapter) { _, _ -> }

        // Add the dialog buttons
        builder.setPositiveButton("OK") { _, _ ->
            if (user != null) {
                // Skips the save when the boxes end up as they started.
                if (user!!.viewPermissionsMap != bitSet) {
                    // Store a separate copy so the user object doesn't share the dialog's working
                    // set.
                    user!!.viewPermissionsMap = bitSet.clone() as BitSet

                    // BitSet is converted to a long before being saved
                    var longValue: Long = 0
                    // toLongArray() is empty when no bit is set, so the saved value stays 0. Only
                    // the first 64 bits are saved. For example, bits 0 and 3 set give 9.
                    if (bitSet.toLongArray().isNotEmpty()) {
                        longValue = bitSet.toLongArray()[0]
                    }

                    user!!.update(hashMapOf(FsUser::viewPermissionsMap.name to longValue))
                }
            }
        }.setNegativeButton(
            "Cancel"
        ) { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // onStart can run more than once for the same dialog. Clearing first stops the ordinals
        // being added twice.
        adapter!!.clear()
        (0 until ViewPermissionsMap.count()).forEach { adapter!!.add(it) }
    }

    companion object {
        private const val ARG_FS_USER = "fs_user"
        /**
         * The user travels as a parcelable argument and is read back in onCreate. Without it the
         * dialog starts with an empty bit set and saves nothing.
         */
        fun newInstance(user: FsUser): SelectViewPermissionsFragment {
            val fragment = SelectViewPermissionsFragment()
            val args = Bundle()
            args.putParcelable(ARG_FS_USER, user)
            fragment.arguments = args
            return fragment
        }
    }
}
