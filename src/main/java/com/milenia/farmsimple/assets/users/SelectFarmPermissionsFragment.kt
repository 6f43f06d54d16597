/*
 * Shows a dialog for choosing which of the subscription's farms a user may access. onStart listens
 * to the farms node in Firebase with a child listener ordered by name, plus a value listener whose
 * first callback ends the initial load. During that load farms are only collected; then
 * checkInitialLoadComplete seeds the selection from the user and fills the adapter, and farms
 * added later go straight into the list. OK writes the chosen farm ids under "assignedFarms",
 * writing an empty map when every farm is chosen, since an empty set means access to all farms.
 */
package com.milenia.farmsimple.assets.users

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SelectFarmPermissionsFragment : BaseDialogFragment() {

    private var adapter: ArrayAdapter<Farm>? = null

    private var user: FsUser? = null

    /**
     * Farms in arrival order; the adapter receives these same objects once the initial load is
     * over.
     */
    private var farms = ArrayList<Farm>()

    /**
     * Working set of selected farm ids; getView treats an empty set as all selected.
     */
    private var assignedFarms = ArrayList<String>()

    /**
     * True until the first value callback; while true, onChildAdded only collects farms and leaves
     * the adapter untouched.
     */
    private var farmsInitialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        if (arguments != null) {

            user = requireArguments().getParcelable(ARG_FS_USER)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Farm Permissions")

        adapter = object : ArrayAdapter<Farm>(requireContext(), android.R.layout.select_dialog_item) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val convView = convertView ?: layoutInflater.inflate(
                    R.layout.item_icon_oneline_checkbox,
                    parent, false
                )

                val image = convView.findViewById<ImageView>(R.id.item_icon)

                ImageViewCompat.setImageTintList(image, ColorStateList.valueOf(
                    ContextCompat.getColor(convView.context, R.color.farm_asset_colour)))

                image.setImageResource(R.drawable.ic_farms)

                convView.findViewById<TextView>(R.id.item_title).text = farms[position].name

                val checkBox = convView.findViewById<CheckBox>(R.id.item_check_box)

                // An empty selection shows every box ticked, matching the rule that no assigned
                // farms means all farms.
                if (assignedFarms.size > 0) {

                    checkBox.isChecked = assignedFarms.contains(farms[position].id)
                } else {

                    checkBox.isChecked = true
                }

                // Boxes are disabled on the signed-in user's own account; when no user was passed,
                // the id is compared with false, which never matches.
                checkBox.isEnabled =
                    GeneralHelper.user.id != (user?.id ?: false) && GeneralHelper.user.addEditUsersEnabled()

                // Adds or removes this row's farm id without creating duplicates; the position is
                // captured at bind time.
                checkBox.setOnClickListener {
                    if (it is CheckBox) {

                        if (it.isChecked) {

                            if (!assignedFarms.contains(farms[position].id)) {

                                assignedFarms.add(farms[position].id)
                            }
                        } else if (assignedFarms.contains(farms[position].id)) {

                            assignedFarms.remove(farms[position].id)
                        }
                    }
                }

                return convView
            }
        }

        builder.setAdapter(adapter) { _, _ -> }

            .setPositiveButton("OK") { _, _ ->

                if (user != null) {

                    val map = HashMap<String, Boolean>()

                    // Selecting every farm writes an empty map, meaning all farms. For example,
                    // with 3 farms, ticking all 3 gives {}, while ticking f1 and f2 gives {f1:
                    // true, f2: true}.
                    if (assignedFarms.size < farms.size) {

                        assignedFarms.forEach { map[it] = true }
                    }

                    user!!.update(hashMapOf("assignedFarms" to map))
                }
            }

            .setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {

        super.onStart()

        // State is reset before the listeners are added again, so restarting the dialog does not
        // duplicate farms or selections.
        farms.clear()
        adapter?.clear()
        assignedFarms.clear()
        farmsInitialLoad = true

        // Farms are read from the current subscription's node.
        val reference = db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")

        val farmsListener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                val farm = Farm(dataSnapshot.key!!, dataSnapshot)

                farms.add(farm)

                // After the initial load, a new farm is shown at once and is pre-ticked when the
                // user has all-farm access, so the whole set stays selected.
                if (!farmsInitialLoad) {

                    if (user!!.assignedFarms.isEmpty()) assignedFarms.add(farm.id)

                    adapter!!.add(farm)

                    adapter!!.notifyDataSetChanged()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // Ordering by name makes the initial farms arrive, and so appear, sorted by name.
        reference.orderByChild("name").addChildEventListener(farmsListener)

        // The listener is handed to the base class together with its reference.
        appendChildFirebaseObserver(reference, farmsListener)

        val initialLoadListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // Only the first value callback counts as the end of the initial child callbacks;
                // later value events pass this check without effect.
                if (farmsInitialLoad) {

                    farmsInitialLoad = false

                    checkInitialLoadComplete()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        reference.addValueEventListener(initialLoadListener)

        appendValueFirebaseObserver(reference, initialLoadListener)
    }

    /**
     * Seeds the selection once loading ends. With farms [f1, f2, f3], a user assigned [f2] gets
     * only f2 ticked, while a user with no assigned farms gets all three.
     */
    private fun checkInitialLoadComplete() {

        if (!farmsInitialLoad) {

            // A user with no assigned farms has access to all of them

            if (user!!.assignedFarms.isEmpty()) {

                farms.forEach { assignedFarms.add(it.id) }
            } else {

                user!!.assignedFarms.forEach { assignedFarms.add(it) }
            }

            farms.forEach { farm -> adapter!!.add(farm) }

            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {

        private const val ARG_FS_USER = "fs_user"

        fun newInstance(user: FsUser): SelectFarmPermissionsFragment {

            val fragment = SelectFarmPermissionsFragment()

            val args = Bundle()

            args.putParcelable(ARG_FS_USER, user)

            fragment.arguments = args

            return fragment
        }
    }
}
