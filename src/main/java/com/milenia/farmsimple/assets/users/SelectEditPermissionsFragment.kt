/*
 * Shows a dialog in which the signed-in user ticks a user's permission flags, working on a copy of
 * that user's BitSet. onCreate reads the user and copies its bits, and onCreateDialog builds an
 * adapter whose rows map list positions to permissions. onStart then fills the adapter with one
 * index per permission, so it needs the dialog to be built first. OK writes the bits as a single
 * long under "permissionsMap" only when they differ from the user's, and Cancel discards the copy.
 */
package com.milenia.farmsimple.assets.users

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.PermissionsMap
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.BitSet

class SelectEditPermissionsFragment : BaseDialogFragment() {

    private var adapter: ArrayAdapter<Int>? = null

    private var user: FsUser? = null

    /**
     * Working copy of the flags; onCreate replaces it with a clone of the user's map when
     * arguments are present.
     */
    private var bitSet = BitSet(PermissionsMap.count())

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        if (arguments != null) {

            user = requireArguments().getParcelable(ARG_FS_USER)

            // Cloning keeps toggles off the user's own map until OK. Without it the change check
            // on OK would compare the map with itself and never write.
            bitSet = user!!.permissionsMap.clone() as BitSet
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Edit Permissions Map")

        // The adapter's items are just indices; getView ignores them and turns the row position
        // into a permission with fromInt.
        adapter = object : ArrayAdapter<Int>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val convView = convertView ?: layoutInflater.inflate(R.layout.item_user_permission, parent, false)

                val permission = PermissionsMap.fromInt(position)

                convView.findViewById<TextView>(R.id.user_permissions_title).text = permission.string()

                val permissionCheckBox = convView.findViewById<CheckBox>(R.id.permission_map_checkbox)

                // The checked state is read from the working copy, so a recycled row shows the
                // toggles already made.
                permissionCheckBox.isChecked = bitSet.get(permission.ordinal)

                // When no user was passed, `user?.id ?: false` yields false, which never equals
                // the signed-in id, so only the edit-users permission decides.
                permissionCheckBox.isEnabled = when {

                    // The first two permissions can't be changed on the signed-in user's own account
                    position < 2 ->

                        GeneralHelper.user.id != (user?.id ?: false) && GeneralHelper.user.addEditUsersEnabled()

                    else -> GeneralHelper.user.addEditUsersEnabled()
                }

                // Each toggle writes straight into the working copy at the permission's ordinal;
                // nothing is saved until OK.
                permissionCheckBox.setOnClickListener {

                    if (it is CheckBox) bitSet.set(permission.ordinal, it.isChecked)
                }

                // The info icon opens a separate alert titled with the permission's name and
                // showing its explanation.
                convView.findViewById<ImageView>(R.id.user_permissions_info_image).setOnClickListener {

                    val builder = AlertDialog.Builder(activity)

                    builder.setMessage(permission.message())
                        .setCancelable(true)
                        .setNegativeButton("OK") { dialog, _ -> dialog.cancel() }

                    val alert = builder.create()

                    alert.setTitle(permission.string())
                    alert.show()
                }

                return convView
            }
        }

        // Tapping an item does nothing; the checkboxes carry all the edits.
        builder.setAdapter(adapter) { _, _ -> }

            .setPositiveButton("OK") { _, _ ->

                if (user != null) {

                    // BitSet equality compares the set bits, so an unchanged selection skips the
                    // database write.
                    if (user!!.permissionsMap != bitSet) {

                        // Stores a clone so that later toggles in this dialog do not alias the
                        // user's map.
                        user!!.permissionsMap = bitSet.clone() as BitSet

                        // toLongArray is empty when no bit is set, hence the 0L fallback. Only the
                        // first long is written, holding bits 0–63; for example, bits 0 and 2 set
                        // give 5L.
                        val permissions = if (bitSet.toLongArray().isNotEmpty()) bitSet.toLongArray()[0] else 0L

                        user!!.update(hashMapOf("permissionsMap" to permissions))
                    }
                }
            }

            .setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {

        super.onStart()

        // Clearing first stops a restarted dialog from listing every permission twice.
        adapter!!.clear()

        for (index in 0 until PermissionsMap.count()) {

            adapter!!.add(index)
        }
    }

    companion object {

        private const val ARG_FS_USER = "fs_user"

        /**
         * The user travels as a parcelable argument that onCreate reads back under the same key.
         */
        fun newInstance(user: FsUser): SelectEditPermissionsFragment {

            val fragment = SelectEditPermissionsFragment()

            val args = Bundle()

            args.putParcelable(ARG_FS_USER, user)

            fragment.arguments = args

            return fragment
        }
    }
}
