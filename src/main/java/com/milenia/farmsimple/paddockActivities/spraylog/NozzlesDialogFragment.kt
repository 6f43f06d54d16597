/*
 * Shows a multi-choice list of the subscription's nozzles and passes the user's picks to a
 * listener. The selection starts from the list given to newInstance, which onCreate reads back
 * from the arguments. Each row's checkbox click then edits that selection directly. onStart
 * registers a child listener that collects nozzles into a local list, and a value listener that
 * copies this list into the adapter. The list therefore appears only once the value event arrives.
 * On OK the selection goes to the listener, along with pressure and droplet settings taken from
 * the nozzle that matches the first selected entry.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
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
import com.milenia.farmsimple.models.activities.SprayLogNozzle
import com.milenia.farmsimple.models.assets.DropletSizes
import com.milenia.farmsimple.models.assets.Nozzle
import com.milenia.farmsimple.models.assets.OperatingPressureUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class NozzlesDialogFragment : BaseDialogFragment {

    /**
     * Every nozzle reported by the child listener, unique by id; checkInitialLoadComplete copies
     * it into the adapter.
     */
    private var nozzles: ArrayList<Nozzle> = ArrayList()
    /**
     * Stays true until the first value event, and until then checkInitialLoadComplete leaves the
     * adapter untouched.
     */
    private var nozzlesInitialLoad = true
    /**
     * Working selection, toggled by the row checkboxes and handed as is to the listener on OK. The
     * order of adds decides which nozzle supplies the pressure and droplet size.
     */
    private var selectedNozzles: ArrayList<SprayLogNozzle> = ArrayList()
    private var adapter: ArrayAdapter<Nozzle>? = null

    /**
     * With the no-argument constructor this is null, so the safe calls on OK skip the callback.
     */
    private val mListener: SprayEquipmentFragment.OnNozzleListInteractionListener?

    constructor(mListener: SprayEquipmentFragment.OnNozzleListInteractionListener?) : super() {
        this.mListener = mListener
    }

    constructor() : super() {
        this.mListener = null
    }

    companion object {

        private const val ARG_SELECTED_NOZZLES_PARAM = "selected_nozzles_param"

        /**
         * The selection is stored in the arguments bundle, while the listener is passed through
         * the constructor.
         */
        fun newInstance(
                mListener: SprayEquipmentFragment.OnNozzleListInteractionListener?, selectedNozzles: java.util.ArrayList<SprayLogNozzle>
        ): NozzlesDialogFragment {
            val fragment = NozzlesDialogFragment(mListener)
            val args = Bundle()
            args.putParcelableArrayList(ARG_SELECTED_NOZZLES_PARAM, selectedNozzles)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Falls back to the current empty list when the key is missing.
            selectedNozzles = arguments?.getParcelableArrayList(ARG_SELECTED_NOZZLES_PARAM) ?: selectedNozzles
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Build the dialog and set up the button click handlers
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Nozzles")
        // Rows are not built from the layout given here, because getView inflates its own. The
        // adapter starts empty and is filled by checkInitialLoadComplete.
        adapter = object : ArrayAdapter<Nozzle>(
                requireContext(),
                android.R.layout.select_dialog_multichoice
        ) {
            @SuppressLint("ViewHolder")
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val nozzle = getItem(position)
                // Reuses convertView when one is given, so every field below, the checked state
                // included, is set again on each bind.
                val view: View = convertView ?: layoutInflater.inflate(
                    R.layout.item_icon_twoline_checkbox,
                    parent, false
                )
                val icon = view.findViewById<ImageView>(R.id.item_icon)
                val csl = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        icon.context,
                        R.color.nozzle_colour
                    )
                )
                ImageViewCompat.setImageTintList(icon, csl)
                icon.setImageResource(R.drawable.ic_spray_assets)
                val title = view.findViewById<TextView>(R.id.item_title)
                val subtitle = view.findViewById<TextView>(R.id.item_subtitle)
                title.text = nozzle!!.name
                subtitle.text = nozzle.description()
                val cb = view.findViewById<CheckBox>(R.id.item_check_box)
                // The checked state is read from selectedNozzles rather than kept in the view, so
                // a reused row shows its own nozzle's state.
                cb.isChecked = nozzleIsSelected(nozzle.id)
                val checkBox = view.findViewById<CheckBox>(R.id.item_check_box)
                checkBox.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Toggles membership by id. An existing entry is removed; otherwise a new
                        // entry with this nozzle's id and name is appended. For example, clicking
                        // a row whose id is already in the list removes it.
                        val index = selectedNozzles.indexOfFirst { it.id == nozzle.id }
                        if (index > -1) {
                            selectedNozzles.removeAt(index)
                        } else {
                            selectedNozzles.add(SprayLogNozzle(nozzle.id, nozzle.name))
                        }
                    }
                })
                return view
            }
        }

        // The item click handler is empty, so the selection changes only through the checkbox
        // listener set in getView.
        builder.setAdapter(
                adapter,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {}
                })
                builder.setPositiveButton(
                "OK",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // An empty selection shows an error alert instead of calling the listener.
                        if (selectedNozzles.size != 0) {
                            // Finds the full Nozzle for the first selected entry. If that id is
                            // not in the loaded list, for example because loading has not
                            // finished, the defaults 0.0, Psi and None are sent instead.
                            val nozzle = nozzles.firstOrNull { x -> x.id == selectedNozzles[0].id }
                            if (nozzle != null) {
                                mListener?.onListInteractionListener(
                                    selectedNozzles, nozzle.operatingPressure, nozzle.operatingPressureUnits,
                                    nozzle.dropletSize
                                )
                            } else {
                                mListener?.onListInteractionListener(selectedNozzles, 0.0, OperatingPressureUnits.Psi, DropletSizes.None)
                            }
                        } else {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one nozzle must be selected as this spray log has been started"
                            )
                        }
                    }
                })
        builder.setNegativeButton(
                "Cancel",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {}
                })

        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Registers the listeners each time the dialog starts and passes them to the base class
        // through appendChildFirebaseObserver and appendValueFirebaseObserver.
        setupNozzleObservers()
    }

    private fun setupNozzleObservers() {
        var firebaseRef: DatabaseReference = db.child("subscribers/" + GeneralHelper.subscription.id + "/nozzles")
        var observer = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Builds the Nozzle from the snapshot, using the snapshot key as its id.
                val newNozzle = Nozzle(dataSnapshot.key!!, dataSnapshot)

                // Don't readd if exists already
                val index = nozzles.indexOfFirst { x -> x.id == newNozzle.id }
                // Skips ids that are already present, so repeated child events do not create
                // duplicate entries.
                if (index > -1) {
                    return
                }
                nozzles.add(newNozzle)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Nothing to do
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Nothing to do
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Nothing to do
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Nothing to do
            }
        }
        firebaseRef.addChildEventListener(observer)
        appendChildFirebaseObserver(firebaseRef, observer)
        // Firebase raises a location's value event after the child-added events for the same data,
        // so nozzles is filled by the time this runs. Each later value event refills the adapter.
        val valueObserver = firebaseRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                nozzlesInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Nothing to do
            }
        })
        appendValueFirebaseObserver(firebaseRef, valueObserver)
    }

    /**
     * Rebuilds the adapter from nozzles in full on each call, and does nothing before the first
     * value event.
     */
    private fun checkInitialLoadComplete() {
        if (!nozzlesInitialLoad) {
            adapter!!.clear()
            for (n in nozzles) {
                adapter!!.add(n)
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Linear scan by id; with an empty selection it returns false.
     */
    fun nozzleIsSelected(id: String): Boolean {
        if (selectedNozzles.size > 0) {
            for (sn in selectedNozzles) {
                if (sn.id == id) return true
            }
        }
        return false
    }

}
