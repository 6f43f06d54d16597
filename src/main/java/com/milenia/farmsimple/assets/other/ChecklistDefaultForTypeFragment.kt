/*
 * Lets the user choose which equipment types a checklist template is the default for, using one
 * checkbox row per type. onCreate clones the template's defaultForType into bitSet, and the
 * checkboxes edit that copy by type ordinal. onStart fills the adapter with the integers 0 until
 * EquipmentType.count(). On OK, a changed selection is copied back to the template and stored as a
 * Long when the template has an id, and a further copy goes to the host listener. Cancel discards
 * the edits.
 */
package com.milenia.farmsimple.assets.other

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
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
import com.milenia.farmsimple.models.assets.ChecklistTemplate
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.BitSet

class ChecklistDefaultForTypeFragment : BaseDialogFragment() {
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(defaultForType: BitSet)
    }

    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Working selection, one bit per equipment type ordinal. The size is only the starting
     * capacity, and onCreate replaces the set with the template's clone.
     */
    private var bitSet: BitSet = BitSet(EquipmentType.count())
    private var adapter: ArrayAdapter<Int>? = null
    private var checklistTemplate: ChecklistTemplate? = null

    companion object {
        private const val ARG_CHECKLIST_TEMPLATE = "checklist_template"

        fun newInstance(checklistTemplate: ChecklistTemplate): ChecklistDefaultForTypeFragment {
            val frag = ChecklistDefaultForTypeFragment()
            val args = Bundle()

            args.putParcelable(ARG_CHECKLIST_TEMPLATE, checklistTemplate)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            checklistTemplate = requireArguments().getParcelable(ARG_CHECKLIST_TEMPLATE)
            // Cloning keeps checkbox edits off the template until OK, so Cancel leaves the
            // template untouched.
            bitSet = checklistTemplate!!.defaultForType.clone() as BitSet
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Equipment Types")

        adapter = object : ArrayAdapter<Int>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                var view = convertView

                // A recycled row arrives as convertView, so every field below, including the click
                // listener, is set again on each call to keep a reused row from carrying another
                // type's state.
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.item_user_permission, parent, false)
                }

                // The adapter items are 0 until count in order, so the row position is passed
                // directly as the type's int value.
                val equipmentType = EquipmentType.fromInt(position)

                val llButtons = view!!.findViewById<LinearLayout>(R.id.permissions_layout)
                llButtons.visibility = View.VISIBLE

                view.visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.user_permissions_title).text = equipmentType.string()
                val cb = view.findViewById<CheckBox>(R.id.permission_map_checkbox)
                cb.isChecked = bitSet[equipmentType.ordinal]
                // Checkboxes can be toggled only when the current user has assets enabled;
                // otherwise they just show the selection.
                cb.isEnabled = GeneralHelper.user.assetsEnabled()
                cb.setOnClickListener {
                    if (it is CheckBox) {
                        // The click writes straight into bitSet, and nothing is saved until OK.
                        bitSet[equipmentType.ordinal] = it.isChecked
                    }
                }
                view.findViewById<ImageView>(R.id.user_permissions_info_image)
                    .setImageResource(equipmentType.icon())

                return view
            }
        }

        // The item-click handler is empty, so tapping a row does nothing and changes happen only
        // through the checkboxes.
        builder.setAdapter(adapter!!) { _, _ ->}
            .setPositiveButton("OK") { _, _ ->
                if (checklistTemplate != null) {
                    // BitSet equality compares the set bits, so an unchanged selection skips both
                    // the update and the callback.
                    if (checklistTemplate!!.defaultForType != bitSet) {
                        // With an empty id, the new set only goes to the listener and is neither
                        // written to the template nor stored.
                        if (checklistTemplate!!.id.isNotEmpty()) {
                            checklistTemplate!!.defaultForType = bitSet.clone() as BitSet

                            // Only the first 64 bits are stored
                            val l: Long = if (bitSet.toLongArray().isEmpty()) {
                                // toLongArray is empty when no bit is set, so that case stores 0.
                                // Otherwise the first word is taken; for example, types 0 and 2
                                // checked give 5.
                                0
                            } else {
                                bitSet.toLongArray()[0]
                            }

                            checklistTemplate!!.update(
                                hashMapOf("defaultForType" to l)
                            )
                        }

                        // A fresh clone is sent so the host cannot change this dialog's working
                        // set or the template's copy.
                        mListener?.onFragmentInteraction(bitSet.clone() as BitSet)
                    }
                }
            }
            .setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // Any host that does not implement the listener fails as soon as the fragment is
            // attached.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // Clearing first stops the rows from doubling when onStart runs again after the dialog is
        // stopped and restarted.
        adapter!!.clear()

        for (i in 0 until EquipmentType.count()) {
            adapter!!.add(i)
        }
    }
}
